package kd.bos.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Addresses of the caller and of this machine.
 */
public class NetAddressUtils {

	private static volatile String localIpAddress;

	/**
	 * The client address: the first entry of X-Forwarded-For when a proxy set it, else X-Real-IP,
	 * else the peer address.
	 */
	public static String getRemoteHost(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		if (isKnown(ip)) {
			int comma = ip.indexOf(',');
			return (comma > 0 ? ip.substring(0, comma) : ip).trim();
		}
		ip = request.getHeader("X-Real-IP");
		if (isKnown(ip)) {
			return ip.trim();
		}
		return request.getRemoteAddr();
	}

	private static boolean isKnown(String ip) {
		return ip != null && ip.trim().length() > 0 && !"unknown".equalsIgnoreCase(ip.trim());
	}

	/**
	 * The first IPv4 address of an interface that is up and not loopback; else the address the
	 * host name resolves to.
	 */
	public static String getLocalIpAddress() {
		if (localIpAddress == null) {
			localIpAddress = findLocalIpAddress();
		}
		return localIpAddress;
	}

	private static String findLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				Enumeration<InetAddress> addrs = ni.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (addr.getAddress().length == 4 && !addr.isLoopbackAddress()) {
						return addr.getHostAddress();
					}
				}
			}
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}
}
