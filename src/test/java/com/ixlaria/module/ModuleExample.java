/*
 * Drives APIModule as a page would, both through the run test, which is started by hand with
 * system properties, and through static helpers shared with the other tests. setWifi puts a
 * WifiInfo into the shadow WifiManager of the Robolectric application, and callers set it before
 * building or calling a module. newModule wraps the application in a UZWebView. call invokes
 * jsmethod_<name> by reflection with a UZModuleContext whose callback collects and prints the
 * answers. idleUntil then pumps the main looper so that answers posted there get delivered.
 */
package com.ixlaria.module;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.WifiDevice;

/**
 * The engine's part, run under Robolectric: mvn test -Dtest=ModuleExample [-Dssid=.. -Dbssid=..
 * -Dpassword=.. -Dcommands=on,off -DnoDevice=true]. It loads APIModule and calls it as a page would.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleExample {

    /**
     * This is the BSSID that the test WifiDevice answers with, and APIModuleTest expects
     * startConfirm to report it as "bssid".
     */
    public static final String DEVICE_BSSID = "18:fe:34:a1:b2:c3";

    @Test
    public void run() throws Exception {
        setWifi(System.getProperty("ssid", "HomeNet"), System.getProperty("bssid", "aa:bb:cc:dd:ee:ff"));
        // Boolean.getBoolean reads the system property, so only -DnoDevice=true (in any case) runs
        // without a device.
        WifiDevice device = Boolean.getBoolean("noDevice") ? null : new WifiDevice(DEVICE_BSSID);
        try {
            APIModule module = newModule();
            JSONObject wifi = call(module, "getSsid", new JSONObject()).get(0);
            // This sendCommand comes before startConfirm, so it shows the unconnected answer
            // (isSuc false); it is only printed, not asserted.
            call(module, "sendCommand", new JSONObject().put("sendStr", "on"));
            // The SSID and BSSID come from getSsid's answer, so startConfirm is given the WiFi
            // that the shadow reports.
            call(module, "startConfirm", new JSONObject().put("ssid", wifi.getString("ssid"))
                    .put("Bssid", wifi.getString("Bssid"))
                    .put("password", System.getProperty("password", "secret123")));
            // "on,off" splits into two commands, each sent with its own call and wait.
            for (String command : System.getProperty("commands", "on,off").split(",")) {
                call(module, "sendCommand", new JSONObject().put("sendStr", command));
            }
        } finally {
            // The finally block closes the device even when a call throws.
            if (device != null) {
                device.close();
            }
        }
    }

    /** Sets the phone's WiFi in Robolectric's shadow, its IP 127.0.0.1. */
    public static void setWifi(String ssid, String bssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        Context context = RuntimeEnvironment.getApplication();
        // The info is set on the shadow of the application's own WifiManager, the one that code
        // asking the application context for WIFI_SERVICE receives.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    static APIModule newModule() {
        return new APIModule(new UZWebView(RuntimeEnvironment.getApplication()));
    }

    /** Calls jsmethod_NAME as the engine does, printing each answer, until the first comes or 10 s end. */
    static List<JSONObject> call(APIModule module, final String name, JSONObject args) throws Exception {
        // A copy-on-write list lets idleUntil read it on the test thread while the callback adds
        // to it, whichever thread that callback runs on.
        final List<JSONObject> answers = new CopyOnWriteArrayList<JSONObject>();
        System.out.println(name + "(" + args + ")");
        // getMethod needs a public jsmethod_ method with exactly one UZModuleContext parameter,
        // otherwise it throws NoSuchMethodException; an exception inside the method arrives
        // wrapped in InvocationTargetException.
        module.getClass().getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module,
                new UZModuleContext(args, ret -> {
                    System.out.println("  " + name + " -> " + ret);
                    answers.add(ret);
                }));
        // This returns after the first answer or after 10 s; on a timeout the list is empty, and a
        // caller's get(0) throws IndexOutOfBoundsException. Answers that arrive later are still
        // appended to the returned list.
        idleUntil(() -> !answers.isEmpty());
        return answers;
    }

    /** Runs the main looper until the condition holds or 10 s end. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // The looper is idled once before the first check, so tasks already posted run even when
        // the condition already holds.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // The 20 ms sleep gives worker threads time to post between idles; when the deadline
            // passes, the method returns without error and leaves the check to the caller.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
