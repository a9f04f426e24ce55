package jp.co.dradetec.android004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: LocalData.db, master rows, the main screen's buttons and the screens' worker threads. */
class Fixture {

	static SQLiteDatabase db() {
		return new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	static void sql(String... statements) {
		SQLiteDatabase db = db();
		for (String s : statements) {
			db.execSQL(s);
		}
		db.close();
	}

	/** The first column of the first row, or null. */
	static String value(String query, String... args) {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery(query, args);
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return v;
	}

	static int count(String table) {
		return Integer.parseInt(value("select count(*) from " + table));
	}

	/** Today's weekday as mcour.cdyobi counts it: Monday 1 to Sunday 7. */
	static int yobi() {
		return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
	}

	/** Masters as 受信 leaves them: a car, three staff of office 1, today's course 5 with two stops, a station. */
	static void masters() {
		sql("insert into mcar values(101, 1, 2000, 'パッカー1号', null)",
				"insert into mjugy values(1, '山田', 1)",
				"insert into mjugy values(2, '鈴木', 1)",
				"insert into mjugy values(3, '佐藤', 1)",
				"insert into mcour values(5, 0, '木曜Aコース', 1, " + yobi() + ", null, null)",
				"insert into mcourjun(cdcour, nocour, nokeiy, nokeiya, cdkeis, nmsya1s, cdhinz, nmhinz, cdshuz, kbmanifesto, kbmsg)"
						+ " values(5, 1, 1001, 1, 1, '駅前ビル', 1, '可燃', 1, 0, 0)",
				"insert into mcourjun(cdcour, nocour, nokeiy, nokeiya, cdkeis, nmsya1s, cdhinz, nmhinz, cdshuz, kbmanifesto, kbmsg)"
						+ " values(5, 2, 1002, 1, 2, '市場', 2, '不燃', 1, 2, 0)",
				"insert into mgs values(1, 'A石油', null)",
				"insert into mkais values(1, '回収業者A')",
				"insert into mhin values(1, '可燃', 1)",
				"insert into mhin values(2, '不燃', 1)");
	}

	/** masters() and 出庫 of course 5 as SyukoFragment.DB_Write leaves it: the shukko row (car 101, driver 1) and
	 *  cours 1 駅前ビル (with a memo) and 2 市場 (manifest kind 2), contracts begun in 2020. */
	static void courses() {
		masters();
		sql("update mcourjun set dtkeis='2020-04-01', nmjyu1s='本町' || nocour || '丁目'",
				"update mcourjun set nmmemo='裏口から' where nocour=1",
				"insert into shukko values(5, 101, '2026-12-17 08:00:00', '木曜Aコース', 100, 1, 2, 3, '2026-12-17 08:00:00', null)",
				"insert into cours select nocour, cdcour, nocour, nokeiy, nokeiya, cdkeis, nmsya1s, nmjyu1s, nmjyu2s, cdhinz,"
						+ " nmhinz, 0, cdshuz, 0, nmmemo, dtkeie, edyymm, nmsagy, dtkeis, 0, 0, null, kbmanifesto, kbmsg, 0 from mcourjun");
	}

	static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Clicks a main-screen button and starts the screen it asks for, as the system would. */
	static <T extends Activity> T open(MainActivity main, int buttonId, Class<T> cls) {
		main.findViewById(buttonId).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Hands a finished screen's result back to the screen that started it. */
	static void returnTo(Activity main, Activity done) {
		shadowOf(main).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** A screen's options menu, created and prepared as the action bar does, for its titles and visibility. */
	static Menu menu(Activity ac) {
		Menu menu = new PopupMenu(ac, ac.getWindow().getDecorView()).getMenu();
		ac.onCreateOptionsMenu(menu);
		ac.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Taps a 設定 entry, as the user does to open its editor or dialog. */
	static void clickPreference(Seting seting, String key) {
		android.widget.ListView list = seting.getListView();
		android.widget.ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == seting.findPreference(key)) {
				list.performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		}
	}

	static void select(Activity ac, int spinnerId, int position) {
		((android.widget.Spinner) ac.findViewById(spinnerId)).setSelection(position);
	}

	/** The class names of the services a screen started (or, with stopped, stopped). */
	static java.util.List<String> services(Activity ac, boolean stopped) {
		java.util.List<String> names = new java.util.ArrayList<>();
		Intent i;
		while ((i = stopped ? shadowOf(ac).getNextStoppedService() : shadowOf(ac).getNextStartedService()) != null) {
			names.add(i.getComponent().getClassName());
		}
		return names;
	}

	/** Runs the main looper until cond holds, for screens that save on a worker thread. */
	static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Types on the NumFragment keypad: digits, '.', 'B' (BS), 'C' (CLS), 'E' (決定). */
	static void keys(Activity ac, String keys) {
		for (char k : keys.toCharArray()) {
			int id;
			switch (k) {
			case '.': id = R.id.bt_pir; break;
			case 'B': id = R.id.bt_bs; break;
			case 'C': id = R.id.bt_cls; break;
			case 'E': id = R.id.bt_ent; break;
			default:
				id = new int[] {R.id.bt_num0, R.id.bt_num1, R.id.bt_num2, R.id.bt_num3, R.id.bt_num4,
						R.id.bt_num5, R.id.bt_num6, R.id.bt_num7, R.id.bt_num8, R.id.bt_num9}[k - '0'];
			}
			ac.findViewById(id).performClick();
		}
	}

	/** The message of the エラー dialog a screen shows. */
	static String errorMessage() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("エラー", shadowOf(alert).getTitle().toString());
		return shadowOf(alert).getMessage().toString();
	}
}
