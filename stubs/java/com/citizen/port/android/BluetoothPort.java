/*
 * Stand-in for the Citizen mobile printer SDK's BluetoothPort (a device SDK that can't be had).
 * A single port that counts as connected after connect() and until disconnect().
 */
package com.citizen.port.android;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;

public class BluetoothPort {
	private static final BluetoothPort instance = new BluetoothPort();
	private BluetoothDevice device;

	public static BluetoothPort getInstance() {
		return instance;
	}

	public boolean isConnected() {
		return device != null;
	}

	public void connect(BluetoothDevice device) throws IOException {
		if (device == null) {
			throw new IOException("no device");
		}
		this.device = device;
	}

	public void disconnect() throws IOException, InterruptedException {
		device = null;
	}
}
