/*
 * Two Robolectric tests of the esptouch code, both run after setWifi has put a WiFi into
 * Robolectric's shadow. The first checks EspNetUtil's address and BSSID parsing, including the
 * phone address it reads back from that WiFi. The second starts an EsptouchTask, interrupts it
 * from a helper thread, and checks that the blocked executeForResults call returns soon with one
 * cancelled result.
 */
package com.ixlaria.esptouch;

import static com.ixlaria.module.ModuleExample.setWifi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixlaria.esptouch.util.EspNetUtil;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EsptouchTest {

    @Test
    public void addressesAndBssidsAreParsed() throws Exception {
        // the WiFi's int address holds the first octet in its lowest byte
        setWifi("HomeNet", "aa:bb:cc:dd:ee:ff");
        assertEquals("127.0.0.1",
                EspNetUtil.getLocalInetAddress(RuntimeEnvironment.getApplication()).getHostAddress());
        // From index 1 the four bytes 127, 0, 0, -1 are read and the leading 2 is skipped; the
        // signed byte -1 is 0xff, which prints as 255.
        assertEquals("127.0.0.255",
                EspNetUtil.parseInetAddr(new byte[] {2, 127, 0, 0, -1}, 1, 4).getHostAddress());
        // Each hex pair becomes one byte, so "ff" gives -1 as a signed byte and "00" gives 0.
        assertArrayEquals(new byte[] {0x18, (byte) 0xfe, 0x34, 0x0a, 0, -1},
                EspNetUtil.parseBssid2bytes("18:fe:34:0a:00:ff"));
        // A pair that is not hex throws instead of giving a shorter array.
        assertThrows(NumberFormatException.class, () -> EspNetUtil.parseBssid2bytes("18:zz"));
    }

    @Test
    public void anInterruptedTaskGivesOneCancelledResult() throws Exception {
        setWifi("HomeNet", "aa:bb:cc:dd:ee:ff");
        final IEsptouchTask task = new EsptouchTask("HomeNet", "aa:bb:cc:dd:ee:ff", "pw", 60000,
                RuntimeEnvironment.getApplication());
        // executeForResults blocks the test thread, so only another thread can interrupt the task;
        // the 300 ms sleep lets the task start first.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            task.interrupt();
        }).start();
        long start = System.currentTimeMillis();
        List<IEsptouchResult> results = task.executeForResults(-1);
        // The 10 s bound shows that the interrupt ended the call.
        assertTrue(System.currentTimeMillis() - start < 10000);
        // Even a cancelled run gives exactly one result, marked cancelled and not successful.
        assertEquals(1, results.size());
        assertTrue(results.get(0).isCancelled());
        assertFalse(results.get(0).isSuc());
    }
}
