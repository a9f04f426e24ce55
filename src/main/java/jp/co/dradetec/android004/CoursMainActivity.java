/*
 * Shows a course table from the local SQLite database in two action-bar tabs, each holding a
 * fragment that lists the same shared items list. onCreate reads the preference flag P_RINJ and
 * the first shukko row, then getCours loads one CoursListItem per cours row (joined with its
 * result row) before the adapters and tabs are built. It also collects course choices for a search
 * dialog, ordered from today's weekday. Menu actions sort, search, toggle copy mode, scroll to the
 * current row, or finish with the scroll position. Copying, deleting and movement records write
 * straight to the database, and the sort and search screens return on request code 1 to trigger a
 * reload.
 */
package jp.co.dradetec.android004;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CoursMainActivity extends Activity {
	/**
	 * Course choices for the search dialog: each map holds "value" (column 0 of mcour), "text1"
	 * (column 2) and "text2" (a weekday label). The whole list is also passed to the search
	 * screen.
	 */
	public ArrayList<HashMap<String, Object>> listCours;
	/**
	 * Taken from column 0 of the first shukko row; it stays 0 when that table is empty.
	 */
	public int cdcour;
	/**
	 * Column 3 of the first shukko row, used as the action bar title; it stays null when shukko is
	 * empty.
	 */
	public String nmcour;
	private SharedPreferences preferences;	//共通設定
	private SQLiteDatabase db;
	/**
	 * One list shared by both adapters, so both tabs show the same rows. getCours appends to it,
	 * and onActivityResult clears it before reloading.
	 */
	public ArrayList<CoursListItem> items;	//コース表明細
	/**
	 * Index of the current row in items. It is restored from the launching intent, then reset to 0
	 * by each getCours call; CopyItem inserts the copy at curpos+1.
	 */
	public int curpos;	//現在位置
	/**
	 * CopyItem copies the database row whose idcour equals this item's id.
	 */
	public CoursListItem item;	//選択行
	public Cours1ListAdapter adapter1;
	public Cours2ListAdapter adapter2;
	public Dialog kakunin;	//確認ダイアログ
	
	/**
	 * Created once and reused: the tab listeners add a fragment on select and remove it on
	 * unselect, so each tab's fragment is attached only while its tab is shown.
	 */
	private CoursFragment1 cours1 = new CoursFragment1();
	private CoursFragment2 cours2 = new CoursFragment2();
	
	// リスト表示位置
	public int position;
	/**
	 * position is the first visible row and y that row's top offset in pixels, as stored by
	 * PosSave and applied by PosLoad.
	 */
	public int y;
	// コピーモード
	public Boolean copymode = false;
	
	/*** システム共通設定****/
	private boolean	P_RINJ = false;
	/**
	 * The order matters here: P_RINJ must be read before getCours, which picks its query from it.
	 * The database must be open before any query runs. items must exist before getCours appends to
	 * it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cours);
		//全画面表示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//共通設定取得
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		//isrinj設定取得
		P_RINJ = preferences.getBoolean("isrinj", false);
		
		//データベース設定
		DBHelper dbHelper = new DBHelper(this);
		// Every query, insert and update in the class goes through this one handle.
		db = dbHelper.getWritableDatabase();
		
		//---------------出庫設定取得
		Cursor c = db.rawQuery("select * from shukko",null);
		if(c.getCount() > 0){
			c.moveToNext();
			cdcour = c.getInt(0);
			nmcour = c.getString(3);
		}
		c.close();
		
		// コース表明細
		items = new ArrayList<CoursListItem>();
		//-----------アイテム読込
		getCours();
		//--------------曜日コース配列作成
		int yobi = 0;
		// Maps Calendar's weekday constants to 1 for Monday through 7 for Sunday, the numbering
		// compared with mcour.cdyobi. A Wednesday, for example, gives yobi 3.
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		switch(calendar.get(Calendar.DAY_OF_WEEK)){
		case Calendar.MONDAY:
			yobi = 1; break;
		case Calendar.TUESDAY:
			yobi = 2; break;
		case Calendar.WEDNESDAY:
			yobi = 3; break;
		case Calendar.THURSDAY:
			yobi = 4; break;
		case Calendar.FRIDAY:
			yobi = 5; break;
		case Calendar.SATURDAY:
			yobi = 6; break;
		case Calendar.SUNDAY:
			yobi = 7; break;
		}
		//リストデータ
		listCours = new ArrayList<HashMap<String,Object>>();
		// With P_RINJ, courses whose cdyobi is null are listed first, ahead of the seven weekday
		// passes.
		if (P_RINJ) {
			c = db.rawQuery("select * from mcour where cdyobi is null",null);
			if(c.getCount() > 0){
				while(c.moveToNext()){
					HashMap<String,Object> map
				 	= new HashMap<String,Object>();
					map.put("value", c.getInt(0));
					map.put("text1", c.getString(2));
					// A column 4 value outside 1..7 puts no "text2" key in the map.
					switch(c.getInt(4)){
					case 1: map.put("text2", "月"); break;
					case 2: map.put("text2", "火"); break;
					case 3: map.put("text2", "水"); break;
					case 4: map.put("text2", "木"); break;
					case 5: map.put("text2", "金"); break;
					case 6: map.put("text2", "土"); break;
					case 7: map.put("text2", "日"); break;
					}
					listCours.add(map);
				}
			}
			c.close();
			// Seven passes starting at today's yobi and wrapping from 7 back to 1. On a Friday (5)
			// the order is 5, 6, 7, 1, 2, 3, 4, so today's courses come first.
			for(int i = 0;i < 7;i++){
				c = db.rawQuery("select * from mcour where cdyobi=?",new String[]{Integer.toString(yobi)});
				if(c.getCount() > 0){
					while(c.moveToNext()){
						HashMap<String,Object> map
					 	= new HashMap<String,Object>();
						map.put("value", c.getInt(0));
						map.put("text1", c.getString(2));
						switch(c.getInt(4)){
						case 1: map.put("text2", "月"); break;
						case 2: map.put("text2", "火"); break;
						case 3: map.put("text2", "水"); break;
						case 4: map.put("text2", "木"); break;
						case 5: map.put("text2", "金"); break;
						case 6: map.put("text2", "土"); break;
						case 7: map.put("text2", "日"); break;
						}
						listCours.add(map);
					}
				}
				c.close();
				yobi++;
				if(yobi > 7) yobi=1;
			}
		}
		else {
			// Same weekday passes as above, without the null-cdyobi rows.
			for(int i = 0;i < 7;i++){

				c = db.rawQuery("select * from mcour where cdyobi=?",new String[]{Integer.toString(yobi)});
				if(c.getCount() > 0){
					while(c.moveToNext()){
						HashMap<String,Object> map
					 	= new HashMap<String,Object>();
						map.put("value", c.getInt(0));
						map.put("text1", c.getString(2));
						switch(c.getInt(4)){
						case 1: map.put("text2", "月"); break;
						case 2: map.put("text2", "火"); break;
						case 3: map.put("text2", "水"); break;
						case 4: map.put("text2", "木"); break;
						case 5: map.put("text2", "金"); break;
						case 6: map.put("text2", "土"); break;
						case 7: map.put("text2", "日"); break;
						}
						listCours.add(map);
					}
				}
				c.close();
				yobi++;
				if(yobi > 7) yobi=1;
			}
		}
		/* タイトル設定 */
		ActionBar ab = getActionBar();
		ab.setTitle(nmcour);
		ab.setSubtitle("コース表");
		/* データ設定 */
		adapter1 = new Cours1ListAdapter(this,items);
		adapter2 = new Cours2ListAdapter(this,items);
		
		//タブナビゲーションに変更
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		//タブ生成
		Tab tab = getActionBar().newTab();
		tab.setText("通常");
		// Adding the first tab to an action bar selects it, so the 通常 fragment is attached at
		// startup.
		tab.setTabListener(new TabListener(){
			public void onTabSelected(Tab tab, FragmentTransaction ft) {
				ft.add(R.id.cours_fragment, cours1,null);
			}
			public void onTabUnselected(Tab tab, FragmentTransaction ft) {
				ft.remove(cours1);
			}
			public void onTabReselected(Tab tab, FragmentTransaction ft) {}
		});
		//タブ追加
		ab.addTab(tab);
		
		//タブ生成
		tab = ab.newTab();
		tab.setText("詳細");
		tab.setTabListener(new TabListener(){
			public void onTabSelected(Tab tab, FragmentTransaction ft) {
				ft.add(R.id.cours_fragment, cours2,null);
			}
			public void onTabUnselected(Tab tab, FragmentTransaction ft) {
				ft.remove(cours2);
			}
			public void onTabReselected(Tab tab, FragmentTransaction ft) {}

		});
		//タブ追加
		ab.addTab(tab);
		//前の画面の選択位置を取得
		Intent intent = getIntent();
		// Missing extras default to 0, which puts the lists at the top.
		curpos = intent.getIntExtra("curpos", 0);
		position = intent.getIntExtra("position", 0);
		y = intent.getIntExtra("y", 0);
		//詳細タブを選択
		if(P_RINJ) ab.selectTab(tab);
	}
	/**
	 * メモ表示
	 * @param Memo String
	 */
	public void DispMemo(String Memo) {
		// ログ
		YcomLog.Logw(this, "コース表", "メモ");
		// 表示用カスタムダイアログ設定
		final Dialog memo = new Dialog(this);
		// Custom title features must be requested before setContentView, or the window rejects the
		// request.
		memo.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// 画面設定
		memo.setContentView(R.layout.memo_dialog);
		memo.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.cours_kensaku_title_dialog);
		// 画面幅を設定
		float rt = MyApplication.getMetrics(this).density;
		// The width is 1200 scaled by screen density: at density 2.0 the dialog is 2400 px wide.
		// The height follows the content.
		memo.getWindow().setLayout((int)(1200 * rt),LayoutParams.WRAP_CONTENT);
		// キャンセル不可
		memo.setCancelable(false);
		// テキスト設定
		TextView tv = (TextView)memo.findViewById(R.id.title);
		tv.setText("メモ");
		tv = (TextView)memo.findViewById(R.id.memo);
		tv.setText(Memo);
		// button1 is hidden, and the dialog cannot be cancelled, so button2 is the only way to
		// close it.
		Button bt = (Button)memo.findViewById(R.id.button1);
		// OKボタン非表示
		bt.setVisibility(View.GONE);
		// キャンセルボタン
		bt = (Button)memo.findViewById(R.id.button2);
		bt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// 閉じる
				memo.dismiss();
			}
		});
		// 画面表示
		memo.show();
	}
	/**
	 * コース表読込
	 */
	@SuppressLint("SimpleDateFormat")
	private void getCours(){
		/* コースサマリ明細検索 */
		Cursor c;
		// Used to parse column 18 of cours as a date-only value.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Three query shapes. P_RINJ also joins mshobj, rinj and mhin, and matches shushu by
		// either norinj/norinm or nokeiy/nokeiya depending on c.isrinj. The new-system query adds
		// riyu1 and riyu2 from shushu. The old-system query supplies them as constant 0.
		if (P_RINJ) {
			/* エラー時はパラメータ変更 */
			try {
				c = db.rawQuery("select c.*,s.nokeiy as nokeiy1,s.nokeiya as nokeiya1, s.dyshuz as dyshuz1,s.sushuz,s.kbyasu,s.kbmanifesto as kbmanifesto1,s.shushu3,s.nomanifest," +
						"sh.nmshobj,ri.kbahyo,hn.kbsanp from cours c " +
						"left outer join shushu s on " +
						"(c.isrinj=1 and c.norinj=s.nokeiy and c.norinm=s.nokeiya and c.dyshuz=s.dyshuz) or (c.isrinj=0 and c.nokeiy=s.nokeiy and c.nokeiya=s.nokeiya and c.dyshuz=s.dyshuz) " +
						"left join mshobj sh on c.cdshob=sh.cdshobj " +
						"left join rinj ri on c.norinj=ri.norinj " +
						"left join mhin hn on c.cdhinz=hn.cdhinz order by c.idcour",null);
			} catch (Exception e) {
				// If the extended query throws, the flag is cleared both here and in the stored
				// preferences. The next launch then skips the extended query.
				P_RINJ = false;
				// 共通設定を更新
				Editor editor = preferences.edit();
				editor.putBoolean("isrinj", false);
				editor.apply();
				c = db.rawQuery("select c.*,s.nokeiy as nokeiy1,s.nokeiya as nokeiya1, s.dyshuz as dyshuz1,s.sushuz,s.kbyasu,s.kbmanifesto as kbmanifesto1 from cours c " +
						"left outer join shushu s on c.nokeiy=s.nokeiy and c.nokeiya=s.nokeiya and c.dyshuz=s.dyshuz order by c.idcour",null);
			}
		}
		else if (MyApplication.getIsNewSystem()) {
			c = db.rawQuery("select c.*,s.nokeiy as nokeiy1,s.nokeiya as nokeiya1, s.dyshuz as dyshuz1,s.sushuz,s.kbyasu,s.kbmanifesto as kbmanifesto1,s.riyu1,s.riyu2 from cours c " +
					"left outer join shushu s on c.nokeiy=s.nokeiy and c.nokeiya=s.nokeiya and c.dyshuz=s.dyshuz order by c.idcour",null);
		}
		else {
			c = db.rawQuery("select c.*,s.nokeiy as nokeiy1,s.nokeiya as nokeiya1, s.dyshuz as dyshuz1,s.sushuz,s.kbyasu,s.kbmanifesto as kbmanifesto1,0 as riyu1,0 as riyu2 from cours c " +
					"left outer join shushu s on c.nokeiy=s.nokeiy and c.nokeiya=s.nokeiya and c.dyshuz=s.dyshuz order by c.idcour",null);
		}
		// Numeric indexes refer to the cours columns of c.*, which come before every joined
		// column. Joined values are read by alias or name instead.
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				Date date = new Date();
				try {
					// When column 18 is null or does not parse, date keeps the current time.
					if (!c.isNull(18)) {
						date = sdf.parse(c.getString(18));
					}
				}
				catch (ParseException pe) {
				}
				//コース表明細作成
				CoursListItem item
					= new CoursListItem(c.getInt(0),c.getInt(1),c.getInt(2),c.getInt(5),
							c.getString(6),c.getString(7),c.getString(8),
							c.getInt(9),c.getString(10),c.getString(17),
							c.getString(14),date,c.getInt(19),
							c.getInt(20),c.getInt(13),false,c.getInt(22),c.getInt(23));
				// The left join leaves all three shushu key aliases null when no result row
				// matches. The item is marked as input only when all three are present.
				if (P_RINJ) {
					if (!c.isNull(c.getColumnIndex("nokeiy1")) &&
							!c.isNull(c.getColumnIndex("nokeiya1")) &&
							!c.isNull(c.getColumnIndex("dyshuz1"))) {
						// 実績データあり
						// データ取得
						SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date date1 = new Date();
						try {
							if (!c.isNull(c.getColumnIndex("dyshuz1"))) {
								date1 = sdf1.parse(c.getString(c.getColumnIndex("dyshuz1")));
							}
						}
						catch (ParseException pe) {
						}
						item.setKbinput(true);
						item.setKg(c.getDouble(c.getColumnIndex("sushuz")));
						item.setTime(date1);
						// kbyasu 0 means false; any other value means true.
						if (c.getInt(c.getColumnIndex("kbyasu")) == 0) {
							item.setKbyasu(false);
						}
						else {
							item.setKbyasu(true);
						}
						item.setManifesto(c.getInt(c.getColumnIndex("kbmanifesto1")));
						item.setM3(c.getDouble(c.getColumnIndex("shushu3")));
						item.setNomani(c.getString(c.getColumnIndex("nomanifest")));
					}
				}
				else {
					/* ある場合は、データ取得 */
					if (!c.isNull(c.getColumnIndex("nokeiy1")) &&
							!c.isNull(c.getColumnIndex("nokeiya1")) &&
							!c.isNull(c.getColumnIndex("dyshuz1"))) {
						// 実績データあり
						// データ取得
						SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// date1 keeps the current time if the dyshuz timestamp does not parse.
						Date date1 = new Date();
						try {
							date1 = sdf1.parse(c.getString(c.getColumnIndex("dyshuz1")));
						}
						catch (ParseException pe) {
						}
						item.setKbinput(true);
						item.setKg(c.getDouble(c.getColumnIndex("sushuz")));
						item.setTime(date1);
						if (c.getInt(c.getColumnIndex("kbyasu")) == 0) {
							item.setKbyasu(false);
						}
						else {
							item.setKbyasu(true);
						}
						item.setManifesto(c.getInt(c.getColumnIndex("kbmanifesto1")));
						item.setRiyu1(c.getInt(c.getColumnIndex("riyu1")));
						item.setRiyu2(c.getInt(c.getColumnIndex("riyu2")));
						
					}
				}
				item.setSupport(c.getInt(c.getColumnIndex("support")));
				item.setNokeiya(c.getInt(c.getColumnIndex("nokeiya")));
				//本日0時
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				//停止判定
				if (P_RINJ) {
					item.setKbstop(false);
					item.setCdshobn(c.getInt(c.getColumnIndex("cdshob")));
					item.setNmshobn(c.getString(c.getColumnIndex("nmshobj")));
					item.noriji = c.getInt(c.getColumnIndex("norinj"));
					// kbahyoが0の場合はA表
					if (!c.isNull(c.getColumnIndex("kbahyo"))) {
						if (c.getInt(c.getColumnIndex("kbahyo")) == 0) {
							item.setAhyou("A表");
						}
					}
					// kbsanpが2の場合のみtrue
					if (!c.isNull(c.getColumnIndex("kbsanp"))) {
						if (c.getInt(c.getColumnIndex("kbsanp")) == 2) {
							item.setKbsanp(true);
						}
						else {
							item.setKbsanp(false);
						}
					}
					else {
						item.setKbsanp(false);
					}
				}
				else {
					// An item is stopped when its getDtkeis date lies after midnight today. A date
					// of tomorrow stops it; today's date, which parses to exactly midnight, does
					// not.
					if (cal.getTime().before(item.getDtkeis())) {
						item.setKbstop(true);
					}
					else {
						item.setKbstop(false);
					}
					// 新システムのみ最小、最大設定
					if (MyApplication.getIsNewSystem()) {
						// 最小、最大読込
						item.setSumin(c.getDouble(c.getColumnIndex("sumin")));
						item.setSumax(c.getDouble(c.getColumnIndex("sumax")));
					}
					else {
						// 最小、最大設定しない
						item.setSumin(0);
						item.setSumax(0);
					}
				}
				// 明細追加
				items.add(item);
			}
		}
		c.close();
		// Each reload starts the current row at the first item.
		curpos = 0;
	}
	/**
	 * リスト表示位置保存
	 */
	public void PosSave() {
		// The selected tab's text decides which fragment's ListView is measured.
		if(getActionBar().getSelectedTab().getText().equals("通常")){
			// リスト表示位置保存
			position = cours1.lv.getFirstVisiblePosition();
			// Offset指定
			if (cours1.lv.getChildCount() > 0) {
				y = cours1.lv.getChildAt(0).getTop();
			}
		}else{
			position = cours2.lv.getFirstVisiblePosition();
			// Offset指定
			if (cours2.lv.getChildCount() > 0) {
				y = cours2.lv.getChildAt(0).getTop();
			}
		}
	}
	/**
	 * リスト表示位置読込
	 */
	public void PosLoad() {
		if(getActionBar().getSelectedTab().getText().equals("通常")){
			cours1.lv.setSelectionFromTop(position, y);
		}else{
			cours2.lv.setSelectionFromTop(position, y);
		}
	}
	/**
	 * アイテムコピー
	 */
	@SuppressLint("SimpleDateFormat")
	public void CopyItem() {
		// Declared outside the try so the catch can take a half-finished copy back out of the
		// list.
		CoursListItem cpyitem = null;
		Cursor c = null;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date;
			StringBuilder insertsql = new StringBuilder();
			
			// The first transaction reads the selected row and inserts its copy with idcour 999.
			// It then shifts every idcour by 90000, so the renumbering below can target ids 1..n
			// without hitting a shifted row.
			db.beginTransaction();
			if (P_RINJ) {
				c = db.rawQuery("select * from cours m " +
									"left join mshobj s1 on m.cdshob=s1.cdshobj " +
									"where m.idcour=?",new String[]{Integer.toString(item.id)});
			}
			else {
				c = db.rawQuery("select * from cours where idcour=?",new String[]{Integer.toString(item.id)});
			}
			// The idcour filter matches the selected row, normally once, so one copy is made per
			// call.
			if(c.getCount() > 0){
				while (c.moveToNext()) {
					insertsql.setLength(0);
					/* アイテム追加 */
					date = new Date();
					// Same date fallback as getCours: the current time when column 18 is null or
					// does not parse.
					try{if(!c.isNull(18)) date = sdf.parse(c.getString(18));}
					catch(ParseException pe){};
					//コース表明細作成
					cpyitem = new CoursListItem(999,c.getInt(1),c.getInt(2),c.getInt(5),
							c.getString(6),c.getString(7),c.getString(8),
							c.getInt(9),c.getString(10),c.getString(17),
							c.getString(14),date,c.getInt(19),
							1,c.getInt(13), false,c.getInt(22),c.getInt(23));
					//アイテム追加
					if(getActionBar().getSelectedTab().getText().equals("通常")){
						// The copy is shown just below the current row.
						adapter1.insert(cpyitem, curpos+1);
						adapter1.notifyDataSetChanged();
						
					}else{
						adapter2.insert(cpyitem, curpos+1);
						adapter2.notifyDataSetChanged();
						
					}
					//DB追加
					//DBの更新
					if (P_RINJ) {
						// The P_RINJ insert lists 31 values, cours columns 0 through 30, so the
						// joined mshobj columns begin at index 31.
						cpyitem.setCdshobn(c.getInt(31));
						cpyitem.setNmshobn(c.getString(32));
						insertsql.append("insert into cours values(");
						insertsql.append(999).append(",");
						insertsql.append(c.getLong(1)).append(",");
						insertsql.append(c.getLong(2)).append(",");
						insertsql.append(c.getLong(3)).append(",");
						insertsql.append(c.getLong(4)).append(",");
						insertsql.append(c.getLong(5)).append(",");
						// Text columns are quoted, with each single quote doubled for SQL. A null
						// text column is written as an empty string.
						if(!c.isNull(6))
							insertsql.append("'").append(c.getString(6).replace("'", "''")).append("',");
						else
							insertsql.append("'',");
						if(!c.isNull(7))
							insertsql.append("'").append(c.getString(7).replace("'", "''")).append("',");
						else
							insertsql.append("'',");
						if(!c.isNull(8))
							insertsql.append("'").append(c.getString(8).replace("'", "''")).append("',");
						else
							insertsql.append("'',");
						insertsql.append(c.getLong(9)).append(",");
						if(!c.isNull(10))
							insertsql.append("'").append(c.getString(10).replace("'", "''")).append("',");
						else
							insertsql.append("'',");
						insertsql.append(c.getLong(11)).append(",");
						insertsql.append(c.getLong(12)).append(",");
						insertsql.append(c.getLong(13)).append(",");
						if(!c.isNull(14))
							insertsql.append("'").append(c.getString(14).replace("'", "''")).append("',");
						else
							insertsql.append("'',");
						if(!c.isNull(15))
							insertsql.append("'").append(c.getString(15).replace("'", "''")).append("',");
						else
							insertsql.append("'',");
						if(!c.isNull(16))
							insertsql.append("'").append(c.getString(16).replace("'", "''")).append("',");
						else
							insertsql.append("'',");
						if(!c.isNull(17))
							insertsql.append("'").append(c.getString(17).replace("'", "''")).append("',");
						else
							insertsql.append("'',");
						if(!c.isNull(18))
							insertsql.append("'").append(c.getString(18).replace("'", "''")).append("',");
						else
							insertsql.append("'',");
						insertsql.append(c.getLong(19)).append(",");
						// Columns 0, 20, 21 and, in this branch, 24 are not copied: they become
						// 999, 1, null and 0.
						insertsql.append(1).append(",");
						insertsql.append("null,");
						insertsql.append(c.getLong(22)).append(",");
						insertsql.append(c.getLong(23)).append(",");
						insertsql.append("0,");
						insertsql.append(c.getLong(25)).append(",");
						insertsql.append(c.getLong(26)).append(",");
						insertsql.append(c.getLong(27)).append(",");
						insertsql.append(c.getLong(28)).append(",");
						insertsql.append(c.getLong(29)).append(",");
						insertsql.append(c.getLong(30));
						insertsql.append(");");
					}
					else {
						insertsql.append("insert into cours values(");
						insertsql.append(999).append(",");
						insertsql.append(c.getLong(1)).append(",");
						insertsql.append(c.getLong(2)).append(",");
						insertsql.append(c.getLong(3)).append(",");
						insertsql.append(c.getLong(4)).append(",");
						insertsql.append(c.getLong(5)).append(",");
						if(!c.isNull(6))
							insertsql.append("'").append(c.getString(6).replace("'", "''")).append("',");
						else
							insertsql.append("'',");
						if(!c.isNull(7))
							insertsql.append("'").append(c.getString(7).replace("'", "''")).append("',");
						else
							insertsql.append("'',");
						if(!c.isNull(8))
							insertsql.append("'").append(c.getString(8).replace("'", "''")).append("',");
						else
							insertsql.append("'',");
						insertsql.append(c.getLong(9)).append(",");
						if(!c.isNull(10))
							insertsql.append("'").append(c.getString(10).replace("'", "''")).append("',");
						else
							insertsql.append("'',");
						insertsql.append(c.getLong(11)).append(",");
						insertsql.append(c.getLong(12)).append(",");
						insertsql.append(c.getLong(13)).append(",");
						if(!c.isNull(14))
							insertsql.append("'").append(c.getString(14).replace("'", "''")).append("',");
						else
							insertsql.append("'',");
						if(!c.isNull(15))
							insertsql.append("'").append(c.getString(15).replace("'", "''")).append("',");
						else
							insertsql.append("'',");
						if(!c.isNull(16))
							insertsql.append("'").append(c.getString(16).replace("'", "''")).append("',");
						else
							insertsql.append("'',");
						if(!c.isNull(17))
							insertsql.append("'").append(c.getString(17).replace("'", "''")).append("',");
						else
							insertsql.append("'',");
						if(!c.isNull(18))
							insertsql.append("'").append(c.getString(18).replace("'", "''")).append("',");
						else
							insertsql.append("'',");
						insertsql.append(c.getLong(19)).append(",");
						insertsql.append(1).append(",");
						insertsql.append("null,");
						insertsql.append(c.getLong(22)).append(",");
						insertsql.append(c.getLong(23)).append(",");
						// The new-system cours table has two more columns (24 and 25) before the
						// final 0, giving 27 values instead of 25.
						if (MyApplication.getIsNewSystem()) {
							insertsql.append(c.getLong(24)).append(",");
							insertsql.append(c.getLong(25)).append(",");
						}
						insertsql.append("0");
						insertsql.append(");");
					}
					db.compileStatement(insertsql.toString()).executeInsert();
				}
			}
			c.close();
			//Idのずらし
			String sql = "update cours set idcour=idcour+90000";
			db.compileStatement(sql).executeUpdateDelete();
			db.setTransactionSuccessful();
			db.endTransaction();
			cpyitem = null; // stored: a later failure leaves it in the list
			//Idの修正
			db.beginTransaction();
			int cnt;
			StringBuilder sqlx = new StringBuilder();
			// Renumbers rows to match list order: the row at list index i gets id i+1 and is found
			// by its item id plus 90000. Suppose ids 1, 2, 3 with curpos 0, and the insert put the
			// copy at list index 1. The rows are then 90001, 90999, 90002 and 90003, and they
			// become 1, 2, 3 and 4 in list order.
			for(int i = items.size()-1;i > -1;i--){
				CoursListItem junitem = items.get(i);
				cnt = i +1;
				//Id振り直し
				sqlx.setLength(0);
				sqlx.append("update cours set idcour=").append(cnt);
				sqlx.append(" where idcour=").append(junitem.id+90000);
				sqlx.append(";");
				db.compileStatement(sqlx.toString()).executeUpdateDelete();
				// The in-memory id is kept in step with the new database id.
				junitem.id = cnt;
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		catch (Exception e) {
			// ログ
			YcomLog.Logw(this, "コピー", e.getMessage());
			if (c != null) c.close();
			// Ending a transaction that was never marked successful rolls back its insert and id
			// shift.
			if (db.inTransaction()) db.endTransaction();
			// The rolled-back copy leaves the list too.
			if (cpyitem != null) {
				items.remove(cpyitem);
				adapter1.notifyDataSetChanged();
				adapter2.notifyDataSetChanged();
			}
		}
	}
	/**
	 * 削除処理
	 */
	public void DelCours(CoursListItem item){
		// Only the database row is removed here; items and the adapters are left as they are.
		try{
			db.beginTransaction();
			int id = item.getId();
			String sql = "delete from cours  where idcour=" + id;
			SQLiteStatement sqstmt = db.compileStatement(sql);
			sqstmt.executeUpdateDelete();
			db.setTransactionSuccessful();
			db.endTransaction();
		}catch(Exception e){
			// ログ
			YcomLog.Logw(this, "削除", e.getMessage());
		}
	}
	/**
	 * 移動処理
	 * @param isstart boolean
	 */
	public void Idou(boolean isstart) throws ParseException{
		// The vehicle number is column 0 of the first shukko row, or 0 when shukko is empty.
		int nocarz = 0;
		// 車両番号取得
		Cursor c = db.rawQuery("select * from shukko",null);
		if (c.getCount() > 0) {
			c.moveToNext();
			nocarz = c.getInt(0);
		}
		c.close();
		Date date = new Date();
		StringBuilder sql = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Starting inserts an idou row with today's date, the vehicle, the start timestamp, a null
		// end, a change timestamp and a final null.
		if (isstart) {
			// 移動開始
			sql.append("insert into idou values(");
			sql.append("'").append(sdf.format(date)).append("',");
			sql.append(nocarz).append(",");
			sql.append("'").append(sdf1.format(date)).append("',");
			sql.append("null,");
			sql.append("'").append(sdf1.format(date)).append("',");
			sql.append("null);");
		}
		else {
			// 移動終了
			String start = "";
			// 移動終了更新処理
			c = db.rawQuery("select * from idou",null);
			if(c.getCount() > 0){
				// 最後の移動
				c.moveToLast();
				// Only an open movement (null end in column 3) supplies a start time. The update
				// below closes rows for this vehicle whose dystrt equals that start.
				if (c.isNull(3)) { // 終了ではない場合
					start = c.getString(2);
				}
			}
			c.close();
			sql.append("update idou set ");
			sql.append("dyendz='").append(sdf1.format(date)).append("',");
			sql.append("dyhenk='").append(sdf1.format(date)).append("' ");
			sql.append("where nocarz=").append(nocarz).append(" and ");
			sql.append("dystrt='").append(start).append("';");
		}
		// A failed write is only logged, and the caller is not told.
		try {
			db.beginTransaction();
			db.execSQL(sql.toString());
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		catch (Exception e) {
			// ログ
			YcomLog.Logw(this, "移動登録", e.getMessage());
		}
	}
	/**
	 * 移動中かどうかの判定してtrue,falseで結果を返す。
	 * @return true..移動中
	 */
	public Boolean IsIdou() {
		// Reports moving only when the last row returned has a null end column; an empty table
		// gives false.
		Boolean ret = false;
		Cursor c = db.rawQuery("select * from idou",null);
		if (c.getCount() > 0) {
			if (c.moveToLast()) {
				if (c.isNull(3)) { // 終了ではない場合
					ret = true;
				}
				else {
					ret = false;
				}
			}
		}
		c.close();
		return ret;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is shared by the sort and search screens. Either one returning RESULT_OK
		// reloads items from the table. The fragments' onStart has already run on the old items,
		// so the current row and the 詳細 pane are set again from the new ones.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// 明細クリア
				items.clear();
				//-----------アイテム読込
				getCours();
				if (!items.isEmpty()) {
					// getCours has just reset curpos to 0, so this is the first reloaded item.
					item = items.get(curpos);
					item.fgcur = true;
					if (cours2.isAdded()) cours2.SetSyosai(item);
				}
				adapter1.notifyDataSetChanged();
				adapter2.notifyDataSetChanged();
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_cours_main, menu);
		// Returning true shows the inflated menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.cours_menu_sort:
			YcomLog.Logw(this, "コース表", "順序変更");
			Intent sort = new Intent(this,CoursSerchActivity.class);
			sort.putExtra("Sort", true);
			// Sort mode opens the search screen with "Sort" set. A RESULT_OK reply reloads the
			// list in onActivityResult.
			startActivityForResult(sort, 1);
			break;
		case R.id.cours_menu_search:
			YcomLog.Logw(this, "コース表", "支援・特殊");
			// 表示用カスタムダイアログ設定
			final Dialog serch = new Dialog(this);
			serch.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			// 画面設定
			serch.setContentView(R.layout.cours_kensaku_dialog);
			serch.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.cours_kensaku_title_dialog);
			// キャンセル不可
			serch.setCancelable(false);
			// 画面幅を設定
			float rt = MyApplication.getMetrics(this).density;
			// Both sides scale by density: at 1.5 the dialog is 1800 by 1050 px.
			serch.getWindow().setLayout((int)(1200 * rt),(int)(700 * rt));
			// リストに表示する動的データ項目を準備する
			SimpleAdapter adapter = new SimpleAdapter(
					this,listCours,
					R.layout.cours_kensaku_row,
					new String[]{"text1","text2"},
					new int[]{R.id.tv_cour_item1,R.id.tv_cour_item2});
			// シンプルリストアダプタ設定
			ListView lv = (ListView)serch.findViewById(R.id.listView1);
		// Rows show text1 and text2 from listCours.
		lv.setAdapter(adapter);
		// リストビュークリックイベント設定
		lv.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String,Object> map
					= (HashMap<String,Object>) adapter.getItemAtPosition(position);
				//IDおよびKEYを取得
				Intent intent = new Intent(CoursMainActivity.this,CoursSerchActivity.class);
				// The tapped course's code and name, and the whole list, go to the search screen
				// under request code 1. The dialog then closes.
				intent.putExtra("CDCOUR",(Integer)map.get("value"));
				intent.putExtra("NMSYA1S",map.get("text1").toString());
				intent.putExtra("LISTCOURS", listCours);
				startActivityForResult(intent,1);
				// ダイアログを閉じる
				serch.dismiss();
			}
		});
		// 終了ボタン
		Button bt = (Button)serch.findViewById(R.id.button2);
		bt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// 自身を閉じる
				serch.dismiss();
			}
		});
		// 画面位置を設定
		WindowManager.LayoutParams wmlp = serch.getWindow().getAttributes();
		// The dialog sits at the top of the screen, 20 px down.
		wmlp.gravity = Gravity.TOP;     // 上に配置
		wmlp.y = 20;                  // Ｙ座標
		serch.getWindow().setAttributes(wmlp);
		// 画面表示
		serch.show();
			break;
		case R.id.cours_menu_copy:
			// コピー
			if(item.getTitle().equals("コピー")){
				YcomLog.Logw(this, "コピー", "開始");
				item.setTitle("コピー完了");
				copymode = true;
			}else{
				YcomLog.Logw(this, "コピー", "終了");
				item.setTitle("コピー");
				copymode = false;
			}
			break;
		case R.id.cours_menu_main:
			// The scroll position is saved first, so the returned extras carry the current values.
			// They use the same keys that onCreate reads.
			PosSave();
			Intent intent = new Intent();
			intent.putExtra("curpos", curpos);
			intent.putExtra("position",position);
			intent.putExtra("y", y);
			// 画面終了
			setResult(RESULT_OK,intent);
			finish();
			break;
		case R.id.cours_menu_first:
			if(getActionBar().getSelectedTab().getText().equals("通常")){
				YcomLog.Logw(this, "コース表(通常)", "選択行");
				// Scrolls the current row to 10 px below the top of the visible list.
				cours1.lv.setSelectionFromTop(curpos, 10);
			}else{
				YcomLog.Logw(this, "コース表(詳細)", "選択行");
				cours2.lv.setSelectionFromTop(curpos, 10);
			}
			break;
		}
		// false is returned for every item, including the ones handled above.
		return false;
	}
}
