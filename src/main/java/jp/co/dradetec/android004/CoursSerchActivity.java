/*
 * Lets the user build an ordered course list. The left pane shows candidate rows from mcourjun for
 * one course code, and the right pane shows the rows already in cours, ordered by idcour. onCreate
 * reads the intent extras and preferences, calls Load to fill srcitem and decitem, and binds each
 * list to a MyListView. The options menu can reload the left pane with another course, toggle a
 * reorder mode that hides the left pane, or call Save. Save rewrites cours in one transaction so
 * each row's idcour matches its position in decitem, copying rows flagged by getAdd from mcourjun,
 * then finishes with a result code.
 */
package jp.co.dradetec.android004;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CoursSerchActivity extends Activity {
	private LinearLayout leftLayout,rightLayout;
	private View centerv;
	private SQLiteDatabase db;
	public ArrayList<HashMap<String, Object>> listCours;
	/**
	 * Rows for the left pane. The first Load creates this list; later calls clear and refill it in
	 * place, so the adapter built in onCreate keeps the same list. It stays null in sort mode,
	 * because Load skips the mcourjun query then.
	 */
	private ArrayList<ItemData> srcitem;
	/**
	 * Rows for the right pane, in display order. Save numbers idcour from this order, giving
	 * position i the value i+1. It is loaded only once, so reloading the left pane keeps unsaved
	 * changes here.
	 */
	private ArrayList<ItemData> decitem;
	/**
	 * True when started with the Sort extra. The screen then opens in reorder-only mode: the left
	 * pane is hidden, and so are the search and toggle menu items.
	 */
	private Boolean sort=false;
	/**
	 * Set on the first BACK key down, so SeqSave and the log entry run once even when the key
	 * auto-repeats.
	 */
	private Boolean backstop=false;
	/**
	 * Read from the isrinj preference. It makes Save use the 31-value insert instead of the 25- or
	 * 27-value forms.
	 */
	private boolean P_RINJ = false;								//初期値はfalse

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_serch);

		//Fullscreen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		P_RINJ = pref.getBoolean("isrinj", false);

		leftLayout =(LinearLayout)findViewById(R.id.leftview);
		centerv=findViewById(R.id.centerview);
		rightLayout=(LinearLayout)findViewById(R.id.rightview);

		Intent intent = getIntent();
		sort=intent.getBooleanExtra("Sort", false);

		// This is -1 when the extra is absent, and Load treats -1 as no course filter, listing
		// every mcourjun row.
		int Cdcour = intent.getIntExtra("CDCOUR", -1);
		String Nmsya1s = intent.getStringExtra("NMSYA1S");

		//コース表(支援・特収)
		YcomLog.Logw(this, "コース表(支援・特収)", "【選択コース】　" + Cdcour + ":" + Nmsya1s);

		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String,Object>> list=(ArrayList<HashMap<String,Object>>) intent.getSerializableExtra("LISTCOURS");
		listCours=list;
		
		DBHelper dbHelper = new DBHelper(this);
		// The database stays open for the activity's life and is shared by Load and Save.
		db = dbHelper.getWritableDatabase();

		// データを読み込みリストへセット
		Load(Cdcour,null);

		// Load must run before this block, because the adapters wrap srcitem and decitem, which
		// Load creates. The null name means no name filter.
		if(!sort){
			getActionBar().setTitle("支援・特収");
			((TextView)findViewById(R.id.up_nmcours)).setText(Nmsya1s);
			MyListView lvl=(MyListView) findViewById(R.id.l_list);
			// Only normal mode gives the left list an adapter. In sort mode it has none, so Load
			// skips notifyDataSetChanged.
			ItemAdapter adapter=new ItemAdapter(this,srcitem);
			lvl.setAdapter(adapter);
			lvl.setScrollUp(findViewById(R.id.lup_view));
			lvl.setScrollDown(findViewById(R.id.ldown_view));
			lvl.setDragMod();
		}
		else{
			getActionBar().setTitle("順序");
		}


		// The right list is set up in both modes: setNormal(true) for normal use, or setSortMod
		// with the left pane and divider hidden for reorder-only mode.
		MyListView lvr=(MyListView)findViewById(R.id.r_list);
		ItemAdapter adapter=new ItemAdapter(this,decitem);
		lvr.setAdapter(adapter);
		lvr.setScrollUp(findViewById(R.id.rup_view));
		lvr.setScrollDown(findViewById(R.id.rdown_view));
		if(!sort){
			lvr.setNormal(true);
		}
		else{
			leftLayout.setVisibility(View.GONE);
			centerv.setVisibility(View.GONE);		//順序変更の場合
			lvr.setSortMod();
		}

		// An empty string means no scale was saved. A non-numeric value would make Float.valueOf
		// throw NumberFormatException.
		String strdpi = pref.getString("scale", "");  //SharedPreferenceからデータ（表示倍率）を取得
    	//表示倍率が保存されていた場合
        if(!strdpi.equals("")){
        	//Applicationのメソッドを呼び出す
			MyApplication.Scaling(this, Float.valueOf(strdpi));
        }

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_cours_serch, menu);
		
		// Reorder-only mode has no left pane to search and no mode to switch, so both items are
		// hidden.
		if(sort){
			menu.findItem(R.id.cours_serch_serch).setVisible(false);
			menu.findItem(R.id.cours_serch_sort).setVisible(false);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){

			case R.id.cours_serch_serch:{
				//コース表(支援・特収)
				YcomLog.Logw(this, "コース表(支援・特収)", "支援・特収開始");

				// Converts dp to pixels for the dialog width: with density 2.0, 1200 becomes 2400
				// px.
				float rt = MyApplication.getMetrics(this).density;
				final Dialog serch = new Dialog(this);

				// The custom title feature must be requested before setContentView, or Android
				// throws an AndroidRuntimeException.
				serch.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

				serch.setContentView(R.layout.cours_kensaku_dialog);

				// タイトルの指定
				serch.getWindow().setFeatureInt(
					Window.FEATURE_CUSTOM_TITLE, R.layout.cours_kensaku_title_dialog
				);

				// 画面外タッチでダイアログを閉じない
				serch .setCancelable(false);
				
				// Being non-cancelable also blocks the BACK key, so the dialog closes only through
				// a list selection or button2.
				serch.getWindow().setLayout((int)(1200*rt), WindowManager.LayoutParams.MATCH_PARENT);
				
				// SimpleAdapter の生成
				SimpleAdapter adapter = new SimpleAdapter(
					this,
					listCours,
					R.layout.cours_kensaku_row,
					new String[] {"text1","text2"},
					new int[]{R.id.tv_cour_item1,R.id.tv_cour_item2}
				);
				
				// Each row binds text1 to the first text view and text2 to the second.
				ListView lv=(ListView)serch .findViewById(R.id.listView1);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Picking a course updates the header and reloads only the left pane. The
						// empty name skips the name filter just as null does, and the right pane
						// keeps its current items because decitem is already loaded.
						@SuppressWarnings("unchecked")
						final HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
						
						TextView change=(TextView)findViewById(R.id.up_nmcours);
						change.setText(map.get("text1").toString());
						
						//コース表(支援・特収)
						YcomLog.Logw(CoursSerchActivity.this, "コース表(支援・特収)", "【選択コース】　" + map.get("value").toString() + ":" +map.get("text1").toString());
						
						// 選択したコースで再読込
						Load((Integer)map.get("value"),
								"");
						
						serch.dismiss();
						
						//コース表(支援・特収)
						YcomLog.Logw(CoursSerchActivity.this, "コース表(支援・特収)", "支援・特収終了");
					}	     
				});

				// Closes the dialog without changing the list or the header.
				Button bt=(Button)serch .findViewById(R.id.button2);
				bt.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						//コース表(支援・特収)
						YcomLog.Logw(CoursSerchActivity.this, "コース表(支援・特収)", "支援・特収キャンセル");
						
						serch.dismiss();
					}
				});

				// ダイアログの表示位置の変更
				WindowManager.LayoutParams wmlp = serch.getWindow().getAttributes();

				// With TOP gravity, y is an offset of 20 px from the top edge.
				wmlp.gravity = Gravity.TOP;
				wmlp.y = 20;   // y軸の位置

				serch.getWindow().setAttributes(wmlp);

				serch.show();

				break;
			}

			case R.id.cours_serch_sort:{
				MyListView llv=((MyListView)findViewById(R.id.l_list));
				MyListView rlv=((MyListView)findViewById(R.id.r_list));
				// The mode is read from the item's current title, which each branch switches, so
				// the title text serves as the toggle state.
				if(item.getTitle().equals("順序変更")){

					//コース表(支援・特収)
					YcomLog.Logw(this, "コース表(支援・特収)", "順序変更開始");

					leftLayout.setVisibility(View.GONE);
					centerv.setVisibility(View.GONE);		//順序変更の場合
					item.setTitle("順序変更完了");
					llv.setNormal(false);
					rlv.setSortMod();
				}
				else{
					//コース表(支援・特収)
					YcomLog.Logw(this, "コース表(支援・特収)", "順序変更終了");

					leftLayout.setVisibility(View.VISIBLE);
					centerv.setVisibility(View.VISIBLE);	//順序変更完了の場合
					item.setTitle("順序変更");
					llv.setDragMod();
					rlv.setNormal(true);
				}
				break;
			}
			
			// Save finishes the activity on success and on failure alike. The log line below still
			// runs, because finish only schedules the close.
			case R.id.cours_serch_ok:{
				//コース表(支援・特収)
				YcomLog.Logw(this, "コース表(支援・特収)", "登録開始");

				Save();

				//コース表(支援・特収)
				YcomLog.Logw(this, "コース表(支援・特収)", "登録終了");
				break;
			}
			
			// Leaves without Save. No result code is set here, so the caller receives
			// RESULT_CANCELED, the Activity default.
			case R.id.cours_serch_main:{
				//コース表(支援・特収)
				YcomLog.Logw(this, "コース表(支援・特収)", "キャンセル");

				SeqSave();
				finish();
				break;
			}
			default:
				break;
		}
		return true;
	}

	/**
	 * Fills the left pane from mcourjun, filtered by course code and name, unless the screen is in
	 * sort mode. It fills the right pane from cours only when decitem does not exist yet.
	 */
	private void Load(int Cdcour,String Nmsya1s){
		if(!sort){
			if(srcitem!=null){
				srcitem.clear();
				StringBuilder sql=new StringBuilder();
				sql.append("select * from mcourjun");
				// Example: Cdcour 12 with name A builds select * from mcourjun Where cdcour=12 and
				// nmsya1s like '%A%'.
				if(Cdcour!=-1){
					sql.append(" Where ");
					sql.append("cdcour="+Cdcour);
				}
				if(Nmsya1s!=null&&!Nmsya1s.isEmpty()){
					if(Cdcour!=-1){
						sql.append(" and ");
					}
					else {
						sql.append(" where ");
					}
					sql.append("nmsya1s like '%"+Nmsya1s+"%'");	
				}
				
				Cursor c=db.rawQuery(sql.toString(), null);
				// Column 4 becomes the shown number and column 5 the name. Columns 0 and 1 are the
				// cdcour/nocour pair that Save uses to find the row again. The indexes follow the
				// table's column order because the query uses select *.
				if(c.getCount()>0){
					while(c.moveToNext()){
						ItemData item=new ItemData();
						item.setNo(c.getString(4));
						item.setName(c.getString(5));
						item.setCdcour(c.getInt(0));
						item.setNocour(c.getInt(1));
						srcitem.add(item);
					}
				}
				c.close();	
			}
			else{
				//左リスト(mcourjunのデータセット)
				srcitem=new ArrayList<ItemData>();

				StringBuilder sql=new StringBuilder();
				sql.append("select * from mcourjun");
				if(Cdcour!=-1){
					sql.append(" Where ");
					sql.append("cdcour="+Cdcour);
				}
				if(Nmsya1s!=null&&!Nmsya1s.isEmpty()){
					if(Cdcour!=-1){
						sql.append(" and ");
					}
					else {
						sql.append(" where ");
					}
					sql.append("nmsya1s like '%"+Nmsya1s+"%'");
				}

				Cursor c=db.rawQuery(sql.toString(), null);
				if(c.getCount()>0){
					while(c.moveToNext()){
						ItemData item=new ItemData();
						item.setNo(c.getString(4));
						item.setName(c.getString(5));
						item.setCdcour(c.getInt(0));
						item.setNocour(c.getInt(1));
						srcitem.add(item);
					}
				}
				c.close();

			}
		}
		MyListView lvl=(MyListView) findViewById(R.id.l_list);
		ItemAdapter iad=(ItemAdapter) lvl.getAdapter();
		// iad is null on the first call from onCreate, before any adapter is attached, and stays
		// null in sort mode.
		if(iad!=null){
			iad.notifyDataSetChanged();
		}
		// Runs only on the first call, so switching courses never overwrites the user's
		// arrangement of the right pane.
		if(decitem==null){
			//右リスト(登録済みデータ)
			decitem=new ArrayList<ItemData>();
			// The left join keeps cours rows that have no shushu match. Column 0 is kept as the
			// item id, which Save compares with idcour.
			Cursor c=db.rawQuery("select * from cours left outer join shushu on cours.nokeiy=shushu.nokeiy and cours.nokeiya=shushu.nokeiya and cours.dyshuz=shushu.dyshuz order by idcour", null);
			if(c.getCount()>0){
				while(c.moveToNext()){
					ItemData item=new ItemData();
					item.setNo(c.getString(5));
					item.setName(c.getString(6));
					item.setId(c.getInt(0));
					decitem.add(item);
				}
			}
			c.close();	
		}

	}
	private void SeqSave() {
	}
	
	/**
	 * Writes decitem's order into cours. Existing rows are renumbered, flagged rows are inserted
	 * as copies of their mcourjun source, and the screen closes with RESULT_OK or RESULT_CANCELED.
	 */
	private void Save(){
		try {
			db.beginTransaction();
			// Moving every id out of the 1..n range first stops the renumbering from colliding.
			// For rows 1,2,3 reordered to 3,1,2, the shift gives 90001..90003, then 90003 becomes
			// 1, 90001 becomes 2, and 90002 becomes 3. Rows no longer in decitem keep their
			// shifted id.
			SQLiteStatement sqstmt=db.compileStatement("update cours set idcour=idcour+90000");//一旦すべて退避
			sqstmt.executeUpdateDelete();
			
			for(int i=0;i<decitem.size();i++){
				ItemData item=decitem.get(i);
				if(item.getAdd()){
					SQLiteStatement sqstmtin;
					if(P_RINJ) {
						// 31 values, the 25th fixed to 0.
						sqstmtin=db.compileStatement("insert into cours values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,?,?,?,?,?,?)");
						String[] prm={Integer.toString(item.getCdcour()),Integer.toString(item.getNocour())};
						Cursor c = db.rawQuery("select * from mcourjun where cdcour=? and nocour=?", prm);
						// If the source row is gone, nothing is inserted and the number i+1 stays
						// unused.
						if(c.getCount()>0){
							c.moveToNext();
							sqstmtin.bindLong(1,i+1);				//idcour
							sqstmtin.bindLong(2,c.getLong(0)); 		//cdcour
							sqstmtin.bindLong(3,c.getLong(1)); 		//nocour
							sqstmtin.bindLong(4,c.getLong(2));
							sqstmtin.bindLong(5,c.getLong(3));
							sqstmtin.bindLong(6,c.getLong(4));
							// Null strings are left unbound, and an unbound parameter inserts
							// NULL, so the copy keeps the source's NULL.
							if(c.getString(5) !=null) { sqstmtin.bindString(7,c.getString(5)); }  //c5
							if(c.getString(6) !=null) { sqstmtin.bindString(8,c.getString(6)); }  //c6
							if(c.getString(7) !=null) { sqstmtin.bindString(9,c.getString(7)); }  //c7
							sqstmtin.bindLong(10,c.getLong(8));
							if(c.getString(9) !=null) { sqstmtin.bindString(11,c.getString(9)); }  //c9
							sqstmtin.bindLong(12,c.getLong(10));
							sqstmtin.bindLong(13,c.getLong(11));
							sqstmtin.bindLong(14,c.getLong(12));
							if(c.getString(13) !=null) { sqstmtin.bindString(15,c.getString(13)); }  //c13
							if(c.getString(14) !=null) { sqstmtin.bindString(16,c.getString(14)); }  //c14
							if(c.getString(15) !=null) { sqstmtin.bindString(17,c.getString(15)); }  //c15
							if(c.getString(16) !=null) { sqstmtin.bindString(18,c.getString(16)); }  //c16
							// Uses the device's current local time in yyyy-MM-dd HH:mm:ss when the
							// source value is NULL.
							if(c.getString(17) !=null) { sqstmtin.bindString(19,c.getString(17)); } else {  //c17
								// NULLの時は現在日時をセット
								SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Date day = new Date();
								sqstmtin.bindString(19, simpledateformat.format(day));
							}
							sqstmtin.bindLong(20,c.getLong(18));
							// Parameter 21 is fixed to 1. Parameter 22 is never bound, so it
							// inserts NULL. From 23 on, the source column index is four less than
							// the parameter number.
							sqstmtin.bindLong(21,1);
							sqstmtin.bindLong(23,c.getLong(19));
							sqstmtin.bindLong(24,c.getLong(20));
							sqstmtin.bindLong(25,c.getLong(21));
							sqstmtin.bindLong(26,c.getLong(22));
							sqstmtin.bindLong(27,c.getLong(23));
							sqstmtin.bindLong(28,c.getLong(24));
							sqstmtin.bindLong(29,c.getLong(25));
							sqstmtin.bindLong(30,c.getLong(26));
							sqstmtin.executeInsert();
							//コース表(支援・特収)
							YcomLog.Logw(CoursSerchActivity.this, "コース表(支援・特収)", "【追加】 " + c.getLong(4) + ":" +c.getString(5));
						}
						c.close();
					}
					else {
						// 新システムでは列数が異なる
						if (MyApplication.getIsNewSystem()) {
							// 27 values under the new system and 25 otherwise, the last fixed to 0
							// in both cases.
							sqstmtin = db.compileStatement("insert into cours values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0)");
						} else {
							sqstmtin = db.compileStatement("insert into cours values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0)");
						}
						String[] prm={Integer.toString(item.getCdcour()),Integer.toString(item.getNocour())};
						Cursor c = db.rawQuery("select * from mcourjun where cdcour=? and nocour=?", prm);
						if(c.getCount()>0){
							c.moveToNext();
							sqstmtin.bindLong(1,i+1);				//idcour
							sqstmtin.bindLong(2,c.getLong(0)); 		//cdcour
							sqstmtin.bindLong(3,c.getLong(1)); 		//nocour
							sqstmtin.bindLong(4,c.getLong(2));
							sqstmtin.bindLong(5,c.getLong(3));
							sqstmtin.bindLong(6,c.getLong(4));
							if(c.getString(5) !=null) { sqstmtin.bindString(7,c.getString(5)); }  //c5
							if(c.getString(6) !=null) { sqstmtin.bindString(8,c.getString(6)); }  //c6
							if(c.getString(7) !=null) { sqstmtin.bindString(9,c.getString(7)); }  //c7
							sqstmtin.bindLong(10,c.getLong(8));
							if(c.getString(9) !=null) { sqstmtin.bindString(11,c.getString(9)); }  //c9
							sqstmtin.bindLong(12,c.getLong(10));
							sqstmtin.bindLong(13,c.getLong(11));
							sqstmtin.bindLong(14,c.getLong(12));
							if(c.getString(13) !=null) { sqstmtin.bindString(15,c.getString(13)); }  //c13
							if(c.getString(14) !=null) { sqstmtin.bindString(16,c.getString(14)); }  //c14
							if(c.getString(15) !=null) { sqstmtin.bindString(17,c.getString(15)); }  //c15
							if(c.getString(16) !=null) { sqstmtin.bindString(18,c.getString(16)); }  //c16
							if(c.getString(17) !=null) { sqstmtin.bindString(19,c.getString(17)); } else {  //c17
								// NULLの時は現在日時をセット
								SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Date day = new Date();
								sqstmtin.bindString(19, simpledateformat.format(day));
							}
							sqstmtin.bindLong(20,c.getLong(18));
							sqstmtin.bindLong(21,1);
							sqstmtin.bindLong(23,c.getLong(19));
							sqstmtin.bindLong(24,c.getLong(20));
							// Only the 27-value form has parameters 25 and 26, read as doubles
							// from source columns 23 and 24. The 25-value form ends at parameter
							// 24.
							if (MyApplication.getIsNewSystem()) {
								sqstmtin.bindDouble(25, c.getDouble(23));
								sqstmtin.bindDouble(26, c.getDouble(24));
							}
							sqstmtin.executeInsert();
							//コース表(支援・特収)
							YcomLog.Logw(CoursSerchActivity.this, "コース表(支援・特収)", "【追加】 " + c.getLong(4) + ":" +c.getString(5));
						}
						c.close();
					}
				}
				else{
					// Existing rows are found by their shifted id. A row loaded with id 2 now sits
					// at 90002 and moves to its list position plus one.
					int idcour=item.getId()+90000;
					SQLiteStatement sqlstmtup=db.compileStatement("update cours set idcour="+(i+1)+" where idcour="+idcour);
					sqlstmtup.executeUpdateDelete();
				}
	        }
			// Marking success before endTransaction commits all updates and inserts. An exception
			// skips both calls, and the catch then ends the transaction without success, rolling
			// back the +90000 shift too.
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			//コース表(支援・特収)
			YcomLog.Logw(CoursSerchActivity.this, "コース表(支援・特収)", e.getMessage());
			// The check avoids calling endTransaction when no transaction is open, for example
			// when beginTransaction itself failed.
			if (db.inTransaction()) db.endTransaction();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// RESULT_OK is set only when the transaction above completed; a failure rolls it back
		// and closes the screen with RESULT_CANCELED, so nothing is reloaded.
		setResult(RESULT_OK);
		finish();
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
    	// Only the key-down of BACK counts, so each press is handled once, before the system acts
    	// on the key-up.
    	if(e.getAction() == KeyEvent.ACTION_DOWN && e.getKeyCode() == KeyEvent.KEYCODE_BACK){
    		if(!backstop){
    			backstop=true;
    			SeqSave();
    			//コース表(支援・特収)
				YcomLog.Logw(this, "コース表(支援・特収)", "戻る(BACKボタン)");
    		}
    	}
        // The event is passed on in every case, so BACK keeps its normal behaviour of closing the
        // screen.
        return super.dispatchKeyEvent(e);
    }
}
