/*
 * Shows one record keyed by the "nokeiy" intent extra. A header row read from mshushuh fills fixed
 * TextViews, and the rows of mshushum become a list whose chosen entry fills a detail panel
 * through setMeisai. Both queries run only when MyApplication.getIsNewSystem() is true; otherwise
 * the list stays empty and no detail is shown. Each list row is a HashMap carrying its own
 * "selected" flag: the click listener rewrites it and the adapter's getView reads it to color the
 * row, so this flag, not the ListView's checked state, decides the highlight.
 */
package jp.co.dradetec.android004;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 契約内容表示画面
 */
public class KeiActivity extends Activity {

	/**
	 * Key from the launching intent; it titles the action bar and filters both queries.
	 */
	private String nokeiy;
	/**
	 * Filled once in onCreate with one map per mshushum row, holding that row's columns under
	 * their column names plus a "selected" flag.
	 */
	private ArrayList<HashMap<String,Object>> listmeisai = new ArrayList<HashMap<String,Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kei);
		
		Intent intent = getIntent();
		// A missing extra leaves this null; the title then reads "null" and String.valueOf binds
		// the text "null" into both queries.
		nokeiy = intent.getStringExtra("nokeiy");
		
		// ActionBar存在
		ActionBar ab = getActionBar();
		ab.setTitle("契約内容 - " + nokeiy);
		// フルスクリーン
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// データベース
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		SimpleDateFormat datef = new SimpleDateFormat("yyyy年M月d日");
		SimpleDateFormat datec = new SimpleDateFormat("yyyy-MM-dd");
		
		// When this is false both reads are skipped, so the header views keep their layout text
		// and the list stays empty.
		if(MyApplication.getIsNewSystem()) {
			Cursor c = db.rawQuery("select * from mshushuh where nokeiy=?", new String[] {String.valueOf(nokeiy)});
			// The positive count guarantees the single moveToNext below lands on a row; only the
			// first matching row fills the header, even if more rows match.
			if(c.getCount()>0) {
				for(int i=0;i<1;i++) {
					c.moveToNext();
					try {
						TextView tb=(TextView)findViewById(R.id.cdkeis);
						tb.setText(c.getString(c.getColumnIndex("cdkeis")));
						tb=(TextView)findViewById(R.id.nmtant);
						tb.setText(c.getString(c.getColumnIndex("nmtant")));
						tb=(TextView)findViewById(R.id.nmsya1s);
						tb.setText(c.getString(c.getColumnIndex("nmsya1s")));
						tb=(TextView)findViewById(R.id.notels);
						tb.setText(c.getString(c.getColumnIndex("notels")));
						tb=(TextView)findViewById(R.id.nmsya3s);
						tb.setText(c.getString(c.getColumnIndex("nmsya3s")));
						tb=(TextView)findViewById(R.id.nofaxs);
						tb.setText(c.getString(c.getColumnIndex("nofaxs")));
						tb=(TextView)findViewById(R.id.nmybn1s);
						tb.setText(c.getString(c.getColumnIndex("nmybn1s")));
						tb=(TextView)findViewById(R.id.nmgyou);
						tb.setText(c.getString(c.getColumnIndex("nmgyou")));
						tb=(TextView)findViewById(R.id.nmjyu1s);
						// The address is shown as the two address columns joined by one space.
						tb.setText(c.getString(c.getColumnIndex("nmjyu1s")) + " " + c.getString(c.getColumnIndex("nmjyu2s")));
						tb=(TextView)findViewById(R.id.dtkeiy);
						// Stored dates are year-month-day text with dashes and are shown with
						// year, month and day unit characters and no zero padding, so month 04
						// shows as 4. If a date fails to parse, the catch skips every date field
						// from that point on, while the text fields above are already set.
						tb.setText(datef.format(datec.parse(c.getString(c.getColumnIndex("dtkeiy")))));
						tb=(TextView)findViewById(R.id.dtkeis);
						// The period is shown as the start and end dates joined by a full-width
						// wave dash.
						tb.setText(datef.format(datec.parse(c.getString(c.getColumnIndex("dtkeis")))) + "　～　" + datef.format(datec.parse(c.getString(c.getColumnIndex("dtkeie")))));
					} catch(ParseException e) {
					}
				}
			}
			c.close();

			c = db.rawQuery("select * from mshushum where nokeiy=?", new String[] {String.valueOf(nokeiy)});
			if(c.getCount()>0) {
				while (c.moveToNext()) {
					HashMap<String,Object> h = new HashMap<String,Object>();
					// Numeric columns are boxed as Integer and text columns as String; setMeisai
					// later calls toString on the text ones, so those columns must be non-null.
					h.put("nokeiy", c.getInt(c.getColumnIndex("nokeiy")));
					h.put("nokeiya", c.getInt(c.getColumnIndex("nokeiya")));
					h.put("cdhinz", c.getInt(c.getColumnIndex("cdhinz")));
					h.put("nmhinz", c.getString(c.getColumnIndex("nmhinz")));
					h.put("cdbusy", c.getInt(c.getColumnIndex("cdbusy")));
					h.put("nmbusy", c.getString(c.getColumnIndex("nmbusy")));
					h.put("nmsagy", c.getString(c.getColumnIndex("nmsagy")));
					h.put("sybetu", c.getString(c.getColumnIndex("sybetu")));
					h.put("cditak", c.getInt(c.getColumnIndex("cditak")));
					h.put("nmitak", c.getString(c.getColumnIndex("nmitak")));
					h.put("cdsybn", c.getInt(c.getColumnIndex("cdsybn")));
					h.put("nmsybn", c.getString(c.getColumnIndex("nmsybn")));
					h.put("nmyobi", c.getString(c.getColumnIndex("nmyobi")));
					h.put("nmurit", c.getString(c.getColumnIndex("nmurit")));
					h.put("nmsyu", c.getString(c.getColumnIndex("nmsyu")));
					h.put("bikou1", c.getString(c.getColumnIndex("bikou1")));
					h.put("bikou2", c.getString(c.getColumnIndex("bikou2")));
					// Every row starts unselected; after the adapter is set, onCreate marks the
					// first row.
					h.put("selected", false);
					listmeisai.add(h);
				}
			}
			c.close();
		}
		db.close();

		ListView meisai = (ListView)findViewById(R.id.meisai);
		meisai.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                //タッチされたアイテムを取得するには、AdapterView#getAdapterで
                //アダプタを取得し、Adapter#getItemで取得できる
                SimpleAdapter ad = (SimpleAdapter)parent.getAdapter();
                // Visits every row so that exactly one ends with the flag true: the tapped
                // position, which also refills the detail panel. All other rows are cleared.
                for(int i=0;i<ad.getCount();i++) {
                	@SuppressWarnings("unchecked")
					HashMap<String,Object> item = (HashMap<String,Object>)ad.getItem(i);
                	if (i == position) {
                		item.put("selected", true);
                		setMeisai(item);
                	}else{
                		item.put("selected", false);
                	}
                }
                //ビューを再作成
                ad.notifyDataSetChanged();
			}
        });
		
	    //アダプタ作成
	    SimpleAdapter adapter=new SimpleAdapter(this,  //コンテキスト
	    listmeisai,  //各行データ
	    R.layout.kei_item,   //Rowレイアウト
	    new String[] {"nmhinz"},  //データ名
	    new int[] {R.id.nmhinz} //ビュー
	    ){
	    	//アダプタのgetViewをオーバーライト
	    	public View getView(int position, View convertView, ViewGroup parent) {
	    		//ビュー作成
	    		View view=super.getView(position,convertView,parent);

	    		//選択状態に応じて色を変える
	    		@SuppressWarnings("unchecked")
				HashMap<String,Object> item = (HashMap<String,Object>)getItem(position);
	    		// The flag is always present because every map gets it when built; equals(true)
	    		// compares against a boxed true.
	    		if(item.get("selected").equals(true)) {
	    			// Opaque blue marks the selected row. The else branch sets 0, which is fully
	    			// transparent, and this reset is needed because a recycled row view would
	    			// otherwise keep the blue it last showed.
	    			view.setBackgroundColor(Color.argb(255, 0, 162, 232));
	    		}else{
	    			view.setBackgroundColor(0);
	    		}
	    		return view;
			}
		};

		//アダプタを設定
		meisai.setAdapter(adapter);
		//単一選択
		meisai.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		//規定項目を選択して、詳細表示
		if(adapter.getCount()>0) {
			// The first row is preselected and shown in the detail panel. No refresh call is
			// needed here, because the list draws only after onCreate returns.
			@SuppressWarnings("unchecked")
			HashMap<String,Object> item = (HashMap<String,Object>)adapter.getItem(0);
			item.put("selected", true);
			setMeisai(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_kei, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		switch (item.getItemId()) {
		// The kei_ret menu item closes the screen; any other item goes to the default handling.
		case R.id.kei_ret:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}
	
	/**
	 * Copies eleven text fields of one row map into the detail TextViews. Every key read here must
	 * hold a non-null value, because toString is called on each one.
	 */
	private void setMeisai(HashMap<String,Object> map){
		TextView tb = (TextView)findViewById(R.id.nmhinz);
		tb.setText(map.get("nmhinz").toString());
		tb = (TextView)findViewById(R.id.nmbusy);
		tb.setText(map.get("nmbusy").toString());
		tb = (TextView)findViewById(R.id.nmsagy);
		tb.setText(map.get("nmsagy").toString());
		tb = (TextView)findViewById(R.id.sybetu);
		tb.setText(map.get("sybetu").toString());
		tb = (TextView)findViewById(R.id.nmurit);
		tb.setText(map.get("nmurit").toString());
		tb = (TextView)findViewById(R.id.nmitak);
		tb.setText(map.get("nmitak").toString());
		tb = (TextView)findViewById(R.id.nmsybn);
		tb.setText(map.get("nmsybn").toString());
		tb = (TextView)findViewById(R.id.nmyobi);
		tb.setText(map.get("nmyobi").toString());
		tb = (TextView)findViewById(R.id.nmsyu);
		tb.setText(map.get("nmsyu").toString());
		tb = (TextView)findViewById(R.id.bikou1);
		tb.setText(map.get("bikou1").toString());
		tb = (TextView)findViewById(R.id.bikou2);
		tb.setText(map.get("bikou2").toString());
	}
}
