/*
 * Hosts the refuelling entry fragment in a full-screen activity and adds a lookup dialog from the
 * options menu. The dialog lists each kyuyu row joined with its mgs station. Picking a row hands
 * that row's map to the fragment's henkou for editing, the new button calls sinki, and the other
 * button only closes the dialog.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 給油入力
 *
 */

public class KyuyuMainActivity extends Activity {

	private SQLiteDatabase db;
    /**
     * Rebuilt on each Sansyo call; each map holds the display strings for a dialog row plus the
     * key values henkou needs.
     */
    private ArrayList<HashMap<String,Object>> listSansyo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kyuyu);

        //全画面表示にする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN );

        //アクションバーにタイトルを表示する
        getActionBar().setTitle("給油入力");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_kyuyu_main, menu);
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

		case R.id.kyuyu_menu_sansyo:
					// 参照ボタンを押下したとき
					Sansyo();
					break;

		case R.id.kyuyu_menu_main:
					//メインへ遷移する
					finish();
					break;
		}
        // Returns false for every item.
        return false;
	}

	// 参照
   	private void Sansyo(){

        // ダイアログオブジェクト
            final Dialog sansyo = new Dialog(this);

        // ダイアログにデザインを適用
        	sansyo.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE) ;    // カスタムタイトルを使用する
           	// The custom title feature is requested before this setContentView, since a window
           	// feature must be requested before content is added; the title layout is applied right
           	// after.
           	sansyo.setContentView(R.layout.kyuyu_dialog);           // ダイアログのレイアウトを設定
           	sansyo.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.kyuyu_title_dialog );
           	sansyo.setCancelable(false);                            // キャンセル不可にする

        // ダイアログのサイズを設定
            float density = MyApplication.getMetrics(this).density;				// 解像度検出
   	        // The width is 1200 scaled by screen density, e.g. density 2.0 gives 2400 pixels; the
   	        // height wraps the content.
   	        int dlgwidth = (int) (400 * 3 * density);				// ダイアログの幅
    	    sansyo.getWindow().setLayout(dlgwidth, LayoutParams.WRAP_CONTENT);	// ダイアログのサイズ設定

    	// 給油リスト
   	     	listSansyo = new ArrayList<HashMap<String,Object>>();
   	     	
   	    DBHelper dbHelper = new DBHelper(this);
        db = dbHelper.getWritableDatabase();
    	// The inner join leaves out kyuyu rows with no matching station in mgs. Columns are
    	// kyuyu's seven followed by mgs's, so index 8 is mgs's second column, the same column
    	// CreateList shows as the station label.
    	Cursor c = db.rawQuery("select * from kyuyu f1,mgs f2 where f1.cdgsst=f2.cdgsst", null);
    	if (c.getCount() > 0) {
    		while (c.moveToNext()) {
    			String nmkyyu = "";
    			// Codes 0 to 4 match the fragment's supply-type list; any other code leaves the
    			// name blank.
    			switch (c.getInt(2)) {
    					case 0: nmkyyu = "軽油"; break;
    					case 1: nmkyyu = "天然ガス"; break;
    					case 2: nmkyyu = "オイル"; break;
    					case 3: nmkyyu = "アドブルー"; break;
    					case 4: nmkyyu = "その他"; break;
    			}
    			HashMap<String,Object> map = new HashMap<String,Object>();
                map.put("nmkyyu"	, nmkyyu);								// 補給種類
                // DB_Write stores the date as "yyyy-MM-dd HH:mm:ss", so characters 11 to 15 are
                // its HH:mm part.
                map.put("time"		, c.getString(0).substring(11, 16));// 時:分
                map.put("nmgsst"	, c.getString(8));		// 給油所
                map.put("sukyyu"	, Double.toString(c.getDouble(3)));		// 補給量
                map.put("dykyyu"	, c.getString(0));
                map.put("nocarz"	, c.getInt(1));
                map.put("kbkyyu"	, c.getInt(2));
                map.put("cdgsst"	, c.getInt(4));
    			listSansyo.add(map);
    		}
        }
		c.close();
		// The rows are already copied into listSansyo, so the database can close before the dialog
		// is shown.
		db.close();	// DBをクローズ

        // アダプター設定
       	SimpleAdapter adapter =
        						new SimpleAdapter(this,
		        								listSansyo,
		        								R.layout.kyuyu_dialog_row,
		        								new String[]{"nmkyyu", "time", "nmgsst", "sukyyu"},
		        								new int[]{R.id.tv_shobn_item1,
		        										  R.id.tv_shobn_item2,
		        										  R.id.tv_shobn_item3,
		        										  R.id.tv_shobn_item4}
		        								);
    	ListView lv = (ListView) sansyo.findViewById(R.id.listView1);
    	// アダプターをリストビューに設定
    	lv.setAdapter(adapter);
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // フラグメントを取得
                KyuyuFragment f = (KyuyuFragment) getFragmentManager().findFragmentById(R.id.fragment1);
                // 変更
    			@SuppressWarnings("unchecked")
    	        HashMap<String,Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
                f.henkou(map);
    			sansyo.dismiss();
    		}
    	});
		
		Button bt = (Button) sansyo.findViewById(R.id.button1);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	// フラグメントを取得
    	        KyuyuFragment f = (KyuyuFragment) getFragmentManager().findFragmentById(R.id.fragment1);
    	        // 新規
                f.sinki();
				sansyo.dismiss();
			}
		});
		
		bt = (Button) sansyo.findViewById(R.id.button2);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sansyo.dismiss();
			}
		});

        // ダイアログ表示
        sansyo.show();
   	}
}
