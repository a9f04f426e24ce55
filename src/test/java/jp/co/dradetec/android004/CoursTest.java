/*
 * Robolectric tests that reach コース表 through the main screen's button and check both the screens
 * and the local tables. Every test starts from courses(), opens CoursMainActivity from main(),
 * taps rows to raise the kakunin dialog and presses its buttons. It then reads tables with value
 * or count. Where a write follows a button, the test waits until kakunin is null or the screen is
 * finishing before reading. CoursSerchActivity is built by hand from the intent the course screen
 * started, and its result is fed back with receiveResult.
 */
package jp.co.dradetec.android004;

import static jp.co.dradetec.android004.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

/** コース表 from the main screen's コース, on the rows 出庫 left: its tabs, the confirm dialog, copy, 支援・特収 and 順序. */
@RunWith(RobolectricTestRunner.class)
public class CoursTest {

	private static CoursMainActivity cours() {
		// The data is set up before the screen is opened.
		courses();
		return open(main(), R.id.bt_cosu, CoursMainActivity.class);
	}

	private static String str(View v) {
		return ((TextView) v).getText().toString();
	}

	/** The text of a view in the index-th row of a list, after the list has laid out its rows. */
	private static String row(Activity ac, int list, int index, int id) {
		// Idling the main looper runs the pending layout so that getChildAt returns a row. The
		// index is a child index, which equals the item position only while the list shows its
		// first row at the top.
		shadowOf(Looper.getMainLooper()).idle();
		return str(((ListView) ac.findViewById(list)).getChildAt(index).findViewById(id));
	}

	private static void tap(Activity ac, int list, int index) {
		// This goes through the list's item click listener, as a real tap does.
		shadowOf((ListView) ac.findViewById(list)).performItemClick(index);
	}

