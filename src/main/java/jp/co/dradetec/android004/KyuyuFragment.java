/*
 * Lets the user record or edit one refuelling entry: a supply type picked from a fixed list, a
 * station picked from the rows of the mgs table, and an amount shown in a text field. Each time
 * the fragment starts, onStart opens the database and rebuilds both spinners, the field and the
 * buttons. The save button runs ErrorChk and then Tork, which calls DB_Write on a worker thread
 * behind a progress dialog and closes the activity on success. The hosting activity switches the
 * mode with sinki for a new row and henkou for an existing one; these set the UPDATE flag and
 * update_key, which DB_Write reads to choose between insert and update.
 */
package jp.co.dradetec.android004;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

// 給油

public class KyuyuFragment extends Fragment {
	
	/**
	 * Set in onStart; every widget is looked up with ac.findViewById, so the fragment's views are
	 * reached through this activity.
	 */
	private Activity ac;							// 画面のコンテキスト
	private SQLiteDatabase db;
	private ProgressDialog waitDialog;				// 処理中ダイアログ
	/**
	 * Each entry maps "value" to an integer code and "text" to the label shown; index 0 is a blank
	 * entry with value -1, which ErrorChk treats as nothing selected.
	 */
	private ArrayList<HashMap<String,Object>> listSyurui;	// 補給種類用
	/**
	 * Same shape as listSyurui; after the blank entry, each value comes from column 0 of a mgs row
	 * and each label from column 1.
	 */
	private ArrayList<HashMap<String,Object>> listKyuyu;	// 給油所用
	private TextView select_name;
	/**
	 * Chooses insert or update in DB_Write; henkou sets it true, sinki sets it false, and it keeps
	 * that value across saves until one of them is called again.
	 */
	private Boolean UPDATE = false;					// true:更新 false:新規
	/**
	 * The row map given to henkou; its dykyyu, nocarz, kbkyyu and cdgsst values locate the row to
	 * update, so they are the values from before the edit.
	 */
	private HashMap<String,Object> update_key;		// 更新対象のキー

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_kyuyu, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
        ac = getActivity();
        YcomLog.Logw(ac, "給油", "開始");
        DBHelper dbHelper = new DBHelper(ac);
        // The handle stays open after onStart and is used by CreateList and DB_Write; a new one is
        // obtained on every start.
        db = dbHelper.getWritableDatabase();

        select_name = (TextView) ac.findViewById(R.id.tv_selecter_name);

