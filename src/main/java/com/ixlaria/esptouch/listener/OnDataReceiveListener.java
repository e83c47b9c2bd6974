/*
 * Receives a device's reply as a single text string.
 */
package com.ixlaria.esptouch.listener;

//设备回复数据监听
public interface OnDataReceiveListener {

    void OnSuccess(String result);
}
