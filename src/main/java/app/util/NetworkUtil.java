package app.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class NetworkUtil {
	private static Method wifiApEnabledMethod;
	
	public static boolean isWifiApEnabled(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiApEnabledMethod == null) {
			try {
				wifiApEnabledMethod = wifiManager.getClass().getMethod("isWifiApEnabled");
				if (wifiApEnabledMethod.getGenericReturnType() != boolean.class) wifiApEnabledMethod = null;
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		
		if (wifiApEnabledMethod != null) {
			try {
				return (Boolean) wifiApEnabledMethod.invoke(wifiManager);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}

	private static class HostResolver implements Runnable {
		private InetAddress address;
		private String hostName;
		
		public HostResolver(String hostName) {
			this.hostName = hostName;
		}

		public synchronized InetAddress getAddress() {
			return address;
		}

		public synchronized void setAddress(InetAddress address) {
			this.address = address;
		}

		@Override
		public void run() {
			try {
				setAddress(InetAddress.getByName(hostName));
			} catch (UnknownHostException e) {
				// a failed lookup leaves the address null
            }
		}
	};
	
	/**
	 * launch a thread to resolve host name to an address, return when resolved or timeout.
	 * @param hostName host name
	 * @param timeoutMs timeout for default resolver
	 * @return the IP address having resolved.
	 * @throws UnknownHostException if the host was not resolved before timeout or the lookup failed
	 */
	public static InetAddress resolveHost(String hostName, long timeoutMs) throws UnknownHostException {
		HostResolver hostResolver = new HostResolver(hostName);
		Thread resolver = new Thread(hostResolver);
		resolver.start();
		try {
			resolver.join(timeoutMs);
		} catch (InterruptedException e) {
            e.printStackTrace();
        }
		InetAddress address = hostResolver.getAddress();
		if (address == null) throw new UnknownHostException();
		return address;
	}
}
