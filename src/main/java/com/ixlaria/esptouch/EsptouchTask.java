/*
 * Sends WiFi credentials by UDP broadcast and gathers device answers. The constructor builds the
 * config packet and broadcast address once. executeForResults then alternates sends and short
 * receives on one socket until time runs out, enough devices answer, or interrupt is called from
 * another thread. The loop and interrupt share mInterrupted and mSocket, both volatile, and
 * closing the socket is what wakes a blocked receive. The returned list is never empty: it holds
 * the answers, or one failure or cancel marker.
 */
package com.ixlaria.esptouch;

import android.content.Context;

import com.ixlaria.esptouch.util.EspNetUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Smart-config over UDP broadcast. The phone sends, to port DEVICE_PORT of its WiFi subnet's
 * broadcast address (x.y.z.255):
 * [TYPE_CONFIG][AP bssid, 6][phone ip, 4][ssid length][ssid][password length][password].
 * A device that takes it answers the sender with [TYPE_ANSWER][device bssid, 6][device ip, 4].
 */
public class EsptouchTask implements IEsptouchTask {

    public static final int DEVICE_PORT = 7010;
    public static final byte TYPE_CONFIG = 1;
    public static final byte TYPE_ANSWER = 2;
    public static final int ANSWER_LENGTH = 11;
    private static final int DEFAULT_TIMEOUT = 4000;
    private static final int SEND_INTERVAL = 100;

    private final byte[] mPacket;
    private final byte[] mBroadcast;
    private final int mTimeout;
    private volatile boolean mInterrupted;
    private volatile DatagramSocket mSocket;

    /**
     * @param apSsid the SSID with one char per byte, as EspWifiAdminSimple.getWifiConnectedSsidAscii gives it
     * @param timeoutMillis how long to wait for answers, null for the default
     */
    public EsptouchTask(String apSsid, String apBssid, String apPassword, Integer timeoutMillis,
            Context context) {
        byte[] ip = EspNetUtil.getLocalInetAddress(context).getAddress();
        // ISO-8859-1 turns each char back into one byte, so an SSID from getWifiConnectedSsidAscii
        // yields its original UTF-8 bytes.
        byte[] ssid = apSsid.getBytes(StandardCharsets.ISO_8859_1);
        byte[] password = apPassword.getBytes(StandardCharsets.UTF_8);
        // The 13 fixed bytes are the type (1), bssid (6), ip (4) and the two length bytes. So SSID
        // "home" with an 8-byte password gives a 25-byte packet.
        mPacket = ByteBuffer.allocate(13 + ssid.length + password.length).put(TYPE_CONFIG)
                .put(EspNetUtil.parseBssid2bytes(apBssid)).put(ip)
                .put((byte) ssid.length).put(ssid).put((byte) password.length).put(password)
                .array();
        // Copying leaves ip unchanged, and an address a.b.c.d becomes a.b.c.255.
        mBroadcast = ip.clone();
        mBroadcast[3] = (byte) 255;
        // null falls back to 4000.
        mTimeout = timeoutMillis == null ? DEFAULT_TIMEOUT : timeoutMillis;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<IEsptouchResult>();
        Set<String> bssids = new HashSet<String>();
        // One deadline fixed at the start bounds the whole call, however many receives time out.
        long deadline = System.currentTimeMillis() + mTimeout;
        try (DatagramSocket socket = new DatagramSocket()) {
            mSocket = socket;
            socket.setBroadcast(true);
            // The 100 ms receive timeout sets the pace: each pass sends once and waits at most
            // that long. Credentials therefore go out about ten times a second until the first
            // answer.
            socket.setSoTimeout(SEND_INTERVAL);
            DatagramPacket config = new DatagramPacket(mPacket, mPacket.length,
                    InetAddress.getByAddress(mBroadcast), DEVICE_PORT);
            byte[] buf = new byte[ANSWER_LENGTH];
            DatagramPacket answer = new DatagramPacket(buf, buf.length);
            // An expectTaskResultCount of 1 stops at the first new device; 0 or less listens until
            // the deadline.
            while (!mInterrupted && System.currentTimeMillis() < deadline
                    && (expectTaskResultCount <= 0 || results.size() < expectTaskResultCount)) {
                // the credentials repeat until a device answers
                if (results.isEmpty()) {
                    socket.send(config);
                }
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    // A timeout just starts the next pass, which sends again while no device has
                    // answered.
                    continue;
                }
                // Packets of any other length or type are ignored. Bytes 1 to 6 become the bssid
                // as colon-separated lowercase hex, and bytes 7 to 10 the device address.
                if (answer.getLength() == ANSWER_LENGTH && buf[0] == TYPE_ANSWER) {
                    StringBuilder bssid = new StringBuilder();
                    for (int i = 1; i <= 6; i++) {
                        bssid.append(String.format(i < 6 ? "%02x:" : "%02x", buf[i] & 0xFF));
                    }
                    // A device that answers more than once is counted once, by its bssid.
                    if (bssids.add(bssid.toString())) {
                        results.add(new EsptouchResult(true, false, bssid.toString(),
                                EspNetUtil.parseInetAddr(buf, 7, 4)));
                    }
                }
            }
        } catch (IOException e) {
            // interrupt() closes the socket under a waiting receive
            if (!mInterrupted) {
                e.printStackTrace();
            }
        }
        // A cancel replaces any answers already gathered with one cancelled result.
        if (mInterrupted) {
            results.clear();
            results.add(new EsptouchResult(false, true, null, null));
        } else if (results.isEmpty()) {
            // With no answer by the deadline, a single result with both flags false reports
            // failure.
            results.add(new EsptouchResult(false, false, null, null));
        }
        return results;
    }

    @Override
    public void interrupt() {
        // Because the flag is set first, the loop stops even if interrupt runs before the socket
        // exists.
        mInterrupted = true;
        DatagramSocket socket = mSocket;
        if (socket != null) {
            // Closing makes a blocked receive throw at once instead of waiting out its timeout.
            socket.close();
        }
    }

    /**
     * Immutable result: a success carries the bssid and address, while the cancel and failure
     * markers carry nulls.
     */
    private static class EsptouchResult implements IEsptouchResult {

        private final boolean mSuc;
        private final boolean mCancelled;
        private final String mBssid;
        private final InetAddress mInetAddress;

        EsptouchResult(boolean suc, boolean cancelled, String bssid, InetAddress inetAddress) {
            mSuc = suc;
            mCancelled = cancelled;
            mBssid = bssid;
            mInetAddress = inetAddress;
        }

        @Override
        public boolean isSuc() {
            return mSuc;
        }

        @Override
        public boolean isCancelled() {
            return mCancelled;
        }

        @Override
        public String getBssid() {
            return mBssid;
        }

        @Override
        public InetAddress getInetAddress() {
            return mInetAddress;
        }
    }
}
