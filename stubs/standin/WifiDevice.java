// Stand-in for the WiFi device that takes smart-config (a device, not rebuilt here). It listens on
// EsptouchTask.DEVICE_PORT on the wildcard address, decodes the credentials, answers the phone's
// address with its own BSSID and IP 127.0.0.1, then answers each UDP command on port 6091 with
// "ack:" and the command.
package standin;

import com.ixlaria.esptouch.EsptouchTask;
import com.ixlaria.esptouch.util.EspNetUtil;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class WifiDevice implements Closeable {

    public static final int COMMAND_PORT = 6091;

    public final String bssid;
    public volatile String ssid;
    public volatile String password;
    private final DatagramSocket configSocket;
    private final DatagramSocket commandSocket;

    public WifiDevice(String bssid) throws IOException {
        this.bssid = bssid;
        configSocket = bind(EsptouchTask.DEVICE_PORT);
        commandSocket = bind(COMMAND_PORT);
        serve(configSocket);
        serve(commandSocket);
    }

    private static DatagramSocket bind(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        return socket;
    }

    private void serve(final DatagramSocket socket) {
        Thread thread = new Thread(() -> {
            byte[] buf = new byte[1024];
            try {
                while (true) {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    DatagramPacket out;
                    if (socket == configSocket) {
                        out = configure(in);
                    } else {
                        byte[] reply = ("ack:" + new String(buf, 0, in.getLength())).getBytes();
                        out = new DatagramPacket(reply, reply.length, in.getSocketAddress());
                    }
                    if (out != null) {
                        socket.send(out);
                    }
                }
            } catch (IOException closed) {
                // close() ends the device
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private DatagramPacket configure(DatagramPacket in) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(in.getData(), 0, in.getLength());
        if (data.get() != EsptouchTask.TYPE_CONFIG) {
            return null;
        }
        data.position(7);
        byte[] phone = new byte[4];
        data.get(phone);
        byte[] ssidBytes = new byte[data.get() & 0xFF];
        data.get(ssidBytes);
        byte[] passwordBytes = new byte[data.get() & 0xFF];
        data.get(passwordBytes);
        String newSsid = new String(ssidBytes, StandardCharsets.UTF_8);
        String newPassword = new String(passwordBytes, StandardCharsets.UTF_8);
        if (!newSsid.equals(ssid) || !newPassword.equals(password)) {
            System.out.println("device: got ssid=" + newSsid + " password=" + newPassword);
        }
        ssid = newSsid;
        password = newPassword;
        byte[] answer = ByteBuffer.allocate(EsptouchTask.ANSWER_LENGTH).put(EsptouchTask.TYPE_ANSWER)
                .put(EspNetUtil.parseBssid2bytes(bssid)).put(new byte[] {127, 0, 0, 1}).array();
        return new DatagramPacket(answer, answer.length,
                InetAddress.getByAddress(phone), in.getPort());
    }

    @Override
    public void close() {
        configSocket.close();
        commandSocket.close();
    }
}
