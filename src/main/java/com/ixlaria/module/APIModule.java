/*
 * Exposes Wi-Fi provisioning and UDP messaging to the script layer. jsmethod_getSsid reports the
 * phone's current SSID and BSSID. jsmethod_startConfirm runs EspTouch in an AsyncTask, and its
 * result fills the shared IP, bssid and isConnected fields through the OnConnectListener.
 * jsmethod_sendCommand works only after a successful connect: it swaps in a new UDP socket, starts
 * a DataReceiveThread on it and sends the command from another thread. Each reply is passed to the
 * newest OnDataReceiveListener. IP and PORT persist between calls, so a later command without "ip"
 * or "port" reuses the last values or the provisioned device's address.
 */
package com.ixlaria.module;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixlaria.esptouch.EsptouchTask;
import com.ixlaria.esptouch.IEsptouchResult;
import com.ixlaria.esptouch.IEsptouchTask;
import com.ixlaria.esptouch.listener.OnConnectListener;
import com.ixlaria.esptouch.listener.OnDataReceiveListener;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class APIModule extends UZModule {

    //发送的指令
    private String cmd =null;
    //接收到的IP
    private String IP ="10.0.0.104";
    //配置成功的设备bssid
    private String bssid;
    //发送端口
    private int PORT = 6091;
    //UDP数据报套接字
    private DatagramSocket socket;
    //数据接收线程
    private DataReceiveThread dataReceiveThread;
    //数据接收监听
    private OnDataReceiveListener onDataReceiveListener;
    //网络连接监听
    private OnConnectListener onConnectListener;
    //手机WiFi
    private String apBssid;
    //是否连接了
    private boolean isConnected = false;
    public APIModule(UZWebView webView) {
        super(webView);
    }
    private EspWifiAdminSimple mWifiAdmin;
    {
        // An instance initializer runs right after super(webView) returns, so getContext() already
        // gives the context the base class set up.
        mWifiAdmin = new EspWifiAdminSimple(getContext());
    }
    //创建数据接收与发送的套接字
    public void initSocket(){
        try {
            //绑定端口
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            socket.setReuseAddress(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }
    //获取手机WiFi
    public void jsmethod_getSsid(final UZModuleContext moduleContext){
        String ssid = mWifiAdmin.getWifiConnectedSsid();
        apBssid = mWifiAdmin.getWifiConnectedBssid();

        JSONObject ret = new JSONObject();
        try {
            ret.put("ssid",ssid);
            ret.put("Bssid",apBssid);
            moduleContext.success(ret,false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //开始连接smartconfig
    public void jsmethod_startConfirm(final UZModuleContext moduleContext){
        String ssid = moduleContext.optString("ssid");
        String psd = moduleContext.optString("password");
        String BSsid = moduleContext.optString("Bssid");
        // The listener is set before the task starts, so onPostExecute finds it. It also replaces
        // any listener left by an earlier call, so only the latest call's context gets the result.
        setOnConnectListener(new OnConnectListener() {
            //连接成功
            @Override
            public void OnConnected(String IP) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("isSuc",true);
                    ret.put("inetAddress",IP);
                    // onPostExecute writes the bssid field before calling OnConnected, so this is
                    // the bssid of the last device in the result list.
                    ret.put("bssid",bssid);
                    moduleContext.success(ret,false);
                    isConnected = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //连接失败
            @Override
            public void OnError() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("isSuc",false);
                    moduleContext.success(ret,false);
                    isConnected = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //开启esp异步线程
        new EsptouchAsyncTask().execute(ssid, BSsid, psd);
    }

    //发送命令
    public void jsmethod_sendCommand(final UZModuleContext moduleContext){
        //如果没有指令传入或者没有连接成功返回
        if(moduleContext.isNull("sendStr") || !isConnected){
            // Replies with isSuc false, without sending, when "sendStr" is absent or no
            // provisioning has succeeded yet.
            JSONObject ret = new JSONObject();
            try {
                ret.put("isSuc",false);
                moduleContext.success(ret,false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        //开始配置 先设置回调实现
        cmd = moduleContext.optString("sendStr");
        // The receive thread reads this field on every packet, so replies that arrive after a
        // newer command go to that newer command's context.
        setOnDataReceiveListener(new OnDataReceiveListener() {
            @Override
            public void OnSuccess(String result) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("isSuc",true);
                    ret.put("result",result);
                    moduleContext.success(ret,false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //接收基础单元设置
        if(!moduleContext.isNull("port"))
            PORT = Integer.valueOf(moduleContext.optString("port"));
        // Values given here stay in the fields and apply to later calls that omit them. A
        // non-numeric "port" makes Integer.valueOf throw before any socket is touched.
        if(!moduleContext.isNull("ip"))
            IP = moduleContext.optString("ip");
        // Every command opens a new socket and starts a new receive thread; closing the previous
        // socket ends the previous receive thread.
        if (socket != null)
            socket.close();
        initSocket();
        // The thread copies the socket field when it is constructed, so it must be created after
        // initSocket() or it would read the socket just closed.
        dataReceiveThread = new DataReceiveThread();
        dataReceiveThread.start();
        // Sending runs off the calling thread because Android rejects network I/O on the main
        // thread, and getByName may do a DNS lookup. It sends this call's command, ip and port.
        final String ip = IP, data = cmd;
        final int port = PORT;
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendData(ip, port, data);
            }
        }).start();
    }

    public void setOnDataReceiveListener(
            OnDataReceiveListener onDataReceiveListener )
    {
        this.onDataReceiveListener = onDataReceiveListener;
    }
    public void setOnConnectListener(OnConnectListener onConnectListener){
        this.onConnectListener = onConnectListener;
    }
    /*
     * 接收UDP数据
     */
    public class DataReceiveThread extends Thread
    {
        // the socket of the call that started this thread, which it reads and closes
        private final DatagramSocket socket = APIModule.this.socket;

        @Override
        public void run()
        {
            // 响应发送来的数据
            try {
                int revLen = 1024;
                byte[] revBuffer = new byte[revLen];

                DatagramPacket revDataPacket = new DatagramPacket(revBuffer,
                        revLen);

                // The loop ends only through an exception, such as the SocketException raised when
                // a later command closes this socket.
                while (true)
                {
                    socket.receive(revDataPacket);
                    // Bytes are decoded with the platform default charset, and only the received
                    // length is used, not the whole 1024-byte buffer.
                    String result = new String(revDataPacket.getData(), 0,
                            revDataPacket.getLength());
                    if ( onDataReceiveListener != null )
                    {
                        onDataReceiveListener.OnSuccess(result);
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Closes the socket this thread captured, which may already have been closed by a
            // later command, not the current field.
            socket.close();
        }

    }
    /*
     * 发送UDP数据
     */
    private void sendData(String inetHost, int port, String data)
    {
        // Reads the socket field when the send runs, and does nothing, without a toast, when it is
        // null.
        if ( null != socket )
        {
            try {
                // The command is encoded with the platform default charset.
                byte[] senData = data.getBytes();
                DatagramPacket dpSend = new DatagramPacket(senData,
                        senData.length,InetAddress.getByName(inetHost),port);

                socket.send(dpSend);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                toastFailure();
            } catch (IOException e) {
                e.printStackTrace();
                toastFailure();
            }
        }
    }
    // Toast needs a Looper, and the sending thread has none: the toast is shown from the main thread.
    private void toastFailure() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), "发送失败", Toast.LENGTH_LONG).show();
            }
        });
    }
    /*EspTouch所在的异步线程*/
    private class EsptouchAsyncTask extends AsyncTask<String, Void, List<IEsptouchResult>> {

        private final Object mLock = new Object();
        private IEsptouchTask mEsptouchTask;

        /**
         * Cancels the AsyncTask with thread interruption and also interrupts the EspTouch task if
         * doInBackground has created it.
         */
        public void cancelEsptouch() {
            cancel(true);
            if (mEsptouchTask != null) {
                mEsptouchTask.interrupt();
            }
        }

        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            IEsptouchTask task;
            synchronized (mLock) {
                // The params arrive in the order passed to execute: ssid, bssid, password. The
                // SSID is converted with getWifiConnectedSsidAscii before use.
                String apSsid = mWifiAdmin.getWifiConnectedSsidAscii(params[0]);
                String apBssid = params[1];
                String apPassword = params[2];
                task = mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, null,getContext());
            }
            // Blocks on the background thread outside the lock. The list it returns is handed to
            // onPostExecute on the main thread.
            return task.executeForResults(-1);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            // The first result alone decides whether the run was cancelled or succeeded. A
            // cancelled run calls neither listener method, so isConnected keeps its earlier value.
            IEsptouchResult firstResult = result.get(0);
            // check whether the task is cancelled and no results received
            if (!firstResult.isCancelled()) {
                // check whether the result receive success
                if (firstResult.isSuc()) {
                    for (IEsptouchResult resultInList : result) {
                        IP = resultInList.getInetAddress().getHostAddress();
                        bssid = resultInList.getBssid();
                    }
                    //回调连接
                    onConnectListener.OnConnected(IP);
                } else {
                    // Failure reports isSuc false and clears isConnected, so jsmethod_sendCommand
                    // refuses until a later run succeeds.
                    onConnectListener.OnError();
                }
            }
        }
    }





}
