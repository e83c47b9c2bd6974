/*
 * Receives a connect attempt's outcome: an IP text, or an error without details.
 */
package com.ixlaria.esptouch.listener;

//smartconfig连接结果监听
public interface OnConnectListener {

    void OnConnected(String IP);

    void OnError();
}
