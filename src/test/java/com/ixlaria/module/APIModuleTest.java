/*
 * Robolectric tests of APIModule's getSsid, startConfirm and sendCommand, each called through
 * ModuleExample.call after setWifi has set the phone's WiFi. Tests that need an answering device
 * open a WifiDevice at DEVICE_BSSID, and closeDevice closes it after each test so it does not
 * carry into the next one. connectedModule returns a module whose startConfirm has succeeded. The
 * test without a device shows that sendCommand fails both before and after a failed startConfirm,
 * so a successful startConfirm must come first.
 */
package com.ixlaria.module;

import static com.ixlaria.module.ModuleExample.DEVICE_BSSID;
import static com.ixlaria.module.ModuleExample.call;
import static com.ixlaria.module.ModuleExample.idleUntil;
import static com.ixlaria.module.ModuleExample.newModule;
import static com.ixlaria.module.ModuleExample.setWifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.WifiDevice;

@RunWith(RobolectricTestRunner.class)
public class APIModuleTest {

    /**
     * This is set only by tests that open a device and stays null otherwise, so closeDevice skips
     * it.
     */
    private WifiDevice device;

    @After
    public void closeDevice() {
        if (device != null) {
            device.close();
        }
    }

    /**
     * The key is "Bssid" with a capital B, and the password has a non-ASCII letter so that tests
     * can check it reaches the device unchanged; only the first answer is returned.
     */
    private JSONObject startConfirm(APIModule module, String ssid) throws Exception {
        return call(module, "startConfirm", new JSONObject().put("ssid", ssid)
                .put("Bssid", "aa:bb:cc:dd:ee:ff").put("password", "pässwort")).get(0);
    }

    /**
     * This fails the calling test at once if startConfirm did not succeed, so the sendCommand
     * tests never run unconnected.
     */
    private APIModule connectedModule() throws Exception {
        setWifi("HomeNet", "aa:bb:cc:dd:ee:ff");
        device = new WifiDevice(DEVICE_BSSID);
        APIModule module = newModule();
        assertTrue(startConfirm(module, "HomeNet").getBoolean("isSuc"));
        return module;
    }

    @Test
    public void getSsidGivesTheWifiWithoutQuotes() throws Exception {
        setWifi("HomeNet", "aa:bb:cc:dd:ee:ff");
        JSONObject ret = call(newModule(), "getSsid", new JSONObject()).get(0);
        assertEquals("HomeNet", ret.getString("ssid"));
        assertEquals("aa:bb:cc:dd:ee:ff", ret.getString("Bssid"));
    }

    @Test
    public void startConfirmHandsTheCredentialsToTheDevice() throws Exception {
        setWifi("Café", "aa:bb:cc:dd:ee:ff");
        device = new WifiDevice(DEVICE_BSSID);
        JSONObject ret = startConfirm(newModule(), "Café");
        assertTrue(ret.getBoolean("isSuc"));
        // The inetAddress is the phone address set by setWifi, while bssid is the device's, not
        // the router's "aa:bb:cc:dd:ee:ff".
        assertEquals("127.0.0.1", ret.getString("inetAddress"));
        assertEquals(DEVICE_BSSID, ret.getString("bssid"));
        // The SSID with "é" and the password with "ä" arrive at the device unchanged.
        assertEquals("Café", device.ssid);
        assertEquals("pässwort", device.password);
    }

    @Test
    public void withoutADeviceNothingConnectsAndNoCommandIsSent() throws Exception {
        setWifi("HomeNet", "aa:bb:cc:dd:ee:ff");
        APIModule module = newModule();
        assertFalse(call(module, "sendCommand", new JSONObject().put("sendStr", "on")).get(0).getBoolean("isSuc"));
        // Without a device, the whole answer is only isSuc false, with no address or bssid.
        assertEquals("{\"isSuc\":false}", startConfirm(module, "HomeNet").toString());
        assertFalse(call(module, "sendCommand", new JSONObject().put("sendStr", "on")).get(0).getBoolean("isSuc"));
    }

    @Test
    public void sendCommandAnswersWithTheDeviceReply() throws Exception {
        APIModule module = connectedModule();
        // Receive threads left over from earlier tests may still be alive, so the later check
        // counts relative to this number.
        final long receiving = receiveThreads();

        JSONObject ret = call(module, "sendCommand", new JSONObject().put("sendStr", "on")).get(0);
        assertTrue(ret.getBoolean("isSuc"));
        assertEquals("ack:on", ret.getString("result"));
        ret = call(module, "sendCommand", new JSONObject().put("sendStr", "off")).get(0);
        assertEquals("ack:off", ret.getString("result"));
        // the second command closed the first one's socket, which ended its receive thread
        idleUntil(() -> receiveThreads() == receiving + 1);
        assertEquals(receiving + 1, receiveThreads());
        // Even while connected, a sendCommand without sendStr answers isSuc false.
        assertFalse(call(module, "sendCommand", new JSONObject()).get(0).getBoolean("isSuc"));
    }

    /**
     * This counts live threads of type DataReceiveThread across the whole JVM, not only those of
     * this module.
     */
    private static long receiveThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof APIModule.DataReceiveThread).count();
    }

    @Test
    public void anAddressThatCannotBeResolvedShowsAToast() throws Exception {
        APIModule module = connectedModule();

        // The method is called directly with a callback that discards answers, because the failure
        // is checked through the toast rather than through an answer.
        module.jsmethod_sendCommand(new UZModuleContext(
                new JSONObject().put("sendStr", "on").put("ip", "[no-such-host"), ret -> { }));
        // The toast is posted to the main looper, so idleUntil runs it until that text has been
        // shown or 10 s pass; the next line checks that it is also the latest toast.
        idleUntil(() -> ShadowToast.showedToast("发送失败"));
        assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
    }
}
