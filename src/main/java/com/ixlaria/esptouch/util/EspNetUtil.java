/*
 * Works out the phone's own Wi-Fi IPv4 address and turns raw bytes into an address or a
 * colon-separated BSSID string into bytes. For the phone's address, getLocalInetAddress takes the
 * int from WifiInfo, formatIpString prints it low byte first (using intToByteArray for the bytes)
 * and InetAddress parses the resulting dotted text. Each parse failure is printed and gives null.
 */
package com.ixlaria.esptouch.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

//网络工具，用于获取手机ip地址以及解析地址
public class EspNetUtil {

	public static InetAddress getLocalInetAddress(Context ctx) {
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifi.getConnectionInfo();
		int ipInt = wifiInfo.getIpAddress();
		String ipAddress = formatIpString(ipInt);

		InetAddress addr = null;

		try {
			addr = InetAddress.getByName(ipAddress);
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
		}
		return addr;
	}

	/*
	 * 格式化IP为点分十进制字符串（低字节在前）
	 */

	private static String formatIpString(int ip) {
		byte[] byteAddr = intToByteArray(ip);

		String str = "";
		for (int k = byteAddr.length - 1; k >= 0; k--) {
			// The 0xFF mask turns signed bytes above 127 back into 128..255 before they are
			// appended.
			str += byteAddr[k] & 0xFF;
			if (k > 0) {
				str += ".";
			}
		}
		return str;
	}

	/*
	 * int转byte数组（高字节在前）
	 */

	private static byte[] intToByteArray(final int integer) {
		byte[] byteArray = new byte[4];

		for (int n = 0; n < 4; n++)
			byteArray[n] = (byte) (integer >>> (3 - n) * 8 & 0xFF);

		return (byteArray);
	}

	public static InetAddress parseInetAddr(byte[] data, int offset,
			int inetAddrLen) {
		StringBuilder sbder = new StringBuilder();
		// Reads inetAddrLen bytes from data starting at offset, each masked to 0..255 and joined
		// with dots, so a length of 4 yields dotted IPv4 text.
		for (int i = 0; i < inetAddrLen; i++) {
			sbder.append(Integer.toString(data[offset + i] & 255));
			if (i != inetAddrLen - 1) {
				sbder.append('.');
			}
		}
		try {
			return InetAddress.getByName(sbder.toString());
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] parseBssid2bytes(String bssid) {
		String[] bssidSplits = bssid.split(":");
		byte[] result = new byte[bssidSplits.length];
		for (int i = 0; i < bssidSplits.length; i++) {
			// Each part is read as hex and cut to a byte, so "AA:0b" gives {(byte)0xAA, 0x0B}, and
			// 0xAA is stored as -86. A part that isn't hex throws NumberFormatException, which is
			// not caught here.
			result[i] = (byte) Integer.parseInt(bssidSplits[i], 16);
		}
		return result;
	}
}
