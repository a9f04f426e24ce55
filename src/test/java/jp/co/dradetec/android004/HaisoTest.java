/*
 * Drives the app's 配車表 board and its 配車更新 screen under Robolectric against a database-backed
 * HaisoServer on the loopback port, checking both the drawn views and the rows the app writes.
 * Each test calls board(), which seeds the tables and opens the board from the main screen.
 * Screens then pass along the board's started intents through update(), and results return through
 * returnTo. server() reads rows back for the asserts. fake() closes the running server and takes
 * over its port, so a test can make later commands go unanswered; stopServer closes whichever
 * socket is left.
 */
package jp.co.dradetec.android004;

import static jp.co.dradetec.android004.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import haiso.HaisoServer;

/** 配車表 and 配車更新 against the server replacement (MariaDB must be running: stubs/server/mariadb.sh). */
@RunWith(RobolectricTestRunner.class)
public class HaisoTest {
	/**
	 * Today's date in the format the seed writes into dysagy (through the #D placeholder) and the
	 * queries compare against.
	 */
	private static final String D = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
	/**
	 * Today's date in the form the board and update titles show it, between full-width brackets.
	 */
	private static final String DAY = new SimpleDateFormat("yyyy年MM月dd日").format(new Date());
	/**
	 * Office 1: staff 山田, 鈴木; cars 102 then 101 (201 is office 2's). Today car 101 has a card 08:00-09:30 with
	 * order 1 (AM) and the sub-item order 3, and a 運賃予定 card 10:00-11:00; course 5 (haisya 10) has its two
	 * stops. Order 2 (PM, two vehicles) is not placed yet.
	 */
	private static final String SEED = "delete from mjugy; delete from mbsy; delete from mcar; delete from mcour;"
			+ "delete from mcourjun; delete from myote; delete from rinj; delete from rinjmei; delete from msin;"
			+ "delete from mshobn; delete from mhin; delete from haisya; delete from haisyamei; delete from haisyabiko;"
			+ "insert into mjugy values(1,'山田',1),(2,'鈴木',1),(3,'高橋',2);"
			+ "insert into mbsy values(1,'本社'),(2,'支店');"
			+ "insert into mcar(nocarz,cdbusy,nmcars,ybint1,ybvar1) values(101,1,'パッカー',2,'1'),(102,1,'ダンプ',1,'1'),"
			+ "(201,2,'支店車',0,'2');"
			+ "insert into mcour(cdcour,kbdel,nmcour,cdbusy,cdyobi) values(5,0,'月曜Aコース',1,1),(6,0,'火曜Bコース',1,2);"
			+ "insert into mcourjun(cdcour,nocour,cdkeis,nmsya1s) values(5,1,11,'駅前ビル'),(5,2,12,'市場'),"
			+ "(6,1,13,'学校'),(6,2,14,'病院');"
			+ "insert into myote values(1,'ゴミ回収','BlanchedAlmond','Tan',null);"
			+ "insert into rinj(norinj,cdjbsy,dysagy,tmsagy,nmirai,sudais,cdtant,knryos,kntaxs,kngous) values"
			+ "(1,1,'#D','AM','田中商店',null,1,12000,1200,13200),(2,1,'#D','PM','佐藤工業',2,1,0,0,0),"
			+ "(3,1,'#D','いつでも','鈴木建設',null,1,0,0,0);"
			+ "insert into rinjmei values(1,1,1,'可燃ごみ',1,120.5,30,3615),(2,1,1,'可燃ごみ',1,1,1,1);"
			+ "insert into msin values(1,'担当A'); insert into mshobn values(1,'処分場A'); insert into mhin values(1,'可燃',null);"
			+ "insert into haisya(id,cdbusy,dysagy,kbteik,nocarz,cduntn,cdsagy,carbusy) values(1,1,'#D',0,101,1,2,1),"
			+ "(10,1,'#D',1,0,0,0,0);"
			+ "insert into haisyamei(id,idhaisya,tmsagys,tmsagye,cdcour,nocour,noseq,norinj,cdyote,nmyote) values"
			+ "(1,1,'08:00','09:30',0,0,0,1,0,''),(2,1,'08:00','09:30',0,0,1,3,0,''),(3,1,'10:00','11:00',0,0,0,0,1,'ゴミ回収'),"
			+ "(20,10,'00:00','00:00',5,100,0,0,0,''),(21,10,'00:00','00:00',5,200,0,0,0,'');";

