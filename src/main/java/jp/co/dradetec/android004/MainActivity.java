/*
 * Main menu screen: each button either opens another screen or acts on the local SQLite database
 * directly. Results from 出庫, 帰庫 and コース表 come back through onActivityResult. There they connect
 * the scale and start GPS, stop GPS, or store the course-list position that the next コース表 start
 * passes back in. The 休憩, 浄化 and 洗車 buttons write a start row and show a dialog whose button
 * writes the end time. 受信 replaces the master tables from the server inside one transaction.
 * onResume copies the printer setting into SyusyuPrint's static fields.
 */
package jp.co.dradetec.android004;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * メイン画面
 *
 */

public class MainActivity extends Activity {

	/**
	 * The request codes must differ from each other so that onActivityResult can tell which screen
	 * has returned.
	 */
	private static final int REQ_SYUKO = 1;
	private static final int REQ_KIKO = 2;
	private static final int REQ_COURS = 3;

	/** コース表の前回の選択行と表示位置 */
	private int curpos;
	/**
	 * All three fields start at 0 and change only when コース表 returns RESULT_OK with data. They live
	 * only as long as this activity instance.
	 */
	private int position;
	private int y;

	/** 受信でサーバーから写すマスタテーブル */
	private static final String[] RESV_TABLES = {
			"mcar", "mjugy", "mgs", "mkais", "mhin", "mshobj", "mcour", "mcourjun", "coury", "courym"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		YcomLog.LogInit(this);

		//秤との接続サービスを開始する
		startService(new Intent(this, ShuShuBluetooth.class));

		//配車表・受信はサーバーとの通信をメインスレッドで行うので、それを許す
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy()).permitNetwork().build());

		//受信
		findViewById(R.id.bt_resv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Resv();
			}
		});

		//出庫
		findViewById(R.id.bt_syuko).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, SyukoMainActivity.class);
				// An unset preference passes "" as the extra, not null.
				intent.putExtra("cdbusy", PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("cdbusy", ""));
				startActivityForResult(intent, REQ_SYUKO);
			}
		});

		//コース表
		findViewById(R.id.bt_cosu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, CoursMainActivity.class);
				// The last stored position is handed back so that コース表 can reopen at the row and
				// scroll offset it returned.
				intent.putExtra("curpos", curpos);
				intent.putExtra("position", position);
				intent.putExtra("y", y);
				startActivityForResult(intent, REQ_COURS);
			}
		});

		//処分
		findViewById(R.id.bt_syobun).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, ShobnMainActivity.class));
			}
		});

		//休憩・浄化・洗車
		findViewById(R.id.bt_kyukei).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first argument serves as both the SQL table name and the mcnt key used by
				// Stamp.
				Kyukei("kyukei", "休憩");
			}
		});
		findViewById(R.id.bt_jyouka).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Kyukei("jyouka", "浄化");
			}
		});
		findViewById(R.id.bt_sensya).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Kyukei("sensya", "洗車");
			}
		});

		//給油
		findViewById(R.id.bt_kyuyu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, KyuyuMainActivity.class));
			}
		});

		//帰庫
		findViewById(R.id.bt_kiko).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MainActivity.this, KikoMainActivity.class), REQ_KIKO);
			}
		});

		//見積
		findViewById(R.id.bt_mitumori).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, MitumoriActivity.class);
				intent.putExtra("cdbusy", PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("cdbusy", ""));
				startActivity(intent);
			}
		});

		//配車表
		findViewById(R.id.bt_haiso).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, HaisoMainActivity.class));
			}
		});

		//終了
		findViewById(R.id.bt_fin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both services are stopped before finishing; stopping GpsService when it was
				// never started does nothing.
				stopService(new Intent(MainActivity.this, ShuShuBluetooth.class));
				stopService(new Intent(MainActivity.this, GpsService.class));
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		//設定のプリンタ名を印刷に渡す(設定から戻った時も)
		SyusyuPrint.printername = PreferenceManager.getDefaultSharedPreferences(this).getString("printer", "");
		SyusyuPrint.IsEnable = !SyusyuPrint.printername.equals("");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled screen or a missing intent changes nothing, so the stored course position
		// survives a back press.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		// A 出庫 result without NOCARZ matches neither of the later branches, so nothing happens.
		if (requestCode == REQ_SYUKO && data.getStringExtra("NOCARZ") != null) {
			//出庫した車の秤に接続し、GPSの記録を始める
			ConnectScale(data.getStringExtra("NOCARZ"));
			startService(new Intent(this, GpsService.class));
		} else if (requestCode == REQ_KIKO && data.getBooleanExtra("GPSOFF", false)) {
			stopService(new Intent(this, GpsService.class));
		} else if (requestCode == REQ_COURS) {
			// A missing extra falls back to 0, the same value the fields start with.
			curpos = data.getIntExtra("curpos", 0);
			position = data.getIntExtra("position", 0);
			y = data.getIntExtra("y", 0);
		}
	}

	/** 秤に車番を知らせて(車番がなければ前回のまま)接続させる */
	private void ConnectScale(String nocarz) {
		if (nocarz != null) {
			// ACTION_CARNO is sent before ACTION_OPEN; DepartureTest expects these two broadcasts
			// in that order as the last two sent.
			Intent send = new Intent(ShuShuBluetooth.ACTION_CARNO);
			send.putExtra(ShuShuBluetooth.EXTRA_CARNO, nocarz);
			sendBroadcast(send);
		}
		sendBroadcast(new Intent(ShuShuBluetooth.ACTION_OPEN));
	}

	/**
	 * 休憩・浄化・洗車の開始行を書き、ダイアログの終了ボタンで終了時刻を書く。
	 * @param table kyukei, jyouka, sensya
	 */
	private void Kyukei(final String table, String name) {
		// Second precision matters because the start string is both stored in the row and used
		// later in the WHERE clause that finds the row again.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final Date date = new Date();
		final String start = sdf.format(date);
		SQLiteDatabase db = new DBHelper(this).getWritableDatabase();
		// Only the first shukko row is read. The car number is 0 when no departure has been
		// recorded.
		int nocarz = 0;
		Cursor c = db.rawQuery("select nocarz from shukko", null);
		if (c.moveToFirst()) {
			nocarz = c.getInt(0);
		}
		c.close();
		final int car = nocarz;
		// This is a positional insert: the row holds the day (yyyy-MM-dd of the same Date), the
		// car, the start time twice and two nulls, so the table's column order must match.
		db.execSQL("insert into " + table + " values(?,?,?,null,?,null)",
				new Object[] {new SimpleDateFormat("yyyy-MM-dd").format(date), car, start, start});
		Stamp(db, table, start);
		db.close();

		final Dialog dialog = new Dialog(this);
		dialog.setTitle(name);
		dialog.setContentView(R.layout.kyukei_dialog);
		// Not cancelable, so back or an outside touch cannot close the dialog without the end time
		// being written.
		dialog.setCancelable(false);
		((TextView) dialog.findViewById(R.id.tv_kyukei_msg)).setText(name + "中です。");
		dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String end = sdf.format(new Date());
				// A new connection is opened here because the one used for the insert was closed
				// before the dialog was shown.
				SQLiteDatabase db = new DBHelper(MainActivity.this).getWritableDatabase();
				// The row is found by car and start string, which are exactly the values the
				// insert above wrote.
				db.execSQL("update " + table + " set dyendz=?, dyhenk=? where nocarz=? and dystrt=?",
						new Object[] {end, end, car, start});
				Stamp(db, table, end);
				db.close();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/** mcnt の休憩・浄化の行に更新時刻と未送信の印を付ける(洗車の行はない) */
	private static void Stamp(SQLiteDatabase db, String table, String now) {
		// If no mcnt row has this key, the update matches nothing and succeeds silently.
		db.execSQL("update mcnt set cnt003=?, cnt004=1 where cnt001=?", new Object[] {now, table});
	}

	/**
	 * サーバーのマスタでローカルのマスタを置き換える。どれかが読めなければ何も変えない。
	 */
	private void Resv() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When the server cannot be opened, the method returns before the database is touched.
		if (!Haiso.Open(prefs.getString("dbip", ""))) {
			Toast.makeText(this, "サーバーに接続できませんでした。", Toast.LENGTH_LONG).show();
			return;
		}
		String msg = "受信しました。";
		SQLiteDatabase db = new DBHelper(this).getWritableDatabase();
		// Every delete and insert runs in one transaction. Any exception skips
		// setTransactionSuccessful, so endTransaction rolls back every table replaced so far.
		db.beginTransaction();
		try {
			for (String table : RESV_TABLES) {
				//ローカルの列と型
				Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
				String[] cols = new String[c.getCount()];
				boolean[] text = new boolean[c.getCount()];
				for (int i = 0; c.moveToNext(); i++) {
					cols[i] = c.getString(1);
					// Only a declared type equal to "text", ignoring case, counts as text;
					// "varchar", for example, does not.
					text[i] = c.getString(2).equalsIgnoreCase("text");
				}
				c.close();

				// The query is built from the local column names, so every key read from a row
				// below is requested from the server. A reply without "Rows" throws, which makes
				// the receive fail.
				JSONObject json = Haiso.getJson("select " + String.join(",", cols) + " from " + table);
				JSONArray rows = json.getJSONArray("Rows");
				// The old rows are deleted before inserting; this is safe only because of the
				// surrounding transaction.
				db.delete(table, null, null);
				for (int r = 0; r < rows.length(); r++) {
					JSONObject row = rows.getJSONObject(r);
					ContentValues cv = new ContentValues();
					for (int i = 0; i < cols.length; i++) {
						//サーバーはNULLを空文字で返す
						String v = row.getString(cols[i]);
						// For example, "" in an integer column becomes NULL, while "" in a text
						// column is stored as "". A column missing from a row makes getString
						// throw, which fails the whole receive.
						if (v.isEmpty() && !text[i]) {
							cv.putNull(cols[i]);
						} else {
							cv.put(cols[i], v);
						}
					}
					// insertOrThrow turns a constraint failure into an exception, so the catch
					// block rolls back the transaction.
					db.insertOrThrow(table, null, cv);
				}
			}
			// The resv timestamp is inside the transaction, so it changes only when every table
			// was received.
			db.execSQL("update mcnt set cnt003=? where cnt001='resv'",
					new Object[] {new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			msg = "受信できませんでした。";
		} finally {
			// The transaction is ended, the database closed and the server connection closed even
			// after a failure, before the result toast is shown.
			db.endTransaction();
			db.close();
			Haiso.Close();
		}
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			startActivity(new Intent(this, Seting.class));
			break;
		case R.id.menu_oshirase:
			startActivity(new Intent(this, Oshirase.class));
			break;
		case R.id.menu_Bluetooth_connect:
			//出庫した車の秤に接続する
			SQLiteDatabase db = new DBHelper(this).getReadableDatabase();
			Cursor c = db.rawQuery("select nocarz from shukko", null);
			// With no departure the car number is null, so ConnectScale only sends the open
			// broadcast.
			String nocarz = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			db.close();
			ConnectScale(nocarz);
			break;
		case R.id.menu_printer_connect:
			// Nothing is tried unless onResume found a printer name in the settings.
			if (SyusyuPrint.IsEnable) {
				SyusyuPrint.Init();
				SyusyuPrint.Connect();
			}
			break;
		}
		// Returns false even for the items handled above.
		return false;
	}
}
