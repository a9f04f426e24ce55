package jp.co.dradetec.android004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.citizen.port.android.BluetoothPort;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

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

	/** The scale readings that ShuShuBluetooth answers to GET_DATA_LIST, one list a reply so far. */
	@SuppressWarnings("unchecked")
	private static List<ArrayList<ShuShuBtData>> dataLists() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ShuShuBluetooth.ACTION_GET_DATA_LIST));
		shadowOf(Looper.getMainLooper()).idle();
		List<ArrayList<ShuShuBtData>> lists = new ArrayList<>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (ShuShuBluetooth.ACTION_SET_DATA_LIST.equals(i.getAction())) {
				lists.add((ArrayList<ShuShuBtData>) i.getSerializableExtra(ShuShuBluetooth.EXTRA_DATA_LIST));
			}
		}
		return lists;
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
		ServiceController<ShuShuBluetooth> bt = Robolectric.buildService(ShuShuBluetooth.class, started).create()
				.startCommand(0, 1).startCommand(0, 2);

		assertEquals(Arrays.asList(saved), dataLists());
		bt.destroy();
		assertEquals(1, dataLists().size());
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

	/** Pairs devices with these names, as the system's Bluetooth settings do. */
	private static void bond(String... names) {
		Set<BluetoothDevice> devs = new HashSet<>();
		for (int i = 0; i < names.length; i++) {
			BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:5" + i);
			shadowOf(dev).setName(names[i]);
			devs.add(dev);
		}
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devs);
	}

	/** After launch: 設定, the key's device-name dialog, its save button, 戻る, and back on the main screen. */
	private static void nameInSettings(ActivityController<MainActivity> main, String key, String name) {
		shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
		main.pause().stop();
		Seting seting = Robolectric.buildActivity(Seting.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		Fixture.clickPreference(seting, key);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.devname)).setText(name);
		dialog.findViewById(R.id.button2).performClick();
		shadowOf(seting).clickMenuItem(R.id.seting_menu_main);
		shadowOf(Looper.getMainLooper()).idle();
		main.restart().resume();
	}

	@Test
	public void printerConnectMenuConnectsOnlyThePrinterNamedInSettings() throws Exception {
		bond("DP5500-1", "CMP-30_A1");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(main.get()).clickMenuItem(R.id.menu_printer_connect);
		assertTrue(SyusyuPrint.port == null || !SyusyuPrint.port.isConnected());

		nameInSettings(main, "printer", "CMP-30");
		shadowOf(main.get()).clickMenuItem(R.id.menu_printer_connect);
		Field device = BluetoothPort.class.getDeclaredField("device");
		device.setAccessible(true);
		assertEquals("CMP-30_A1", ((BluetoothDevice) device.get(SyusyuPrint.port)).getName());
		SyusyuPrint.DisConnect();
	}

	/** 出庫's car, the scale named in 設定 after launch, and the main menu's Bluetooth接続: the connected socket. */
	private static BluetoothSocket connectScale(String name) throws IOException {
		Fixture.sql("insert into shukko(cdcour, nocarz, dyshuz) values(5, 101, '2026-12-17')");
		bond(name);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Robolectric.buildService(ShuShuBluetooth.class, shadowOf(main.get()).getNextStartedService()).create().startCommand(0, 1);

		nameInSettings(main, "linkname", name);
		shadowOf(main.get()).clickMenuItem(R.id.menu_Bluetooth_connect);
		Fixture.waitUntil(() -> broadcasts().contains(ShuShuBluetooth.ACTION_OPENED));
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:50")
				.createRfcommSocketToServiceRecord(ShuShuBluetooth.SPP_UUID);
	}

	/** The scale's side: waits, without running the main looper, for the app's command (up to CR) when one is
	 *  due, then sends the reply. */
	private static void answer(BluetoothSocket socket, boolean command, String reply) throws Exception {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		long end = System.currentTimeMillis() + 10000;
		while (command && sink.available() == 0) {
			assertTrue("no command", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		while (command && sink.read() != 0x0d) {
		}
		Thread.sleep(300);
		OutputStream feed = shadowOf(socket).getInputStreamFeeder();
		feed.write(reply.getBytes());
		feed.flush();
	}

	/** Waits until the list that GET_DATA_LIST answers holds count readings, the last of kg. */
	private static void waitForReadings(int count, int kg) {
		Fixture.waitUntil(() -> {
			List<ArrayList<ShuShuBtData>> lists = dataLists();
			ArrayList<ShuShuBtData> last = lists.get(lists.size() - 1);
			return last.size() == count && last.get(count - 1).getRyou() == kg;
		});
	}

	@Test
	public void dp5500NamedInSettingsWeighsOffTheMainThread() throws Exception {
		BluetoothSocket socket = connectScale("DP5500-1");
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		answer(socket, true, "\u0002OK\u0003");
		answer(socket, false, "\u0002W\u0003");
		answer(socket, true, "\u0002OK\u0003");
		answer(socket, false, "\u0002NW120kg\u0003");
		waitForReadings(1, 120);
	}

	@Test
	public void kd81TakesEachRecordOfOneRead() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("linkKD-81", true).commit();
		BluetoothSocket socket = connectScale("KD-81");
		answer(socket, false, "START\r\n1\r\n2\r\n3\r\n120\r\nEND\r\nSTART\r\n1\r\n2\r\n3\r\n130\r\nEND\r\n");
		answer(socket, false, "START\r\n1\r\n2\r\n3\r\n140\r\nEND\r\n");
		waitForReadings(3, 140);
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
	public void upgradeRecreatesTheTablesMhinAndShobn() {
		Context ctx = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new DBHelper(ctx).getWritableDatabase();
		db.execSQL("alter table mhin add column old text");
		db.setVersion(1);
		db.close();

		db = new DBHelper(ctx).getWritableDatabase();
		Cursor c = db.rawQuery("pragma table_info(mhin)", null);
		assertEquals(3, c.getCount());
		c.close();
		db.rawQuery("select dytork from shobn", null).close();
		db.close();
	}
}