	private static void detailTab(CoursMainActivity ac) {
		ActionBar ab = ac.getActionBar();
		// Tab 1 is 詳細, as the first test asserts; idling lets its list lay out.
		ab.selectTab(ab.getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The names in cours, in idcour order. */
	private static String order() {
		// The subquery fixes the order before the names are joined with commas, for example
		// "駅前ビル,市場".
		return value("select group_concat(nmsya1s) from (select nmsya1s from cours order by idcour)");
	}

	/** Hands a drag the user started on a MyListView to the list it is dropped on, as the system would;
	 *  with below, the finger leaves the row for the empty area under the last row before the drop. */
	private static void drop(MyListView on, int row, boolean upperHalf, boolean below, ClipData clip) {
		View v = on.getChildAt(row);
		on.onDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
		// y just inside the row's top or bottom edge chooses its upper or lower half; x is fixed
		// at 10.
		on.onDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION)
				.setX(10).setY(upperHalf ? v.getTop() + 1 : v.getBottom() - 1).build());
		if (below) {
			// This second location is 10 pixels under the last child's bottom, so the last
			// reported position is below every row when the drop arrives.
			on.onDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION)
					.setX(10).setY(on.getChildAt(on.getChildCount() - 1).getBottom() + 10).build());
		}
		// The clip is passed only on ACTION_DROP.
		on.onDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(clip).build());
	}

	@Test
	public void coursOpensTheDaysCourseAndTheDetailTabShowsTheTappedRow() {
		CoursMainActivity ac = cours();
		ActionBar ab = ac.getActionBar();
		assertEquals("木曜Aコース", ab.getTitle());
		assertEquals("通常", ab.getSelectedTab().getText());
		assertEquals("詳細", ab.getTabAt(1).getText());
		assertEquals(2, ((ListView) ac.findViewById(R.id.lv_cours1)).getCount());
		// Row 1 of the 通常 list is 市場; this test uses the same row again in the detail tab.
		assertEquals("市場", row(ac, R.id.lv_cours1, 1, R.id.tv_courslv_nmsya1s));

		detailTab(ac);
		tap(ac, R.id.lv_cours2, 1);
		assertEquals("2", str(ac.findViewById(R.id.tv_cours2_cdkeis)));
		assertEquals("市場", str(ac.findViewById(R.id.tv_cours2_nmsya1s)));
		assertEquals("本町2丁目", str(ac.findViewById(R.id.tv_cours2_jyusyo1)));
		assertEquals("不燃", str(ac.findViewById(R.id.tv_cours2_nmhin)));
		assertTrue(ac.findViewById(R.id.bt_cours2_input).isEnabled());
		assertFalse(ac.findViewById(R.id.bt_cours2_del).isEnabled());
	}

	@Test
	public void detailOkWritesThePickupWithTheChosenManifest() {
		CoursMainActivity ac = cours();
		detailTab(ac);
		tap(ac, R.id.lv_cours2, 1);
		ac.findViewById(R.id.bt_cours2_input).performClick();
		// OK before any manifest choice must show the error and write no shushu row.
		ac.kakunin.findViewById(R.id.bt_syusyu_kakunin_ok).performClick();
		assertEquals("マニフェストを選択してください", errorMessage());
		assertEquals(0, count("shushu"));

		ac.kakunin.findViewById(R.id.tgb_syusyu_nasi).performClick();
		ac.kakunin.findViewById(R.id.bt_syusyu_kakunin_ok).performClick();
		// Waiting until kakunin is cleared ensures the write has finished before the table is
		// read.
		waitUntil(() -> ac.kakunin == null);
		// The five fields of the written row are joined with '|' so that one comparison checks
		// them all.
		assertEquals("-1.0|0|2|101|1", value("select sushuz||'|'||kbyasu||'|'||kbmanifesto||'|'||nocarz||'|'||cduntn"
				+ " from shushu where nokeiy=1002 and nokeiya=1"));
		// The pickup time is also copied into the cours row of the same stop, and the cours row in
		// mcnt is marked unsent.
		assertEquals(value("select dyshuz from shushu"), value("select dyshuz from cours where idcour=2"));
		assertNotNull(value("select cnt003 from mcnt where cnt001='cours' and cnt004=1"));
		assertEquals("完", row(ac, R.id.lv_cours2, 1, R.id.tv_courslv_kg));
	}

	@Test
	public void dialogCancelWritesNothingSupportWritesTheFlagAndYasumiTheDayOff() {
		CoursMainActivity ac = cours();
		tap(ac, R.id.lv_cours1, 0);
		ac.kakunin.findViewById(R.id.bt_syusyu_kakunin_cancel).performClick();
		// Cancel closes the dialog at once and writes nothing.
		assertNull(ac.kakunin);
		tap(ac, R.id.lv_cours1, 0);
		ac.kakunin.findViewById(R.id.tgb_syusyu_support).performClick();
		// Support also closes the dialog immediately, but sets cours.support without creating a
		// shushu row.
		assertNull(ac.kakunin);
		assertEquals("1", value("select support from cours where idcour=1"));
		assertEquals(0, count("shushu"));

		tap(ac, R.id.lv_cours1, 0);
		ac.kakunin.findViewById(R.id.bt_syusyu_kakunin_yasumi).performClick();
		waitUntil(() -> ac.kakunin == null);
		// Yasumi writes a pickup with kbyasu 1 and resets support to 0; the row then shows U+2015.
		assertEquals("1|0", value("select s.kbyasu||'|'||c.support from shushu s, cours c where s.nokeiy=1001 and c.idcour=1"));
		assertEquals("\u2015", row(ac, R.id.lv_cours1, 0, R.id.tv_courslv_kg));
	}

	/** OK writes every cours row of the id, a pickup on a later day beside the earlier one; with no row, nothing stays locked. */
	@Test
	public void okWritesEachRowOfItsIdOnItsOwnDayAndAMissingRowLeavesTheDatabaseFree() {
		courses();
		// Both cours rows are given idcour 1 and an earlier day, and a shushu row already exists
		// on that day. One OK then adds one row per cours row: 1 old + 2 new = 3, and kbyasu sums
		// to 1 from the old row alone.
		sql("update cours set idcour=1, dyshuz='2020-04-01 09:00:00'",
				"insert into shushu(nokeiy, nokeiya, dyshuz, kbyasu) values(1001, 1, '2020-04-01 09:00:00', 1)");
		CoursMainActivity ac = open(main(), R.id.bt_cosu, CoursMainActivity.class);
		tap(ac, R.id.lv_cours1, 0);
		ac.kakunin.findViewById(R.id.bt_syusyu_kakunin_ok).performClick();
		waitUntil(() -> ac.kakunin == null);
		assertEquals("3|1", value("select count(*)||'|'||sum(kbyasu) from shushu"));

		// With every cours row deleted, OK must still close the dialog, and shushu stays at 3.
		sql("delete from cours");
		tap(ac, R.id.lv_cours1, 0);
		ac.kakunin.findViewById(R.id.bt_syusyu_kakunin_ok).performClick();
		waitUntil(() -> ac.kakunin == null);
		assertEquals(3, count("shushu"));
	}

	/** The copy, made the current and last row, is deleted in either tab; the rows then still open. */
	@Test
	public void copyModeAddsARowThatCanBeDeletedAndTheMemoShows() {
		CoursMainActivity ac = cours();
		ListView lv = (ListView) ac.findViewById(R.id.lv_cours1);
		MenuItem copy = menu(ac).findItem(R.id.cours_menu_copy);
		// The first select turns copy mode on, the tap copies row 1, and the second select turns
		// it off, returning the title to コピー.
		ac.onOptionsItemSelected(copy);
		tap(ac, R.id.lv_cours1, 1);
		ac.onOptionsItemSelected(copy);
		assertEquals("コピー", copy.getTitle());
		assertEquals("駅前ビル,市場,市場", order());
		// The copy is appended as idcour 3 with the copied nokeiy and kbtuik 1, so 市場 appears
		// twice in order.
		assertEquals("1002|1", value("select nokeiy||'|'||kbtuik from cours where idcour=3"));

		tap(ac, R.id.lv_cours1, 2);
		ac.kakunin.findViewById(R.id.bt_syusyu_kakunin_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the copy shows a delete icon; the original row 1 hides it.
		assertEquals(View.GONE, lv.getChildAt(1).findViewById(R.id.imgv_delete).getVisibility());
		lv.getChildAt(2).findViewById(R.id.imgv_delete).performClick();
		assertEquals(2, count("cours"));
		// Deleting the copy removes both the table row and the adapter item.
		assertEquals(2, lv.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		lv.getChildAt(0).findViewById(R.id.imgv_memo).performClick();
		assertEquals("裏口から", str(ShadowDialog.getLatestDialog().findViewById(R.id.memo)));

		detailTab(ac);
		// The copy is repeated in 詳細, deleted with bt_cours2_del, and then row 0 must still open
		// in the pane.
		ac.onOptionsItemSelected(copy);
		tap(ac, R.id.lv_cours2, 1);
		ac.onOptionsItemSelected(copy);
		tap(ac, R.id.lv_cours2, 2);
		ac.findViewById(R.id.bt_cours2_del).performClick();
		tap(ac, R.id.lv_cours2, 0);
		assertEquals("駅前ビル", str(ac.findViewById(R.id.tv_cours2_nmsya1s)));
	}

	@Test
	public void shienAddsAnotherCoursesStopByDragAndDropAndSavingRenumbersCours() {
		courses();
		// The extra course 6 has two stops, and the search dialog is expected to list it beside
		// the day's course.
		sql("insert into mcour values(6, 0, '金曜Bコース', 1, " + (yobi() % 7 + 1) + ", null, null)",
				"insert into mcourjun(cdcour, nocour, nokeiy, nokeiya, cdkeis, nmsya1s, cdhinz, nmhinz, cdshuz, kbmanifesto, kbmsg)"
						+ " values(6, 1, 2001, 1, 7, '公園前', 1, '可燃', 1, 0, 0)",
				"insert into mcourjun(cdcour, nocour, nokeiy, nokeiya, cdkeis, nmsya1s, cdhinz, nmhinz, cdshuz, kbmanifesto, kbmsg)"
						+ " values(6, 2, 2002, 1, 8, '公園裏', 1, '可燃', 1, 0, 0)");
		CoursMainActivity ac = open(main(), R.id.bt_cosu, CoursMainActivity.class);
		shadowOf(ac).clickMenuItem(R.id.cours_menu_search);
		ListView courses = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		assertEquals(2, courses.getCount());
		shadowOf(courses).performItemClick(1);
		Intent next = shadowOf(ac).getNextStartedActivity();
		// Item 1 of the dialog must be course 6, as the CDCOUR extra of the started screen shows.
		assertEquals(6, next.getIntExtra("CDCOUR", -1));
		CoursSerchActivity serch = Robolectric.buildActivity(CoursSerchActivity.class, next).setup().get();

		MyListView left = (MyListView) serch.findViewById(R.id.l_list);
		MyListView right = (MyListView) serch.findViewById(R.id.r_list);
		// Stop 0 is dropped in the lower half of right row 0. Stop 1 is dropped in the upper half
		// but then dragged below the last row, so it lands at the end. The saved order is
		// 駅前ビル,公園前,市場,公園裏.
		for (int i = 0; i < 2; i++) {
			assertTrue(left.onItemLongClick(left, left.getChildAt(i), i, 0));
			drop(right, 0, i == 1, i == 1,
					ClipData.newIntent("item", new Intent().putExtra("item", (ItemData) left.getItemAtPosition(i))));
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(serch).clickMenuItem(R.id.cours_serch_ok);
		assertTrue(serch.isFinishing());
		assertEquals("駅前ビル,公園前,市場,公園裏", order());
		// Saving renumbers cours, so idcour 2 is now the added stop, carrying course 6 and kbtuik
		// 1.
		assertEquals("6|1", value("select cdcour||'|'||kbtuik from cours where idcour=2"));

		// Passing the search screen's result back must make the list reload with all four rows.
		shadowOf(ac).receiveResult(next, shadowOf(serch).getResultCode(), null);
		assertEquals("公園前", row(ac, R.id.lv_cours1, 1, R.id.tv_courslv_nmsya1s));
		assertEquals(4, ((ListView) ac.findViewById(R.id.lv_cours1)).getCount());
	}

	/** 順序 from 詳細 with the screen stopped behind it as a device does (the first row dropped under the last), then 登録 in 詳細. */
	@Test
	public void sortMovesARowAndSavingRenumbersCoursThenDetailOkWritesTheStopThePaneShows() {
		courses();
		MainActivity main = main();
		main.findViewById(R.id.bt_cosu).performClick();
		// The controller is kept so that the course screen can be paused and stopped while 順序
		// runs, then restarted and resumed around the result, in the order a device uses.
		ActivityController<CoursMainActivity> ctl = Robolectric.buildActivity(CoursMainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		CoursMainActivity ac = ctl.get();
		detailTab(ac);
		tap(ac, R.id.lv_cours2, 0);
		shadowOf(ac).clickMenuItem(R.id.cours_menu_sort);
		Intent next = shadowOf(ac).getNextStartedActivity();
		ctl.pause().stop();
		CoursSerchActivity sort = Robolectric.buildActivity(CoursSerchActivity.class, next).setup().get();
		assertEquals("順序", sort.getActionBar().getTitle());

		MyListView right = (MyListView) sort.findViewById(R.id.r_list);
		assertTrue(right.onItemLongClick(right, right.getChildAt(0), 0, 0));
		// Row 0 is dropped below the last row with a plain-text clip, which reverses a two-row
		// course.
		drop(right, 0, false, true, ClipData.newPlainText("Sort", "dmy"));
		shadowOf(sort).clickMenuItem(R.id.cours_serch_ok);
		assertEquals("市場,駅前ビル", order());

		ctl.restart();
		shadowOf(ac).receiveResult(next, shadowOf(sort).getResultCode(), null);
		ctl.resume();
		assertEquals("市場", row(ac, R.id.lv_cours2, 0, R.id.tv_courslv_nmsya1s));
		// After returning, the name in the detail pane must match the cours row that the written
		// pickup refers to.
		String shown = str(ac.findViewById(R.id.tv_cours2_nmsya1s));
		ac.findViewById(R.id.bt_cours2_input).performClick();
		ac.kakunin.findViewById(R.id.tgb_syusyu_nasi).performClick();
		ac.kakunin.findViewById(R.id.bt_syusyu_kakunin_ok).performClick();
		waitUntil(() -> ac.kakunin == null);
		assertEquals(shown, value("select c.nmsya1s from shushu s, cours c where s.nokeiy=c.nokeiy"));
	}

	@Test
	public void menuReturnsThePlaceAndTheNextStartPassesIt() {
		courses();
		MainActivity main = main();
		CoursMainActivity ac = open(main, R.id.bt_cosu, CoursMainActivity.class);
		// Tapping row 1 makes it current, so the result from the main menu item carries curpos 1.
		tap(ac, R.id.lv_cours1, 1);
		ac.kakunin.findViewById(R.id.bt_syusyu_kakunin_cancel).performClick();
		shadowOf(ac).clickMenuItem(R.id.cours_menu_main);
		assertTrue(ac.isFinishing());
		Intent back = shadowOf(ac).getResultIntent();
		assertEquals(1, back.getIntExtra("curpos", -1));

		// returnTo hands the result to MainActivity, and the next start must pass all three values
		// on unchanged, marking item 1 as current.
		returnTo(main, ac);
		CoursMainActivity again = open(main, R.id.bt_cosu, CoursMainActivity.class);
		for (String k : new String[] {"curpos", "position", "y"}) {
			assertEquals(k, back.getIntExtra(k, -1), again.getIntent().getIntExtra(k, -2));
		}
		assertTrue(again.items.get(1).fgcur);
	}
}
