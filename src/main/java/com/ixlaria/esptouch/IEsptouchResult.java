/*
 * One configuration outcome: a device's bssid and address, or a cancel or failure marker.
 */
package com.ixlaria.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {

    boolean isSuc();

    boolean isCancelled();

    String getBssid();

    InetAddress getInetAddress();
}
