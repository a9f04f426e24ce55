/*
 * Lets the user enter one departure record (vehicle, driver, crew member, assistant crew member,
 * course and meter reading) and save it to the local SQLite database. onStart opens the database,
 * reads the office codes from the activity's intent and the isrinj preference, builds the five
 * spinner lists from master tables, wires the input views, and then loads any saved shukko row,
 * which switches the screen from insert to update mode. The save button runs ErrorChk on the UI
 * thread. If the input passes, Tork runs DB_Write on a worker thread behind a progress dialog,
 * returns the vehicle number to the activity and finishes it. When the course may still change,
 * DB_Write also refills the cours table from that course's schedule rows, filtered by GetSuWeek.
 * The fields db_insert, db_cour, cour and key carry state from DB_Read to DB_Write.
 */
package jp.co.dradetec.android004;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class SyukoFragment extends Fragment {

	//アクティブ状態のActivity
	private Activity ac;
	//DB
	private SQLiteDatabase db;
	//各種選択用リスト
	ArrayList<HashMap<String, Object>> listCars;
	/**
	 * Like listCars, each list entry is a map with an Integer under "value" (a code read from
	 * column 0) and a String under "text" (the label the spinner shows). In the car and employee
	 * lists, the first entry is a blank with value -1.
	 */
	ArrayList<HashMap<String, Object>> listUntensyus;
	ArrayList<HashMap<String, Object>> listJyomuins;
	ArrayList<HashMap<String, Object>> listHukujyomuins;
	/**
	 * The first entry is a blank with value -99999 and the second is a fixed office entry with
	 * value 0, so real course rows start at index 2.
	 */
	ArrayList<HashMap<String, Object>> listCours;

	private TextView select_name;
	private ProgressDialog waitDialog; //処理待ちダイアログ
	private String CDBUSY; //業所コード
	/**
	 * Starts true and is set false by DB_Read once a saved shukko row exists. It then makes
	 * DB_Write update that row instead of inserting, and it stops the car spinner from filling in
	 * the other spinners.
	 */
	private Boolean db_insert = true;
	/**
	 * Set by DB_Read from the shushu table. Only when true can DB_Write clear cours and copy
	 * schedule rows into it.
	 */
	private Boolean db_cour = false;
	/**
	 * Holds the course code of the saved shukko row. With no saved row it stays 0, so in insert
	 * mode choosing the office entry (value 0) counts as "no course change" in DB_Write.
	 */
	private int cour; //コースコード
	//更新対象の出庫データのキー
	private Key key;
	
	// isrinj設定
	private boolean P_RINJ = false;
	/**
	 * Set by DB_Write from the selected car's value and sent back as the NOCARZ extra after a
	 * successful save.
	 */
	private String _nocarz = "";

	public SyukoFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_syuko, container, false);
	}


    /**
     * Everything is rebuilt on each start. The order matters: db, CDBUSY and P_RINJ must be set
     * before Spinner_init builds the lists, and DB_Read must come last because it searches those
     * lists and sets spinner selections.
     */
    @Override
    public void onStart() {
        super.onStart();
        ac = getActivity();
        //開始ログ
        YcomLog.Logw(ac,"出庫入力","開始");

        //DB-Open
        DBHelper dbHelper = new DBHelper(ac);
        // Writable because DB_Write inserts, updates and deletes through this same handle.
        db = dbHelper.getWritableDatabase();

        // 入力中項目表示
        select_name = (TextView)ac.findViewById(R.id.tv_selecter_name);
        // EditText_init replaces this text with the meter prompt straight away, so this line only
        // matters if that call is removed.
        select_name.setText("入力する項目をタッチしてください");

        Intent intent = ac.getIntent();
        // May hold several codes separated by commas. A missing extra gives null, which splitCodes
        // turns into an empty array.
        CDBUSY = intent.getStringExtra("cdbusy"); //業所コード

        // isrinj設定
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ac);
        // P_RINJ changes which courses are listed, whether picking a car fills in the other
        // spinners, which shushu rows lock the course, and how course-order rows are copied.
        P_RINJ = sp.getBoolean("isrinj", false);

        //各種初期処理
        Spinner_init();
        EditText_init();
        Button_init();
        //データ読み取り
        DB_Read();
    }

	@Override
	public void onStop() {
		super.onStop();
		//終了ログ
		YcomLog.Logw(ac,"出庫入力","終了");
	}

    //各種Spinner初期化
    private void Spinner_init(){
		// Must run first: every adapter below wraps one of the lists that CreateList assigns.
		CreateList();

    	//車番選択Spinner
		SimpleAdapter adapter = new SimpleAdapter(ac,listCars,R.layout.spinner,new String[] { "text" }, new int[] { android.R.id.text1 });
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		Spinner sp = (Spinner)ac.findViewById(R.id.sp_syaryono);
		sp.setAdapter(adapter);

		//車番選択時の処理
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// Only with P_RINJ and in insert mode does picking a car look up its mcour row and
				// preselect the driver, crew member and course from it. In update mode, choices
				// already loaded from shukko are kept.
				if (P_RINJ) {
					if (db_insert) {
						Spinner sp = (Spinner)parent;
						@SuppressWarnings("unchecked")
						HashMap<String,Object> item = (HashMap<String,Object>)sp.getSelectedItem();
						// The blank entry (value -1) has no car number to look up, so it is
						// skipped.
						if (!(item.get("value").equals(-1))) {
							String nocarz = (String)item.get("text");
							// The car's label text is put into the SQL unquoted, so it is compared
							// as a number. Only the first matching row is used.
							Cursor c = db.rawQuery("select * from mcour where nocarz=" + nocarz, null);
							if (c.getCount() > 0) {
								c.moveToNext();
								// A zero cduntn means no driver is set for the course, and the
								// driver spinner is left as it is. If no list entry has the code,
								// the loop ends without changing the selection.
								int unten = c.getInt(c.getColumnIndex("cduntn"));
								if (unten != 0) {
									sp = (Spinner)ac.findViewById(R.id.sp_untensyu);
									for (int index = 0; index < listUntensyus.size(); index++) {
										HashMap<String,Object> untensyu = listUntensyus.get(index);
										if (untensyu.get("value").equals(unten)) {
											sp.setSelection(index);
											((SimpleAdapter)sp.getAdapter()).notifyDataSetChanged();
											break;
										}
									}
								}
								// cdsagy presets only the crew spinner. The assistant crew spinner
								// is never touched here.
								int jyo = c.getInt(c.getColumnIndex("cdsagy"));
								if (jyo != 0) {
									sp = (Spinner)ac.findViewById(R.id.sp_jyoumuin);
									for (int index = 0; index < listJyomuins.size(); index++) {
										HashMap<String,Object> jyomuin = listJyomuins.get(index);
										if (jyomuin.get("value").equals(jyo)) {
											sp.setSelection(index);
											((SimpleAdapter)sp.getAdapter()).notifyDataSetChanged();
											break;
										}
									}
								}
								// Column 0 of mcour is taken as the course code and matched
								// against listCours values, with no zero check, unlike the driver
								// and crew codes.
								int _cour = c.getInt(0);
								sp = (Spinner)ac.findViewById(R.id.sp_cours);
								for (int index = 0; index < listCours.size(); index++) {
									HashMap<String,Object> course = listCours.get(index);
									if (course.get("value").equals(_cour)) {
										sp.setSelection(index);
										((SimpleAdapter)sp.getAdapter()).notifyDataSetChanged();
										break;
						            }
								}
							}
							// Closed only when a non-blank car was looked up, since the cursor
							// exists only in that branch.
							c.close();
						}
					}
				}
			}
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

		//運転手選択Spinner
		SimpleAdapter adapter1 = new SimpleAdapter(ac,listUntensyus,R.layout.spinner,new String[] { "text" }, new int[] { android.R.id.text1 });
		adapter1.setDropDownViewResource(R.layout.spinner_dropdown);
		Spinner sp1 = (Spinner)ac.findViewById(R.id.sp_untensyu);
		sp1.setAdapter(adapter1);

		//運転手選択時の処理
		sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {

			}
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

		//乗務員選択Spinner
		SimpleAdapter adapter2 = new SimpleAdapter(ac,listJyomuins,R.layout.spinner,new String[] { "text" }, new int[] { android.R.id.text1 });
		adapter2.setDropDownViewResource(R.layout.spinner_dropdown);
		Spinner sp2 = (Spinner)ac.findViewById(R.id.sp_jyoumuin);
		sp2.setAdapter(adapter2);

		//乗務員選択時の処理
		sp2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {

			}
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

		//副乗務員選択Spinner
		SimpleAdapter adapter3 = new SimpleAdapter(ac,listHukujyomuins,R.layout.spinner,new String[] { "text" }, new int[] { android.R.id.text1 });
		adapter3.setDropDownViewResource(R.layout.spinner_dropdown);
		Spinner sp3 = (Spinner)ac.findViewById(R.id.sp_hukujyoumuin);
		sp3.setAdapter(adapter3);

		//副乗務員選択時の処理
		sp3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {

			}
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

		//コース選択Spinner
		SimpleAdapter adapter4 = new SimpleAdapter(ac,listCours,R.layout.spinner,new String[] { "text" }, new int[] { android.R.id.text1 });
		adapter4.setDropDownViewResource(R.layout.spinner_dropdown);
		Spinner sp4 = (Spinner)ac.findViewById(R.id.sp_cours);
		sp4.setAdapter(adapter4);

		//コース選択時の処理
		sp4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {

			}
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
	}

	// 車番・運転手・乗務員・コースのデータを設定
	private void CreateList(){
		// Cars come from mcar in table order. Either way, listCars always starts with the blank
		// entry, so ErrorChk can read a selected item.
		Cursor c = db.query("mcar", null, null, null, null, null, null);
		if (c.getCount() > 0){
			listCars = new ArrayList<HashMap<String, Object>>();
			//先頭に空白を加える
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("value",-1);
			map.put("text"," ");
			listCars.add(map);
			while (c.moveToNext()) {
				HashMap<String, Object> map1 = new HashMap<String, Object>();
				// Value and label both come from column 0: the integer form is used for matching
				// and saving, the text form for display and for the mcour lookup in the car
				// listener.
				map1.put("value",c.getInt(0));
				map1.put("text",c.getString(0));
				listCars.add(map1);
		    }
		    c.close();
		} else {
			// With no cars the list still holds the blank entry, so the spinner has data.
			listCars = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("value",-1);
			map.put("text"," ");
			listCars.add(map);
		}

		// For example "01, 02" becomes {"01","02"}. These are bound as arguments, so each one
		// fills one "?" from placeholders.
		String[] busyArgs = splitCodes(CDBUSY);
		// Built once and reused by all six employee queries. Its count must equal busyArgs.length,
		// or rawQuery rejects the arguments.
		String busyMarks = placeholders(busyArgs.length);

		listUntensyus = new ArrayList<HashMap<String, Object>>();
		//先頭に空白を（全角空白）加える
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("value",-1);
		map.put("text","　");
		listUntensyus.add(map);
		StringBuilder query = new StringBuilder();
		// Employees of the given offices come first, sorted by employee code. The next query then
		// adds everyone else, sorted by office and code.
		query.append("select * from mjugy where cdbusy in(");
		query.append(busyMarks).append(") order by cdjugy");
		c = db.rawQuery(query.toString(), busyArgs);
		if (c.getCount() > 0){
			while (c.moveToNext()) {
				HashMap<String, Object> map1 = new HashMap<String, Object>();
				map1.put("value",c.getInt(0));
				map1.put("text",c.getString(1));
				listUntensyus.add(map1);
		    }
		    c.close();
		}
		query.setLength(0);
		// With no office codes, both "in(null)" and "not in(null)" evaluate to NULL in SQL, so
		// neither query returns rows and only the blank entry remains.
		query.append("select * from mjugy where cdbusy not in(");
		query.append(busyMarks).append(") order by cdbusy,cdjugy");
		c = db.rawQuery(query.toString(), busyArgs);
		if (c.getCount() > 0){
			while (c.moveToNext()) {
				HashMap<String, Object> map1 = new HashMap<String, Object>();
				map1.put("value",c.getInt(0));
				map1.put("text",c.getString(1));
				listUntensyus.add(map1);
		    }
		    c.close();
		}

		// Crew and assistant crew get their own copies of the same rows, so each adapter has a
		// separate list and blank entry.
		listJyomuins = new ArrayList<HashMap<String, Object>>();
		//先頭に空白を（全角空白）加える
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("value",-1);
		map1.put("text","　");
		listJyomuins.add(map1);
		query.setLength(0);
		query.append("select * from mjugy where cdbusy in(");
		query.append(busyMarks).append(") order by cdjugy");
		c = db.rawQuery(query.toString(), busyArgs);
		if (c.getCount() > 0){
			while (c.moveToNext()) {
				HashMap<String, Object> map2 = new HashMap<String, Object>();
				map2.put("value",c.getInt(0));
				map2.put("text",c.getString(1));
				listJyomuins.add(map2);
		    }
		    c.close();
		}
		query.setLength(0);
		query.append("select * from mjugy where cdbusy not in(");
		query.append(busyMarks).append(") order by cdbusy,cdjugy");
		c = db.rawQuery(query.toString(), busyArgs);
		if (c.getCount() > 0){
			while (c.moveToNext()) {
				HashMap<String, Object> map2 = new HashMap<String, Object>();
				map2.put("value",c.getInt(0));
				map2.put("text",c.getString(1));
				listJyomuins.add(map2);
		    }
		    c.close();
		}

		listHukujyomuins = new ArrayList<HashMap<String, Object>>();
		//先頭に空白を（全角空白）加える
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("value",-1);
		map2.put("text","　");
		listHukujyomuins.add(map2);
		query.setLength(0);
		query.append("select * from mjugy where cdbusy in(");
		query.append(busyMarks).append(") order by cdjugy");
		c = db.rawQuery(query.toString(), busyArgs);
		if (c.getCount() > 0){
			while (c.moveToNext()) {
				HashMap<String, Object> map3 = new HashMap<String, Object>();
				map3.put("value",c.getInt(0));
				map3.put("text",c.getString(1));
				listHukujyomuins.add(map3);
		    }
		    c.close();
		}
		query.setLength(0);
		query.append("select * from mjugy where cdbusy not in(");
		query.append(busyMarks).append(") order by cdbusy,cdjugy");
		c = db.rawQuery(query.toString(), busyArgs);
		if (c.getCount() > 0){
			while (c.moveToNext()) {
				HashMap<String, Object> map3 = new HashMap<String, Object>();
				map3.put("value",c.getInt(0));
				map3.put("text",c.getString(1));
				listHukujyomuins.add(map3);
		    }
		    c.close();
		}

		// 当日の曜日取得
		String cdyobi = "";
		Calendar cl = Calendar.getInstance();
		cl.setTime(new Date());
		// Converts Calendar's Sunday-first numbering to the 1 to 7 code that mcour.cdyobi uses:
		// Monday 1 through Saturday 6 and Sunday 7. For example, Wednesday gives "3".
		switch (cl.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				cdyobi = "7";
				break;
			case Calendar.MONDAY:
				cdyobi = "1";
				break;
			case Calendar.TUESDAY:
				cdyobi = "2";
				break;
			case Calendar.WEDNESDAY:
				cdyobi = "3";
				break;
			case Calendar.THURSDAY:
				cdyobi = "4";
				break;
			case Calendar.FRIDAY:
				cdyobi = "5";
				break;
			case Calendar.SATURDAY:
				cdyobi = "6";
				break;
		}
		query.setLength(0);
		// The left join keeps every matching mcour row even when coury has no row for it; nmcour1
		// is then null.
		query.append("select m.cdcour,m.nmcour,c.nmcour as nmcour1 from mcour as m left join coury as c on m.cdcour=c.cdcour where ");
		// Under P_RINJ only courses with no weekday are listed. Otherwise only courses for today's
		// weekday are listed, with cdyobi put into the SQL as a bare number.
		if (P_RINJ) {
			query.append("m.cdyobi is null");
		} else {
			query.append("m.cdyobi=").append(cdyobi);
		}
		c = db.rawQuery(query.toString(), null);
		if (c.getCount() > 0){
			listCours = new ArrayList<HashMap<String, Object>>();
			//先頭に空を挿入
			HashMap<String, Object> map3 = new HashMap<String, Object>();
			// This blank value must stay in step with the -99999 check in ErrorChk.
			map3.put("value", -99999);
			map3.put("text", "　");
			listCours.add(map3);
			//2つ目に0：営業所分を挿入
			HashMap<String, Object> map4 = new HashMap<String, Object>();
			map4.put("value", 0);
			map4.put("text", "営業所分(有価物)");
			listCours.add(map4);
			while (c.moveToNext()) {
				HashMap<String, Object> map5 = new HashMap<String, Object>();
				map5.put("value",c.getInt(0));
				// The coury name wins when present; the mcour name is used only when the join
				// found no coury row or its name is null.
				if (c.getString(c.getColumnIndex("nmcour1")) == null) {
					map5.put("text",c.getString(c.getColumnIndex("nmcour")));
				} else {
					map5.put("text",c.getString(c.getColumnIndex("nmcour1")));
				}
				listCours.add(map5);
			}
		    c.close();
		} else {
			listCours = new ArrayList<HashMap<String, Object>>();
			//先頭に空を挿入
			HashMap<String, Object> map3 = new HashMap<String, Object>();
			map3.put("value", -99999);
			map3.put("text", "　");
			listCours.add(map3);
			//2つ目に0：営業所分を挿入
			HashMap<String, Object> map4 = new HashMap<String, Object>();
			map4.put("value", 0);
			map4.put("text", "営業所分(有価物)");
			listCours.add(map4);
		}
	}

	// カンマ区切りのコードを分割
	private String[] splitCodes(String codes) {
		// A null code string gives an empty array rather than an exception, and placeholders(0)
		// then handles it.
		if (codes == null) {
			return new String[0];
		}
		// Commas alone split the string; a trailing comma adds no extra element because
		// String.split drops trailing empty strings.
		String[] parts = codes.split(",");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	// in句のプレースホルダを作成
	private String placeholders(int count) {
		// Returns "null" instead of an empty string, because "in()" is not valid SQL in SQLite
		// while "in(null)" is, and matches nothing.
		if (count == 0) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.toString();
	}

	/**
	 * The meter field starts highlighted, as the current entry. Its raw input type is TYPE_NULL,
	 * so no text input type is asked for, and a tap only highlights it again and strips
	 * separators.
	 */
	private void EditText_init(){
    	select_name.setText("メーター値入力");
		EditText ed = (EditText)ac.findViewById(R.id.ed_meter);
		// Keeps the field's original background in its tag before the highlight replaces it.
		ed.setTag(ed.getBackground());
		ed.setBackgroundResource(R.drawable.select_edittext);
		ed.setGravity(Gravity.NO_GRAVITY);
		ed.setRawInputType(InputType.TYPE_NULL);
    	ed.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			select_name.setText("メーター値入力");
				EditText ed = (EditText) v;
    			ed.setBackgroundResource(R.drawable.select_edittext);
    			ed.setHint("");
    			ed.setGravity(Gravity.NO_GRAVITY);
    			// Removes thousands separators so the field holds digits only, for example
    			// "12,345" becomes "12345". DB_Write strips commas again before parsing.
    			ed.setText(ed.getText().toString().replace(",", ""));
    		}
    	});

	}


    /**
     * bt_syuko1 validates and saves. bt_syuko2 finishes the activity without saving or setting a
     * result here.
     */
    private void Button_init(){
    	Button bt = (Button)ac.findViewById(R.id.bt_syuko1);
    	bt.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			// Disabled at once against a second tap. ErrorChk enables it again when input is
    			// rejected, and so does a failed save; on success the activity finishes.
    			v.setEnabled(false);
    			// ErrorChk returns true when there is an error, so only a false result leads to
    			// the save.
    			Boolean err = ErrorChk();
    			if (!err){
    				Tork();
    			}
    		}
    	});

    	Button bt1 = (Button)ac.findViewById(R.id.bt_syuko2);
    	bt1.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			//Activtyを終了
    			ac.finish();
    		}
    	});
    }

    // 入力エラー判定
    private Boolean ErrorChk(){
     	// Checks every field before showing anything, adding one line per problem, so a single
     	// dialog lists all errors at once.
     	String msg = "";
    	Boolean ret = false;

    	//車番選択チェック
    	Spinner sp = (Spinner)ac.findViewById(R.id.sp_syaryono);
		@SuppressWarnings("unchecked")
		HashMap<String,Object> syaryono = (HashMap<String,Object>)sp.getSelectedItem();
		// The car spinner's blank entry has value -1; any real car passes.
		if (syaryono.get("value").equals(-1)){
			msg += "車両番号を選択してください\n";
			ret = true;
		}

		//運転手選択チェック
    	Spinner sp1 = (Spinner)ac.findViewById(R.id.sp_untensyu);
		@SuppressWarnings("unchecked")
		HashMap<String,Object> untensyu = (HashMap<String,Object>)sp1.getSelectedItem();
		if (untensyu.get("value").equals(-1)){
			msg += "運転手を選択してください\n";
			ret = true;
		}

		//乗務員・副乗務員選択チェック
    	Spinner sp2 = (Spinner)ac.findViewById(R.id.sp_jyoumuin);
		@SuppressWarnings("unchecked")
		HashMap<String,Object> jyomin = (HashMap<String,Object>)sp2.getSelectedItem();
    	Spinner sp3 = (Spinner)ac.findViewById(R.id.sp_hukujyoumuin);
		@SuppressWarnings("unchecked")
		HashMap<String,Object> hukujyomin = (HashMap<String,Object>)sp3.getSelectedItem();
		// Crew rules apply only when a driver is chosen and at least one of crew or assistant crew
		// is set. For example, a blank driver, or a driver with both crew fields blank, skips this
		// block.
		if ((untensyu.get("value").equals(-1)) || (jyomin.get("value").equals(-1) && hukujyomin.get("value").equals(-1))){
			// なにもしない
		} else {
			if (jyomin.get("value").equals(-1) ){
				msg += "乗務員を選択してください\n";
				ret = true;
			} else if (hukujyomin.get("value").equals(-1) && untensyu.get("value").equals(jyomin.get("value"))){
				msg += "運転手、乗務員どちらかが不適切です\n";
				ret = true;
			} else {
				// All three are set, or the assistant is blank with a crew member different from
				// the driver, and each pair is checked for the same code. For example driver 5,
				// crew 7 and assistant 7 give only the crew/assistant message.
				if (untensyu.get("value").equals(jyomin.get("value"))){
					msg += "運転手、乗務員どちらかが不適切です\n";
					ret = true;
				}
				if (untensyu.get("value").equals(hukujyomin.get("value"))){
					msg += "運転手、副乗務員どちらかが不適切です\n";
					ret = true;
				}
				if (jyomin.get("value").equals(hukujyomin.get("value"))){
					msg += "乗務員、副乗務員どちらかが不適切です\n";
					ret = true;
				}
			}
		}

		//コース選択チェック
		Spinner sp4 = (Spinner)ac.findViewById(R.id.sp_cours);
		@SuppressWarnings("unchecked")
		HashMap<String,Object> cours = (HashMap<String,Object>)sp4.getSelectedItem();
		// -99999 is the blank course entry. The office entry, value 0, is a valid choice.
		if (cours.get("value").equals(-99999)){
			msg += "コースを選択してください\n";
			ret = true;
		}

		//メーター値入力チェック
		EditText ed = (EditText)ac.findViewById(R.id.ed_meter);
		// Only emptiness is checked; the format is left to DB_Write's parse.
		if (ed.getText().length() == 0){
			msg += "メーター値を入力してください\n";
			ret = true;
		}

		//エラーメッセージ表示
		if (ret){
			// Undoes the disable done in the click handler, so the user can fix the input and tap
			// again.
			Button bt = (Button)ac.findViewById(R.id.bt_syuko1);	//入力ボタン
			bt.setEnabled(true);

    		AlertDialog.Builder alt = new AlertDialog.Builder(ac);
    		alt.setTitle("エラー");
    		alt.setMessage(msg);
    		alt.setPositiveButton("OK",null);
    		alt.show();
		}
		// True means the input was rejected and the dialog has been shown.
		return ret;
    }

    //登録処理
    private void Tork(){
    	//非同期処理の実装
    	final Handler handler = new Handler();
		// Tork runs from a click handler, so the Handler above is tied to the UI thread. The
		// worker thread posts dialog work there and runs DB_Write itself.
		new Thread(new Runnable(){

			@Override
			public void run() {
               // The dialog is shown asynchronously, so DB_Write may start before it appears.
               handler.post(new Runnable(){
            	   @Override
            	   public void run(){
                       //処理待ちダイアログの表示
    					waitDialog = new ProgressDialog(ac);
    					waitDialog.setMessage("出庫データ登録中です。しばらくおまちください...");
    					waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    					waitDialog.setCancelable(false);
    					waitDialog.show();
                   }
                });
	               //データベースへ書き込み
	               final Boolean ok = DB_Write();

	               // Both runnables go to the same Handler in order, so the dialog's show always
	               // runs before this dismiss.
	               handler.post(new Runnable(){
	            	   @Override
	            	   public void run(){
	            		//処理待ちダイアログの終了
	            		waitDialog.dismiss();
	            		// A failed write keeps the screen and its entry, so the user can try again.
	            		if (ok == false){
	            			ac.findViewById(R.id.bt_syuko1).setEnabled(true);
	            			new AlertDialog.Builder(ac).setTitle("エラー").setMessage("出庫データを登録できませんでした").setPositiveButton("OK", null).show();
	            			return;
	            		}

	            		// 車両番号を結果として返す
	            		Intent intent = new Intent();
	            		// The value is the car code as text, set in DB_Write before the
	            		// transaction began.
	            		intent.putExtra("NOCARZ", _nocarz);
	            		ac.setResult(Activity.RESULT_OK, intent);

                		//Activtyを終了
            			ac.finish();
	            	   }
	               });
			}
		}).start();

    }

    /**
     * Identifies the saved shukko row by course, car number and departure time, so an update still
     * hits the original row after course or car is changed.
     */
    private class Key{
    	int cdcour;
    	int nocarz;
    	Date dyshuz;
    }

    /**
     * Reads the current selections and writes them in one transaction: it inserts or updates
     * shukko, touches mcnt or cours as needed, and may copy schedule rows into cours. Returns
     * false if anything inside the transaction throws, after logging the message.
     */
    private Boolean DB_Write(){
    	YcomLog.Logw(ac,"出庫入力","登録開始");
		Spinner sp = (Spinner)ac.findViewById(R.id.sp_syaryono);
		@SuppressWarnings("unchecked")
		HashMap<String,Object> syaryono = (HashMap<String,Object>)sp.getSelectedItem();
		Spinner sp1 = (Spinner)ac.findViewById(R.id.sp_untensyu);
		@SuppressWarnings("unchecked")
		HashMap<String,Object> untensyu = (HashMap<String,Object>)sp1.getSelectedItem();
		Spinner sp2 = (Spinner)ac.findViewById(R.id.sp_jyoumuin);
		@SuppressWarnings("unchecked")
		HashMap<String,Object> jyomin = (HashMap<String,Object>)sp2.getSelectedItem();
    	Spinner sp3 = (Spinner)ac.findViewById(R.id.sp_hukujyoumuin);
		@SuppressWarnings("unchecked")
		HashMap<String,Object> hukujyomin = (HashMap<String,Object>)sp3.getSelectedItem();
		Spinner sp4 = (Spinner)ac.findViewById(R.id.sp_cours);
		@SuppressWarnings("unchecked")
		HashMap<String,Object> cours = (HashMap<String,Object>)sp4.getSelectedItem();
		EditText ed = (EditText)ac.findViewById(R.id.ed_meter);
		// ErrorChk only checks that the text is not empty.
		String str = ed.getText().toString().replace(",", "").trim();
		// For example " 12,345 " becomes "12345" and then 12345.
		long meter = Long.valueOf(str);

		//結果として返す車両番号を保持
		_nocarz = String.valueOf(syaryono.get("value"));

		StringBuilder log = null; // 保存ログ
		// Everything from here to setTransactionSuccessful commits or rolls back together: the
		// shukko row, the mcnt update, the cours delete and every copied cours row.
		try {
	    	//トランザクション開始
	    	db.beginTransaction();
			SQLiteStatement sqstmt;
	    	// Insert mode binds ten values by position, so their order must match the shukko
	    	// table's column order.
	    	if (db_insert){
				// Positions 1, 2, 3, 5, 6, 7 and 8 are the columns DB_Read reads back at indexes
				// 0, 1, 2, 4, 5, 6 and 7.
				sqstmt = db.compileStatement("insert into shukko values(?,?,?,?,?,?,?,?,?,?)");
				sqstmt.bindLong(1, (int)cours.get("value"));
				sqstmt.bindLong(2, (int)syaryono.get("value"));
				// One Date is used for positions 3, 9 and 10, so all three get the same second.
				// Position 3 later becomes key.dyshuz when DB_Read parses it with the same
				// pattern.
				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sqstmt.bindString(3,sdf.format(date));
				sqstmt.bindString(4,cours.get("text").toString());
				sqstmt.bindLong(5, meter);
				sqstmt.bindLong(6, (int)untensyu.get("value"));
				sqstmt.bindLong(7, (int)jyomin.get("value"));
				sqstmt.bindLong(8, (int)hukujyomin.get("value"));
				sqstmt.bindString(9,sdf.format(date));
				sqstmt.bindString(10,sdf.format(date));
				sqstmt.executeInsert();
				log = new StringBuilder();
				log.append("【追加】 ");
				log.append("コースコード:").append(cours.get("value")).append(";");
				log.append("車両番号:").append(syaryono.get("value")).append(";");
				log.append("出庫日:").append(sdf.format(date)).append(";");
				log.append("コース名:").append(cours.get("text")).append(";");
				log.append("メーター値:").append(String.valueOf(meter)).append(";");
				log.append("運転手:").append(String.valueOf(untensyu.get("value"))).append(";");
				log.append("乗務員:").append(String.valueOf(jyomin.get("value"))).append(";");
				log.append("副乗務員:").append(String.valueOf(hukujyomin.get("value"))).append(";");
				YcomLog.Logw(ac,"出庫入力",log.toString());

				//mcnt更新
				StringBuilder sql = new StringBuilder();
				// Marks the shukko counter row in mcnt with the save time and sets cnt004 to 1,
				// inside the same transaction as the insert.
				sql.append("update mcnt set cnt003='").append(sdf.format(new Date())).append("',");
				sql.append("cnt004=1 ").append("where cnt001='shukko'");
				db.compileStatement(sql.toString()).executeUpdateDelete();
	    	}
	    	else{
	    		// Update mode builds the SQL by concatenation. Numeric codes are written bare, and
	    		// the only text value (the course name) is quoted.
	    		StringBuffer sb = new StringBuffer();
	    		sb.append("update shukko set ");
	    		sb.append("cdcour=").append(cours.get("value").toString()).append(",");
	    		sb.append("nocarz=").append(syaryono.get("value").toString()).append(",");
	    		// Doubling single quotes keeps a course name like O'Hara from ending the SQL
	    		// string literal early.
	    		sb.append("nmcour='").append(cours.get("text").toString().replace("'", "''")).append("',");
	    		sb.append("sumets=").append(meter).append(",");
	    		sb.append("cduntn=").append(untensyu.get("value").toString()).append(",");
	    		sb.append("cdsagy1=").append(jyomin.get("value").toString()).append(",");
	    		sb.append("cdsagy2=").append(hukujyomin.get("value").toString()).append(",");
	    		Date date = new Date();
	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    		sb.append("dyhenk='").append(sdf.format(date)).append("' ");
	    		// The WHERE clause uses the key loaded by DB_Read, not the new values, so changing
	    		// course or car rewrites the same row.
	    		sb.append("where cdcour=").append(key.cdcour);
	    		sb.append(" and nocarz=").append(key.nocarz);
	    		sb.append(" and dyshuz='").append(sdf.format(key.dyshuz)).append("'");
	    		db.compileStatement(sb.toString()).executeUpdateDelete();
		    	//コースが変わった時だけ入力済みデータを消去
		    	if (db_cour){
		    		// Only a real change of course empties cours. Re-saving with the same course
		    		// keeps rows already entered.
		    		if (cour != (int)cours.get("value")){
		    			sb.setLength(0);
		    			// Deletes every row in cours, not only rows of the old course.
		    			sb.append("delete from cours");
			    		db.compileStatement(sb.toString()).executeUpdateDelete();
		    		}
		    	}
		    	log = new StringBuilder();
				log.append("【変更】 ");
				log.append("コースコード:").append(cours.get("value")).append(";");
				log.append("車両番号:").append(syaryono.get("value")).append(";");
				log.append("出庫日:").append(sdf.format(key.dyshuz)).append(";");
				log.append("コース名:").append(cours.get("text")).append(";");
				log.append("メーター値:").append(String.valueOf(meter)).append(";");
				log.append("運転手:").append(String.valueOf(untensyu.get("value"))).append(";");
				log.append("乗務員:").append(String.valueOf(jyomin.get("value"))).append(";");
				log.append("副乗務員:").append(String.valueOf(hukujyomin.get("value"))).append(";");
				YcomLog.Logw(ac,"出庫入力",log.toString());

	    	}

	    	//コース予定入力
	    	if (db_cour) {

	    		// In insert mode cour is 0, so any course except the office entry starts a copy.
	    		// In update mode the copy runs only after a course change, right after the delete
	    		// above.
	    		if (cour != (int)cours.get("value")){
    	    		// Schedule rows (courym) for the course, in visit order, are the first source.
    	    		// Course-order rows (mcourjun) are used only when none exist.
    	    		Cursor c = db.rawQuery("select * from courym,coury where courym.idcour=coury.idcour and coury.cdcour="
    	    				+ cours.get("value").toString() + " order by nocour", null);
    	    		if (c.getCount() > 0){
    					// The new system's cours table has two more trailing columns, filled with
    					// literal zeros here, so the statement must match the table shape the app
    					// uses.
    					if (MyApplication.getIsNewSystem()) {
    						sqstmt = db.compileStatement("insert into cours values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,0,0)");
    					} else {
    						sqstmt = db.compileStatement("insert into cours values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0)");
    					}
	    				int i = 0;
	    		    	while (c.moveToNext()) {
	    		    		// Column 13 holds the week code. Rows whose code is not active in the
	    		    		// current week of the month are skipped entirely.
	    		    		RetWeek rt = GetSuWeek(c.getInt(13));
	    		    		if (rt.isOk){
	    		    	    	// 前の行の値が残らないようにする
	    		    	    	sqstmt.clearBindings();
	    		    	    	// i numbers only the rows actually written, so it runs 1, 2, 3
	    		    	    	// with no gaps for skipped rows.
	    		    	    	i++;
	    		    	    	sqstmt.bindLong(1, i);
	    		    	    	sqstmt.bindLong(2, c.getLong(2));
	    		    	    	sqstmt.bindLong(3, c.getLong(3));
	    		    	    	sqstmt.bindLong(4, c.getLong(4));
	    		    	    	sqstmt.bindLong(5, c.getLong(5));
	    		    	    	sqstmt.bindLong(6, c.getLong(6));
	    		    	    	// A null text column is simply not bound. After clearBindings that
	    		    	    	// position is NULL instead of the previous row's value.
	    		    	    	if (c.getString(7) != null) {
	    			    	    	sqstmt.bindString(7, c.getString(7));
	    		    	    	}
	    		    	    	if (c.getString(8) != null) {
	    			    	    	sqstmt.bindString(8, c.getString(8));
	    		    	    	}
	    		    	    	if (c.getString(9) != null) {
	    			    	    	sqstmt.bindString(9, c.getString(9));
	    		    	    	}
	    		    	    	sqstmt.bindLong(10, c.getLong(10));
	    		    	    	if (c.getString(11) != null) {
	    			    	    	sqstmt.bindString(11, c.getString(11));
	    		    	    	}
	    		    	    	sqstmt.bindLong(12, c.getLong(12));
	    		    	    	sqstmt.bindLong(13, c.getLong(13));
	    		    	    	sqstmt.bindLong(14, c.getLong(14));
	    		    	    	if (c.getString(15) != null) {
	    			    	    	sqstmt.bindString(15, c.getString(15));
	    		    	    	}
	    		    	    	if (c.getString(16) != null) {
	    			    	    	sqstmt.bindString(16, c.getString(16));
	    		    	    	}
	    		    	    	if (c.getString(17) != null) {
	    			    	    	sqstmt.bindString(17, c.getString(17));
	    		    	    	}
	    		    	    	if (c.getString(18) != null) {
	    			    	    	sqstmt.bindString(18, c.getString(18));
	    		    	    	}
	    		    	    	if (c.getString(19) != null) {
	    			    	    	sqstmt.bindString(19, c.getString(19));
	    		    	    	}
	    		    	    	sqstmt.bindLong(20, c.getLong(20));
	    		    	    	sqstmt.bindLong(21, c.getLong(21));
	    		    	    	// Position 22 is never bound and so is stored as NULL. Cursor
	    		    	    	// columns 22 and 23 shift to positions 23 and 24.
	    		    	    	sqstmt.bindLong(23, c.getLong(22));
	    		    	    	sqstmt.bindLong(24, c.getLong(23));
	    		    	    	sqstmt.execute();
	    		    	    	
	    		    	    	// ログ保存
	    		    	    	log = new StringBuilder();
	    		    	    	log.append("【コース予定より】 ");
	    		    	    	log.append("契約先コード:").append(c.getLong(6)).append(";");
	    		    	    	if (c.getString(7) != null) {
	    		    	    		log.append("取引先名:").append(c.getString(7)).append(";");
	    		    	    	} else {
	    		    	    		log.append("取引先名:").append("null").append(";");
	    		    	    	}
	    		    	    	log.append("商品コード:").append(c.getLong(10)).append(";");
	    		    	    	if (c.getString(11) != null) {
	    		    	    		log.append("商品名:").append(c.getString(11)).append(";");
	    		    	    	} else {
	    		    	    		log.append("商品名:").append("null").append(";");
	    		    	    	}
	    		    	    	if (c.getString(19) != null) {
	    		    	    		log.append("契約開始日:").append(c.getString(19)).append(";");
	    		    	    	} else {
	    		    	    		log.append("契約開始日:").append("null").append(";");
	    		    	    	}
	    		    	    	log.append("収集量報告:").append(c.getLong(20)).append(";");
	    		    	    	log.append("追加区分:").append(c.getLong(21)).append(";");
	    		    	    	YcomLog.Logw(ac,"出庫入力",log.toString());
	    		    		}
	    		    	}
    	    		} else {
						// Fallback source: course-order rows joined to the course master. Both
						// cursors are read by column index, so the column order of mcourjun
						// followed by mcour decides what lands where.
						c = db.rawQuery("select * from mcourjun,mcour where mcourjun.cdcour=mcour.cdcour and mcour.cdcour="
								+ cours.get("value").toString(), null);
						if (c.getCount() > 0) {
							// Under P_RINJ every course-order row is copied with no week filter,
							// using six extra bound columns in place of the system-dependent
							// zeros.
							if (P_RINJ) {
								//P_RINJ時の保存
								sqstmt = db.compileStatement("insert into cours values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,?,?,?,?,?,?)");
								// Numbering restarts at 1 for this source. Every position is bound
								// on each row (text columns use bindNull when empty), so nothing
								// carries over from the previous row without clearBindings.
								int i = 0;
								while (c.moveToNext()) {
									i++;
									sqstmt.bindLong(1, i);
									sqstmt.bindLong(2, c.getLong(0));
									sqstmt.bindLong(3, c.getLong(1));
									sqstmt.bindLong(4, c.getLong(2));
									sqstmt.bindLong(5, c.getLong(3));
									sqstmt.bindLong(6, c.getLong(4));
									if (c.getString(5) != null) {
										sqstmt.bindString(7, c.getString(5));
									} else {
										sqstmt.bindNull(7);
									}
									if (c.getString(6) != null) {
										sqstmt.bindString(8, c.getString(6));
									} else {
										sqstmt.bindNull(8);
									}
									if (c.getString(7) != null) {
										sqstmt.bindString(9, c.getString(7));
									} else {
										sqstmt.bindNull(9);
									}
									sqstmt.bindLong(10, c.getLong(8));

									if (c.getString(9) != null) {
										sqstmt.bindString(11, c.getString(9));
									} else {
										sqstmt.bindNull(11);
									}
									sqstmt.bindLong(12, c.getLong(10));
									sqstmt.bindLong(13, c.getLong(11));
									sqstmt.bindLong(14, c.getLong(12));
									if (c.getString(13) != null) {
										sqstmt.bindString(15, c.getString(13));
									} else {
										sqstmt.bindNull(15);
									}
									if (c.getString(14) != null) {
										sqstmt.bindString(16, c.getString(14));
									} else {
										sqstmt.bindNull(16);
									}
									if (c.getString(15) != null) {
										sqstmt.bindString(17, c.getString(15));
									} else {
										sqstmt.bindNull(17);
									}
									if (c.getString(16) != null) {
										sqstmt.bindString(18, c.getString(16));
									} else {
										sqstmt.bindNull(18);
									}
									if (c.getString(17) != null) {
										sqstmt.bindString(19, c.getString(17));
									} else {
										sqstmt.bindNull(19);
									}
									sqstmt.bindLong(20, c.getLong(18));
									sqstmt.bindLong(21, 0);
									// As in the schedule copy, position 22 stays unbound and NULL.
									// Position 21 is always 0 here, and the log below writes that
									// 0 too.
									sqstmt.bindLong(23, c.getLong(19));
									sqstmt.bindLong(24, c.getLong(20));
									sqstmt.bindLong(25, c.getLong(21));
									sqstmt.bindLong(26, c.getLong(22));
									// Positions 25 to 30 take cursor columns 21 to 26; the literal
									// 0 in the SQL sits in column 25 of the table, not among the
									// bound positions.
									sqstmt.bindLong(27, c.getLong(23));
									sqstmt.bindLong(28, c.getLong(24));
									sqstmt.bindLong(29, c.getLong(25));
									sqstmt.bindLong(30, c.getLong(26));
									sqstmt.execute();

									// ログ保存
									log = new StringBuilder();
									log.append("【コース順序より】 ");
									log.append("契約先コード:").append(c.getLong(4)).append(";");
									if (c.getString(5) != null) {
										log.append("取引先名:").append(c.getString(5)).append(";");
									} else {
										log.append("取引先名:").append("null").append(";");
									}
									log.append("商品コード:").append(c.getLong(8)).append(";");
									if (c.getString(9) != null) {
										log.append("商品名:").append(c.getString(9)).append(";");
									} else {
										log.append("商品名:").append("null").append(";");
									}
									if (c.getString(17) != null) {
										log.append("契約開始日:").append(c.getString(17)).append(";");
									} else {
										log.append("契約開始日:").append("null").append(";");
									}
									log.append("収集量報告:").append(c.getLong(18)).append(";");
									log.append("追加区分:").append(0).append(";");
									YcomLog.Logw(ac,"出庫入力",log.toString());
								}
							} else {
								// Without P_RINJ the course-order rows are week-filtered. The new
								// system binds two extra real-number columns, positions 25 and 26,
								// before the literal 0.
								if (MyApplication.getIsNewSystem()) {
									sqstmt = db.compileStatement("insert into cours values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0)");
								} else {
									sqstmt = db.compileStatement("insert into cours values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0)");
								}
								int i = 0;
								while (c.moveToNext()) {
									// The week code is column 11 here because mcourjun's layout
									// differs from the courym-coury join.
									RetWeek rt = GetSuWeek(c.getInt(11));
									if (rt.isOk){
										i++;
										sqstmt.bindLong(1, i);
										sqstmt.bindLong(2, c.getLong(0));
										sqstmt.bindLong(3, c.getLong(1));
										sqstmt.bindLong(4, c.getLong(2));
										sqstmt.bindLong(5, c.getLong(3));
										sqstmt.bindLong(6, c.getLong(4));
										if (c.getString(5) != null) {
											sqstmt.bindString(7, c.getString(5));
										} else {
											sqstmt.bindNull(7);
										}
										if (c.getString(6) != null) {
											sqstmt.bindString(8, c.getString(6));
										} else {
											sqstmt.bindNull(8);
										}
										if (c.getString(7) != null) {
											sqstmt.bindString(9, c.getString(7));
										} else {
											sqstmt.bindNull(9);
										}
										sqstmt.bindLong(10, c.getLong(8));

										if (c.getString(9) != null) {
											sqstmt.bindString(11, c.getString(9));
										} else {
											sqstmt.bindNull(11);
										}
										sqstmt.bindLong(12, c.getLong(10));
										sqstmt.bindLong(13, c.getLong(11));
										sqstmt.bindLong(14, c.getLong(12));
										if (c.getString(13) != null) {
											sqstmt.bindString(15, c.getString(13));
										} else {
											sqstmt.bindNull(15);
										}
										if (c.getString(14) != null) {
											sqstmt.bindString(16, c.getString(14));
										} else {
											sqstmt.bindNull(16);
										}
										if (c.getString(15) != null) {
											sqstmt.bindString(17, c.getString(15));
										} else {
											sqstmt.bindNull(17);
										}
										if (c.getString(16) != null) {
											sqstmt.bindString(18, c.getString(16));
										} else {
											sqstmt.bindNull(18);
										}
										if (c.getString(17) != null) {
											sqstmt.bindString(19, c.getString(17));
										} else {
											sqstmt.bindNull(19);
										}
										sqstmt.bindLong(20, c.getLong(18));
										sqstmt.bindLong(21, 0);
										sqstmt.bindLong(23, c.getLong(19));
										sqstmt.bindLong(24, c.getLong(20));
										// Cursor columns 23 and 24 are read as doubles only for
										// the new-system statement, which has positions 25 and 26.
										// The old statement has just 24 placeholders.
										if (MyApplication.getIsNewSystem()) {
											sqstmt.bindDouble(25,c.getDouble(23));
											sqstmt.bindDouble(26,c.getDouble(24));
										}
										sqstmt.execute();

										// ログ保存
										log = new StringBuilder();
										log.append("【コース順序より】 ");
										log.append("契約先コード:").append(c.getLong(4)).append(";");
										if (c.getString(5) != null) {
											log.append("取引先名:").append(c.getString(5)).append(";");
										} else {
											log.append("取引先名:").append("null").append(";");
										}
										log.append("商品コード:").append(c.getLong(8)).append(";");
										if (c.getString(9) != null) {
											log.append("商品名:").append(c.getString(9)).append(";");
										} else {
											log.append("商品名:").append("null").append(";");
										}
										if (c.getString(17) != null) {
											log.append("契約開始日:").append(c.getString(17)).append(";");
										} else {
											log.append("契約開始日:").append("null").append(";");
										}
										log.append("収集量報告:").append(c.getLong(18)).append(";");
										log.append("追加区分:").append(0).append(";");
										YcomLog.Logw(ac, "出庫入力", log.toString());
									}
								}
							}
						}
						c.close();
					}
					c.close();
				}
			}

	    	// endTransaction after setTransactionSuccessful commits. The finally block then finds
	    	// no open transaction and does nothing.
	    	db.setTransactionSuccessful();
	    	db.endTransaction();
    	} catch (Exception e){
    		YcomLog.Logw(ac,"出庫データ書き込み",e.getMessage());
    		// The finally block still runs after this return, so the open transaction is ended
    		// without being marked successful and all writes are rolled back.
    		return false;
    	} finally {
    		// Ends the transaction only when the commit path above did not reach its
    		// endTransaction.
    		if (db.inTransaction()) db.endTransaction();
    	}

    	YcomLog.Logw(ac,"出庫入力","登録終了");
    	return true;
    }


    // データベースから出庫情報を読み取る
    private void DB_Read(){
    	// Loads the first shukko row, if any, into the views and the key, then decides from shushu
    	// whether the course can still be changed. SQLite errors are shown as a toast and logged;
    	// the screen stays in whatever state was reached.
    	try {
    		Cursor c = db.query("shukko", null, null, null, null, null, null);
    		Spinner sp;
    		// Only the first row is used. With an empty table the screen stays in insert mode and
    		// every spinner keeps its blank first entry.
    		if (c.getCount() > 0) {
    		    	//更新
    				db_insert = false;
    				//データ設定
    		    	c.moveToNext();
    		    	//車両番号
    		    	int syaryo = c.getInt(1);
    				sp = (Spinner)ac.findViewById(R.id.sp_syaryono);
    				// Each loop picks the list entry whose value equals the stored code. If none
    				// matches, for example a car no longer in mcar, the spinner stays on its blank
    				// entry.
    				for (int index = 0;index < listCars.size();index++){
    					HashMap<String,Object> syaryono = listCars.get(index);
    					if (syaryono.get("value").equals(syaryo)){
    						sp.setSelection(index);
    						((SimpleAdapter)sp.getAdapter()).notifyDataSetChanged();
    						break;
    					}
    				}

    		    	//運転手
    		    	int unten = c.getInt(5);
    				sp = (Spinner)ac.findViewById(R.id.sp_untensyu);
    				for (int index = 0;index < listUntensyus.size();index++){
    					HashMap<String,Object> untensyu = listUntensyus.get(index);
    					if (untensyu.get("value").equals(unten)){
    						sp.setSelection(index);
    						((SimpleAdapter)sp.getAdapter()).notifyDataSetChanged();
    						break;
    					}
    				}

    				//乗務員
    		    	int jyo = c.getInt(6);
    				sp = (Spinner)ac.findViewById(R.id.sp_jyoumuin);
    				for (int index = 0;index < listJyomuins.size();index++){
						HashMap<String,Object> jyomuin = listJyomuins.get(index);
    					if (jyomuin.get("value").equals(jyo)){
    						sp.setSelection(index);
    						((SimpleAdapter)sp.getAdapter()).notifyDataSetChanged();
    						break;
    					}
    				}

    				//副乗務員
    		    	int hukujyo = c.getInt(7);
    				sp = (Spinner)ac.findViewById(R.id.sp_hukujyoumuin);

    				for (int index = 0;index < listHukujyomuins.size();index++){
    					HashMap<String,Object> hukujyomuin = listHukujyomuins.get(index);
    					if (hukujyomuin.get("value").equals(hukujyo)){
    						sp.setSelection(index);
    						((SimpleAdapter)sp.getAdapter()).notifyDataSetChanged();
    						break;
    					}
    				}

    				//コース
    		    	cour = c.getInt(0);
    				sp = (Spinner)ac.findViewById(R.id.sp_cours);
    				// cour, read just above, is later compared with the chosen course in DB_Write
    				// to detect a course change.
    				for (int index = 0;index < listCours.size();index++){
    					HashMap<String,Object> course = listCours.get(index);
    					if (course.get("value").equals(cour)){
    						sp.setSelection(index);
    						((SimpleAdapter)sp.getAdapter()).notifyDataSetChanged();
    						break;
    		            }
    		        }

    				//メーター値
    		    	long meta = c.getLong(4);
    				EditText ed = (EditText)ac.findViewById(R.id.ed_meter);
    				ed.setGravity(Gravity.NO_GRAVITY);
    				// Shows the meter as plain digits: the keypad already targets this field, and
    				// its 決定 parses the text as a number.
    				ed.setText(String.valueOf(meta));
    				// Columns 0, 1 and 2 are the same values the update's WHERE clause matches on.
    				key = new Key();
			    	key.cdcour = c.getInt(0);
			    	key.nocarz = c.getInt(1);
			    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    	try {
				    	// If the stored time does not parse, key.dyshuz stays null and the update
				    	// has no valid time to match.
				    	key.dyshuz = sdf.parse(c.getString(2));
					} catch (ParseException e) {
					}
    		}
    		c.close();

    		// When shushu already has the relevant rows, the course spinner is disabled and
    		// db_cour is false. DB_Write then neither clears nor refills cours.
    		sp = (Spinner)ac.findViewById(R.id.sp_cours);
			if (P_RINJ) {
	    		// Under P_RINJ only shushu rows with istumi=0 lock the course; other rows leave it
	    		// changeable.
	    		c = db.rawQuery("select * from shushu where istumi=0", null);
	    		if (c.getCount() > 0){
	    			db_cour = false;
					sp.setEnabled(false);
	    		}
	    		else{
	    			db_cour = true;
					sp.setEnabled(true);
	    		}
	    		c.close();
			} else {
	    		// Without P_RINJ any shushu row at all locks the course.
	    		c = db.query("shushu",null,null,null,null,null,null);
	    		if (c.getCount() > 0){
	    			db_cour = false;
					sp.setEnabled(false);
	    		}
	    		else{
	    			db_cour = true;
					sp.setEnabled(true);
	    		}
	    		c.close();
			}
    		} catch (SQLiteException e) {
    			// Any SQLiteException from the queries above lands here, including a failure
    			// partway through loading the saved row.
    			Toast.makeText(ac,e.getMessage(), Toast.LENGTH_LONG).show();
    			YcomLog.Logw(ac,"出庫データ読み込み",e.getMessage());
    		}
    }

    //週判定の結果（何週目か・最終週か・対象か）
    private class RetWeek{
    	/**
    	 * suWeek is the week of the month counted in 7-day blocks from day 1, lastWeek tells
    	 * whether the day falls in the month's last seven days, and isOk tells whether the given
    	 * week code is active today.
    	 */
    	int suWeek;
    	Boolean lastWeek;
    	boolean isOk;
    }

    //週チェック
    private RetWeek GetSuWeek(int cdshuz){
    	// Works from today's date only; cdshuz is the week code read from a schedule or
    	// course-order row, and the result decides whether DB_Write copies that row.
    	RetWeek ret = new RetWeek();
    	//現在の日付を取得
		Calendar cl = Calendar.getInstance();
		cl.setTime(new Date());
		int day = cl.getTime().getDate();
    	// Week 1 is days 1 to 7, week 2 days 8 to 14, and so on. For example day 15 gives
    	// ceil(15/7.0) = ceil(2.14) = 3, and days 29 to 31 give week 5.
    	ret.suWeek = (int)Math.ceil(day / 7.0);
		// True when fewer than seven days remain after today. In a 30-day month, day 24 gives 30 <
		// 31, so true, while day 23 gives 30 < 30, so false.
		if (cl.getActualMaximum(Calendar.DATE) < (day + 7)){
			ret.lastWeek = true;
		}else{
			ret.lastWeek = false;
		}

		// Only codes 1 to 12 set isOk; any other code leaves it false. Codes 2, 3, 9 and 10 never
		// match week 5.
		switch(cdshuz){
    	case 1 :	//毎週
			ret.isOk = true;
			break;
    	case 2 :	//隔週１
    		if ((ret.suWeek == 1) || (ret.suWeek == 3)){
    			ret.isOk = true;
    		}else{
    			ret.isOk = false;
    		}
    		break;
    	case 3 :	//隔週２
    		if ((ret.suWeek == 2) || (ret.suWeek == 4)){
    			ret.isOk = true;
    		}else{
    			ret.isOk = false;
    		}break;
    	case 4 :	//毎月１
    		if (ret.suWeek == 1){
    			ret.isOk = true;
    		}else{
    			ret.isOk = false;
    		}break;
    	case 5 :	//毎月２
    		if (ret.suWeek == 2){
    			ret.isOk = true;
    		}else{
    			ret.isOk = false;
    		}break;
    	case 6 :	//毎月３
    		if (ret.suWeek == 3){
    			ret.isOk = true;
    		}else{
    			ret.isOk = false;
    		}break;
    	case 7 :	//毎月４
    		if (ret.suWeek == 4){
    			ret.isOk = true;
    		}else{
    			ret.isOk = false;
    		}break;
    	// Uses lastWeek, not suWeek, so for example the 25th of a 31-day month (31 < 32) counts as
    	// the last week even though it is week 4.
    	case 8 :	//毎月末
    		if (ret.lastWeek){
    			ret.isOk = true;
    		}else{
    			ret.isOk = false;
    		}break;
    	case 9 :	//１，２週目
    		if ((ret.suWeek == 1) || (ret.suWeek == 2)){
    			ret.isOk = true;
    		}else{
    			ret.isOk = false;
    		}break;
    	case 10 :	//３，４週目
    		if ((ret.suWeek == 3) || (ret.suWeek == 4)){
    			ret.isOk = true;
    		}else{
    			ret.isOk = false;
    		}break;
    	case 11 :	//１，３，５週目
			// Week 5 exists only from day 29 on, so in a 28-day February code 11 behaves like
			// weeks 1 and 3.
			if ((ret.suWeek == 1) || (ret.suWeek == 3) || (ret.suWeek == 5)){
				ret.isOk = true;
			}else{
				ret.isOk = false;
			}
			break;
    	case 12 :	//１，３，末週目
			// A day can satisfy both rules; for example day 17 of a 23-day span never happens, but
			// day 21 of a 28-day February is week 3 and also the last week, and either one is
			// enough.
			if ((ret.suWeek == 1) || (ret.suWeek == 3) || (ret.lastWeek)){
				ret.isOk = true;
			}else{
				ret.isOk = false;
			}
			break;

    	}
    	return ret;
    }

}
