package jp.co.dradetec.android004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			actions.add(i.getAction());
		}
		return actions;
	}

	@Test
	public void finStopsBothServicesAndFinishes() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bt_fin).performClick();

		List<String> stopped = Fixture.services(main, true);
		assertTrue(stopped.contains(ShuShuBluetooth.class.getName()));
		assertTrue(stopped.contains(GpsService.class.getName()));
		assertTrue(main.isFinishing());
	}

	@Test
	public void bluetoothStartedByMainAnswersDataList() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ArrayList<ShuShuBtData> saved = new ArrayList<>();
		saved.add(new ShuShuBtData("10:15:00", 120));
		try (ObjectOutputStream oos = new ObjectOutputStream(ctx.openFileOutput("ShuShuBTInfo.dat", Context.MODE_PRIVATE))) {
			oos.writeObject("RN42-101");
			oos.writeObject(saved);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals(ShuShuBluetooth.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(ShuShuBluetooth.class, started).create().startCommand(0, 1);

		ctx.sendBroadcast(new Intent(ShuShuBluetooth.ACTION_GET_DATA_LIST));
		shadowOf(Looper.getMainLooper()).idle();

		Intent reply = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (ShuShuBluetooth.ACTION_SET_DATA_LIST.equals(i.getAction())) {
				reply = i;
			}
		}
		@SuppressWarnings("unchecked")
		ArrayList<ShuShuBtData> list = (ArrayList<ShuShuBtData>) reply.getSerializableExtra(ShuShuBluetooth.EXTRA_DATA_LIST);
		assertEquals(saved, list);
	}

	@Test
	public void bluetoothConnectMenuSendsTheShukkoCarThenOpen() {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.execSQL("insert into shukko(cdcour, nocarz, dyshuz) values(?, ?, ?)", new Object[] {5, 101, "2026-12-17"});
		db.close();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_Bluetooth_connect);

		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		List<String> actions = broadcasts();
		int carno = actions.indexOf(ShuShuBluetooth.ACTION_CARNO);
		assertEquals("101", sent.get(carno).getStringExtra(ShuShuBluetooth.EXTRA_CARNO));
		assertTrue(actions.lastIndexOf(ShuShuBluetooth.ACTION_OPEN) > carno);
	}

	@Test
	public void printerConnectMenuConnectsThePrinterNamedInSettings() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("printer", "CMP-20").commit();
		BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(printer).setName("CMP-20_0123");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(SyusyuPrint.IsEnable);
		shadowOf(main).clickMenuItem(R.id.menu_printer_connect);

		assertTrue(SyusyuPrint.port.isConnected());
		SyusyuPrint.DisConnect();
	}

	@Test
	public void gpsServiceWritesSimulatedFixesWhenStopped() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		GpsService gps = Robolectric.buildService(GpsService.class).create().startCommand(0, 1).get();

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.5);
		fix.setLongitude(139.25);
		fix.setTime(1781690400000L);
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		gps.onDestroy();

		String data = new String(Files.readAllBytes(new File(ctx.getFilesDir(), "GpsData.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(data, data.contains(",nocarz,35.5,139.25,"));
	}

	@Test
	public void upgradeRecreatesTheMhinTable() {
		Context ctx = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new DBHelper(ctx).getWritableDatabase();
		db.execSQL("alter table mhin add column old text");
		db.setVersion(1);
		db.close();

		db = new DBHelper(ctx).getWritableDatabase();
		Cursor c = db.rawQuery("pragma table_info(mhin)", null);
		assertEquals(3, c.getCount());
		c.close();
		db.close();
	}
}
