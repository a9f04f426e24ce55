/*
 * Hosts the disposal-site entry form, whose ShobnFragment sits at R.id.fragment1. The menu's list
 * item opens a dialog of saved records joined with two lookup tables. Tapping a record hands its
 * map to the fragment's henkou; the dialog's button1 calls sinki. Zansu shows the remaining
 * amount, which is the processed quantity minus every row's "kg" in the adapter field. The public
 * fields lv, position and adapter must be set by other code before IsSendEdit or Zansu runs.
 */
package jp.co.dradetec.android004;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ShobnMainActivity extends Activity {

	private ArrayList<HashMap<String, Object>> listSansyo ;

	public EditText kg_ed = null;
	/**
	 * Starts at -1, which no visible row index can equal, so IsSendEdit returns false until a
	 * position is set.
	 */
	public int position = -1;
	public ListView lv = null;
	public String nmtani = "kg";
	public SimpleAdapter adapter;
	private SQLiteDatabase db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shobn);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getActionBar().setTitle("処分場入力");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_shobn_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.shobn_menu_sansyo:
			Sansyo();
			break;
		case R.id.shobn_menu_main:
			finish();
			break;
		}

		return false;
	}

	/**
	 * Range check over the visible rows. For example, first visible 3 with 5 children accepts
	 * positions 3 to 7.
	 */
	public boolean IsSendEdit(){

		int start_index = lv.getFirstVisiblePosition();
		int end_index = start_index + lv.getChildCount();

		// The end index is exclusive, matching the count of children currently laid out.
		return start_index <= position && position < end_index;
	}

	public void Zansu(){

		EditText ed = (EditText) findViewById(R.id.ed_shobn_syori);
        TextView tv = (TextView) findViewById(R.id.tv_shobn_iraizan);
        try{
			// An empty field counts as 0 and grouping commas are stripped before parsing, so
			// "1,500" parses as 1500.
			double syori = Double.parseDouble(ed.getText().toString().isEmpty() ? "0" : ed.getText().toString().replace(",",""));

			double kg;
            HashMap<String, Object> h;
			for(int i = 0; i < adapter.getCount(); i++){
				h = (HashMap<String, Object>) adapter.getItem(i);
				kg = Double.parseDouble(h.get("kg").toString().isEmpty() ? "0" : h.get("kg").toString().replace(",",""));
				// For example, 1500 processed with rows of 200.0 and 300.5 leaves 999.5.
				syori = syori - kg;
			}

			DecimalFormat f = new DecimalFormat("#,##0.##");
			String zan = f.format(syori);
			// The length check counts commas and any minus sign. "999.5" (5 chars) shows as "【
			// 999.5kg 】". "12,345,678" (10 chars) is divided by 1000, giving "12,345.68" with no
			// unit. Anything over 11 characters shows the fixed message instead.
			if (zan.length() > 11){
				tv.setText("【 表示できません 】");
			}else if(zan.length() > 8){
				double t = syori / 1000;
				tv.setText("【 " + f.format(t) + " 】");
			}else{
				tv.setText("【 " + f.format(syori) + nmtani + " 】");
			}
		}catch (Exception e){}
	}

	private void Sansyo(){

		final Dialog sansyo = new Dialog(this);
		sansyo.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		sansyo.setContentView(R.layout.shobn_dialog);

		sansyo.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.shobn_title_dialog);
		sansyo.setCancelable(false);

		float rt = MyApplication.getMetrics(this).density;
		// Sets the width as 1200 density-independent units, turned into pixels with the screen
		// density; the height follows the content.
		sansyo.getWindow().setLayout((int)(1200 * rt), ViewGroup.LayoutParams.WRAP_CONTENT);

		listSansyo = new ArrayList<>();
		DBHelper dbHelper = new DBHelper(this);
        db = dbHelper.getWritableDatabase();

        // With select * the cursor columns come in table order (shobn, then mshobj, then mkais),
        // so the numeric indexes below depend on each table's column layout.
        String sql = "select * from shobn f1,mshobj f2,mkais f3 where f1.cdshob=f2.cdshobj and f1.cdkais=f3.cdkais";
        Cursor c = db.rawQuery(sql,null);
        if(c.getCount()>0) {
            while (c.moveToNext()) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("nmshob", c.getString(12));
                // Takes characters 11 to 15 of the first column as the time text, so that column
                // must be at least 16 characters long.
                map.put("time", c.getString(0).substring(11,16));
                map.put("nmkais", c.getString(17) + " : "+ c.getDouble(6));
                map.put("kg",Double.toString(c.getDouble(6)));
                map.put("dyshob", c.getString(0));
                map.put("nocarz", c.getInt(1));
                map.put("cdshob", c.getInt(2));
                map.put("cdkais", c.getInt(4));
                map.put("sushor", c.getDouble(5));
                map.put("nmbiko", c.getString(8));
                map.put("cdsagy", c.getInt(3));
                listSansyo.add(map);
            }
        }
        // All rows are copied into maps before the cursor and database are closed, so the dialog
        // reads no database afterwards.
        c.close();
        db.close();
		// This local adapter and the local lv below hide the fields of the same names; Zansu and
		// IsSendEdit keep using the fields.
		SimpleAdapter adapter = new SimpleAdapter(this,listSansyo,R.layout.shobn_dialog_row,
				new String[]{"nmshob","time","nmkais","sushor"},
				new int[]{R.id.tv_shobn_item1,R.id.tv_shobn_item2,R.id.tv_shobn_item3,R.id.tv_shobn_item4});

		ListView lv = (ListView) sansyo.findViewById(R.id.listView1);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				HashMap<String,Object> map = (HashMap<String, Object>) adapter.getItemAtPosition(position);

				ShobnFragment f = (ShobnFragment)getFragmentManager().findFragmentById(R.id.fragment1);
				// Passes the whole row map, including the keys not shown in the list, so the
				// fragment can refill its inputs from it.
				f.henkou(map);
				sansyo.dismiss();
			}
		});

		Button bt = (Button) sansyo.findViewById(R.id.button1);
		bt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ShobnFragment f = (ShobnFragment)getFragmentManager().findFragmentById(R.id.fragment1);
				f.sinki();
				sansyo.dismiss();
			}
		});
		Button bt1 = (Button) sansyo.findViewById(R.id.button2);
		bt1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sansyo.dismiss();
			}
		});

		sansyo.show();
	}
}
