/*
 * Drives the 受信 button and the Haiso client against a HaisoServer started in this JVM on the
 * loopback address. A successful reception must replace the local SQLite masters with the server's
 * rows and stamp the resv counter. A failed connection must leave both untouched. Haiso's set/get
 * round trip must map rows to JSON. startServer seeds the server's database through Haiso, and the
 * @After method closes the listening socket so that the next test can bind the same fixed port
 * again.
 */
package jp.co.dradetec.android004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import haiso.HaisoServer;

/** 受信 and Haiso against the server replacement in stubs/server (MariaDB must be running: stubs/server/mariadb.sh). */
@RunWith(RobolectricTestRunner.class)
public class ResvTest {
	/**
	 * Set only by tests that start a server; it stays null in the stopped-server test, which
	 * stopServer allows for.
	 */
	private HaisoServer server;

	/** Starts the replacement and runs the given SQL on it through Haiso. */
	static HaisoServer startServer(String... sql) throws Exception {
		HaisoServer server = new HaisoServer();
		// The constructor has already bound the socket, so Open can connect even before the accept
		// loop on the new thread is running.
		new Thread(server).start();
		Haiso.Open("127.0.0.1");
		for (String s : sql) {
			// Each seed string must succeed; on failure the assertion message shows Haiso.errmsg,
			// which holds the server's ERR answer (see the last test).
			assertTrue(s + ": " + Haiso.errmsg, Haiso.setSQL(s));
		}
		Haiso.Close();
		return server;
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	private static SQLiteDatabase localDb() {
		return new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	@Test
	public void resvReplacesLocalMastersWithTheServersRows() throws Exception {
		// One set command carrying several statements: the server's URL enables multi-queries, so
		// the deletes clear earlier tests' rows before the inserts run. Car 102 has a NULL suseki
		// and an empty name so both kinds of blank can be checked locally.
		server = startServer("delete from mcar; delete from mcour; delete from mcourjun;"
				+ "insert into mcar(nocarz, cdbusy, suseki, nmcars) values(101, 1, 2000, 'パッカー1号'), (102, 1, null, '');"
				+ "insert into mcour(cdcour, kbdel, nmcour, cdbusy, cdyobi) values(5, 0, '月曜Aコース', 1, null);"
				+ "insert into mcourjun(cdcour, nocour, nmsya1s) values(5, 1, '駅前ビル')");
		SQLiteDatabase db = localDb();
		// A local row the server lacks; its absence afterwards shows the table is replaced, not
		// merged.
		db.execSQL("insert into mcar(nocarz, nmcars) values(?, ?)", new Object[] {999, "old"});
		db.close();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("dbip", "127.0.0.1").commit();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The assertions right after the click expect the reception to have finished and shown its
		// toast by the time performClick returns.
		main.findViewById(R.id.bt_resv).performClick();

		assertEquals("受信しました。", ShadowToast.getTextOfLatestToast());
		db = localDb();
		Cursor c = db.rawQuery("select nocarz, suseki, nmcars from mcar order by nocarz", null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(101, c.getInt(0));
		assertEquals(2000, c.getInt(1));
		assertEquals("パッカー1号", c.getString(2));
		c.moveToNext();
		// Both blanks reach the client as "" because the server writes NULL that way. The
		// assertions require the numeric suseki to come back as NULL while the text nmcars stays
		// an empty string.
		assertTrue(c.isNull(1));
		assertEquals("", c.getString(2));
		c.close();
		c = db.rawQuery("select nmcour from mcour where cdyobi is null", null);
		assertTrue(c.moveToFirst());
		assertEquals("月曜Aコース", c.getString(0));
		c.close();
		c = db.rawQuery("select nmsya1s from mcourjun where cdcour=5 and nocour=1", null);
		assertTrue(c.moveToFirst());
		assertEquals("駅前ビル", c.getString(0));
		c.close();
		// The resv row of mcnt gets cnt003 only on success; the stopped-server test expects it to
		// stay NULL.
		c = db.rawQuery("select cnt003 from mcnt where cnt001='resv'", null);
		c.moveToFirst();
		assertNotNull(c.getString(0));
		c.close();
		db.close();
	}

	@Test
	public void resvWithTheServerStoppedChangesNothing() {
		// No server is started and dbip is left unset, so the click cannot reach any server.
		SQLiteDatabase db = localDb();
		db.execSQL("insert into mcar(nocarz, nmcars) values(?, ?)", new Object[] {999, "old"});
		db.close();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bt_resv).performClick();

		assertEquals("サーバーに接続できませんでした。", ShadowToast.getTextOfLatestToast());
		db = localDb();
		Cursor c = db.rawQuery("select nmcars from mcar", null);
		// The old row survives, so a failed reception must not clear mcar before it has the
		// server's rows.
		assertEquals(1, c.getCount());
		c.close();
		c = db.rawQuery("select cnt003 from mcnt where cnt001='resv'", null);
		c.moveToFirst();
		assertTrue(c.isNull(0));
		c.close();
		db.close();
	}

	@Test
	public void haisoSetThenGetRoundTripsThroughTheServer() throws Exception {
		// No seed statements; the test writes its own rows below.
		server = startServer();
		assertTrue(Haiso.Open("127.0.0.1"));
		// The slash in the name is sent back escaped as \/ by the server's quote and must decode
		// to the same text.
		assertTrue(Haiso.setSQL("delete from mbsy; insert into mbsy values(7, '本社/第2');"));
		// b.* and b.nmbusy give the label nmbusy twice. The first keeps its plain name, and the
		// repeat becomes nmbusy1, which is why that key is read below. The null column arrives as
		// "".
		JSONObject json = Haiso.getJson("select b.*, b.nmbusy, null as nmnull from mbsy b where cdbusy=7");
		JSONObject row = json.getJSONArray("Rows").getJSONObject(0);
		// Every value is a JSON string; getInt parses "7".
		assertEquals(7, row.getInt("cdbusy"));
		assertEquals("本社/第2", row.getString("nmbusy1"));
		assertEquals("", row.getString("nmnull"));

		// The assertion expects the database to refuse a second row with cdbusy 7; setSQL then
		// returns false and errmsg holds the ERR answer.
		assertFalse(Haiso.setSQL("insert into mbsy values(7, 'dup')"));
		assertTrue(Haiso.errmsg.startsWith("ERR"));
		// An ERR answer to a get makes getJson return null instead of throwing.
		assertNull(Haiso.getJson("select * from nosuchtable"));
		Haiso.Close();
	}
}
