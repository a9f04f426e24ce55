package jp.co.dradetec.android004;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/*
 * メイン画面
 *
 */

public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		YcomLog.LogInit(this);

		//秤との接続サービスを開始する
		startService(new Intent(this, ShuShuBluetooth.class));

		//設定のプリンタ名を印刷に渡す
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SyusyuPrint.printername = prefs.getString("printer", "");
		SyusyuPrint.IsEnable = !SyusyuPrint.printername.equals("");

		//終了
		findViewById(R.id.bt_fin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopService(new Intent(MainActivity.this, ShuShuBluetooth.class));
				stopService(new Intent(MainActivity.this, GpsService.class));
				finish();
			}
		});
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
			if (c.moveToFirst()) {
				Intent send = new Intent(ShuShuBluetooth.ACTION_CARNO);
				send.putExtra(ShuShuBluetooth.EXTRA_CARNO, c.getString(0));
				sendBroadcast(send);
			}
			c.close();
			db.close();
			sendBroadcast(new Intent(ShuShuBluetooth.ACTION_OPEN));
			break;
		case R.id.menu_printer_connect:
			SyusyuPrint.Init();
			SyusyuPrint.Connect();
			break;
		}
		return false;
	}
}
