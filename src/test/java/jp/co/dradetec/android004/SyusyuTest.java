/*
 * Walks the 収集量入力 screen starting from a course row. courses(), main(), open(), keys(),
 * errorMessage(), count(), value(), menu() and waitUntil come from Fixture. input clicks through
 * コース表 and starts SyusyuMainActivity with the intent that コース表 recorded. The tests cover
 * validating and saving a hand-entered weight and picking a scale reading exchanged through
 * ShuShuBluetooth broadcasts. They also print the slip to the stub printer, which writes to
 * standard output, and open 契約内容 from the menu. broadcasts filters all broadcasts recorded by the
 * application, so its counts accumulate over the whole test.
 */
package jp.co.dradetec.android004;

import static jp.co.dradetec.android004.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 収集量入力 opened from コース表's confirm dialog (手入力): the keypad, scale readings, the slip and 契約情報. */
@RunWith(RobolectricTestRunner.class)
public class SyusyuTest {

	/** Taps a row of コース表's 通常 tab (or 登録 on it in the 詳細 tab) and 手入力 in the confirm dialog, and starts
	 *  the 収集量入力 the list asks for. */
	private static SyusyuMainActivity input(CoursMainActivity ac, int row, boolean detail) {
		// The 詳細 tab is tab index 1. Idling after selecting it lets the tab's list be shown before
		// the row and its 登録 button are clicked.
		if (detail) {
			ac.getActionBar().selectTab(ac.getActionBar().getTabAt(1));
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf((ListView) ac.findViewById(R.id.lv_cours2)).performItemClick(row);
			ac.findViewById(R.id.bt_cours2_input).performClick();
		} else {
			shadowOf((ListView) ac.findViewById(R.id.lv_cours1)).performItemClick(row);
		}
		// kakunin is the confirm dialog the row click opened; its input button is what starts
		// 収集量入力.
		ac.kakunin.findViewById(R.id.bt_syusyu_kakunin_input).performClick();
		// Building from the recorded intent passes along whatever row data コース表 put in it.
		return Robolectric.buildActivity(SyusyuMainActivity.class, shadowOf(ac).getNextStartedActivity()).setup().get();
	}

	private static String str(SyusyuMainActivity sy, int id) {
		return ((TextView) sy.findViewById(id)).getText().toString();
	}

