/*
 * Keeps the Bluetooth printer state in static fields shared across screens. Init must run first:
 * it fills devs with bonded devices keyed by name and fetches the BluetoothPort instance. Connect
 * drops any current link, connects to a device whose name starts with the given prefix and, on
 * success, starts a RequestHandler thread. DisConnect closes the port and interrupts that thread.
 */
package jp.co.dradetec.android004;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.citizen.port.android.BluetoothPort;
import com.citizen.request.android.RequestHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

public class SyusyuPrint {

	/**プリンタ接続用ポート*/
	public static BluetoothPort port;
	/**
	 * Read by the collection screen to show the print item and to allow printing.
	 */
	public static boolean IsEnable = false;
	/**リクエスト処理用スレッド*/
	public static Thread hThread = null;
	/**
	 * Keyed by device name, so when bonded devices share a name only one of them is kept.
	 */
	public static HashMap<String, BluetoothDevice> devs = new HashMap<String, BluetoothDevice>();
	public static String printername = "";
	
	public static void Init() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		Set<BluetoothDevice> btDevices = adapter.getBondedDevices();
    	for (BluetoothDevice device : btDevices) {
    		devs.put(device.getName(), device);
    	}
		
		port = BluetoothPort.getInstance();		
	}
	
	/**
	 * 保存してあるBluetooth機器に接続する
	*/
	public static void Connect() {
		Connect(printername);
	}
	
	/**
	 * 指定デバイスに接続する
	 * @param devname 指定するデバイス名
	 */
	public static void Connect(String devname) {
		BluetoothDevice device = null;
		boolean bconnected = false;
	
		if (port.isConnected()) {
			try {
				port.disconnect();
			} catch (IOException | InterruptedException e) {
			}
		}
	
		Set<String> keys = devs.keySet();
		for (String key : keys) {
			try {
				// Matching is by name prefix, in HashMap order; if connecting fails, the port is
				// disconnected and the loop tries the next matching name.
				if (key.startsWith(devname)) {
					device = devs.get(key);
					port.connect(device);
					bconnected = true;
					break;
				}
			} catch (IOException e) {
				try {
					port.disconnect();					
				} catch (IOException | InterruptedException e1) {
				}
			}
		}
		if (bconnected) {
			hThread = new Thread(new RequestHandler());
			hThread.start();
		}
	}
	
	public static void DisConnect() {
		try {
			if (port.isConnected()) {
				port.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (hThread != null && hThread.isAlive()) {
			hThread.interrupt();
			hThread = null;
		}
	}
}
