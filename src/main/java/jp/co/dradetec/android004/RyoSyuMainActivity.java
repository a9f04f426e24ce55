/*
 * Provides a screen whose action-bar menu starts a background connection to a mobile printer
 * through SyusyuPrint. A non-cancelable spinner shows while the connection runs, and an error
 * alert appears if the port is not connected afterwards. It also holds a dialog builder, Sansyo,
 * that reads joined rows from the local database into a list of maps and shows them in a list. A
 * tapped row, or a new-entry request, is handed to the ShobnFragment in the layout. The waitDialog
 * field links the task's start and end steps, and listSansyo is rebuilt on each Sansyo call.
 */
package jp.co.dradetec.android004;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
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
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class RyoSyuMainActivity extends Activity
{
	// 照会集計一覧
	private ArrayList<HashMap<String, Object>> listSansyo;
	/**
	 * Opened and closed again within Sansyo, so it is not held open between calls.
	 */
	private SQLiteDatabase db;
    private ProgressDialog waitDialog;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ryosyu);

        //フルスクリーン表示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar ab = getActionBar();
        ab.setTitle("領収書発行");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_ryosyu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
      switch( item.getItemId() )
      {
        case R.id.menu_printer_connect:
            // The connection task starts only when SyusyuPrint.IsEnable is set; otherwise choosing
            // the menu item does nothing.
            if(SyusyuPrint.IsEnable)
            {
                AsyncAppTask appTask = new AsyncAppTask();
                appTask.execute();
            }
          break;
      }
      // Returns false for every item, including the printer item, so the selection is never
      // reported as consumed here.
      return false;
    }

    //サブクラス
	class AsyncAppTask extends AsyncTask<Void,Void,String>
	{

		/**
		 * Runs on the UI thread before the background step; the spinner is stored in the
		 * waitDialog field so onPostExecute can dismiss the same instance.
		 */
		@Override
		protected void onPreExecute(){
			waitDialog = new ProgressDialog(RyoSyuMainActivity.this);
			waitDialog.setMessage("モバイルプリンターに接続にしています。しばらくお待ちください....");
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setCancelable(false);
			waitDialog.show();
		}

		@Override
		protected String doInBackground(Void... arg0) {
            // Init and then Connect run on the worker thread, in that order; the returned "OK" is
            // fixed, so success is judged afterwards from the port state rather than from this
            // result.
            SyusyuPrint.Init();
            SyusyuPrint.Connect();

            return "OK";
		}

		@Override
		protected void onPostExecute(String result){
			// Checked back on the UI thread; the alert appears only on failure, while the spinner
			// is dismissed in both cases.
			if(!SyusyuPrint.port.isConnected())
			{
				AlertDialog.Builder alt = new AlertDialog.Builder(RyoSyuMainActivity.this);
				alt.setTitle("エラー");
				alt.setMessage("モバイル”プリンターへの接続に失敗しました。再接続してください。");
				alt.setPositiveButton("OK",null);
				alt.show();
			}
			waitDialog.dismiss();
		}
	}
    private void Sansyo()
    {
        final Dialog sansyo = new Dialog(this);
        sansyo.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        sansyo.setContentView(R.layout.shobn_dialog);  //resourceからレイアウト指定

        sansyo.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.shobn_title_dialog);
        sansyo.setCancelable(false);

        //dp単位で幅指定
        float  dp   = MyApplication.getMetrics(this).density;
        // The pixel width is 1200 dp scaled by the display density, so a density of 2.0 gives 2400
        // pixels; the height follows the content.
        sansyo.getWindow().setLayout((int)(1200*dp),ViewGroup.LayoutParams.WRAP_CONTENT);

        listSansyo = new ArrayList<HashMap<String, Object>>();
        DBHelper dbHelper = new DBHelper(this);
        db = dbHelper.getWritableDatabase();
        HashMap<String, Object> map;
        // The select * result lists the columns of shobn, mshobj and mkais in that order, so the
        // numeric indices below depend on each table's column count and order; the inner join
        // leaves out rows without matching codes in both lookup tables.
        Cursor c = db.rawQuery("select * from shobn f1,mshobj f2,mkais f3 where f1.cdshob=f2.cdshobj and f1.cdkais=f3.cdkais",null);
        //ListViewに表示させるデータを取り出せるか判定
        if (c.getCount() > 0)
        {
            //1件ずつデータを取り出し、SimpleAdapterで表示させる
            while (c.moveToNext())
            {
                map = new HashMap<String, Object>();
                map.put("nmshob", c.getString(12));
                // Needs a value at least 16 characters long; for text shaped like yyyy-MM-dd
                // HH:mm:ss, characters 11 to 15 give HH:mm.
                map.put("time",c.getString(0).substring(11,16));
                // The label joins the text from column 17 with the amount from column 6, so a name
                // and 12.5 give "name : 12.5"; the same amount is also kept as a string under kg.
                map.put("nmkais",c.getString(17)+" : "+c.getDouble(6));
                map.put("kg",Double.toString(c.getDouble(6)));
                map.put("dyshob",c.getString(0));
                map.put("nocarz",c.getInt(1));
                map.put("cdshob",c.getInt(2));
                map.put("cdkais",c.getInt(4));
                map.put("sushor",c.getDouble(5));
                map.put("nmbiko",c.getString(8));
                map.put("cdsagy",c.getInt(3));
                listSansyo.add(map);
            }
        }
        //カーソルの解放
        c.close();
        //データベースの解放
        db.close();
        // Only four keys are bound to the row views; the other entries stay in each map so the
        // click handler can pass the whole row on.
        SimpleAdapter adapter = new SimpleAdapter(RyoSyuMainActivity.this,  listSansyo,
                R.layout.shobn_dialog_row,
                new String[]{"nmshob", "time", "nmkais", "sushor"},
                new int[]{R.id.tv_shobn_item1,R.id.tv_shobn_item2 ,R.id.tv_shobn_item3,R.id.tv_shobn_item4}

        );

        ListView lv = (ListView)sansyo.findViewById(R.id.listView1);
        lv.setAdapter(adapter);


        //ここでクリックイベントを書く
        lv.setOnItemClickListener(new ListView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
            {

                // The adapter returns the same HashMap built above, so the fragment receives every
                // stored field of the tapped row.
                HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItemAtPosition(position);

                //フラグメントの編集
                ShobnFragment f = (ShobnFragment)getFragmentManager().findFragmentById(R.id.fragment1);
                // The fragment is updated before dismiss, while the dialog is still showing.
                f.henkou(map);
                //照会画面の解放
                sansyo.dismiss();
            }
        });

        //新規ボタンを押した時の処理
        final Button bt = (Button)sansyo.findViewById(R.id.button1);
        bt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //フラグメントの編集
                ShobnFragment f = (ShobnFragment)getFragmentManager().findFragmentById(R.id.fragment1);
                // Starts a new entry in the fragment instead of editing a row, then closes the
                // list dialog.
                f.sinki();
                //照会画面の解放
                sansyo.dismiss();
            }
        });

        //ここで閉じる処理を書く
        final Button bt1 = (Button)sansyo.findViewById(R.id.button2);
        bt1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                sansyo.dismiss();
            }
        });

        sansyo.show();
    }

}
