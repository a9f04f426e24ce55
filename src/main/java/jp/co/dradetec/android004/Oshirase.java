/*
 * Shows a full-screen list of notices, each with a period and a text, and closes when button1 is
 * pressed. When MyApplication.getIsNewSystem() is true, the entries come from every row of the
 * oshirase table opened through DBHelper; otherwise a single fixed placeholder entry is shown.
 * SimpleAdapter binds each entry's "text1" and "text2" keys to tv_item1 and tv_item2 in
 * oshirase_row.
 */
package jp.co.dradetec.android004;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class Oshirase extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.oshirase);
		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 getActionBar().setTitle("お知らせ");
		 
		 ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

			String t1 = "";
		// Columns 1 and 2 are stored in the yyyy-MM-dd form and shown as yy/MM/dd, joined by "～".
		SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd");

			// データ取得の準備
			DBHelper helper = new DBHelper(this);
			// The database is opened in both branches and closed only after the cursor is closed.
			SQLiteDatabase db = helper.getWritableDatabase();
		 if(MyApplication.getIsNewSystem()) {
			 // お知らせ表取得
			Cursor c = db.rawQuery("select * from oshirase", null);
			 if(c.getCount() > 0){
				 while (c.moveToNext()) {
					 t1 = "";
					 // If either date fails to parse, t1 stays empty for this row, so the entry
					 // shows no period but keeps its text.
					 try {
						 // 1:期間FROM
						 // 2:期間TO
						 // 3:コメント1
						 t1 =  sdf.format(sdfDay.parse(c.getString(1))) + "～" + sdf.format(sdfDay.parse(c.getString(2)));
					 } catch (ParseException e) {
					 }
					 HashMap<String, Object> map = new HashMap<String, Object>();
					 map.put("text1", t1);
					 // Only one trailing newline of the text is removed, so the row does not end
					 // with a blank line.
					 map.put("text2", c.getString(3).replaceFirst("\n$", ""));
					 items.add(map);
				 }
			 }
			 c.close();
		 }
		 else{
			 HashMap<String, Object> map = new HashMap<String, Object>();
			 map.put("text1", "19/12/05～19/12/31");
			 map.put("text2", "お知らせ機能\n準備中です。しばらくおまちください...");
			 items.add(map);
		 }
		 db.close();

		 SimpleAdapter adapter = new SimpleAdapter(
				 this,
				 items,
				 R.layout.oshirase_row,
				 new String[]{"text1", "text2"},
				 new int[]{R.id.tv_item1, R.id.tv_item2}
		 );
		 
		 ListView listView = (ListView) findViewById(R.id.listView1); 
		 listView.setAdapter(adapter);

		 Button bt = (Button) findViewById(R.id.button1);
		 bt.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// Finishing returns to the previous activity; nothing is passed back.
				Oshirase.this.finish();

			}
		});
	}
}