        // 画面を初期化
        Spinner_init();
        EditText_init();
        Button_init();
	}

	@Override
	public void onStop() {
		super.onStop();
		YcomLog.Logw(ac, "給油", "終了");
	}
	
    // スピナーを初期化する
    private void Spinner_init(){

    	CreateList();
    	
        // Both adapters show each map's "text" in android.R.id.text1, so getSelectedItem returns
        // the whole map, and ErrorChk and DB_Write read its "value".
        SimpleAdapter adapter = new SimpleAdapter(
        								ac,
			        					listSyurui,
			        					R.layout.spinner,
			        					new String[] { "text" },
			        					new int[] { android.R.id.text1 }
			        					);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);

        Spinner sp;
        sp = (Spinner) ac.findViewById(R.id.sp_kyuyu_syurui) ;
        sp.setAdapter(adapter);

        SimpleAdapter adapter1 = new SimpleAdapter(
									ac,
				        			listKyuyu,
				        			R.layout.spinner,
				        			new String[] { "text" },
				        			new int[] { android.R.id.text1 }
				        			);
		adapter1.setDropDownViewResource(R.layout.spinner_dropdown);

		Spinner sp1;
		sp1 = (Spinner) ac.findViewById(R.id.sp_kyuyu_kyuyu) ;
		sp1.setAdapter(adapter1);
    }
    
    // リストを作成
	private void CreateList() {
		
		listSyurui = new ArrayList<HashMap<String,Object>>();
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("value", -1);		map.put("text", " ");				listSyurui.add(map);

		map = new HashMap<String, Object>();
		map.put("value", 0);		map.put("text", "軽油");				listSyurui.add(map);

		map = new HashMap<String, Object>();
		map.put("value", 1);		map.put("text", "天然ガス");		listSyurui.add(map);

		map = new HashMap<String, Object>();
		map.put("value", 2);		map.put("text", "オイル");			listSyurui.add(map);

		map = new HashMap<String, Object>();
		map.put("value", 3);		map.put("text", "アドブルー");		listSyurui.add(map);

		map = new HashMap<String, Object>();
		map.put("value", 4);		map.put("text", "その他");			listSyurui.add(map);

		listKyuyu = new ArrayList<HashMap<String,Object>>();
		
		map = new HashMap<String, Object>();
		map.put("value", -1);		map.put("text", " ");				listKyuyu.add(map);
		
		// Each mgs row becomes one entry; if the table is empty, the station spinner holds only
		// the blank entry and ErrorChk rejects every save.
		Cursor c = db.rawQuery("select * from mgs", null);
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				map = new HashMap<String, Object>();
				map.put("value", c.getInt(0));		map.put("text", c.getString(1));		listKyuyu.add(map);
			}
		}
		c.close();
	}

	// エディットテキストを初期化する
   	private void EditText_init(){
           // 給油量
   			select_name.setText("補給量入力");
       		EditText ed = (EditText) ac.findViewById(R.id.ed_kyuyu_kyuyuryou);
       		ed.setGravity(Gravity.NO_GRAVITY);					// 起動時に右詰になっているので、一旦左詰にする
       		// With raw input type TYPE_NULL, no soft keyboard input method types into this field.
       		ed.setRawInputType(InputType.TYPE_NULL);	
       		// The field's original background is kept in its tag before the selected-state
       		// drawable replaces it.
       		ed.setTag(ed.getBackground());
           	ed.setBackgroundResource(R.drawable.select_edittext);		// 起動時選択状態にする
       		ed.setOnClickListener(new View.OnClickListener() {
       			@Override
       			public void onClick(View v) {
       				select_name.setText("補給量入力");
       				
       				// エディットボックスが押されたら、選択状態にする
       				EditText ed = (EditText) v;
       				ed.setBackgroundResource(R.drawable.select_edittext);
       				ed.setHint("");
   					ed.setGravity(Gravity.NO_GRAVITY);					// デフォルトが右寄せなので、入力の時左詰にする
   					// Removes thousands separators so the raw number is edited, e.g. "1,234.5"
   					// becomes "1234.5"; DB_Write strips commas the same way before parsing.
   					ed.setText(ed.getText().toString().replace(",", ""));
       			}
       		});
       	}

	// ボタンを初期化する
   	private void Button_init(){

           Button bt = (Button) ac.findViewById(R.id.bt_kyuyu1);
               bt.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                   // The button stays disabled. ErrorChk, or a failed save, re-enables it, and on
                   // success the activity finishes.
                   v.setEnabled(false);		// 連打防止
               	   if (ErrorChk() == false){ // エラーじゃない時
               		   Tork();
               	   }
               }
           });
           
           bt = (Button)ac.findViewById(R.id.bt_kyuyu2);
           bt.setOnClickListener(new View.OnClickListener() {
           	public void onClick(View v) {
           		// Closes the host activity without writing anything.
           		ac.finish();
           	}
           });
  	}
   	
    // 登録
   	private void Tork(){

   		// The Handler is made on the UI thread because this runs from a click, so both posted
   		// Runnables run there; they share one queue, so the dismiss always runs after the show,
   		// even if DB_Write finishes first.
   		final Handler handler = new Handler();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// 処理中表示
                handler.post(new Runnable() {
                    @Override
                    public void run() {
						waitDialog = new ProgressDialog(ac);
						waitDialog.setMessage("給油データ登録中です。しばらくおまちください...");
						waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						waitDialog.setCancelable(false);
						waitDialog.show();
                    }
                });

				// Runs on the worker thread, so the screen stays responsive while the database is
				// written.
				final Boolean ok = DB_Write();
				
				// 処理終了
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                		waitDialog.dismiss();
                		// A failed write keeps the screen and its entry, so the user can try again.
                		if (ok == false) {
                			ac.findViewById(R.id.bt_kyuyu1).setEnabled(true);
                			new AlertDialog.Builder(ac).setTitle("エラー").setMessage("給油データを登録できませんでした").setPositiveButton("OK", null).show();
                			return;
                		}
                		// Success closes the host activity and ends this entry screen.
                		ac.finish();
                    }
                });
            }
		}).start();
    }
    
    // 登録処理
    private Boolean DB_Write(){
    	
    	// Returns true once the insert or update has committed, and false when any exception is
    	// thrown inside the try block, whose message goes to the log.
    	StringBuilder sql = null;
    	YcomLog.Logw(ac, "給油", "登録開始");
    	SQLiteStatement sqstmt;								// SQLiteStatement
    	
   		Date date = new Date();
   		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   		// Stays 0 when shukko has no rows; otherwise the loop leaves it holding nocarz from the
   		// last row the cursor returns.
   		int nocarz = 0;
   		
   		// 画面データを取得
        Spinner sp;
                  sp = (Spinner) ac.findViewById(R.id.sp_kyuyu_syurui);
        // The casts rely on the spinner items being the maps from CreateList; the Integer value
        // unboxes to the code, which is -1 for the blank entry.
        int kbkyyu = (int)((HashMap<String,Object>)sp.getSelectedItem()).get("value");	// 補給種類コード格納用

                  sp = (Spinner) ac.findViewById(R.id.sp_kyuyu_kyuyu);
        int cdgsst = (int)((HashMap<String,Object>)sp.getSelectedItem()).get("value");	// 給油所コード格納用
              
        EditText ed = (EditText) ac.findViewById(R.id.ed_kyuyu_kyuyuryou);
        // Commas are removed and whitespace is trimmed before parsing, so "1,234.5 " parses as
        // 1234.5.
        double sukyyu = Double.valueOf(ed.getText().toString().replace(",", "").trim());

        // 車両コード取得
   		Cursor c = db.rawQuery("select nocarz from shukko", null);
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				nocarz = c.getInt(0);
			}
		}
		c.close();
		
		// トランザクション処理
		try {

			db.beginTransaction();

			if (UPDATE == false){
	   			sql = new StringBuilder();
	   			// With no column names, the seven values must follow kyuyu's column order: date,
	   			// vehicle code, supply type, amount, station, change date and null; one timestamp
	   			// fills both date columns.
	   			sql.append("insert into kyuyu values(");
	    	    sql.append("'").append(sdf.format(date)).append("',");		// 日時
		    	sql.append(nocarz).append(","); 							// 車両コード
		    	sql.append(kbkyyu).append("," );							// 補給種類コード
		    	sql.append(sukyyu).append(","); 							// 給油量
		    	sql.append(cdgsst).append(","); 							// 給油所コード
		    	sql.append("'").append(sdf.format(date)).append("',");		// 変更日時
		    	sql.append("null)");

		    	sqstmt = db.compileStatement(sql.toString());				// SQLiteStatement登録
			 	sqstmt.executeInsert();
			 	sqstmt.close();
			 	sqstmt = null;

			 	sql = new StringBuilder();
			 	
			    sql.append("【追加】 ");
		    	sql.append("給油日:").append(sdf.format(date)).append(";");
		    	sql.append("補給種類:").append(kbkyyu).append(";");
		    	sql.append("給油所:").append(cdgsst).append(";");
		    	sql.append("補給量:").append(sukyyu).append(";");

		    	YcomLog.Logw(ac, "給油", sql.toString());
		    	
			} else {
	   			sql = new StringBuilder();
	   			// Changes type, amount, station and change time, but finds the row by the four key
	   			// values saved in update_key, so a row whose type or station is edited is still
	   			// matched by its old values.
	   			sql.append("update kyuyu set kbkyyu=").append(kbkyyu).append(",");
	   			sql.append("sukyyu=").append(sukyyu).append(",");
	   			sql.append("cdgsst=").append(cdgsst).append(",");
	   			sql.append("dyhenk='").append(sdf.format(date)).append("' ");
	   			sql.append("where dykyyu='").append(update_key.get("dykyyu")).append("' and ");
	   			sql.append("nocarz=").append(update_key.get("nocarz")).append(" and ");
	   			sql.append("kbkyyu=").append(update_key.get("kbkyyu")).append(" and ");
	   			sql.append("cdgsst=").append(update_key.get("cdgsst"));

		    	sqstmt = db.compileStatement(sql.toString());				// SQLiteStatement登録
			 	sqstmt.executeUpdateDelete();
			 	sqstmt.close();
			 	sqstmt = null;

			 	sql = new StringBuilder();
			 	
			    sql.append("【変更】 ");
		    	// The log shows the entry's original date from update_key, not the time of this
		    	// edit.
		    	sql.append("給油日:").append(update_key.get("dykyyu")).append(";");
		    	sql.append("補給種類:").append(kbkyyu).append(";");
		    	sql.append("給油所:").append(cdgsst).append(";");
		    	sql.append("補給量:").append(sukyyu).append(";");

		    	YcomLog.Logw(ac, "給油", sql.toString());
			}
	    	// Marking the transaction successful makes the following endTransaction commit; if an
	    	// exception skips these lines, the finally block ends the transaction unmarked, which
	    	// rolls it back.
	    	db.setTransactionSuccessful();
	    	db.endTransaction();
	    	YcomLog.Logw(ac, "給油", "終了");
    	} catch (Exception e) {
    		// エラー
    		YcomLog.Logw(ac, "給油", e.getMessage());
    		return false;
   		} finally {
   			// Ends only a transaction that is still open, which happens after an exception; it
   			// runs before the false return too.
   			if (db.inTransaction()) db.endTransaction();
   		}
   		return true;
    }

    // エラー処理
    private Boolean ErrorChk(){
    	// Returns true when any check fails; messages are collected one per line so a single
    	// dialog lists every problem, e.g. no supply type and an empty amount give two lines.
    	String msg = "";
    	Boolean ret = false;
    	
        Spinner sp;
                  sp = (Spinner) ac.findViewById(R.id.sp_kyuyu_syurui);
        // equals(-1) boxes -1 to an Integer and compares it with the stored Integer value, so it
        // matches only the blank first entry.
        if (((HashMap<String, Object>) sp.getSelectedItem()).get("value").equals(-1)){
    		msg = msg + "補給種類を選択してください" + "\n";
			ret = true;
        }

                  sp = (Spinner) ac.findViewById(R.id.sp_kyuyu_kyuyu);
        if (((HashMap<String, Object>) sp.getSelectedItem()).get("value").equals(-1)){
    		msg = msg + "給油所を選択してください" + "\n";
			ret = true;
        }
                  
        EditText ed;
                  ed = (EditText) ac.findViewById(R.id.ed_kyuyu_kyuyuryou);
        if (ed.getText().length() == 0){
    		msg = msg + "補給量を入力してください" + "\n";
			ret = true;
        }
    	
        // Re-enables the save button that the click handler disabled, since no save will run this
        // time.
        if (ret){
			// ボタンを選択できるようにする
        	Button bt = (Button)ac.findViewById(R.id.bt_kyuyu1);
			bt.setEnabled(true);
            // ダイアログ表示
         	AlertDialog.Builder alt = new AlertDialog.Builder(ac);
         	alt.setTitle("エラー");
         	alt.setMessage(msg);
         	alt.setPositiveButton("OK",null);
            alt.show();
        }

        return ret;
    }

    // 新規
    public void sinki() {

    	// Called by the host activity for a new entry: resets both spinners to the blank first
    	// entry, empties the amount and clears UPDATE so the next save inserts.
    	YcomLog.Logw(ac, "給油", "新規");
    	
        // スピナーと給油量を初期化する
        Spinner sp;
        sp = (Spinner) ac.findViewById( R.id.sp_kyuyu_syurui );
        sp.setSelection(0);
        ((SimpleAdapter)sp.getAdapter()).notifyDataSetChanged();

        sp = (Spinner) ac.findViewById( R.id.sp_kyuyu_kyuyu );
        sp.setSelection(0);
        ((SimpleAdapter)sp.getAdapter()).notifyDataSetChanged();

        EditText ed = (EditText) ac.findViewById(R.id.ed_kyuyu_kyuyuryou);
        ed.setText("");

        UPDATE = false;
        
    }

	// 変更
    public void henkou(HashMap<String, Object> map) {

    	// Fills the form from a row map built by KyuyuMainActivity and switches to update mode;
    	// kbkyyu and cdgsst must be Integers for equals to match the list values.
    	YcomLog.Logw(ac, "給油", "変更");
    	
    	int pos = 0;
		// 画面を更新
    	for (int i = 0; i < listSyurui.size(); i++) {
    	    HashMap<String, Object> item = listSyurui.get(i);

    	    // If nothing matches, pos stays 0 and the spinner shows the blank entry, as with a
    	    // station code absent from mgs.
    	    if (map.get("kbkyyu").equals(item.get("value"))) {
    	        pos = i;
    	        break;
    	    }
    	}
    	
        Spinner sp;
        sp = (Spinner) ac.findViewById( R.id.sp_kyuyu_syurui );
        sp.setSelection(pos);
        ((SimpleAdapter)sp.getAdapter()).notifyDataSetChanged();
        // -----------------

    	pos = 0;
    	for (int i = 0; i < listKyuyu.size(); i++) {
    	    HashMap<String, Object> item = listKyuyu.get(i);

    	    if (map.get("cdgsst").equals(item.get("value"))) {
    	        pos = i;
    	        break;
    	    }
    	}
    	
        sp = (Spinner) ac.findViewById( R.id.sp_kyuyu_kyuyu );
        sp.setSelection(pos);
        ((SimpleAdapter)sp.getAdapter()).notifyDataSetChanged();
        // -----------------

        EditText ed = (EditText) ac.findViewById(R.id.ed_kyuyu_kyuyuryou);
        // sukyyu arrives as text made by Double.toString, so an amount of 12.5 shows as "12.5".
        ed.setText(map.get("sukyyu").toString());
		
        // The reference to the map itself is kept, and its pre-edit key values drive the update's
        // where clause.
        update_key = map;
        UPDATE = true;
	}
}
