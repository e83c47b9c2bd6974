/*
 * A cancellable credential broadcast that returns every device that confirmed.
 */
package com.ixlaria.esptouch;

import java.util.List;

public interface IEsptouchTask {

    /**
     * Sends the WiFi credentials until devices answer or the timeout ends. expectTaskResultCount
     * <= 0 collects every answer until the timeout. The list always holds at least one result.
     */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    /**
     * Stops a running executeForResults from another thread, and EsptouchTask then returns one
     * cancelled result.
     */
    void interrupt();
}
