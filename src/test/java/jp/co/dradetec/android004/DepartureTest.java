/*
 * Robolectric tests for the departure, return, refuel and break flows started from MainActivity's
 * buttons, reading the local tables after each save. depart is the shared setup for tests that
 * need a car on the road. refusedThenSaved makes the table reject a write with a trigger, to check
 * that a failed save keeps the screen open and that pressing again succeeds. Numbers are entered
 * by clicking a field and then sending key strings with keys.
 */
package jp.co.dradetec.android004;

import static jp.co.dradetec.android004.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** 出庫, 帰庫, 給油 with the keypad, and 休憩/浄化/洗車, from the main screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class DepartureTest {

	/** 出庫 with car 101, driver 山田, course 5 and the given meter, saved. */
	private static SyukoMainActivity depart(MainActivity main, String meter) {
		// The preference is set before the button is pressed because MainActivity reads it when
		// building the intent.
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("cdbusy", "1").commit();
		SyukoMainActivity syuko = open(main, R.id.bt_syuko, SyukoMainActivity.class);
		assertEquals("1", syuko.getIntent().getStringExtra("cdbusy"));
		select(syuko, R.id.sp_syaryono, 1);
		select(syuko, R.id.sp_untensyu, 1);
		select(syuko, R.id.sp_cours, 2);
		syuko.findViewById(R.id.ed_meter).performClick();
		keys(syuko, meter);
		syuko.findViewById(R.id.bt_syuko1).performClick();
		// The save completes asynchronously, so the test waits for the screen to finish.
		waitUntil(syuko::isFinishing);
		return syuko;
	}

	/** 登録 while the table refuses the write, as a full disk would: the screen says so and stays, and 登録 again saves. */
	private static void refusedThenSaved(Activity ac, int button, String write) {
		// RAISE(ABORT) in a BEFORE trigger makes the write fail, and the re-enabled button marks
		// the end of the failed attempt.
		sql("create trigger refuse before " + write + " begin select raise(abort, 'disk full'); end");
		ac.findViewById(button).performClick();
		waitUntil(ac.findViewById(button)::isEnabled);
		assertTrue(errorMessage().contains("登録できませんでした"));
		assertFalse(ac.isFinishing());
		sql("drop trigger refuse");
		ac.findViewById(button).performClick();
		waitUntil(ac::isFinishing);
	}

	@Test
	public void syukoSavesTheDepartureAndStartsTheTrip() {
		masters();
		// A further stop of course 5 with cdshuz 0 is added before departing; cours must still
		// hold 2 rows afterwards.
		sql("insert into mcourjun(cdcour, nocour, nokeiy, nokeiya, cdshuz) values(5, 3, 1003, 1, 0)");
		MainActivity main = main();
		SyukoMainActivity syuko = depart(main, "12345E");

		assertEquals("101", value("select nocarz from shukko where cdcour=5 and sumets=12345 and cduntn=1"));
		assertNotNull(value("select cnt003 from mcnt where cnt001='shukko' and cnt004=1"));
		assertEquals("駅前ビル", value("select nmsya1s from cours where nocour=1"));
		assertEquals(2, count("cours"));

		returnTo(main, syuko);
		// The last two broadcasts come from MainActivity handling the 出庫 result: car number 101
		// first, then open.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent carno = sent.get(sent.size() - 2);
		assertEquals(ShuShuBluetooth.ACTION_CARNO, carno.getAction());
		assertEquals("101", carno.getStringExtra(ShuShuBluetooth.EXTRA_CARNO));
		assertEquals(ShuShuBluetooth.ACTION_OPEN, sent.get(sent.size() - 1).getAction());
		assertTrue(services(main, false).contains(GpsService.class.getName()));
	}

	@Test
	public void syukoEditsTheSavedDepartureWithTheKeypad() {
		masters();
		MainActivity main = main();
		depart(main, "12345E");

		SyukoMainActivity syuko = open(main, R.id.bt_syuko, SyukoMainActivity.class);
		EditText meter = (EditText) syuko.findViewById(R.id.ed_meter);
		assertEquals("12345", meter.getText().toString());
		assertEquals(1, ((Spinner) syuko.findViewById(R.id.sp_syaryono)).getSelectedItemPosition());
		keys(syuko, "6E");
		// The saved "12345" reloads into the field; "6E" appends a digit and commits, which shows
		// 123,456 while the table stores 123456.
		assertEquals("123,456", meter.getText().toString());
		select(syuko, R.id.sp_untensyu, 2);
		refusedThenSaved(syuko, R.id.bt_syuko1, "update on shukko");

		// A refused update followed by a save leaves one shukko row, so editing updates rather
		// than inserts.
		assertEquals(1, count("shukko"));
		assertEquals("123456", value("select sumets from shukko where cduntn=2"));
	}

	@Test
	public void syukoWithAnEmptyFieldShowsTheErrorAndWritesNothing() {
		SyukoMainActivity syuko = open(main(), R.id.bt_syuko, SyukoMainActivity.class);
		syuko.findViewById(R.id.bt_syuko1).performClick();

		String msg = errorMessage();
		// All three missing fields are reported together in one message.
		assertTrue(msg, msg.contains("車両番号を選択してください") && msg.contains("運転手を選択してください")
				&& msg.contains("メーター値を入力してください"));
		assertFalse(syuko.isFinishing());
		assertEquals(0, count("shukko"));
	}

	@Test
	public void kikoSavesTheReturnAndStopsGps() {
		masters();
		MainActivity main = main();
		depart(main, "100E");
		sql("update cours set dyshuz='2026-12-17 10:00:00'");

		KikoMainActivity kiko = open(main, R.id.bt_kiko, KikoMainActivity.class);
		kiko.findViewById(R.id.ed_meter).performClick();
		// 99 is below the departure meter of 100, so it is rejected and nothing is written.
		keys(kiko, "99E");
		kiko.findViewById(R.id.bt_kiko1).performClick();
		assertTrue(errorMessage().contains("メーター値が不適切です"));
		assertEquals(0, count("kiko"));

		kiko.findViewById(R.id.ed_meter).performClick();
		// C clears the rejected 99 before 150 is typed.
		keys(kiko, "C150E");
		refusedThenSaved(kiko, R.id.bt_kiko1, "insert on kiko");
		assertEquals("150", value("select sumete from kiko where nocarz=101"));
		assertNotNull(value("select cnt003 from mcnt where cnt001='kiko' and cnt004=1"));

		returnTo(main, kiko);
		// Returning from 帰庫 must stop GpsService.
		assertTrue(services(main, true).contains(GpsService.class.getName()));
	}

	@Test
	public void kyuyuSavesAndEditsThroughSansyo() {
		masters();
		MainActivity main = main();
		KyuyuMainActivity kyuyu = open(main, R.id.bt_kyuyu, KyuyuMainActivity.class);
		select(kyuyu, R.id.sp_kyuyu_syurui, 1);
		select(kyuyu, R.id.sp_kyuyu_kyuyu, 1);
		kyuyu.findViewById(R.id.ed_kyuyu_kyuyuryou).performClick();
		keys(kyuyu, "40.5E");
		refusedThenSaved(kyuyu, R.id.bt_kyuyu1, "insert on kyuyu");
		assertEquals("1", value("select count(*) from kyuyu where sukyyu=40.5 and kbkyyu=0"));

		kyuyu = open(main, R.id.bt_kyuyu, KyuyuMainActivity.class);
		shadowOf(kyuyu).clickMenuItem(R.id.kyuyu_menu_sansyo);
		Dialog list = ShadowDialog.getLatestDialog();
		ListView rows = (ListView) list.findViewById(R.id.listView1);
		// Picking the saved row loads 40.5 back. Saving 35 then updates that row, so the count
		// stays at 1.
		shadowOf(rows).performItemClick(0);
		assertEquals("40.5", ((EditText) kyuyu.findViewById(R.id.ed_kyuyu_kyuyuryou)).getText().toString());
		kyuyu.findViewById(R.id.ed_kyuyu_kyuyuryou).performClick();
		keys(kyuyu, "C35E");
		kyuyu.findViewById(R.id.bt_kyuyu1).performClick();
		waitUntil(() -> "1".equals(value("select count(*) from kyuyu where sukyyu=35")));
		assertEquals(1, count("kyuyu"));
	}

	@Test
	public void keypadKeysEditTheTargetedField() {
		masters();
		MainActivity main = main();
		main.findViewById(R.id.bt_kyuyu).performClick();
		ActivityController<KyuyuMainActivity> screen =
				Robolectric.buildActivity(KyuyuMainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		KyuyuMainActivity kyuyu = screen.get();
		EditText ed = (EditText) kyuyu.findViewById(R.id.ed_kyuyu_kyuyuryou);
		TextView label = (TextView) kyuyu.findViewById(R.id.tv_selecter_name);
		ed.performClick();
		keys(kyuyu, "1234.5.6");
		// The second decimal point is ignored: "1234.5.6" gives 1234.56.
		assertEquals("1234.56", ed.getText().toString());
		keys(kyuyu, "BB");
		// Each B removes one character, so two of them leave "1234.".
		assertEquals("1234.", ed.getText().toString());
		keys(kyuyu, "C98765");
		assertEquals("98765", ed.getText().toString());
		keys(kyuyu, "E");
		// E formats the value with a comma and ends editing, so the label prompts again and the
		// next key "1" changes nothing.
		assertEquals("98,765", ed.getText().toString());
		assertEquals("入力する項目をタッチしてください", label.getText().toString());
		keys(kyuyu, "1");
		assertEquals("98,765", ed.getText().toString());

		// After the screen goes away and comes back, the field is selected again, so "4E" appends:
		// 98765 becomes 987,654.
		screen.pause().stop().restart().start().resume(); // away and back: 補給量入力 is selected again
		keys(kyuyu, "4E");
		assertEquals("987,654", ed.getText().toString());
		ed.performClick();
		keys(kyuyu, "C.");
		// A leading decimal point gets a zero in front, and "0." is saved as 0.
		assertEquals("0.", ed.getText().toString());
		select(kyuyu, R.id.sp_kyuyu_syurui, 1);
		select(kyuyu, R.id.sp_kyuyu_kyuyu, 1);
		kyuyu.findViewById(R.id.bt_kyuyu1).performClick();
		waitUntil(kyuyu::isFinishing);
		assertEquals("1", value("select count(*) from kyuyu where sukyyu=0"));
	}

	@Test
	public void kyukeiStartsAndEndsABreak() {
		masters();
		MainActivity main = main();
		depart(main, "100E");

		main.findViewById(R.id.bt_kyukei).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("休憩中です。", ((TextView) dialog.findViewById(R.id.tv_kyukei_msg)).getText().toString());
		// Starting a break writes one open row with no end time and marks kyukei unsent in mcnt.
		assertEquals(1, count("kyukei"));
		assertNull(value("select dyendz from kyukei where nocarz=101"));
		assertNotNull(value("select cnt003 from mcnt where cnt001='kyukei' and cnt004=1"));

		dialog.findViewById(R.id.button1).performClick();
		// The end button fills in both the end and change times and closes the dialog.
		assertNotNull(value("select dyendz from kyukei where nocarz=101 and dyhenk is not null"));
		assertFalse(dialog.isShowing());

		main.findViewById(R.id.bt_sensya).performClick();
		// 洗車 writes its own row through the same path.
		assertEquals(1, count("sensya"));
	}
}