	/**
	 * The error text expected whenever a save to the server fails.
	 */
	private static final String REFUSED = "正常に登録できませんでした。一度、メニューに戻り再度登録してください。";
	/** A fake server's answer to every get: the next ids, the car's office and course 6. */
	private static final String ROW = "<ret>{\"Rows\":[{\"auto_increment\":\"50\",\"cdbusy\":\"1\",\"cdcour\":\"6\","
			+ "\"nmcour\":\"火曜Bコース\",\"nmyobi\":\"火\"}]}</ret>";

	/**
	 * Set by board() and closed after each test, so the next test can bind the same port.
	 */
	private HaisoServer server;
	/**
	 * Listener opened by fake(); replacing or closing it also ends its accept thread's loop.
	 */
	private ServerSocket fake;

	@After
	public void stopServer() throws Exception {
		// Null when a test failed before board() reached the server start.
		if (server != null) {
			server.close();
		}
		if (fake != null) {
			fake.close();
		}
	}

	/** Stops the stand-in (or the fake before) and takes its port: each get is answered with reply, and a set, or
	 *  with reply null any command, gets no answer but the connection closed. */
	private void fake(String reply) throws Exception {
		// The running server must give up HaisoServer.PORT before another socket can bind it.
		server.close();
		if (fake != null) {
			fake.close();
		}
		waitUntil(() -> { // until the stand-in's accept thread lets go of the port
			try {
				// Binds to loopback only with a backlog of 50; a bind failure just makes waitUntil
				// try again.
				fake = new ServerSocket(HaisoServer.PORT, 50, InetAddress.getLoopbackAddress());
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		// Copied to a local so the thread keeps its own socket even if a later fake() call
		// reassigns the field.
		ServerSocket ss = fake;
		new Thread(() -> {
			// accept() throws once the socket is closed, and isClosed() then ends the loop, so the
			// thread stops with its socket.
			while (!ss.isClosed()) {
				try (Socket s = ss.accept()) {
					byte[] b = new byte[65536];
					// The loop stops at end of stream, when reply is null, or at the first chunk
					// without meth=get; the try-with-resources then closes the connection. For
					// example, a get is answered and the loop keeps reading, but a following set
					// ends it unanswered.
					for (int n; (n = s.getInputStream().read(b)) > 0 && reply != null && new String(b, 0, n).contains("meth=get");) {
						s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
					}
				} catch (IOException e) {
					// closed
				}
			}
		}).start();
	}

	/** Puts the rows on the server and opens 配車表 from the main screen as the admin of office 1. */
	private HaisoMainActivity board(String... more) throws Exception {
		// Every #D in the seed and in the extra statements becomes today's date before the
		// statements run.
		server = ResvTest.startServer((SEED + String.join("", more)).replace("#D", D));
		// Points the app's database address at loopback and picks office 1 through cdbusy;
		// commit() writes the preferences before the main screen reads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("dbip", "127.0.0.1")
				.putString("cdbusy", "1").putString("haisyapassword", "ADMIN_PASSWORD").commit();
		HaisoMainActivity b = open(main(), R.id.bt_haiso, HaisoMainActivity.class);
		// Runs what the board posted to the main looper, so its rows are drawn before the test
		// looks at them.
		shadowOf(Looper.getMainLooper()).idle();
		return b;
	}

	/** A query's rows on the server: values joined by ",", rows by ";". */
	private static String server(String sql) throws Exception {
		// Opens and closes its own connection, so it can be called at any point between the app's
		// own requests.
		Haiso.Open("127.0.0.1");
		JSONArray rows = Haiso.getJson(sql).getJSONArray("Rows");
		Haiso.Close();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			// Values come in the key order that the JSONObject yields. A single-value query gives
			// a bare value, while a duplicate row would show up as "a;b".
			for (Iterator<String> k = row.keys(); k.hasNext();) {
				sb.append(row.getString(k.next())).append(k.hasNext() ? "," : "");
			}
			sb.append(i < rows.length() - 1 ? ";" : "");
		}
		return sb.toString();
	}

	private static LinearLayout rows(Activity b) {
		return (LinearLayout) b.findViewById(R.id.haiso_list);
	}

	private static View row(Activity b, int i) {
		return rows(b).getChildAt(i);
	}

	/** The cards in a row's frame. */
	private static List<View> cards(View row) {
		FrameLayout f = (FrameLayout) row.findViewById(R.id.tv_haiso_frame);
		List<View> cards = new ArrayList<>();
		for (int i = 0; i < f.getChildCount(); i++) {
			// Only children with the card layout's id count, so other views in the frame never
			// shift the card indexes.
			if (f.getChildAt(i).getId() == R.id.tv_haisocard_layout) {
				cards.add(f.getChildAt(i));
			}
		}
		return cards;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int color(View v) {
		// Works only for views whose background is a plain ColorDrawable.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	private static void assertPlace(View card, int left, int width) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) card.getLayoutParams();
		assertEquals(left, lp.leftMargin);
		assertEquals(width, lp.width);
	}

	/** Taps a view as a finger does: its touch listener, then its click. */
	private static void tap(View v) {
		// Both events use (1,1), inside the view, so a listener that needs a full down-up gesture
		// sees one.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// Runs the click and any activity start that the handlers posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The 配車更新 screen the board has just asked for. */
	private static HaisoUpdateActivity update(Activity b) {
		// Takes the intent off the board's queue of started activities, so each call consumes one
		// start.
		Intent next = shadowOf(b).getNextStartedActivity();
		assertEquals(HaisoUpdateActivity.class.getName(), next.getComponent().getClassName());
		// Built from the very intent the board sent, so its extras (times, ids, items, mode) reach
		// the screen.
		return Robolectric.buildActivity(HaisoUpdateActivity.class, next).setup().get();
	}

	private static MyListView list(Activity up, int id) {
		return (MyListView) up.findViewById(id);
	}

	/** Long-presses a candidate in the left list and drops it below the card's items. */
	private static void drag(HaisoUpdateActivity up, int position) {
		MyListView left = list(up, R.id.l_list);
		// Called directly with the child view at that position, which must be on screen in the
		// list.
		left.onItemLongClick(left, left.getChildAt(position), position, 0);
		// The long press starts a drag, and Robolectric records its ClipData; the right list gets
		// the same data back, as a real drop would carry it.
		ClipData data = ShadowWindowManagerGlobal.getLastDragClipData();
		// The three events follow the order a real drag uses: the list sees the drag start and
		// move before the drop.
		for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP}) {
			list(up, R.id.r_list).onDragEvent(
					DragEventBuilder.newBuilder().setAction(action).setX(1).setY(100000).setClipData(data).build());
		}
	}

	@Test
	public void boardShowsTheOfficesCarsStaffCardsAndRemarks() throws Exception {
		// Adds a remarks row for today in office 1 to the standard seed.
		HaisoMainActivity b = board("insert into haisyabiko(cdbusy,dysagy,nmbiko) values(1,'#D','朝礼あり');");
		assertEquals("配車表作成（" + DAY + "）", b.getActionBar().getTitle().toString());
		// Row 0 is the remarks row, and its second child holds the text.
		assertEquals("朝礼あり", ((TextView) ((ViewGroup) row(b, 0)).getChildAt(1)).getText().toString());
		// Remarks, cars 102 and 101, and course 5; office 2's car 201 is left out.
		assertEquals(4, rows(b).getChildCount());
		assertEquals("102", text(row(b, 1), R.id.tv_haiso_nocarz));
		View car = row(b, 2);
		assertEquals("101", text(car, R.id.tv_haiso_nocarz));
		Spinner unten = (Spinner) car.findViewById(R.id.sp_haiso_unten);
		// Three entries for office 1's two staff, so one entry is not a person.
		assertEquals(3, unten.getCount());
		assertEquals("山田", ((Map<?, ?>) unten.getSelectedItem()).get("name"));
		assertEquals("鈴木", ((Map<?, ?>) ((Spinner) car.findViewById(R.id.sp_haiso_sagyo)).getSelectedItem()).get("name"));

		List<View> cards = cards(car);
		assertEquals(2, cards.size());
		// The expected margins grow 90 per hour from 05:00 after a 10 offset: 08:00 gives
		// 10+3*90=280, and 1.5 hours give width 135.
		assertPlace(cards.get(0), 10 + 3 * 90, 135);
		assertEquals(0x96ffa07a, color(cards.get(0)));
		assertEquals(D.substring(5) + " AM", text(cards.get(0), R.id.tv_haisocard_text1));
		// The card holds orders 1 and 3, so it shows 複数 instead of one customer.
		assertEquals("複数", text(cards.get(0), R.id.tv_haisocard_text2));
		assertEquals(0x96ffebcd, color(cards.get(1)));
		TextView yote = (TextView) cards.get(1).findViewById(R.id.tv_haisocard_text2);
		assertEquals("ゴミ回収", yote.getText().toString());
		assertEquals(0x96d2b48c, yote.getCurrentTextColor());

		View cour = row(b, 3);
		assertEquals("月曜Aコース", text(cour, R.id.tv_haiso_nocarz));
		// The course row's second card is the seeded course 5's second stop.
		assertEquals("市場", text(cards(cour).get(1), R.id.tv_haisocard_text1));
		assertEquals(0x96e6e6fa, color(cards(cour).get(1)));
	}

	@Test
	public void dateDialogShowsAnotherDay() throws Exception {
		// Tomorrow, so the extra 102 card belongs to a day other than the seed's.
		Calendar t = Calendar.getInstance();
		t.add(Calendar.DATE, 1);
		String day = new SimpleDateFormat("yyyy/MM/dd").format(t.getTime());
		HaisoMainActivity b = board("insert into haisya(id,cdbusy,dysagy,kbteik,nocarz,cduntn,cdsagy,carbusy) values(2,1,'"
				+ day + "',0,102,2,1,1);insert into haisyamei(id,idhaisya,tmsagys,tmsagye,cdyote,nmyote)"
				+ " values(4,2,'09:00','10:00',1,'ゴミ回収');");
		shadowOf(b).clickMenuItem(R.id.haiso_menu_day);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals("作業日設定", shadowOf(d).getTitle().toString());
		d.getDatePicker().updateDate(t.get(Calendar.YEAR), t.get(Calendar.MONTH), t.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		String title = b.getActionBar().getTitle().toString();
		assertTrue(title, title.endsWith("（" + new SimpleDateFormat("yyyy年MM月dd日").format(t.getTime()) + "）"));
		// Remarks and the two cars; course 5 is seeded for today only.
		assertEquals(3, rows(b).getChildCount());
		assertEquals("ゴミ回収", text(cards(row(b, 1)).get(0), R.id.tv_haisocard_text2));
		// Car 101's cards all belong to today, so after the switch its row is empty.
		assertEquals(0, cards(row(b, 2)).size());
	}

	@Test
	public void remarksAreSavedAndSavedAgainAfterAnEdit() throws Exception {
		HaisoMainActivity b = board();
		TextView biko = (TextView) ((ViewGroup) row(b, 0)).getChildAt(1);
		// The first pass creates the remarks row and the second edits it; the newline checks that
		// a line break survives the save.
		for (String s : new String[] {"朝礼\nあり", "朝礼なし"}) {
			biko.performClick();
			Dialog input = ShadowDialog.getLatestDialog();
			assertEquals("備考 入力", text(input.getWindow().getDecorView(), R.id.title));
			((EditText) input.findViewById(R.id.ed_input)).setText(s);
			input.findViewById(R.id.button1).performClick();
			// A single value back proves that the second save replaced the row and did not add
			// another.
			assertEquals(s, server("select nmbiko from haisyabiko where cdbusy=1 and dysagy='" + D + "'"));
		}
		assertEquals("朝礼なし", biko.getText().toString());
	}

	@Test
	public void hourCellOpensTheUpdateWhoseSaveWritesTheDraggedOrderAndRedrawsTheCard() throws Exception {
		HaisoMainActivity b = board();
		View car = row(b, 1);
		((Spinner) car.findViewById(R.id.sp_haiso_unten)).setSelection(2);
		// The hour cell for 13:00 on car 102, which has no card yet.
		car.findViewById(R.id.vw_haiso_13).performClick();
		HaisoUpdateActivity up = update(b);
		assertEquals("未配置（" + DAY + "）", up.getActionBar().getTitle().toString());
		assertEquals("鈴木", text(up.getWindow().getDecorView(), R.id.tv_haiso_unten));
		MyListView left = list(up, R.id.l_list);
		HaisoItemAdapter candidates = (HaisoItemAdapter) left.getAdapter();
		// Orders that are not yet on a card; order 2 comes first.
		assertEquals(2, candidates.getCount());
		assertEquals("PM\n佐藤工業", candidates.getItem(0).getName());

		// a recycled row must not hand its new check to the item it showed before
		View recycled = candidates.getView(0, null, left);
		((CheckBox) candidates.getView(1, null, left).findViewById(R.id.checkBox1)).performClick();
		// Rebinding the recycled view to item 1 must not feed item 1's checked state to the
		// listener still tied to item 0.
		candidates.getView(1, recycled, left);
		assertFalse(candidates.getItem(0).getChk());

		// Moves order 2 from the left list onto the card.
		drag(up, 0);
		assertEquals(1, candidates.getCount());
		assertEquals(1, list(up, R.id.r_list).getAdapter().getCount());
		Spinner tms = (Spinner) up.findViewById(R.id.sp_haiso_tms);
		// The start time comes from the 13 hour cell that was clicked.
		assertEquals("13:00", ((Map<?, ?>) tms.getSelectedItem()).get("name"));
		// Index 0 has no time, so the save must stop with the message and keep the screen open.
		tms.setSelection(0);
		shadowOf(up).clickMenuItem(R.id.cours_serch_ok);
		assertEquals("作業時間を選択してください", errorMessage());
		assertFalse(up.isFinishing());

		// With start index 17 and end index 21, the save below yields 13:00 and 15:00.
		tms.setSelection(17);
		((Spinner) up.findViewById(R.id.sp_haiso_tme)).setSelection(21);
		shadowOf(up).clickMenuItem(R.id.cours_serch_ok);
		assertTrue(up.isFinishing());
		// cduntn 2 is 鈴木, picked by index 2 on the board's spinner; kbteik 0 marks a car row.
		assertEquals("0,1," + D + ",102,2,-1,1", server("select kbteik,cdbusy,dysagy,nocarz,cduntn,cdsagy,carbusy from haisya where nocarz=102"));
		assertEquals("13:00:00,15:00:00,2,0", server("select tmsagys,tmsagye,norinj,noseq from haisyamei"
				+ " where idhaisya=(select id from haisya where nocarz=102)"));

		returnTo(b, up);
		View card = cards(car).get(0);
		// 13:00-15:00 gives 10+8*90=730 and a width of two hours, 180.
		assertPlace(card, 10 + 8 * 90, 180);
		assertEquals("佐藤工業", text(card, R.id.tv_haisocard_text2));
		assertEquals(0x9687cefa, color(card));
	}

	@Test
	public void lateNightCardIsSavedAsTheLastHourAndASaveTheServerRefusesKeepsTheScreen() throws Exception {
		HaisoMainActivity b = board();
		View car = row(b, 1);
		// Car 102's 19:00 cell, then a save with only the end time changed.
		car.findViewById(R.id.vw_haiso_19).performClick();
		HaisoUpdateActivity up = update(b);
		drag(up, 0);
		((Spinner) up.findViewById(R.id.sp_haiso_tme)).setSelection(30);
		shadowOf(up).clickMenuItem(R.id.cours_serch_ok);
		// End index 30 is saved as 20:00, the board's last hour.
		assertEquals("19:00:00,20:00:00", server("select tmsagys,tmsagye from haisyamei"
				+ " where idhaisya=(select id from haisya where nocarz=102)"));
		returnTo(b, up);
		// 19:00 gives 10+14*90=1270; one hour gives 90.
		assertPlace(cards(car).get(0), 10 + 14 * 90, 90);

		// Opens car 101's 予定 card before the fake server takes the port.
		tap(cards(row(b, 2)).get(1));
		up = update(b);
		// From now on gets are answered with ROW and sets get no answer, so the save cannot
		// finish.
		fake(ROW);
		shadowOf(up).clickMenuItem(R.id.cours_serch_ok);
		assertEquals(REFUSED, errorMessage());
		assertFalse(up.isFinishing());
	}

	/**
	 * The timeout turns a hang into a failure instead of a stalled run.
	 */
	@Test(timeout = 60000)
	public void serverThatClosesWithoutAnAnswerStopsEachStepWithoutAHangOrACrash() throws Exception {
		HaisoMainActivity b = board();
		// The menu dialog must be open before fake() swaps the server, so only the course insert
		// meets the fake.
		for (String reply : new String[] {ROW, null}) { // 定期コース追加 closed at its insert, then at its first query
			shadowOf(b).clickMenuItem(R.id.haiso_menu_cour);
			fake(reply);
			shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(0);
			// Waits for the last dialog to be a hidden ProgressDialog, which means the failed step
			// has finished.
			waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
			// Neither failure adds a row to the board.
			assertEquals(4, rows(b).getChildCount());
		}

		tap(cards(row(b, 2)).get(0));
		HaisoUpdateActivity up = update(b);
		// The fake with a null reply answers nothing, so the card's items never load.
		assertEquals(0, list(up, R.id.r_list).getAdapter().getCount());
		shadowOf(up).clickMenuItem(R.id.cours_serch_ok);
		assertEquals(REFUSED, errorMessage());
		assertFalse(up.isFinishing());
	}

	@Test
	public void cardComesBackDrawnFromItsParentWhenItsListStartsWithASubItem() throws Exception {
		HaisoMainActivity b = board();
		View car = row(b, 2);
		// Car 101's first card, 08:00-09:30, whose haisya id is 1.
		tap(cards(car).get(0));
		Intent sent = shadowOf(b).getNextStartedActivity();
		assertEquals("08:00", sent.getStringExtra("tms"));
		assertEquals("09:30", sent.getStringExtra("tme"));
		assertEquals(1, sent.getLongExtra("idh", 0));

		@SuppressWarnings("unchecked")
		ArrayList<HaisoItemData> items = new ArrayList<>((ArrayList<HaisoItemData>) sent.getSerializableExtra("items"));
		// Reversed, the list starts with sub-item order 3, so the board must find the parent to
		// redraw the card.
		Collections.reverse(items);
		// A cancelled result with items still makes the board redraw the card from them.
		shadowOf(b).receiveResult(sent, Activity.RESULT_CANCELED,
				new Intent().putExtra("tms", "08:00").putExtra("tme", "09:30").putExtra("items", items));
		List<View> cards = cards(car);
		assertEquals(2, cards.size());
		// The redrawn card is added after the 予定 card yet keeps its 08:00-09:30 place.
		assertPlace(cards.get(1), 10 + 3 * 90, 135);
		assertEquals("複数", text(cards.get(1), R.id.tv_haisocard_text2));
	}

	@Test
	public void cardStartingAtHalfPastReopensTheUpdateWithItsOwnStartAndEnd() throws Exception {
		HaisoMainActivity b = board("insert into haisyamei(id,idhaisya,tmsagys,tmsagye,cdcour,nocour,noseq,norinj,cdyote,nmyote)"
				+ " values(4,1,'13:30','15:00',0,0,0,0,1,'ゴミ回収');");
		// The third card of car 101 is the extra 13:30 one.
		tap(cards(row(b, 2)).get(2));
		HaisoUpdateActivity up = update(b);
		assertEquals("13:30", ((Map<?, ?>) ((Spinner) up.findViewById(R.id.sp_haiso_tms)).getSelectedItem()).get("name"));
		assertEquals("15:00", ((Map<?, ?>) ((Spinner) up.findViewById(R.id.sp_haiso_tme)).getSelectedItem()).get("name"));
	}

	@Test
	public void carListAddsAnEmptyRowWithoutWritingTheServer() throws Exception {
		HaisoMainActivity b = board();
		shadowOf(b).clickMenuItem(R.id.haiso_menu_car);
		ListView cars = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		// Cars of both offices are offered, including 201.
		assertEquals(3, cars.getCount());
		shadowOf(cars).performItemClick(2);
		waitUntil(() -> rows(b).getChildCount() == 5);
		View added = row(b, 4);
		assertEquals("201", text(added, R.id.tv_haiso_nocarz));
		// Still the seed's two haisya rows: adding a car row writes nothing.
		assertEquals("2", server("select count(*) from haisya"));
		added.findViewById(R.id.img_haiso_del).performClick();
		assertEquals(4, rows(b).getChildCount());
	}

	@Test
	public void courseListAddsACourseRowAndItsStopsOnTheServer() throws Exception {
		HaisoMainActivity b = board();
		// The next ids are read first, so the rows the app inserts can be matched exactly.
		long idh = Long.parseLong(server("select auto_increment from information_schema.TABLES where table_name='haisya'"));
		long idm = Long.parseLong(server("select auto_increment from information_schema.TABLES where table_name='haisyamei'"));
		shadowOf(b).clickMenuItem(R.id.haiso_menu_cour);
		ListView cours = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		shadowOf(cours).performItemClick(1);
		waitUntil(() -> rows(b).getChildCount() == 5);
		assertEquals("火曜Bコース", text(row(b, 4), R.id.tv_haiso_nocarz));
		assertEquals("病院", text(cards(row(b, 4)).get(1), R.id.tv_haisocard_text1));
		assertEquals("1,1," + D, server("select kbteik,cdbusy,dysagy from haisya where id=" + idh));
		// The stops get nocour 100 and 200, the same numbering as the seeded course 5.
		assertEquals(idm + ",6,100,0;" + (idm + 1) + ",6,200,0",
				server("select id,cdcour,nocour,noseq from haisyamei where idhaisya=" + idh + " order by id"));
	}

	@Test
	public void courseStopEditAddsTheDraggedOrderAfterTheStops() throws Exception {
		HaisoMainActivity b = board();
		// The second stop card of the course 5 row.
		cards(row(b, 3)).get(1).performClick();
		HaisoUpdateActivity up = update(b);
		assertEquals("月曜Aコース", text(up.getWindow().getDecorView(), R.id.tv_haiso_nocar));
		assertEquals(2, list(up, R.id.r_list).getAdapter().getCount());
		drag(up, 0);
		shadowOf(up).clickMenuItem(R.id.cours_serch_ok);
		// The dragged order follows the last stop as 201 with norinj 2, while the stops keep their
		// rows.
		assertEquals("100,0,0;200,0,0;201,0,2", server("select nocour,noseq,norinj from haisyamei where idhaisya=10 order by nocour"));

		returnTo(b, up);
		List<View> cards = cards(row(b, 3));
		assertEquals(3, cards.size());
		assertEquals("佐藤工業", text(cards.get(2), R.id.tv_haisocard_text2));
	}

	@Test
	public void deleteIconRemovesTheRowAndItsServerRows() throws Exception {
		HaisoMainActivity b = board();
		row(b, 3).findViewById(R.id.img_haiso_del).performClick();
		assertEquals(3, rows(b).getChildCount());
		// Both the haisya row and its haisyamei rows are deleted.
		assertEquals("0,0", server("select (select count(*) from haisya where id=10),(select count(*) from haisyamei where idhaisya=10)"));
	}

	@Test
	public void candidateKindChosenOnTheBoardFillsTheUpdateScreensList() throws Exception {
		HaisoMainActivity b = board();
		// Picks the candidate kind before the hour cell is clicked; the kind travels as the mode
		// extra.
		shadowOf(b).clickMenuItem(R.id.haiso_menu_card_3);
		row(b, 1).findViewById(R.id.vw_haiso_9).performClick();
		HaisoUpdateActivity up = update(b);
		// The mode text holds a full-width space, while the title drops it.
		assertEquals("支　援", up.getIntent().getStringExtra("mode"));
		assertEquals("支援（" + DAY + "）", up.getActionBar().getTitle().toString());
		HaisoItemAdapter candidates = (HaisoItemAdapter) list(up, R.id.l_list).getAdapter();
		assertEquals(2, candidates.getCount());
		assertEquals("いつでも\n鈴木建設", candidates.getItem(1).getName());
	}

	@Test
	public void backMenuClosesTheBoard() throws Exception {
		HaisoMainActivity b = board();
		shadowOf(b).clickMenuItem(R.id.haiso_menu_ret);
		assertTrue(b.isFinishing());
	}

	@Test
	public void sijiFromTheUpdateScreenShowsTheOrderAndItsPricesWhilePressed() throws Exception {
		HaisoMainActivity b = board();
		tap(cards(row(b, 2)).get(0));
		HaisoUpdateActivity up = update(b);
		MyListView card = list(up, R.id.r_list);
		// The siji button of the card's first item, order 1.
		card.getAdapter().getView(0, null, card).findViewById(R.id.siji).performClick();
		Intent next = shadowOf(up).getNextStartedActivity();
		assertEquals("1", next.getStringExtra("norinj"));
		ActivityController<SijiActivity> c = Robolectric.buildActivity(SijiActivity.class, next);
		// SijiActivity gets a calling activity, as it would when started for a result.
		shadowOf(c.get()).setCallingActivity(new ComponentName(up, HaisoUpdateActivity.class));
		SijiActivity siji = c.setup().get();
		View sheet = siji.getWindow().getDecorView();
		// This date format has no zero padding, unlike D and DAY.
		assertEquals(new SimpleDateFormat("yyyy年M月d日").format(new Date()), text(sheet, R.id.dysagy));
		assertEquals("田中商店", text(sheet, R.id.nmirai));
		assertEquals("担当A", text(sheet, R.id.nmtant));
		Map<?, ?> line = (Map<?, ?>) ((ListView) siji.findViewById(R.id.meisai)).getAdapter().getItem(0);
		assertEquals("120.5kg", line.get("suryo"));
		assertEquals("処分場A（可燃）", line.get("shob"));

		View seikyu = siji.findViewById(R.id.tv_seikyu);
		// Prices stay hidden until the 請求 view is pressed.
		assertEquals("---円", text(sheet, R.id.knryos));
		seikyu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// While pressed, knryos shows the order's 12000 and the line shows the rinjmei amount
		// 3615, both with comma grouping.
		assertEquals("12,000円", text(sheet, R.id.knryos));
		assertEquals("3,615円", line.get("kin"));
		seikyu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Releasing hides the order's price and the line price again.
		assertEquals("---円", text(sheet, R.id.knryos));
		assertEquals("---円", line.get("kin"));
	}
}