	private static List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				found.add(i);
			}
		}
		return found;
	}

	@Test
	public void tenyuryokuSavesTheKgAndManifestAndTheRowShowsThem() {
		courses();
		CoursMainActivity ac = open(main(), R.id.bt_cosu, CoursMainActivity.class);
		SyusyuMainActivity sy = input(ac, 1, false);
		assertEquals("市場", str(sy, R.id.tv_syusyu_nmsya1s));
		// With no weight entered, OK only shows the weight message and saves nothing.
		sy.findViewById(R.id.bt_syusyu_ok).performClick();
		assertEquals("収集量を入力してください。", errorMessage());
		sy.findViewById(R.id.ed_syusyu_kg).performClick();
		keys(sy, "1234.5E");
		sy.findViewById(R.id.bt_syusyu_ok).performClick();
		// With the weight filled in, only the manifest message remains, still led by a newline,
		// and no shushu row exists yet.
		assertEquals("\nマニフェストを選択してください。", errorMessage());
		assertEquals(0, count("shushu"));

		// Choosing the tgb_densi manifest toggle is saved as kbmanifesto 3, per the query below.
		sy.findViewById(R.id.tgb_densi).performClick();
		sy.findViewById(R.id.bt_syusyu_ok).performClick();
		// Saving ends with the activity finishing, which may happen later, so the test polls
		// instead of asserting at once.
		waitUntil(sy::isFinishing);
		assertEquals("1234.5|3|0", value("select sushuz||'|'||kbmanifesto||'|'||kbyasu from shushu where nokeiy=1002"));
		// In the seeded data, row 1 is the course with idcour 2 and contract 1002; its dyshuz must
		// equal the new shushu row's.
		assertEquals(value("select dyshuz from shushu"), value("select dyshuz from cours where idcour=2"));

		// Hands the finished activity's result back to コース表, as onActivityResult would, so that
		// the list row refreshes.
		shadowOf(ac).receiveResult(sy.getIntent(), shadowOf(sy).getResultCode(), shadowOf(sy).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) ac.findViewById(R.id.lv_cours1);
		// The row shows the saved weight with digit grouping: 1234.5 is displayed as 1,234.5.
		assertEquals("1,234.5", ((TextView) lv.getChildAt(1).findViewById(R.id.tv_courslv_kg)).getText().toString());
		assertEquals(3, ac.items.get(1).manifesto);
	}

	@Test
	public void aScaleReadingChosenFillsKgAndItsTimeIsSaved() throws Exception {
		courses();
		Context ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("linkKD-81", true).commit();
		ShuShuBtData chosen = new ShuShuBtData("10:15:00", 120);
		// The file holds a device name object followed by the reading list, in that order; the
		// service started below is expected to read both.
		try (ObjectOutputStream oos = new ObjectOutputStream(ctx.openFileOutput("ShuShuBTInfo.dat", Context.MODE_PRIVATE))) {
			oos.writeObject("RN42-101");
			oos.writeObject(new ArrayList<>(Arrays.asList(new ShuShuBtData("09:40:00", 80), chosen)));
		}
		MainActivity main = main();
		// Starts the Bluetooth service with the intent MainActivity issued, so that it can answer
		// the list request.
		Robolectric.buildService(ShuShuBluetooth.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
		SyusyuMainActivity sy = input(open(main, R.id.bt_cosu, CoursMainActivity.class), 0, false);

		// Tapping the weight label asks the service for the readings with a single
		// ACTION_GET_DATA_LIST broadcast.
		sy.findViewById(R.id.tv_syusyu_kgh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, broadcasts(ShuShuBluetooth.ACTION_GET_DATA_LIST).size());
		ListView readings = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		assertEquals(2, readings.getCount());
		// Picking the second reading (120) fills the weight. A DATA_DEL broadcast carries that
		// exact reading, and SET_DATA_LIST then carries only the 80 reading that is left.
		shadowOf(readings).performItemClick(1);
		assertEquals("120", str(sy, R.id.ed_syusyu_kg));
		assertEquals(chosen, broadcasts(ShuShuBluetooth.ACTION_DATA_DEL).get(0).getSerializableExtra(ShuShuBluetooth.EXTRA_DATA_DEL));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(new ShuShuBtData("09:40:00", 80)),
				broadcasts(ShuShuBluetooth.ACTION_SET_DATA_LIST).get(0).getSerializableExtra(ShuShuBluetooth.EXTRA_DATA_LIST));

		Menu menu = menu(sy);
		// With linkKD-81 on, all three KD-81 items are visible, and each selection sends its
		// broadcast exactly once.
		for (int id : new int[] {R.id.shushu_menu_KD81_zero, R.id.shushu_menu_KD81_start, R.id.shushu_menu_KD81_end}) {
			assertTrue(menu.findItem(id).isVisible());
			sy.onOptionsItemSelected(menu.findItem(id));
		}
		for (String action : new String[] {ShuShuBluetooth.KD81_ZERO, ShuShuBluetooth.KD81_START, ShuShuBluetooth.KD81_END}) {
			assertEquals(action, 1, broadcasts(action).size());
		}

		sy.findViewById(R.id.bt_syusyu_ok).performClick();
		waitUntil(sy::isFinishing);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Row 0 is contract 1001. dyshuz takes today's date with the chosen reading's time,
		// 10:15:00, and sushuz stores 120 as 120.0.
		assertEquals(today + " 10:15:00|120.0", value("select dyshuz||'|'||sushuz from shushu where nokeiy=1001"));
	}

	@Test
	public void printPrintsTheSlipOnThePrinterConnectedFromTheMainMenu() throws Exception {
		courses();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("printer", "CMP-20").commit();
		BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// The bonded device's name begins with the printer preference value CMP-20.
		shadowOf(printer).setName("CMP-20_0123");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
		MainActivity main = main();
		shadowOf(main).clickMenuItem(R.id.menu_printer_connect);
		SyusyuMainActivity sy = input(open(main, R.id.bt_cosu, CoursMainActivity.class), 0, false);
		sy.findViewById(R.id.ed_syusyu_kg).performClick();
		keys(sy, "35E");

		Menu menu = menu(sy);
		// linkKD-81 is not set in this test, so the KD-81 items stay hidden.
		assertFalse(menu.findItem(R.id.shushu_menu_KD81_zero).isVisible());
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// The stub ESCPOSPrinter writes the slip to System.out, so standard output is captured in
		// UTF-8 to keep the Japanese text intact.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			assertTrue(menu.findItem(R.id.shushu_menu_print).isVisible());
			sy.onOptionsItemSelected(menu.findItem(R.id.shushu_menu_print));
		} finally {
			System.setOut(out);
			// The stub BluetoothPort is one static instance, so disconnecting here stops the
			// connection carrying over into later tests.
			SyusyuPrint.DisConnect();
		}
		String slip = buf.toString("UTF-8");
		// "%-17s%5s" pads the item name to 17 columns on the left and right-aligns the weight in
		// 5: 可燃, then 15 spaces, then "   35".
		for (String s : new String[] {"収集量報告書", "駅前ビル 様", String.format("%-17s%5s", "可燃", "35"), "車番 : 101", "担当 : 山田"}) {
			assertTrue(slip, slip.contains(s));
		}
	}

	@Test
	public void keiOpensTheRowsContract() {
		courses();
		// Goes through the 詳細 tab this time, again for row 1, contract 1002.
		SyusyuMainActivity sy = input(open(main(), R.id.bt_cosu, CoursMainActivity.class), 1, true);
		shadowOf(sy).clickMenuItem(R.id.shushu_menu_kei);
		Intent next = shadowOf(sy).getNextStartedActivity();
		// The contract number travels as a string extra, which KeiActivity shows in its title;
		// 1002 has no 明細 rows.
		assertEquals("1002", next.getStringExtra("nokeiy"));
		KeiActivity kei = Robolectric.buildActivity(KeiActivity.class, next).setup().get();
		assertEquals("契約内容 - 1002", kei.getActionBar().getTitle());
		assertEquals(0, ((ListView) kei.findViewById(R.id.meisai)).getCount());
	}
}
