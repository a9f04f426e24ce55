/*
 * Provides an estimate entry screen backed by the rinjmitu table, with a quantity field, a unit
 * spinner, an amount field and a paged viewer for attached images. onCreate opens the database,
 * and the first onStart wires up the spinners, fields and buttons. Picking an entry in sp_nomitu
 * runs DB_Read, which fills the fields and copies that entry's mituinfo_ images to mitutmp_
 * working files listed in files. The viewer opens InfoMainActivity on that list and takes back a
 * replacement list. Saving goes through Tork to DB_Write, which updates or inserts the row and
 * renames the working files; cancelling deletes them.
 */
package jp.co.dradetec.android004;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MitumoriFragment extends Fragment {
	private Boolean db_insert = true;
	private Boolean db_cour = false;
	private String _nocarz = "";
	private Activity ac;
	private SQLiteDatabase	db;
	private String CDBUSY;
	private int cour;
	/**
	 * Number of image pages shown as "cur_page/max_page"; kept at least 1, so an empty list shows
	 * "1/1".
	 */
	private int max_page = 1;
	/**
	 * One-based page number; the image shown is files.get(cur_page-1).
	 */
	private int cur_page = 1;
	/**
	 * Absolute paths of the working image copies, in page order; DB_Read refills it and
	 * onActivityResult replaces it.
	 */
	private List<String>files;
	private TextView select_name;
	/**
	 * Entries for sp_nomitu, each a map with "text" and "value": the row key as a Long, or Integer
	 * -1 for the leading blank entry.
	 */
	ArrayList<HashMap<String,Object>> listno;
	/**
	 * Fixed unit entries for sp_tani whose Integer "value" 0 to 19 is what gets stored in the
	 * row's unit column.
	 */
	ArrayList<HashMap<String,Object>> listtani;
	/**
	 * Guards the setup in onStart, which runs again each time the fragment becomes visible,
	 * including on return from InfoMainActivity.
	 */
	private boolean start=false;
    /**
     * Shared by the two runnables Tork posts: the first creates and shows it, the second dismisses
     * it.
     */
    private ProgressDialog waitDialog;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here so that onStart can read its size before any images are loaded.
		files=new ArrayList<String>();
		//画像ファイルのリスト
		ac = this.getActivity();
		DBHelper dbHelper = new DBHelper(ac);
		// This one writable handle serves CreateList, DB_Write and DB_Read for the fragment's
		// lifetime.
		this.db = dbHelper.getWritableDatabase();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		YcomLog.Logw(ac,"見積入力","終了");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_mitumori, container, false);
		return view;
	}
    @Override
    public void onStart() {
        super.onStart();
        // Views are found through the activity rather than the inflated view, so the activity's
        // layout must contain these ids.
        select_name =(TextView)ac.findViewById(R.id.tv_selecter_name);
        select_name.setText("入力する項目をタッチしてください");
        Intent it=ac.getIntent();
		CDBUSY = it.getStringExtra("cdbusy");
    	// With no images yet, the page count falls back to 1 on the next line, so the label reads
    	// "1/1".
    	max_page = files.size();
    	if(max_page==0)max_page = 1;
		TextView page=(TextView)ac.findViewById(R.id.tv_page);
		page.setText(cur_page +"/"+ max_page);
    	// Without this guard, listeners would be attached again and the spinners rebuilt on every
    	// return to the screen.
    	if(start==false){	//初回のみ
			//スピナー設定
			Spinner_init();
			start=true;
			//入力欄設定
			EditText_init();
			//ボタン設定
			Button_init();
			//ビュー設定
			DispView vw = (DispView) ac.findViewById(R.id.vw_info);
			// Request code 0 here is the code onActivityResult checks before taking the returned
			// file list.
			vw.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					Intent it = new Intent(ac,InfoMainActivity.class);
					it.putStringArrayListExtra("files",(ArrayList<String>) files);
					MitumoriFragment.this.startActivityForResult(it,0);
			  }
			});
    	}
   }
    @Override
    public void onStop() {
        super.onStop();
    }
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only an OK result replaces the list; any other result keeps the current files and page.
		if(requestCode == 0){	// 画像
			if(resultCode == Activity.RESULT_OK){
				DispView vw = (DispView) ac.findViewById(R.id.vw_info);
				// The returned list replaces the old one entirely, and cur_page is kept, so the
				// viewer stays on the same page number.
				files = data.getStringArrayListExtra("files");
		    	max_page = files.size();
				TextView page=(TextView)ac.findViewById(R.id.tv_page);
				page.setText(cur_page +"/"+ max_page);
				String file = files.get(cur_page-1);
				File f = new File(file);
				// When the path does not exist, the viewer keeps showing its previous bitmap.
				if(f.exists()){
					Bitmap bm = null;
			        BitmapFactory.Options options = new BitmapFactory.Options();
			        options.inMutable = true;
			        bm = BitmapFactory.decodeFile(file, options);
			        vw.setBitmap(bm);
				}
			}
		}
	}
	/**
	 * CreateList must run first because it builds both lists the adapters are given.
	 */
	private void Spinner_init(){
		//アイテム設定
		CreateList();
		//アイテムがなければ空のリスト
		if(listno==null)listno = new ArrayList<HashMap<String,Object>>();
		//Adapter設定
		SimpleAdapter adapter = new SimpleAdapter(ac,
				listno,
				R.layout.spinner,
				new String[]{"text"},
				new int[]{android.R.id.text1});
		//レイアウト設定
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		//Spinnerにadapter設定
		Spinner sp=(Spinner)ac.findViewById(R.id.sp_nomitu);
		sp.setAdapter(adapter);
        // Each selection stores the chosen key in the activity's nomitu field and reloads the form
        // from the database.
        sp.setOnItemSelectedListener(new OnItemSelectedListener(){
            @SuppressWarnings("unchecked")
			public void onItemSelected(AdapterView<?> parent,
                    View view, int position, long id) {
            	Spinner _sp=(Spinner)parent;
            	((MitumoriActivity) MitumoriFragment.this.ac).nomitu = Long.valueOf(((HashMap<String,Object>)_sp.getSelectedItem()).get("value").toString());
            	MitumoriFragment.this.DB_Read();
            }
            public void onNothingSelected(AdapterView<?> arg0){
            }
        });
		//アイテム設定
		SimpleAdapter adapter1 = new SimpleAdapter(ac,
				listtani,
				R.layout.spinner,
				new String[]{"text"},
				new int[]{android.R.id.text1});
		//レイアウト設定
		adapter1.setDropDownViewResource(R.layout.spinner_dropdown);
		//Spinnerにadapter設定
		Spinner sp1=(Spinner)ac.findViewById(R.id.sp_tani);
		sp1.setAdapter(adapter1);
        // No action is needed on selection, because DB_Write reads the selected unit straight from
        // the spinner.
        sp1.setOnItemSelectedListener(new OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent,
                    View view, int position, long id) {
            	
            }
            public void onNothingSelected(AdapterView<?> arg0){
            }
        });
	}
	/**
	 * Builds listno from the first column of each rinjmitu row, which DB_Read and DB_Write use as
	 * the row key nomitu.
	 */
	private void CreateList(){
		HashMap<String,Object> item;
		Cursor c=db.query("rinjmitu",null,null,null,null,null,null);
		// DBに値がある時
		if(c.getCount()>0){
			listno = new ArrayList<HashMap<String,Object>>();
			// ブランクをセット
	    	item = new HashMap<String,Object>();
			// Stored as an Integer so that the equals(-1) checks elsewhere match this blank entry
			// and no Long key.
			item.put("value", -1);
			item.put("text", " ");
			listno.add(item);
			while(c.moveToNext()){
				item = new HashMap<String,Object>();
				item.put("value", c.getLong(0));
				item.put("text", c.getString(0));
				listno.add(item);
			}
			// The cursor is closed on this path only.
			c.close();
		}
		//個別アイテムなので今回はDBから取得しない
		listtani = new ArrayList<HashMap<String,Object>>();
    	item = new HashMap<String,Object>();
    	item.put("value", 0);
    	item.put("text", "　");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 1);
    	item.put("text", "kg");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 2);
    	item.put("text", "㎥");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 3);
    	item.put("text", "箱");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 4);
    	item.put("text", "式");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 5);
    	item.put("text", "回");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 6);
    	item.put("text", "台");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 7);
    	item.put("text", "脚");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 8);
    	item.put("text", "人");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 9);
    	item.put("text", "個");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 10);
    	item.put("text", "袋");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 11);
    	item.put("text", "日");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 12);
    	item.put("text", "月");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 13);
    	item.put("text", "枚");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 14);
    	item.put("text", "ヶ");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 15);
    	item.put("text", "t");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 16);
    	item.put("text", "本");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 17);
    	item.put("text", "件");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 18);
    	item.put("text", "店");
		listtani.add(item);
    	item = new HashMap<String,Object>();
    	item.put("value", 19);
    	item.put("text", "㎡");
		listtani.add(item);
	}
	/**
	 * Makes ed_sumitu and ed_kin a pair in which only one field is active at a time, starting with
	 * ed_sumitu.
	 */
	private void EditText_init(){
		select_name.setText("数量入力");
		EditText ed = (EditText) ac.findViewById(R.id.ed_sumitu);
		// The tag keeps the field's original background, recorded only once, so the inactive field
		// can get it back after the highlight drawable is set.
		if(ed.getTag()==null)ed.setTag(ed.getBackground());
        ed.setBackgroundResource(R.drawable.select_edittext);
		ed.setGravity(Gravity.NO_GRAVITY);
        // TYPE_NULL as the raw input type means the field asks the keyboard for no text input
        // type.
        ed.setRawInputType(InputType.TYPE_NULL);
        ed.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				select_name.setText("数量入力");
				EditText ed = (EditText) v;
		        ed.setBackgroundResource(R.drawable.select_edittext);
		        ed.setHint("");
		        ed.setGravity(Gravity.NO_GRAVITY);
		        // Thousands separators are removed while the field is active, so "1,234.5" becomes
		        // "1234.5" for editing.
		        ed.setText(ed.getText().toString().replace(",", ""));
		        EditText ed1 = (EditText) MitumoriFragment.this.ac.findViewById(R.id.ed_kin);
		        // Restores the other field's saved background and reformats its value with
		        // grouping, e.g. "1234.567" becomes "1,234.57" and an empty field becomes "0".
		        ed1.setBackgroundDrawable((Drawable)ed1.getTag());
		        ed1.setGravity(Gravity.CENTER_HORIZONTAL);
		        DecimalFormat f = new DecimalFormat("#,###.##");
		        ed1.setText(f.format(Double.valueOf(
		        		ed1.getText().toString().replace(",", "").isEmpty()?"0":ed1.getText().toString().replace(",", ""))));
		  }
        });
        EditText ed1 = (EditText) ac.findViewById(R.id.ed_kin);
        if(ed1.getTag()==null)ed1.setTag(ed1.getBackground());
		ed1.setGravity(Gravity.CENTER_HORIZONTAL);
        ed1.setRawInputType(InputType.TYPE_NULL);
        // Mirror of the ed_sumitu handler, with the two fields swapped.
        ed1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				select_name.setText("金額入力");
				EditText ed = (EditText) v;
		        ed.setBackgroundResource(R.drawable.select_edittext);
		        ed.setHint("");
		        ed.setGravity(Gravity.NO_GRAVITY);
		        ed.setText(ed.getText().toString().replace(",", ""));
		        EditText ed1 = (EditText) MitumoriFragment.this.ac.findViewById(R.id.ed_sumitu);
		        ed1.setBackgroundDrawable((Drawable)ed1.getTag());
		        ed1.setGravity(Gravity.CENTER_HORIZONTAL);
		        DecimalFormat f = new DecimalFormat("#,###.##");
		        ed1.setText(f.format(Double.valueOf(
		        		ed1.getText().toString().replace(",", "").isEmpty()?"0":ed1.getText().toString().replace(",", ""))));
		  }
        });
	}
	/**
	 * The two paging buttons step through files, clamped to 1 and max_page, and do nothing when
	 * files is empty.
	 */
	private void Button_init(){
		Button bt = (Button) ac.findViewById(R.id.bt_page_up);
		bt.setOnClickListener(new OnClickListener(){
		    @Override
		    public void onClick(View v) {
		    	if(files.size()==0)return;
		    	DispView vw = (DispView) ac.findViewById(R.id.vw_info);
		    	// Example: with three files on page 1, page up stays on page 1 and reloads
		    	// files.get(0).
		    	cur_page--;
		    	if(cur_page<1)cur_page = 1;
				TextView page=(TextView)ac.findViewById(R.id.tv_page);
				page.setText(cur_page +"/"+ max_page);
				String file = files.get(cur_page-1);
				File f = new File(file);
				if(f.exists()){
					Bitmap bm = null;
			        BitmapFactory.Options options = new BitmapFactory.Options();
			        options.inMutable = true;
			        bm = BitmapFactory.decodeFile(file, options);
			        vw.setBitmap(bm);
				}
		}
		});
		Button bt1 = (Button) ac.findViewById(R.id.bt_page_down);
		bt1.setOnClickListener(new OnClickListener(){
		    @Override
		    public void onClick(View v) {
		    	if(files.size()==0)return;
		    	DispView vw = (DispView) ac.findViewById(R.id.vw_info);
		    	cur_page++;
				// Example: with three files on page 3, page down stays on page 3.
				if(cur_page > max_page)cur_page = max_page;
				TextView page=(TextView)ac.findViewById(R.id.tv_page);
				page.setText(cur_page +"/"+ max_page);
				String file = files.get(cur_page-1);
				File f = new File(file);
				if(f.exists()){
					Bitmap bm = null;
			        BitmapFactory.Options options = new BitmapFactory.Options();
			        options.inMutable = true;
			        bm = BitmapFactory.decodeFile(file, options);
			        vw.setBitmap(bm);
				}
		}
		});
		Button bt2 = (Button)ac.findViewById(R.id.bt_mitu1);
		bt2.setOnClickListener(new OnClickListener(){
		    @Override
		    public void onClick(View v) {
		    		Tork();
		  }
		});
		Button bt3 = (Button)ac.findViewById(R.id.bt_mitu2);
		bt3.setOnClickListener(new OnClickListener(){
		    @Override
		    public void onClick(View v) {
		    	String filenames[] = new File(ac.getFilesDir().toString()).list();
		    	for(String filename : filenames ){
		    		// Cancelling deletes every staged mitutmp or mitupictmp file, while stored
		    		// mituinfo_ and mitupic_ files remain, so nothing edited since the last load
		    		// is kept.
		    		if(filename.contains("mitutmp")||filename.contains("mitupictmp"))new File(ac.getFilesDir() + "/" + filename).delete();
		    	}
		    	ac.finish();
		  }
		});
	}
	@SuppressWarnings("unchecked")
	private Boolean ErrorChk(){
		String msg="";
		Boolean ret=false;
		Spinner sp=(Spinner)ac.findViewById(R.id.sp_syaryono);
		if(((HashMap<String,Object>)sp.getSelectedItem()).get("value").equals(-1)){
			msg+="車両番号を選択してください\n";
			ret=true;
		}
		Spinner sp1=(Spinner)ac.findViewById(R.id.sp_untensyu);
		HashMap<String,Object> untensyu=(HashMap<String,Object>)sp1.getSelectedItem();
		if(untensyu.get("value").equals(-1)){
			msg+="運転手を選択してください\n";
			ret=true;
		}
		Spinner sp2=(Spinner)ac.findViewById(R.id.sp_jyoumuin);
		HashMap<String,Object> jyomin=(HashMap<String,Object>)sp2.getSelectedItem();
		Spinner sp3=(Spinner)ac.findViewById(R.id.sp_hukujyoumuin);
		HashMap<String,Object> hukujyomin=(HashMap<String,Object>)sp3.getSelectedItem();
		// Crew checks are skipped when no driver is chosen, and also when both crew spinners are
		// blank.
		if(untensyu.get("value").equals(-1)){
		}else if(jyomin.get("value").equals(-1)&&hukujyomin.get("value").equals(-1)){
		}else{
			// A second crew member without a first is an error; with both chosen, all three people
			// must differ, e.g. driver 5 and crew 5 gives the driver/crew message.
			if(jyomin.get("value").equals(-1)){
				msg+="乗務員を選択してください\n";
				ret=true;
			}else if(hukujyomin.get("value").equals(-1)){
				if(untensyu.get("value").equals(jyomin.get("value"))){
					msg+="運転手、乗務員どちらかが不適切です\n";
					ret=true;
				}
			}else{
				if(untensyu.get("value").equals(jyomin.get("value"))){
					msg+="運転手、乗務員どちらかが不適切です\n";
					ret=true;
				}
				if(untensyu.get("value").equals(hukujyomin.get("value"))){
					msg+="運転手、副乗務員どちらかが不適切です\n";
					ret=true;
				}
				if(jyomin.get("value").equals(hukujyomin.get("value"))){
					msg+="乗務員、副乗務員どちらかが不適切です\n";
					ret=true;
				}
			}
		}
		Spinner sp4=(Spinner)ac.findViewById(R.id.sp_cours);
		if(((HashMap<String,Object>)sp4.getSelectedItem()).get("value").equals(-1)){
			msg+="コースを選択してください\n";
			ret=true;
		}
		EditText ed=(EditText)ac.findViewById(R.id.ed_meter);
		if(ed.getText().length()==0){
			msg+="メーター値を入力してください\n";
			ret=true;
		}
		if(ret){
			Button bt=(Button)ac.findViewById(R.id.bt_syuko1);
			bt.setEnabled(true);
			AlertDialog.Builder alt = new AlertDialog.Builder(ac);
			alt.setTitle("エラー");
			alt.setMessage(msg);
			alt.setPositiveButton("OK",null);
			alt.show();
		}
		return ret;
	}
	/**
	 * DB_Write runs off the main thread. The dialog show and dismiss are posted to the handler's
	 * thread in that order, so dismiss always follows show. The activity closes once the write has
	 * succeeded; a failed write shows an error and the screen stays.
	 */
	private void Tork(){
		// The Handler binds to the thread that calls Tork, the main thread of the button click, so
		// both posted runnables run there.
		final Handler handler = new Handler();
		new Thread(new Runnable(){
			@Override
			public void run(){
				handler.post(new Runnable(){
					@Override
					public void run(){
						waitDialog = new ProgressDialog(ac);
						waitDialog.setMessage("見積データ登録中です。しばらくおまちください...");
						waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						waitDialog.setCancelable(false);
						waitDialog.show();
					}
				});
				//見積データ書き込み
				final boolean ok = DB_Write();
				handler.post(new Runnable(){
					@Override
					public void run(){
						waitDialog.dismiss();
						if(ok){
							ac.finish();
						}else{
							AlertDialog.Builder alt = new AlertDialog.Builder(ac);
							alt.setTitle("エラー");
							alt.setMessage("見積データの登録に失敗しました");
							alt.setPositiveButton("OK",null);
							alt.show();
						}
					}
				});
			}
		}).start();
	}
	//見積りＤＢ書き込み
	@SuppressWarnings("unchecked")
	private boolean DB_Write(){
		// Stays true unless the transaction body throws.
		boolean ok = true;
		YcomLog.Logw(ac,"見積入力","登録開始");
		Spinner sp = (Spinner)ac.findViewById(R.id.sp_nomitu);
		HashMap<String,Object> nomitu = (HashMap<String,Object>)sp.getSelectedItem();
		EditText ed = (EditText)ac.findViewById(R.id.ed_sumitu);
		// Commas are removed and an empty field becomes "0", so Double.valueOf gets input such as
		// "1234.5".
		String su = ed.getText().toString().replace(",", "");
		su=su.isEmpty()?"0":su;
		Spinner sp1 = (Spinner)ac.findViewById(R.id.sp_tani);
		HashMap<String,Object> tani = (HashMap<String,Object>)sp1.getSelectedItem();
		EditText ed1 = (EditText)ac.findViewById(R.id.ed_kin);
		String kin = ed1.getText().toString().replace(",", "");
		kin=kin.isEmpty()?"0":kin;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try{
			//トランザクション開始
			db.beginTransaction();
			// A chosen existing entry, whose value is not Integer -1, is updated in place; the
			// blank entry or an empty spinner leads to an insert.
			if((nomitu!=null)&&(!nomitu.get("value").equals(-1))){
				StringBuffer sb = new StringBuffer();
				String strno = nomitu.get("value").toString();
				sb.append("update rinjmitu set ");
				sb.append("sumitu=?,");
				// The unit, timestamp and key are concatenated into the SQL text, while quantity
				// and amount are bound as the two parameters.
				sb.append("kbtan=" + tani.get("value").toString() + ",");
				sb.append("knmitu=?,");
				sb.append("dyhenk='" + sdf.format(new Date()) + "' ");
				sb.append("where nomitu="+nomitu.get("value")+";");
				SQLiteStatement sqstmt = db.compileStatement(sb.toString());
				// 入力値はバインドして渡す
				sqstmt.bindDouble(1, Double.valueOf(su));
				sqstmt.bindDouble(2, Double.valueOf(kin));
				sqstmt.executeUpdateDelete();
				//画像
				File oldf,newf;
				// The directory is listed once, so all three loops below work from the same
				// snapshot of names.
				String filenames[] = new File(ac.getFilesDir().toString()).list();
				for(String filename : filenames ){
					// Old stored images of this entry are deleted before the working copies are
					// renamed onto their names.
					if(filename.contains("mituinfo_" + strno)){
						new File(ac.getFilesDir() + "/" + filename).delete();
					}
				}
				for(String filename : filenames ){
					if(filename.contains("mitutmp_")){
						oldf = new File(ac.getFilesDir() + "/" + filename);
						// Example: with key 77, "mitutmp_2_101500123.jpg" becomes
						// "mituinfo_77_2_101500123.jpg", so the page number and suffix are kept.
						newf = new File(ac.getFilesDir() + "/" + filename.replace("mitutmp", "mituinfo_" + strno));
						oldf.renameTo(newf);
					}
				}
				for(String filename : filenames ){
					if(filename.contains("mitupictmp_")){
						oldf = new File(ac.getFilesDir() + "/" + filename);
						newf = new File(ac.getFilesDir() + "/" + filename.replace("mitupictmp", "mitupic_" + strno));
						oldf.renameTo(newf);
					}
				}
			}else{
				// The new key is the current time in milliseconds, and the image files are renamed
				// with it.
				Long no=new Date().getTime();
				SQLiteStatement sqstmt = db.compileStatement("insert into rinjmitu values(?,?,?,?,?,?)");
				sqstmt.bindLong(1, no);
				sqstmt.bindDouble(2, Double.valueOf(su));
				sqstmt.bindLong(3, Long.valueOf(tani.get("value").toString()));
				sqstmt.bindDouble(4, Double.valueOf(kin));
				sqstmt.bindString(5, sdf.format(new Date()));
				// The row has six columns; the last is left NULL on insert.
				sqstmt.bindNull(6);
				sqstmt.executeInsert();
				//画像
				File oldf,newf;
				String filenames[] = new File(ac.getFilesDir().toString()).list();
				for(String filename : filenames ){
					if(filename.contains("mitutmp_")){
						oldf = new File(ac.getFilesDir() + "/" + filename);
						newf = new File(ac.getFilesDir() + "/" + filename.replace("mitutmp", "mituinfo_" + no.toString()));
						oldf.renameTo(newf);
					}
				}
				for(String filename : filenames ){
					if(filename.contains("mitupictmp_")){
						oldf = new File(ac.getFilesDir() + "/" + filename);
						newf = new File(ac.getFilesDir() + "/" + filename.replace("mitupictmp", "mitupic_" + no.toString()));
						oldf.renameTo(newf);
					}
				}
			}
			//トランザクション正常終了
			db.setTransactionSuccessful();
			//トランザクション終了
			db.endTransaction();
		}catch(Exception e){
			// Ending without setTransactionSuccessful makes SQLite roll the row change back; the
			// file renames already done are not undone.
			if(db.inTransaction())db.endTransaction();
			YcomLog.Logw(ac,"見積データ書き込み",e.getMessage());
			ok = false;
		}
		YcomLog.Logw(ac,"見積入力","登録終了");
		return ok;
	}
	//見積りデータ読み込み
	private void DB_Read(){
    	@SuppressWarnings("unchecked")
		HashMap<String,Object> nomitu = (HashMap<String,Object>)((Spinner)ac.findViewById(R.id.sp_nomitu)).getSelectedItem();
		// Used both as the query key and as the prefix match for this entry's stored image names.
		String _nomitu=nomitu.get("value").toString();
    	Cursor c = db.rawQuery("select * from rinjmitu where nomitu=" + _nomitu, null);
    	if(c.getCount()>0) {
    		// Only the first matching row is read: column 1 is quantity, 2 the unit and 3 the
    		// amount, matching the insert order in DB_Write.
    		c.moveToNext();
    		EditText ed_su = (EditText) ac.findViewById(R.id.ed_sumitu);
    		Spinner sp = (Spinner) ac.findViewById(R.id.sp_tani);
    		EditText ed_kin = (EditText) ac.findViewById(R.id.ed_kin);
            DecimalFormat f = new DecimalFormat("#,###.##");
            ed_su.setText(f.format(c.getDouble(1)));
            int tani = c.getInt(2);
            // If no unit entry matches the stored number, the spinner keeps its current selection.
            for(int index=0;index<listtani.size();index++){
            	if(listtani.get(index).get("value").equals(tani)){
            		sp.setSelection(index);
            		((SimpleAdapter)sp.getAdapter()).notifyDataSetChanged();
            		break;
            	}
            }
            ed_kin.setText(f.format(c.getDouble(3)));
			File fin,fout;
			// Gives each copy a time suffix, so a copy made in a later load gets a new name.
			SimpleDateFormat sdf = new SimpleDateFormat("HHmmssSSS");
			String filenames[] = new File(ac.getFilesDir().toString()).list();
			// Pages are loaded in the order they were drawn. A name mituinfo_<no>_<page>_<HHmmssSSS>.jpg
			// differs in length only by the page's digits, so shorter first, then by name, is page order.
			Arrays.sort(filenames, new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
				}
			});
			int i=0;
			// Stored images are copied to fresh mitutmp_ names so that edits work on copies.
			// DB_Write later replaces the stored set with them. Copies staged for another estimate
			// are removed first, so that they are not saved under this one.
			files.clear();
			for(String filename : filenames ){
				// Uses the unsorted snapshot's names too, since sorting reorders the same array in
				// place.
				if(filename.contains("mitutmp_"))new File(ac.getFilesDir() + "/" + filename).delete();
			}
			for(String filename : filenames ){
				if(filename.contains("mituinfo_" + _nomitu)){
					i++;
					// Copies are numbered 1, 2, 3 in the sorted page order, e.g.
					// "mitutmp_1_101500123.jpg" for the first page.
					String file = ac.getFilesDir() + "/" +  "mitutmp_" + i + "_" + sdf.format(new Date()) + ".jpg";
					files.add(file);
					fin = new File(ac.getFilesDir() + "/" + filename);
					fout = new File(file);
					// Both channels are closed by try-with-resources; a failed copy is only
					// printed, and its path is still added to files.
					try(FileChannel inch = new FileInputStream(fin).getChannel();
							FileChannel outch = new FileOutputStream(fout).getChannel()){
						inch.transferTo(0, inch.size(), outch);
					}catch(FileNotFoundException e){
						e.printStackTrace();
					}catch(IOException e){
						e.printStackTrace();
					}
					
				}
			}
			DispView vw = (DispView) ac.findViewById(R.id.vw_info);
			// After a reload, the viewer always goes back to page 1 of the new set.
			if(files.size()>0){
		    	cur_page = 1;
		    	max_page = files.size();
				String file = files.get(cur_page-1);
				//ビューア更新
				File imgf = new File(file);
				if(imgf.exists()){
					Bitmap bm = null;
			        BitmapFactory.Options options = new BitmapFactory.Options();
			        options.inMutable = true;
			        bm = BitmapFactory.decodeFile(file, options);
			        vw.setBitmap(bm);
				}
			}else{
		    	cur_page = 1;
		    	max_page = 1;
		    	// With no stored images, the viewer is cleared and the label reads "1/1".
		    	vw.Clear();
			}
			TextView page=(TextView)ac.findViewById(R.id.tv_page);
			page.setText(cur_page +"/"+ max_page);
    	}
    	// Closed on both paths, whether or not a row was found.
    	c.close();
	}
}
