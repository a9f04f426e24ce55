/*
 * Robolectric tests drive the disposal, estimate, page-drawing, photo-viewer and signature screens
 * with real clicks, keypad presses and menu items, then check the database rows and the files in
 * the app's files directory. Helpers seed rows with Fixture.sql, start each screen from the main
 * screen with Fixture.open, and wait for saves done on worker threads with Fixture.waitUntil,
 * which idles the main looper until a condition holds. The image helpers write solid-colour JPEGs
 * and draw one horizontal stroke, so a page can be checked by sampling one pixel on or off that
 * stroke.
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
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** 処分場, 見積 with its info pages, photos and viewer, and the signature screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisposalEstimateTest {


	/** A car out, a disposal site, and two pending pickups of item 可燃 on today's course. */
	private static void pickups() {
		// The seeded pickups weigh 30 and 20.5, so a disposal built from both should record sushus
		// 50.5 and sukens 2.
		masters();
		sql("insert into shukko(cdcour, nocarz, dyshuz, sumets) values(5, 101, '2026-12-17 08:00:00', 100)",
				"insert into mshobj values(1, 'クリーンセンター', 0, null, null)",
				"insert into cours(idcour, cdcour, nocour, nokeiy, nokeiya, cdhinz, dyshuz, kbmsg, support) values(1, 5, 1, 1001, 1, 1, '2026-12-17 10:00:00', 0, 0)",
				"insert into cours(idcour, cdcour, nocour, nokeiy, nokeiya, cdhinz, dyshuz, kbmsg, support) values(2, 5, 2, 1002, 1, 1, '2026-12-17 10:30:00', 0, 0)",
				"insert into shushu(nokeiy, nokeiya, dyshuz, cdcour, nocarz, sushuz, cdhinz) values(1001, 1, '2026-12-17 10:00:00', 5, 101, 30, 1)",
				"insert into shushu(nokeiy, nokeiya, dyshuz, cdcour, nocarz, sushuz, cdhinz) values(1002, 1, '2026-12-17 10:30:00', 5, 101, 20.5, 1)");
	}

	/**
	 * Writes a solid 40 by 30 JPEG under the given name in the files directory, standing in for a
	 * staged page or photo that a screen lists or moves by name.
	 */
	private static void writeJpeg(String name, int color) throws Exception {
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), name))) {
			// Quality 100 keeps the solid colour close to its true value after JPEG compression,
			// so the channel comparisons in darkAt and colourAt stay clear.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	/**
	 * Draws one horizontal line at y 10 from x 10 through x 60 to x 110, with event times 0, 1 and
	 * 2, so (30, 10) lies on the line and (30, 25) lies off it.
	 */
	private static void stroke(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 60, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, 110, 10, 0));
	}

	/**
	 * A pixel counts as dark when its red channel is below 128: a white page reads 255 and fails,
	 * a dark pen stroke passes.
	 */
	private static boolean darkAt(String path, int x, int y) {
		return Color.red(BitmapFactory.decodeFile(path).getPixel(x, y)) < 128;
	}

	/** 処分 from the main screen: the first site, the first entry of 回収品目, 処理量 on the keypad. */
	private static ShobnMainActivity shobn(String syori) {
		// Position 1 is taken on both spinners because position 0 is the empty choice, as the 新規
		// test below expects after it clears the form.
		ShobnMainActivity shobn = open(main(), R.id.bt_syobun, ShobnMainActivity.class);
		select(shobn, R.id.sp_shobn_name, 1);
		select(shobn, R.id.sp_shobn_kaisyuhin, 1);
		shobn.findViewById(R.id.ed_shobn_syori).performClick();
		// The caller's string ends in 'E' so that 決定 commits the amount into 処理量.
		keys(shobn, syori);
		return shobn;
	}

	@Test
	public void shobnRegistersADisposalWithItsBikou() {
		pickups();
		ShobnMainActivity shobn = shobn("250E");
		shobn.findViewById(R.id.ed_shobn_bikou).performClick();
		// The latest dialog is the text input opened by the 備考 tap; its button1 confirms the text.
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.ed_input)).setText("雨天");
		input.findViewById(R.id.button1).performClick();
		assertEquals("雨天", ((EditText) shobn.findViewById(R.id.ed_shobn_bikou)).getText().toString());
		shobn.findViewById(R.id.bt_shobn1).performClick();
		waitUntil(shobn::isFinishing);

		// The row must total both pickups, 30 + 20.5 = 50.5, and count them as sukens 2, while
		// taking 処理量 250 from the keypad.
		assertEquals("1", value("select count(*) from shobn where nocarz=101 and cdshob=1 and cdkais=1 and sushor=250 and sushus=50.5 and sukens=2 and nmbiko='雨天'"));
		// Both pickups must be stamped with the new disposal's dyshob, which links them to that
		// row.
		assertEquals("2", value("select count(*) from shushu, shobn where shushu.dyshobn=shobn.dyshob"));
	}

	@Test
	public void shobnWeighedAtSiteEntryRecordsItsOwnPickupAndWeight() {
		pickups();
		// The third pickup has kbmsg 1 and weighs 185.5; the test expects it alone to make up the
		// disposal.
		sql("insert into cours(idcour, cdcour, nocour, nokeiy, nokeiya, cdhinz, dyshuz, kbmsg, support) values(3, 5, 3, 1003, 1, 1, '2026-12-17 11:00:00', 1, 0)",
				"insert into shushu(nokeiy, nokeiya, dyshuz, cdcour, nocarz, sushuz, cdhinz) values(1003, 1, '2026-12-17 11:00:00', 5, 101, 185.5, 1)");
		ShobnMainActivity shobn = shobn("190E");
		shobn.findViewById(R.id.bt_shobn1).performClick();
		waitUntil(shobn::isFinishing);

		// Only the kbmsg pickup is counted: sushus 185.5 and sukens 1, not the 236 and 3 of all
		// three pickups.
		assertEquals("1", value("select count(*) from shobn where sushor=190 and sushus=185.5 and sukens=1"));
		// The weighed pickup takes the keyed 処理量, so its sushuz becomes 190 and it gets a disposal
		// stamp.
		assertEquals("1", value("select count(*) from shushu where nokeiy=1003 and sushuz=190 and dyshobn is not null"));
		// The two ordinary pickups keep their weights and stay unstamped.
		assertEquals("2", value("select count(*) from shushu where sushuz in (30, 20.5) and dyshobn is null"));
	}

	@Test
	public void shobnFailedSaveShowsTheErrorStaysOpenAndCanBeTriedAgain() {
		pickups();
		// Car 101 already has a disposal stamped at each of the next 300 seconds, so the new row's key is taken.
		// The second try answers only if the first one ended its transaction.
		String[] taken = new String[300];
		for (int s = 0; s < taken.length; s++) {
			// Each row is stamped now plus s seconds, in the same yyyy-MM-dd HH:mm:ss form, so any
			// save within the next five minutes meets a key that is already taken.
			taken[s] = "insert into shobn values('" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + s * 1000L)) + "', 101, 1, 0, 1, 1, 0, 0, '', null, null)";
		}
		sql(taken);
		ShobnMainActivity shobn = shobn("250E");
		View bt = shobn.findViewById(R.id.bt_shobn1);
		// Two rounds: the second click proves that the first failure re-enabled the button and
		// left the screen usable.
		for (int i = 0; i < 2; i++) {
			bt.performClick();
			// The save runs off the main thread, so the test waits for the button to come back or
			// for the screen to finish, whichever comes first.
			waitUntil(() -> bt.isEnabled() || shobn.isFinishing());
			assertFalse(shobn.isFinishing());
			assertFalse(errorMessage().isEmpty());
		}
	}

	@Test
	public void shobnWithAMissingFieldShowsTheErrorAndWritesNothing() {
		pickups();
		ShobnMainActivity shobn = open(main(), R.id.bt_syobun, ShobnMainActivity.class);
		select(shobn, R.id.sp_shobn_name, 1);
		// No 回収品目 and no 処理量 are given, so one error dialog must name both missing fields and
		// nothing may be written.
		shobn.findViewById(R.id.bt_shobn1).performClick();
		String msg = errorMessage();
		assertTrue(msg, msg.contains("回収品目を選択してください") && msg.contains("処理量を入力してください"));
		assertEquals(0, count("shobn"));
	}

	@Test
	public void shobnSansyoChangesADisposalInPlaceAndSinkiClearsTheForm() {
		pickups();
		// One saved disposal of 250 with no dyhenk yet, so an edit can be told apart later by
		// dyhenk being set.
		sql("insert into shobn values('2026-12-17 11:00:00', 101, 1, 0, 1, 250, 50, 2, '', '2026-12-17 11:00:00', null)");
		MainActivity main = main();
		ShobnMainActivity shobn = open(main, R.id.bt_syobun, ShobnMainActivity.class);
		shadowOf(shobn).clickMenuItem(R.id.shobn_menu_sansyo);
		Dialog list = ShadowDialog.getLatestDialog();
		// Picking the first row of the 参照 list should load that disposal into the form.
		shadowOf((ListView) list.findViewById(R.id.listView1)).performItemClick(0);
		EditText syori = (EditText) shobn.findViewById(R.id.ed_shobn_syori);
		// Commas are removed so the comparison does not depend on how the field groups digits.
		assertEquals("250", syori.getText().toString().replace(",", ""));

		// button1 of the list dialog is 新規: it must empty 処理量 and put the site spinner back to its
		// empty position 0.
		list.findViewById(R.id.button1).performClick();
		assertEquals("", syori.getText().toString());
		assertEquals(0, ((Spinner) shobn.findViewById(R.id.sp_shobn_name)).getSelectedItemPosition());

		// The same dialog is used again to reload the saved disposal before it is changed.
		shadowOf((ListView) list.findViewById(R.id.listView1)).performItemClick(0);
		syori.performClick();
		// 'C' clears the loaded 250 before 300 is typed and committed.
		keys(shobn, "C300E");
		shobn.findViewById(R.id.bt_shobn1).performClick();
		waitUntil(shobn::isFinishing);
		// Still one row: the change must update the loaded disposal rather than add a new one.
		assertEquals(1, count("shobn"));
		assertEquals("300", value("select sushor from shobn where dyhenk is not null"));
	}

	@Test
	public void shobnRowKeypadTargetsOnlyVisibleRows() {
		// A bare screen is enough here; the test sets lv and position itself instead of loading
		// data.
		ShobnMainActivity shobn = Robolectric.buildActivity(ShobnMainActivity.class).setup().get();
		ListView lv = new ListView(shobn);
		lv.setAdapter(new android.widget.ArrayAdapter<>(shobn, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));
		// A 2000 pixel tall list lays out all three rows, so positions 0 to 2 are on screen and 3
		// is past the last row.
		lv.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 300, 2000);
		shobn.lv = lv;
		shobn.position = 2;
		assertTrue(shobn.IsSendEdit());
		shobn.position = 3;
		assertFalse(shobn.IsSendEdit());
	}

	/** 見積 from the main screen: quantity 3, unit 1, the given amount on the keypad, saved. */
	private static MitumoriActivity estimate(MainActivity main, String kin) {
		// Quantity 3 and unit position 1 are fixed here so tests can find the saved row by sumitu
		// 3 and kbtan 1.
		MitumoriActivity mitu = open(main, R.id.bt_mitumori, MitumoriActivity.class);
		mitu.findViewById(R.id.ed_sumitu).performClick();
		keys(mitu, "3E");
		select(mitu, R.id.sp_tani, 1);
		mitu.findViewById(R.id.ed_kin).performClick();
		keys(mitu, kin);
		return mitu;
	}

	@Test
	public void mitumoriSavesANewEstimateWithItsInfoPagesThenEditsIt() throws Exception {
		MainActivity main = main();
		MitumoriActivity mitu = estimate(main, "1234.5E");
		// Two staged pages named in the mitutmp_<page>_1 pattern stand in for what 情報入力 would
		// write.
		writeJpeg("mitutmp_1_1.jpg", Color.RED);
		writeJpeg("mitutmp_2_1.jpg", Color.BLUE);
		mitu.findViewById(R.id.vw_info).performClick();
		// The page view starts 情報入力 for a result; the test hands back the page list instead of
		// running that screen.
		Intent info = shadowOf(mitu).getNextStartedActivityForResult().intent;
		assertEquals(InfoMainActivity.class.getName(), info.getComponent().getClassName());
		Intent back = new Intent().putStringArrayListExtra("files", new ArrayList<>(Arrays.asList(
				RuntimeEnvironment.getApplication().getFilesDir() + "/mitutmp_1_1.jpg", RuntimeEnvironment.getApplication().getFilesDir() + "/mitutmp_2_1.jpg")));
		shadowOf(mitu).receiveResult(info, Activity.RESULT_OK, back);
		TextView page = (TextView) mitu.findViewById(R.id.tv_page);
		// Two pages are returned, so the counter starts at 1/2.
		assertEquals("1/2", page.getText().toString());
		mitu.findViewById(R.id.bt_page_down).performClick();
		// Two presses of 次 still show 2/2: paging stops at the last page.
		mitu.findViewById(R.id.bt_page_down).performClick();
		assertEquals("2/2", page.getText().toString());
		mitu.findViewById(R.id.bt_page_up).performClick();
		assertEquals("1/2", page.getText().toString());
		mitu.findViewById(R.id.bt_mitu1).performClick();
		waitUntil(mitu::isFinishing);

		// The estimate number is read back from the saved row, since the stored page names carry
		// it.
		String no = value("select nomitu from rinjmitu where sumitu=3 and kbtan=1 and knmitu=1234.5");
		assertNotNull(no);
		// Saving moves each staged page to mituinfo_<estimate>_<page>_1.jpg and removes the
		// mitutmp file.
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mituinfo_" + no + "_1_1.jpg").exists());
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mitutmp_1_1.jpg").exists());

		mitu = open(main, R.id.bt_mitumori, MitumoriActivity.class);
		// Choosing the saved estimate reloads it; the looper is idled so its pages are staged
		// before the counter is read.
		select(mitu, R.id.sp_nomitu, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/2", ((TextView) mitu.findViewById(R.id.tv_page)).getText().toString());
		mitu.findViewById(R.id.ed_kin).performClick();
		keys(mitu, "C800E");
		mitu.findViewById(R.id.bt_mitu1).performClick();
		waitUntil(mitu::isFinishing);
		// Still one row, now with amount 800 and dyhenk set, so the change updated the estimate in
		// place.
		assertEquals(1, count("rinjmitu"));
		assertEquals("1", value("select count(*) from rinjmitu where knmitu=800 and dyhenk is not null"));
		// After the edit the old page name is gone, yet two files under the estimate's number
		// remain, one per page.
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mituinfo_" + no + "_1_1.jpg").exists());
		assertEquals(2, RuntimeEnvironment.getApplication().getFilesDir().list((d, n) -> n.startsWith("mituinfo_" + no)).length);
		// No staged file may outlive a save.
		assertEquals(0, RuntimeEnvironment.getApplication().getFilesDir().list((d, n) -> n.startsWith("mitutmp")).length);
	}

	/** Waits for 見積's save on its worker thread to end: the screen finishing, or a dialog other than the progress one. */
	private static void saved(MitumoriActivity ac) {
		// The progress dialog is shown while saving, so only a different dialog, such as the error
		// one, counts as the end of a failed save.
		waitUntil(() -> ac.isFinishing() || ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
	}

	@Test
	public void mitumoriFailedSaveShowsTheErrorAndStaysOpen() {
		MitumoriActivity mitu = estimate(main(), "1000E");
		// The trigger aborts every insert into rinjmitu, so the save must fail after the screen
		// has been filled in.
		sql("create trigger refuse before insert on rinjmitu begin select raise(abort, 'disk full'); end");
		mitu.findViewById(R.id.bt_mitu1).performClick();
		saved(mitu);
		assertFalse(mitu.isFinishing());
		assertFalse(errorMessage().isEmpty());
		assertEquals(0, count("rinjmitu"));
	}

	/** The pen colour of a page drawn with stroke(): the strongest of red, green and blue at the stroke. */
	private static char colourAt(String path) {
		// (30, 10) lies on the stroke drawn by stroke().
		int p = BitmapFactory.decodeFile(path).getPixel(30, 10);
		int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
		// Ties go to the later channel: red must beat both, then green must beat blue, else blue;
		// a pure red pen gives 'R'.
		return r > g && r > b ? 'R' : g > b ? 'G' : 'B';
	}

	/** 見積 from the main screen with the first estimate chosen. */
	private static MitumoriActivity choose(MainActivity main) {
		MitumoriActivity mitu = open(main, R.id.bt_mitumori, MitumoriActivity.class);
		select(mitu, R.id.sp_nomitu, 1);
		// Idling lets work posted by the selection, such as staging the estimate's pages, finish
		// before the caller uses the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return mitu;
	}

	/** 情報入力, as a tap on 見積's page view starts it. */
	private static InfoMainActivity info(MitumoriActivity mitu) {
		mitu.findViewById(R.id.vw_info).performClick();
		// The intent 見積 asked to start is used to build 情報入力 for real, so it gets the staged pages
		// that 見積 passed.
		return Robolectric.buildActivity(InfoMainActivity.class, shadowOf(mitu).getNextStartedActivityForResult().intent).setup().get();
	}

	private static void draw(InfoMainActivity info, int colourMenuId) {
		// The colour menu item sets the pen before the stroke is drawn.
		shadowOf(info).clickMenuItem(colourMenuId);
		stroke(info.findViewById(R.id.vw_info));
	}

	/** 情報入力's OK, its pages handed back to 見積, and 登録. */
	private static void save(MitumoriActivity mitu, InfoMainActivity info) {
		info.findViewById(R.id.bt_ok).performClick();
		// 情報入力's own request intent and result are handed back to 見積, as the system would on
		// return.
		shadowOf(mitu).receiveResult(info.getIntent(), Activity.RESULT_OK, shadowOf(info).getResultIntent());
		mitu.findViewById(R.id.bt_mitu1).performClick();
		waitUntil(mitu::isFinishing);
	}

	@Test
	public void mitumoriReopensItsPagesInTheOrderDrawn() {
		MainActivity main = main();
		MitumoriActivity mitu = estimate(main, "100E");
		InfoMainActivity info = info(mitu);
		draw(info, R.id.sain_menu_color_red);
		// Adds a second page, so red lands on page 1 and green on page 2.
		shadowOf(info).clickMenuItem(R.id.sain_menu_padd);
		draw(info, R.id.sain_menu_color_green);
		save(mitu, info);

		mitu = choose(main);
		info = info(mitu);
		// Reopening stages the two saved pages; a third page is added and drawn in blue.
		shadowOf(info).clickMenuItem(R.id.sain_menu_padd);
		draw(info, R.id.sain_menu_color_blue);
		save(mitu, info);

		mitu = choose(main);
		// A third reopen stages all three pages again.
		assertEquals(3, RuntimeEnvironment.getApplication().getFilesDir().list((d, n) -> n.startsWith("mitutmp_")).length);
		StringBuilder colours = new StringBuilder();
		for (String f : info(mitu).files) {
			colours.append(colourAt(f));
		}
		// Each reopen and save must keep page order, so the colours read red, green, blue.
		assertEquals("RGB", colours.toString());
	}

	@Test
	public void mitumoriChoosingAThenBSavesBWithOnlyItsOwnPages() throws Exception {
		// Estimates 1 and 2 exist, but only estimate 1 has a page file.
		sql("insert into rinjmitu values(1, 3, 1, 100, null, null)", "insert into rinjmitu values(2, 3, 1, 200, null, null)");
		writeJpeg("mituinfo_1_1_1.jpg", Color.RED);
		MitumoriActivity mitu = open(main(), R.id.bt_mitumori, MitumoriActivity.class);
		select(mitu, R.id.sp_nomitu, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Switching from 1 to 2 must drop the pages staged for 1.
		select(mitu, R.id.sp_nomitu, 2);
		shadowOf(Looper.getMainLooper()).idle();
		mitu.findViewById(R.id.bt_mitu1).performClick();
		waitUntil(mitu::isFinishing);
		// Saving 2 must not copy 1's page under 2's number, and must leave 1's page in place.
		assertEquals(0, RuntimeEnvironment.getApplication().getFilesDir().list((d, n) -> n.startsWith("mituinfo_2_")).length);
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mituinfo_1_1_1.jpg").exists());
	}

	@Test
	public void mitumoriCancelDeletesTheStagedFiles() throws Exception {
		MitumoriActivity mitu = estimate(main(), "100E");
		writeJpeg("mitutmp_1_1.jpg", Color.RED);
		writeJpeg("mitupictmp_1.jpg", Color.RED);
		// bt_mitu2 cancels: the screen finishes at once, with no wait for a worker.
		mitu.findViewById(R.id.bt_mitu2).performClick();
		assertTrue(mitu.isFinishing());
		// Both staged pages and staged photos contain "tmp" in their names, and all must be
		// removed.
		assertEquals(0, RuntimeEnvironment.getApplication().getFilesDir().list((d, n) -> n.contains("tmp")).length);
		assertEquals(0, count("rinjmitu"));
	}

	@Test
	public void mitumoriPhotoMenusUseTheFileProviderAndOpenTheViewer() throws Exception {
		MitumoriActivity mitu = estimate(main(), "100E");
		shadowOf(mitu).clickMenuItem(R.id.mitumori_menu_syasin);
		Intent camera = shadowOf(mitu).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera must write through the app's FileProvider authority rather than a raw file
		// path.
		assertEquals("jp.co.dradetec.android004.fileprovider", out.getAuthority());
		assertTrue(out.getPath(), out.getLastPathSegment().startsWith("mitupictmp_"));

		writeJpeg("mitupictmp_1.jpg", Color.RED);
		// Three files, but only the staged photo belongs to a new estimate's viewer; the test
		// expects just that one in the gallery.
		writeJpeg("mitupic_77_1.jpg", Color.GREEN);
		writeJpeg("sain_5.jpg", Color.BLUE);
		shadowOf(mitu).clickMenuItem(R.id.mitumori_menu_doc);
		Intent doc = shadowOf(mitu).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), doc.getComponent().getClassName());
		assertTrue(doc.getBooleanExtra("ismitu", false));

		final boolean[] resumed = {false};
		// Records whether the viewer reached onResume, since setup() alone would not show the
		// screen passed its lifecycle.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity a) { resumed[0] |= a instanceof ImageActivity; }
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		ImageActivity image = Robolectric.buildActivity(ImageActivity.class, doc).setup().get();
		assertTrue(resumed[0]);
		LinearLayout gallery = (LinearLayout) image.findViewById(R.id.linerlayout1);
		waitUntil(() -> gallery.getChildCount() == 1);
		// Each gallery entry is a row whose child 1 is the file name label.
		assertEquals("mitupictmp_1.jpg", ((TextView) ((LinearLayout) gallery.getChildAt(0)).getChildAt(1)).getText().toString());

		ImageView img = (ImageView) image.findViewById(R.id.imageView1);
		shadowOf(Looper.getMainLooper()).idle();
		// The image width before the pinch, after layout has run.
		int before = img.getWidth();
		View sv = image.findViewById(R.id.scrollView1);
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pp[1].id = 1;
		MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords(), c = new MotionEvent.PointerCoords();
		// The pointers start 50 pixels apart (a to b) and end 100 apart (a to c), a spread twice
		// as wide.
		a.x = 100; a.y = 100; b.x = 150; b.y = 100; c.x = 200; c.y = 100;
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, pp, new MotionEvent.PointerCoords[] {a}, 0, 0, 1, 1, 0, 0, 0, 0));
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 1, 261, 2, pp, new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_MOVE, 2, pp, new MotionEvent.PointerCoords[] {a, c}, 0, 0, 1, 1, 0, 0, 0, 0));
		// The width is expected to scale with the spread, so 50 to 100 doubles it.
		assertEquals(before * 2, img.getLayoutParams().width);
	}

	/** 写真照会 from 見積's menu, with the given pictures in the files directory. */
	private static ActivityController<ImageActivity> viewer(String... names) throws Exception {
		MitumoriActivity mitu = open(main(), R.id.bt_mitumori, MitumoriActivity.class);
		for (String n : names) {
			writeJpeg(n, Color.RED);
		}
		shadowOf(mitu).clickMenuItem(R.id.mitumori_menu_doc);
		return Robolectric.buildActivity(ImageActivity.class, shadowOf(mitu).getNextStartedActivity()).setup();
	}

	@Test
	public void imageKeepsTheShownPictureDrawableWhileAnotherIsLoadedOrRotated() throws Exception {
		ImageActivity image = viewer("mitupictmp_1.jpg", "mitupictmp_2.jpg").get();
		ImageView img = (ImageView) image.findViewById(R.id.imageView1);
		LinearLayout gallery = (LinearLayout) image.findViewById(R.id.linerlayout1);
		// Waits until both photos are listed and a picture is shown, marked by the image view's
		// tag.
		waitUntil(() -> gallery.getChildCount() == 2 && img.getTag() != null);
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		((LinearLayout) gallery.getChildAt(1)).getChildAt(0).performClick();
		img.draw(canvas);
		shadowOf(image).clickMenuItem(R.id.action_90);
		shadowOf(image).clickMenuItem(R.id.action_90);
		// The wait gives the viewer's background work time to run; the test has no assertion and
		// passes only if every draw completes without an exception.
		Thread.sleep(500);
		img.draw(canvas);
		shadowOf(Looper.getMainLooper()).idle();
		img.draw(canvas);
	}

	@Test
	public void imageWithNoPictureOfItsOwnRotatesNothingAndItsClockStopsWhenClosed() throws Exception {
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] thrown = {null};
		// Any uncaught exception on any thread is captured, so a failing background task shows up
		// as a test failure.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		// sain_5.jpg is not one of this viewer's pictures, so no picture is shown to rotate.
		ActivityController<ImageActivity> image = viewer("sain_5.jpg");
		shadowOf(image.get()).clickMenuItem(R.id.action_90);
		shadowOf(image.get()).clickMenuItem(R.id.menu_ret);
		image.pause().stop().destroy();
		// The subtitle is cleared after destroy; it must stay null, so nothing may write to it
		// once the screen is closed.
		image.get().getActionBar().setSubtitle(null);
		// The wait outlasts at least one tick of the screen's clock before the looper is idled.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// The old handler is restored before asserting, so a failure does not leave the capturing
		// handler installed.
		Thread.setDefaultUncaughtExceptionHandler(old);
		assertNull(thrown[0]);
		assertNull(image.get().getActionBar().getSubtitle());
	}

	@Test
	public void infoMainDrawsAddsAPageAndReturnsTheFiles() throws Exception {
		writeJpeg("mitutmp_1_1.jpg", Color.WHITE);
		writeJpeg("mitutmp_2_1.jpg", Color.WHITE);
		Intent it = new Intent(RuntimeEnvironment.getApplication(), InfoMainActivity.class)
				.putStringArrayListExtra("files", new ArrayList<>(Arrays.asList(RuntimeEnvironment.getApplication().getFilesDir() + "/mitutmp_1_1.jpg", RuntimeEnvironment.getApplication().getFilesDir() + "/mitutmp_2_1.jpg")));
		InfoMainActivity info = Robolectric.buildActivity(InfoMainActivity.class, it).setup().get();
		// The stroke goes on page 1, the page shown first.
		stroke(info.findViewById(R.id.vw_info));
		shadowOf(info).clickMenuItem(R.id.sain_menu_padd);
		// Adding a page moves to it, so the title reads page 3 of 3.
		assertEquals("情報入力　3/3", info.getActionBar().getTitle().toString());
		info.findViewById(R.id.bt_ok).performClick();

		ArrayList<String> files = shadowOf(info).getResultIntent().getStringArrayListExtra("files");
		assertEquals(3, files.size());
		// Page 1 carries the stroke; page 2 keeps its white, and the added page 3 exists as a
		// file.
		assertTrue(darkAt(files.get(0), 30, 10));
		assertTrue(new File(files.get(2)).exists());
		assertFalse(darkAt(files.get(1), 30, 10));
	}

	@Test
	public void sainSavesTheSignatureAsAJpeg() {
		// idcour 42 sets the output name, sain_42.jpg.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), SainMainActivity.class).putExtra("idcour", 42L);
		SainMainActivity sain = Robolectric.buildActivity(SainMainActivity.class, it).setup().get();
		stroke(sain.findViewById(R.id.vw_sain));
		sain.findViewById(R.id.bt_ok).performClick();
		assertTrue(sain.isFinishing());
		String path = RuntimeEnvironment.getApplication().getFilesDir() + "/sain_42.jpg";
		// Dark on the stroke at y 10 and light at y 25 shows the stroke was drawn on a light
		// background.
		assertTrue(darkAt(path, 30, 10));
		assertFalse(darkAt(path, 30, 25));
	}

	@Test
	public void itemAdapterRecycledRowKeepsTheOtherItem() {
		ItemData first = new ItemData(), second = new ItemData();
		second.setChk(true);
		ItemAdapter adapter = new ItemAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(first, second)));
		LinearLayout parent = new LinearLayout(RuntimeEnvironment.getApplication());
		// The row built for the first item is passed back as convertView for the second.
		View row = adapter.getView(0, null, parent);
		adapter.getView(1, row, parent);
		// Binding the second item to the reused row must change neither item's check state: first
		// stays false and second stays true.
		assertFalse(first.getChk());
		assertTrue(second.getChk());
	}
}
