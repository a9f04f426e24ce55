/*
 * Records a disposal entry: the user picks a disposal site and a collected item from two spinners
 * filled from the mshobj and mkais tables and enters a processed quantity. Saving inserts or
 * updates a shobn row and stamps the matching shushu rows with the same timestamp. The boolean
 * preference isrinj, read once in onCreate, picks the layout and the mode. In one mode the item
 * spinner shows the count and total of undisposed shushu quantities; in the other a list of shushu
 * rows with a quantity field per row is shown and written back row by row. onStart opens the
 * database and wires the widgets; sinki resets the form for a new entry, and henkou loads an
 * existing one and sets UPDATE and update_key so the next save updates instead of inserting.
 * Saving runs ErrorChk, then Tork, which calls DB_Write on a worker thread inside one transaction,
 * and the fragment shares state with the hosting activity through its lv, adapter, position, kg_ed
 * and nmtani members.
 */
package jp.co.dradetec.android004;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * ■処分登録用クラス
 */

public class ShobnFragment extends Fragment {
    /**
     * Hosting activity, cast in onCreate; it holds the list view, adapter, selected row position,
     * selected field and unit label that this fragment writes into.
     */
    private ShobnMainActivity ac;
	/**
	 * Writable database opened in each onStart and used by every query and write in this class.
	 */
	private SQLiteDatabase db;
	/**
	 * Disposal-site spinner entries: maps with an Integer "value" (-1 for the blank first entry)
	 * and a "text" label.
	 */
	private ArrayList<HashMap<String, Object>> listSyobnjyo;
	/**
	 * Collected-item spinner entries; besides value and text, an entry may carry count, msg, total
	 * and dyshuz, which DB_Write reads from the selected entry.
	 */
	private ArrayList<HashMap<String, Object>> listKaisyu;
	/**
	 * Map passed to henkou; its dyshob, nocarz, cdshob and cdkais values locate the shobn row and
	 * its shushu rows while UPDATE is true.
	 */
	private HashMap<String,Object> update_key;
	private TextView select_name;
	private TextView tv_msg;
	private Boolean UPDATE=false;					// true=変更用 false=新規用
	private String input_text;
	private ProgressDialog waitDialog;
	/**
	 * Backing list of the row adapter in the isrinj mode; ShushuList clears and refills it in
	 * place, so the adapter bound to it sees the change after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String,Object>> listshushu;
	private boolean P_RINJ=false;					// true=臨時  false=通常
	/**
	 * Row quantity field last selected in the list, kept so that its highlight can be removed when
	 * another field is chosen.
	 */
	public EditText sv_ed=null;
	/**
	 * Background of a freshly built EditText, used to restore the unselected look on fields that
	 * had the select_edittext highlight.
	 */
	private Drawable ed_back=null;
	/**
	 * Unit label chosen in ShushuList from kbtani; empty until then.
	 */
	private String nmtani="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // The mode is read here, before onCreateView, because that method picks the layout from
	    // it.
	    ac = (ShobnMainActivity)getActivity();
	    SharedPreferences Prefs = PreferenceManager.getDefaultSharedPreferences(ac);
	    P_RINJ = Prefs.getBoolean("isrinj", false);
	    // A throwaway EditText supplies the platform's default field background for ed_back.
	    EditText ed = new EditText(ac);
		ed_back = ed.getBackground();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if(P_RINJ){
			return inflater.inflate(R.layout.fragment_rinji_shobn, container, false);
		}
		else{
			return inflater.inflate(R.layout.fragment_shobn, container, false);	
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		YcomLog.Logw(ac, "処分場", "開始");
	    // The database must be open before Spinner_init, because CreateList queries it to build
	    // both spinner lists.
	    DBHelper dbHelper = new DBHelper(ac);
	    db = dbHelper.getWritableDatabase();

	    // select_name has to be looked up before EditText_init, which writes its label at once.
	    select_name=(TextView)ac.findViewById(R.id.tv_selecter_name);
	    tv_msg=(TextView)ac.findViewById(R.id.tv_shobn_msg);
	    Spinner_init();
	    EditText_init();
	    Button_init();
	    
	    // In the isrinj mode a row adapter is bound here; ShushuList, called from the spinner
	    // listeners set in Spinner_init, fills listshushu and refreshes this same adapter.
	    if(P_RINJ){
	    	listshushu=new ArrayList<HashMap<String,Object>>();
			ac.lv=(ListView)ac.findViewById(R.id.lv_shobn_list);
			ac.adapter=new SimpleAdapter(ac,listshushu,R.layout.rinji_shobn_item,new String[]{"nmkeis","m3","kg"}, new int[]{R.id.tv_shobn_nmkeis,R.id.tv_shobn_m3,R.id.ed_shobn_kg}){
				HashMap<String, Object> item;
				ListView lv=null;
				ViewHolder vh=null;
				// Rows reuse their views through ViewHolder; the quantity field's tag is reset to
				// the current position on every bind, so its click handler knows which row it
				// belongs to.
				public View getView(final int position, View convertView, final ViewGroup parent) {
					TextView tv_kei,tv_m3;
					final EditText ed_kg;
					lv=(ListView)parent;
					item=(HashMap<String, Object>)getItem(position);
					if (convertView == null) {
						LayoutInflater inflater = (LayoutInflater)(ShobnFragment.this.ac.
								getSystemService(Context.LAYOUT_INFLATER_SERVICE));
						convertView = inflater.inflate(R.layout.rinji_shobn_item, null);
						tv_kei=(TextView)convertView.findViewById(R.id.tv_shobn_nmkeis);
						tv_m3=(TextView)convertView.findViewById(R.id.tv_shobn_m3);
						ed_kg=(EditText)convertView.findViewById(R.id.ed_shobn_kg);
						// With a null raw input type no soft keyboard opens for the field; a click
						// only marks it as the target in ac.position and ac.kg_ed.
						ed_kg.setRawInputType(InputType.TYPE_NULL);
						ed_kg.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The previously selected field (sv_ed) gets its plain look back,
								// this one is highlighted, commas are stripped for editing
								// ("1,234.5" becomes "1234.5"), and the processing-quantity field
								// is shown unselected.
								int pos=(Integer)v.getTag();
								if(sv_ed!=null){
									sv_ed.setBackgroundDrawable(ed_back);
									sv_ed.setGravity(Gravity.CENTER_HORIZONTAL);
								}
								select_name.setText(ac.nmtani+"入力");
								EditText ed=(EditText)v;
								ed.setBackgroundResource(R.drawable.select_edittext);
								ed.setHint("");
								ed.setGravity(Gravity.NO_GRAVITY);
								ed.setText(ed.getText().toString().replace(",", ""));
								ac.position=pos;
								ac.kg_ed=ed;
								sv_ed=ed;
								EditText ed1=(EditText)ac.findViewById(R.id.ed_shobn_syori);
								ed1.setBackgroundDrawable(ed_back);
								ed1.setGravity(Gravity.CENTER_HORIZONTAL);
							}
						});
						vh=new ViewHolder();
						vh.nmkeis=tv_kei;
						vh.m3=tv_m3;
						vh.kg=ed_kg;
						convertView.setTag(vh);
					}
					else{
						vh=(ViewHolder)convertView.getTag();
					}
					// The highlight follows ac.position rather than the recycled view, so a view
					// reused for another row loses the highlight.
					vh.kg.setTag(position);
					if(position==ac.position){
						vh.kg.setBackgroundResource(R.drawable.select_edittext);
						vh.kg.setGravity(Gravity.NO_GRAVITY);
					}
					else{
						vh.kg.setBackgroundDrawable(ed_back);
						vh.kg.setGravity(Gravity.CENTER_HORIZONTAL);
					}
					
					if(item!=null){
						// Both columns use "#,##0.##": "1234.567" shows as "1,234.57", and an
						// empty or zero value formats to "0", which is shown as blank.
						DecimalFormat f=new DecimalFormat("#,##0.##"); 
						DecimalFormat f1=new DecimalFormat("#,##0.##"); 
						vh.nmkeis.setText(item.get("nmkeis").toString());
						String str=f.format(Double.valueOf(item.get("m3").toString().isEmpty()?"0":item.get("m3").toString()));
						vh.m3.setText(str.equals("0")?"":str);
						str=f1.format(Double.valueOf(item.get("kg").toString().isEmpty()?"0":item.get("kg").toString()));
						vh.kg.setText(str.equals("0")?"":str);
					}
					return convertView;
				}
				class ViewHolder{
					TextView nmkeis;
					TextView m3;
					EditText kg;
				}
			};
			ac.lv.setAdapter(ac.adapter);

	    }
	}

	@Override
	public void onStop() {
		super.onStop();
		YcomLog.Logw(ac, "処分場", "終了");
	}

	//
	// スピナー設定
	//
	private void Spinner_init(){
		// CreateList must run first; the two adapters wrap listSyobnjyo and listKaisyu directly,
		// so the in-place rebuilds in sinki and henkou show up after notifyDataSetChanged.
		CreateList();
		SimpleAdapter adapter = new SimpleAdapter(ac, listSyobnjyo,
				R.layout.spinner, new String[]{"text"}, new int[]{android.R.id.text1});
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		Spinner sp=(Spinner)ac.findViewById(R.id.sp_shobn_name);
		sp.setAdapter(adapter);
		// In the isrinj mode a change on either spinner rebuilds the row list for the new site and
		// item pair.
		sp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
				if(P_RINJ){
					ShushuList();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				;
			}
		});
		adapter = new SimpleAdapter(ac, listKaisyu,
				R.layout.spinner, new String[]{"text"}, new int[]{android.R.id.text1});
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		sp=(Spinner)ac.findViewById(R.id.sp_shobn_kaisyuhin);
		sp.setAdapter(adapter);
		sp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
				Spinner sp = (Spinner) parent;
				if(P_RINJ){
					ShushuList();
				}
				else{
					HashMap<String, Object> item=(HashMap<String, Object>)sp.getSelectedItem();
					if(item.get("count")!=null){
						int kensyu=(Integer)item.get("count");
					}
					if(item.get("msg")!=null){
						int msg=(Integer)item.get("msg");
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				;
			}
		});
	}
	
	
	//
	// スピナーリスト作成
	//
	private void CreateList(){
		Cursor c;
		
		// 処分場
		listSyobnjyo=new ArrayList<HashMap<String,Object>>();
		HashMap<String,Object> item;
		item=new HashMap<String,Object>();
		item.put("value",-1);		// DBから取得したIDをセットする（選択無しの場合は-1にする）
		item.put("text", " ");			// DBから取得した項目名をセットする
		listSyobnjyo.add(item);
		// Column 0 of each table is taken as the ID and column 1 as the label, so these queries
		// depend on the tables' column order.
		c = db.rawQuery("select * from mshobj",null);
		if(c.getCount()>0){
			while(c.moveToNext()){
				item=new HashMap<String,Object>();
				item.put("value",c.getInt(0));
				item.put("text", c.getString(1));
				listSyobnjyo.add(item);
			}
		}
		c.close();
		
		// 回収品目
		listKaisyu=new ArrayList<HashMap<String,Object>>();
		item=new HashMap<String,Object>();
		item.put("value",-1);		// DBから取得したIDをセットする（選択無しの場合は-1にする）
		item.put("text", " ");			// DBから取得した項目名をセットする
		listKaisyu.add(item);
		c = db.rawQuery("select * from mkais",null);
		if(c.getCount()>0){
			while(c.moveToNext()){
				item=new HashMap<String,Object>();
				item.put("value",c.getInt(0));
				item.put("text", c.getString(1));
				listKaisyu.add(item);
			}
		}
		c.close();

		// 回収品目ごとに未処分の収集量を集計する
		if(!P_RINJ){
			// Each entry, the blank one included, is queried by its value; an item with no mhin
			// rows keeps only value and text, and DB_Write then treats its count, msg and total as
			// 0.
			int i;
			ArrayList<HashMap<String, Object>> mapmsg=new ArrayList<HashMap<String,Object>>();
			for(i=0;i<listKaisyu.size();i++){
				int count = 0,countmsg=0;
				String dyshuz="";
				BigDecimal total=new BigDecimal(0);
				BigDecimal totalmsg=new BigDecimal(0);
				item=listKaisyu.get(i);
				StringBuilder ins=new StringBuilder();
				// The item's product codes are joined as a comma list for the IN clause below; for
				// example, codes 3 and 7 give "3,7" once the trailing comma is removed.
				c=db.rawQuery("select cdhinz from mhin where cdkais=?", new String[]{item.get("value").toString()});
				if(c.getCount()>0){
					while(c.moveToNext()){
						ins.append(Integer.toString(c.getInt(0))).append(",");
					}
				}
				c.close();
				if(ins.length()>0){
					ins.deleteCharAt(ins.length()-1);
					// Only undisposed rows with a positive quantity are summed; the cours.support
					// condition sits in WHERE, so rows with no matching cours row drop out too,
					// since a comparison with NULL is not true.
					StringBuilder sql=new StringBuilder();
					sql.append("select shushu.sushuz,cours.kbmsg,shushu.dyshuz from shushu ");
					sql.append("left outer join cours ");
					sql.append("on shushu.nokeiy=cours.nokeiy and shushu.nokeiya=cours.nokeiya and shushu.dyshuz=cours.dyshuz ");
					sql.append("where shushu.cdhinz in(");
					sql.append(ins.toString()).append(") ");
					sql.append("and shushu.dyshobn is null");
					sql.append(" and cours.support!=1");
					sql.append(" and shushu.sushuz>0");
					c=db.rawQuery(sql.toString(),null);
					if(c.getCount()>0){
						while(c.moveToNext()){
							// Rows whose cours.kbmsg is 1 are summed apart from the others, and
							// dyshuz keeps the date of the last such row, which DB_Write later
							// uses to limit the stamping.
							if(c.getInt(1)==1){
								if(c.getDouble(0)!=-1){
									totalmsg=totalmsg.add(BigDecimal.valueOf(c.getDouble(0)));
								}
								dyshuz=c.getString(2);
								countmsg++;
							}
							else{
								total=total.add(BigDecimal.valueOf(c.getDouble(0)));
								count++;
							}
						}
						if(countmsg>0){
							// Flagged rows get their own entry with the same value as the regular
							// one, carrying the flagged count and total.
							HashMap<String,Object> _map=new HashMap<String,Object>();
							_map.put("value",item.get("value"));
							_map.put("text", "単_"+item.get("text")+" : "+totalmsg);
							_map.put("count", countmsg);
							_map.put("msg", 1);
							_map.put("dyshuz", dyshuz);
							_map.put("total", totalmsg.doubleValue());
							mapmsg.add(_map);
						}
			
						// Summing as BigDecimal keeps the label exact: quantities 10.0 and 2.5
						// give "name : 12.5", and with no regular rows the label ends in " : 0.0".
						if(count>0){
							item.put("count", count);
							item.put("msg", 0);
							item.put("total", total.doubleValue());
							item.put("text", item.get("text")+" : "+total);
						}
						else{
							item.put("count", 0);
							item.put("msg", 0);
							item.put("total", 0d);
							item.put("text", item.get("text")+" : 0.0");
						}
					}
					else{
						// 件数ゼロ
						item.put("count", 0);
						item.put("msg", 0);
						item.put("total", 0d);
						item.put("text", item.get("text")+" : 0.0");
					}
					c.close();
				}
			}
			// Each flagged entry is copied and inserted at index 1, right after the blank entry,
			// so the flagged entries end up in reverse order: mapmsg [A, B] yields [blank, B, A,
			// regular entries].
			for(i=0;i<mapmsg.size();i++){
				item=mapmsg.get(i);
				HashMap<String,Object>_map=new HashMap<String,Object>();
				_map.put("value",item.get("value"));
				_map.put("text", item.get("text"));
				_map.put("count", item.get("count"));
				_map.put("msg", item.get("msg"));
				_map.put("dyshuz", item.get("dyshuz"));
				_map.put("total", item.get("total"));
				listKaisyu.add(1, _map);
			}
		}
	}
	
	/**
	 * Rebuilds the isrinj-mode row list for the selected site and item and sets the unit label;
	 * ac.position is reset to -1 so no row stays selected, and if either spinner is on its blank
	 * entry the list is only emptied.
	 */
	private void ShushuList(){
		Cursor c;
		String sql;
		HashMap<String, Object> shob_item,hin_item;
		Spinner shob=(Spinner)ac.findViewById(R.id.sp_shobn_name);
		Spinner hin=(Spinner)ac.findViewById(R.id.sp_shobn_kaisyuhin);
		TextView tv;
		shob_item=(HashMap<String, Object>)shob.getSelectedItem();
		hin_item=(HashMap<String, Object>)hin.getSelectedItem();
		listshushu.clear();
		ac.position=-1;
		if(!shob_item.get("value").equals(-1) && !hin_item.get("value").equals(-1)){
			HashMap<String, Object> h;
			int nocarz=0,tani=0;

			// When shukko has several rows, the last one read supplies nocarz; when it has none,
			// nocarz stays 0.
			c=db.rawQuery("select nocarz from shukko",null);
			if(c.getCount()>0){
				while(c.moveToNext()){
					nocarz=c.getInt(0);
				}
			}
			c.close();
			// A row must belong to the car and to the chosen site or site 0, its product must
			// belong to the chosen item in mhin, and it must be matched either by mcourjun or by
			// both rinj and rinjmei.
			sql="select "+
				"*,"+
				"m.isrinji as isrinj "+
				"from shushu m "+
				"left join mcourjun s1 on m.cdcour=s1.cdcour and m.nocour=s1.nocour "+
				"left join mhin s2 on m.cdhinz=s2.cdhinz "+
				"left join rinj s3 on m.isrinji=1 and s3.norinj=m.nokeiy "+
				"left join rinjmei s4 on m.isrinji=1 and s4.norinj=m.nokeiy and s4.norinm=m.nokeiya "+
				"where "+
				"m.nocarz="+nocarz+" "+
				"and (m.cdshob="+shob_item.get("value")+" or m.cdshob=0) "+
				"and ((m.isrinji==1 and s2.cdkais="+hin_item.get("value")+") or (m.isrinji=0 and s2.cdkais="+hin_item.get("value")+")) "+
				"and (s1.cdcour is not null or (s3.norinj is not null and s4.norinj is not null))";
			c=db.rawQuery(sql,null);
			if(c.getCount()>0){
				while(c.moveToNext()){
					h=new HashMap<String, Object>();
					// The name shown for rows with isrinj=1 is the nmirai column when set,
					// otherwise nmsya1s.
					if(c.isNull(c.getColumnIndex("isrinj"))==false && c.getInt(c.getColumnIndex("isrinj"))==1){
						if(c.isNull(c.getColumnIndex("nmirai"))){
							h.put("nmkeis", c.getString(c.getColumnIndex("nmsya1s")));
						}
						else{
							h.put("nmkeis", c.getString(c.getColumnIndex("nmirai")));
						}
					}
					else{
						// 通常処分
						h.put("nmkeis", c.getString(c.getColumnIndex("nmsya1s")));
					}
					h.put("m3", c.getString(c.getColumnIndex("shushu3")));
					// A stored quantity of "0" is kept as blank, so the field shows empty and
					// DB_Write skips the row.
					h.put("kg", c.getString(c.getColumnIndex("sushuz")).equals("0")?"":c.getString(c.getColumnIndex("sushuz")));
					// The first three result columns come from shushu, listed first in the join;
					// they are kept as the keys DB_Write uses to update exactly this row.
					h.put("nokeiy", c.getString(0));
					h.put("nokeiya", c.getString(1));
					h.put("dyshuz", c.getString(2));
					h.put("dyshobn", c.getString(c.getColumnIndexOrThrow("dyshobn")));
					listshushu.add(h);
					// tani ends as the last non-null kbtani read, or stays 0 if there is none.
					if(c.isNull(c.getColumnIndex("kbtani"))==false){
						tani=c.getInt(c.getColumnIndex("kbtani"));
					}
				}
			}
			c.close();
			// Codes 1 and 2 and any code not listed, 0 included, give "kg"; for example, 15 gives
			// "t".
			switch (tani) {
			case 1:
				nmtani="kg";
				break;
			case 2:
				nmtani="kg";
				break;
			case 3:
				nmtani="箱";
				break;
			case 4:
				nmtani="式";
				break;
			case 5:
				nmtani="回";
				break;
			case 6:
				nmtani="台";
				break;
			case 7:
				nmtani="脚";
				break;
			case 8:
				nmtani="人";
				break;
			case 9:
				nmtani="個";
				break;
			case 10:
				nmtani="袋";
				break;
			case 11:
				nmtani="日";
				break;
			case 12:
				nmtani="月";
				break;
			case 13:
				nmtani="枚";
				break;
			case 14:
				nmtani="ヶ";
				break;
			case 15:
				nmtani="t";
				break;
			case 16:
				nmtani="本";
				break;
			case 17:
				nmtani="件";
				break;
			case 18:
				nmtani="店";
				break;
			case 19:
				nmtani="㎡";
				break;
			default:
				nmtani="kg";
				break;
			}
			ac.nmtani=nmtani;
			tv=(TextView)ac.findViewById(R.id.tv_shobn_kgh);
			tv.setText(nmtani);
		}
		// This runs in both branches, so an emptied list is redrawn as well.
		ac.adapter.notifyDataSetChanged();
	}

	//
	// EditText初期設定
	//
	private void EditText_init(){
		// The processing-quantity field starts highlighted as the default input target.
		select_name.setText("処理量入力");
		EditText ed=(EditText)ac.findViewById(R.id.ed_shobn_syori);
		ed.setTag(ed.getBackground());
		ed.setBackgroundResource(R.drawable.select_edittext);
		ed.setGravity(Gravity.NO_GRAVITY);
		ed.setRawInputType(InputType.TYPE_NULL);
		ed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				select_name.setText("処理量入力");
				EditText ed=(EditText)v;
				ed.setBackgroundResource(R.drawable.select_edittext);
				ed.setHint("");
				ed.setGravity(Gravity.NO_GRAVITY);
				ed.setText(ed.getText().toString().replace(",", ""));
				if(sv_ed!=null){
					sv_ed.setBackgroundDrawable(ed_back);
					sv_ed.setGravity(Gravity.CENTER_HORIZONTAL);
					sv_ed=null;
					ac.position=-1;
				}
			}
		});
		ed.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				// Every text change, including the clear in sinki, calls ac.Zansu in the isrinj
				// mode.
				if(P_RINJ){
					ac.Zansu();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {}
		});
		if(!P_RINJ){
			EditText ed1=(EditText)ac.findViewById(R.id.ed_shobn_bikou);
			ed1.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// findViewById on the clicked view returns the view itself, since it carries
					// that ID, so the dialog edits the remarks field.
					InputDialog((EditText)v.findViewById(R.id.ed_shobn_bikou));	
				}
			});
		}
	}
	
	//
	// Button初期設定
	//
	private void Button_init(){
		Button bt=(Button)ac.findViewById(R.id.bt_shobn1);
		bt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Disabled at once so a second tap cannot start another write. ErrorChk re-enables
				// it on a validation error, and Tork on a failed write; after a write the activity
				// finishes.
				v.setEnabled(false);
				if(!ErrorChk().booleanValue()){
		    		Tork();
				}
			}
		});
		// The second button closes the activity without saving.
		Button bt1=(Button)ac.findViewById(R.id.bt_shobn2);
		bt1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ac.finish();
			}
		});
	}
	
	//
	// 入力ダイアログ
	//
	private void InputDialog(EditText p_ed){
		
		// Modal remarks editor: the field's text is copied in, OK copies the edited text back to
		// p_ed and closes, and the other button closes without change; setCancelable(false) blocks
		// dismissal by the back key.
		final Dialog input=new Dialog(ac);
		input.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		input.setContentView(R.layout.input_dialog);
		input.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.input_title_dialog);
		input.setCancelable(false);
		((TextView)input.findViewById(R.id.title)).setText("備考入力");
		((TextView)input.findViewById(R.id.tv_input_title)).setText("備考");
		final EditText ed=(EditText)input.findViewById(R.id.ed_input);
		ed.setText(p_ed.getText());
		Button bt=(Button)input.findViewById(R.id.button1);
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				input.dismiss();
				p_ed.setText(ed.getText().toString());
			}
		});
		bt=(Button)input.findViewById(R.id.button2);
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				input.dismiss();
			}
		});
		input.show();
	}
	
	private void Tork(){
		// The Handler is bound to the calling thread, the UI thread when reached from the save
		// button, so the posted blocks run there and may touch views.
		final Handler handler=new Handler();
		Thread thread;
		Runnable r;
		
		r=new Runnable(){
			@Override
			public void run() {
				// The dialog is shown through a post because this code runs on the worker thread;
				// both posts go through the same handler in order, so the dismiss below always
				// runs after waitDialog is set.
				handler.post(new Runnable(){
					@Override
					public void run() {
						waitDialog=new ProgressDialog(ac);
						waitDialog.setMessage("処分データ登録中です。しばらくおまちください...");
						waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						waitDialog.setCancelable(false);
						waitDialog.show();
					}
				});
				// DB_Write runs on the worker thread and catches its own exceptions. The
				// activity finishes only if the write succeeded; otherwise the error is shown.
				final boolean ok=DB_Write();
				handler.post(new Runnable(){
					@Override
					public void run() {
						waitDialog.dismiss();
						if(ok){
							ac.finish();
						}
						else{
							ac.findViewById(R.id.bt_shobn1).setEnabled(true);
							AlertDialog.Builder alt=new AlertDialog.Builder(ac);
							alt.setTitle("エラー");
							alt.setMessage("処分データの登録に失敗しました");
							alt.setPositiveButton("OK",null);
							alt.show();
						}
					}
				});
			}
		};
		thread=new Thread(r);
		thread.start();
	}
	
	//
	// 処分 新規・更新
	//
	private boolean DB_Write(){
		YcomLog.Logw(ac, "処分場", "登録開始");
		int nocarz=0,cdshob,tumioki=0;
		String sql,nmbiko="",dyshuz="";
		StringBuilder ins;
		Cursor c;
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date=new Date();

		HashMap<String, Object> map = (HashMap<String, Object>)((Spinner)ac.findViewById(R.id.sp_shobn_name)).getSelectedItem();
		// Values come from the selected spinner maps; count, total, msg and dyshuz may be absent,
		// and then they default to 0 or an empty string.
		cdshob = (Integer)map.get("value");		
		map = (HashMap<String, Object>)((Spinner)ac.findViewById(R.id.sp_shobn_kaisyuhin)).getSelectedItem();
		int cdkais = (Integer)map.get("value");
		double sushus=map.get("total")!=null?(Double)map.get("total"):0d;
		int sukens=map.get("count")!=null?(Integer)map.get("count"):0;
		int kbmsg=map.get("msg")!=null?(Integer)map.get("msg"):0;
		if(map.get("dyshuz")!=null){
			dyshuz=(String)map.get("dyshuz");
		}
		// Commas are stripped before parsing, so "1,234.5" gives 1234.5; ErrorChk has already
		// required non-empty text.
		double sushor=Double.valueOf(((EditText)ac.findViewById(R.id.ed_shobn_syori)).getText().toString().replace(",", "").trim());
		if(!P_RINJ){
			tumioki = ((CheckBox)ac.findViewById(R.id.ck_shobn_tumioki)).isChecked() ? 1 : 0;
			nmbiko=((EditText)ac.findViewById(R.id.ed_shobn_bikou)).getText().toString();
		}


		// As in ShushuList, the last shukko row supplies nocarz, and it stays 0 when the table is
		// empty.
		c=db.rawQuery("select nocarz from shukko",null);
		if(c.getCount()>0){
			while(c.moveToNext()){	nocarz=c.getInt(0);	}
		}
		c.close();
		
		// All writes share one transaction: if any statement throws, the catch returns false and
		// finally ends the transaction without marking it successful, so nothing is kept.
		try {
			db.beginTransaction();

			if(!UPDATE){
				ins=new StringBuilder();
				c=db.rawQuery("select cdhinz from mhin where cdkais=?", new String[]{Integer.toString(cdkais)});
				if(c.getCount()>0){
					while(c.moveToNext()){
						ins.append(c.getInt(0)).append(",");
					}
				}
				c.close();
				if(ins.length()>0){	ins.deleteCharAt(ins.length()-1);	}

				SQLiteStatement sqstmt;
				StringBuilder sql1=new StringBuilder();
				// Values follow the shobn column order, and only the remarks text is bound as a
				// parameter; the same timestamp also goes into dyshobn of the stamped shushu rows,
				// which is how henkou and the update path find them again.
				sql1.append("insert into shobn values(");
				sql1.append("'").append(sdf.format(date)).append("',");
				sql1.append(nocarz).append(",");
				sql1.append(cdshob).append(",");
				sql1.append(tumioki).append(",");
				sql1.append(cdkais).append(",");
				sql1.append(sushor).append(",");
				sql1.append(sushus).append(",");
				sql1.append(sukens).append(",");
				sql1.append("?,");
				sql1.append("'").append(sdf.format(date)).append("',");
				sql1.append("null)");
				sqstmt=db.compileStatement(sql1.toString());
				sqstmt.bindString(1, nmbiko);
				sqstmt.executeInsert();
				sqstmt.close();
					
				if(P_RINJ){
					// 臨時
					for(int i=0;i<ac.adapter.getCount();i++){
						HashMap<String,Object> item=(HashMap<String,Object>)ac.adapter.getItem(i);
						if(item.get("kg").toString().isEmpty()==false){
							sql1.setLength(0);	
							sql1.append("update shushu set dyshobn='").append(sdf.format(date)).append("',");
							sql1.append("cdshob=").append(cdshob).append(",");
							sql1.append("sushuz=").append(item.get("kg")).append(" ");
							sql1.append("where dyshobn is null and ");
							sql1.append("nokeiy=").append(item.get("nokeiy")).append(" and ");
							sql1.append("nokeiya=").append(item.get("nokeiya")).append(" and ");
							sql1.append("dyshuz='").append(item.get("dyshuz")).append("';");

							sqstmt=db.compileStatement(sql1.toString());
							sqstmt.executeUpdateDelete();
							sqstmt.close();
						}
					}
				}
				else{
					// 通常
					sql1.setLength(0);
					// Every undisposed shushu row of the item's products is stamped, with no cours
					// or quantity condition as in CreateList's totals; when the entry stands for a
					// single flagged row, that row's quantity is also replaced with the processed
					// quantity.
					sql1.append("update shushu set dyshobn='").append(sdf.format(date)).append("' ");
					if(kbmsg==1 && sukens==1){
						sql1.append(",sushuz=").append(sushor).append(" ");
					}
					sql1.append("where dyshobn is null and cdhinz in(").append(ins.toString()).append(")");
					// A flagged entry built by CreateList carries dyshuz, which limits the
					// stamping to rows collected on that date.
					if(!dyshuz.isEmpty()){
						sql1.append(" and dyshuz='").append(dyshuz).append("'");
					}
					sqstmt=db.compileStatement(sql1.toString());
					sqstmt.executeUpdateDelete();
					sqstmt.close();
				}

				StringBuilder message=new StringBuilder();
				message.append("【追加】 ");
				message.append("処分日:").append(sdf.format(date)).append(";");
				message.append("車両№:").append(nocarz).append(";");
				message.append("処分場コード:").append(cdshob).append(";");
				message.append("回収品目コード:").append(cdkais).append(";");
				message.append("積み置き:").append(tumioki).append(";");
				message.append("処理量:").append(sushor).append(";");
				message.append("収集量:").append(sushus).append(";");
				message.append("件数:").append(sukens).append(";");
				message.append("備考:").append(nmbiko).append(";");
				YcomLog.Logw(ac, "処分場", message.toString());
			}
			else{
				// 変更
				sql="update shobn set "+
						"cdshob="+cdshob+","+
						"cdsagy="+tumioki+","+
						"cdkais="+cdkais+","+
						"sushus="+sushus+","+
						"sukens="+sukens+","+
						"sushor="+sushor+","+
						"nmbiko=?,"+
						"dyhenk='"+sdf.format(date)+"' "+
						"where "+
						"dyshob='"+update_key.get("dyshob")+"' and "+
						"nocarz="+update_key.get("nocarz")+" and "+ 
						"cdshob="+update_key.get("cdshob")+" and "+
						"cdkais="+update_key.get("cdkais");
				SQLiteStatement sqstmt=db.compileStatement(sql);
				sqstmt.bindString(1, nmbiko);
				sqstmt.executeUpdateDelete();
				sqstmt.close();

				if(P_RINJ){
					// 臨時
					for(int i=0;i<ac.adapter.getCount();i++){
						HashMap<String,Object> item=(HashMap<String,Object>)ac.adapter.getItem(i);
						// As when adding, a row with no quantity entered is left as it is.
						if(item.get("kg").toString().isEmpty())continue;
						// Rows are matched by the entry's original timestamp in dyshobn rather
						// than by being undisposed, since the add path already stamped them.
						sql="update shushu set "+
							"cdshob="+cdshob+","+
							"sushuz="+item.get("kg")+" "+
							"where dyshobn='"+update_key.get("dyshob")+"' and "+
							"nokeiy="+item.get("nokeiy")+" and "+
							"nokeiya="+item.get("nokeiya")+" and "+
							"dyshuz='"+item.get("dyshuz")+"';";
						sqstmt=db.compileStatement(sql);
						sqstmt.executeUpdateDelete();
						sqstmt.close();
					}
				}
				else{
					// 通常
					if(kbmsg==1 && sukens==1){
						sql="update shushu set ";
						sql+="sushuz="+sushor+" "; 
						sql+="where dyshobn='"+update_key.get("dyshob")+"'";
						sqstmt=db.compileStatement(sql);
						sqstmt.executeUpdateDelete();
						sqstmt.close();
					}
				}
				
				StringBuilder message=new StringBuilder();
				message.append("【変更】 ");
				message.append("処分日:").append(update_key.get("dyshob")).append(";");
				message.append("車両№:").append(nocarz).append(";");
				message.append("処分場コード:").append(cdshob).append(";");
				message.append("回収品目コード:").append(cdkais).append(";");
				message.append("積み置き:").append(tumioki).append(";");
				message.append("処理量:").append(sushor).append(";");
				message.append("収集量:").append(sushus).append(";");
				message.append("件数:").append(sukens).append(";");
				message.append("備考:").append(nmbiko).append(";");
				YcomLog.Logw(ac, "処分場", message.toString());

			}
			
			// endTransaction here commits, and the finally check then finds no open transaction.
			db.setTransactionSuccessful();
			db.endTransaction();
			YcomLog.Logw(ac, "処分場", "登録終了");
		} catch (Exception e) {
			// Returning from the catch still runs finally, which ends the transaction without
			// committing it.
			YcomLog.Logw(ac, "処分場", e.getMessage());
			return false;
		} finally {
			if(db.inTransaction())db.endTransaction();
		}
		return true;
	}
	
	//
	//  エラーチェック
	//
	private Boolean ErrorChk(){
		// Returns true when input is missing, the opposite sense to a success flag: each missing
		// selection or an empty processed quantity adds a line to one message, and on error the
		// save button, disabled by its click handler, is enabled again and the message is shown.
		String msg="";
		Spinner sp;
		EditText ed;
		HashMap<String, Object> map;
		Boolean ret=false;
		
		sp=(Spinner)ac.findViewById(R.id.sp_shobn_name);
		map = (HashMap<String, Object>)sp.getSelectedItem();
		// equals(-1) boxes -1 to an Integer, which matches the Integer stored for the blank entry.
		if(map.get("value").equals(-1)){
			msg+="処分場名を選択してください\n";
			ret=true;
		}
		sp=(Spinner)ac.findViewById(R.id.sp_shobn_kaisyuhin);
		map = (HashMap<String, Object>)sp.getSelectedItem();
		if(map.get("value").equals(-1)){
			msg+="回収品目を選択してください\n";
			ret=true;
		}
		ed=(EditText)ac.findViewById(R.id.ed_shobn_syori);
		if(ed.getText().length()==0){
			msg+="処理量を入力してください\n";
			ret=true;
		}
		if(ret){
			Button bt;
			bt=(Button)ac.findViewById(R.id.bt_shobn1);
			bt.setEnabled(true);
			AlertDialog.Builder alt;
			alt=new AlertDialog.Builder(ac);
			alt.setTitle("エラー");
			alt.setMessage(msg);
			alt.setPositiveButton("OK",null);
			alt.show();
		}
		return ret;
	}

	//
	// 「新規」に遷移
	//
	public void sinki(){
		// Resets the form for a new entry; listKaisyu is rebuilt in place, so the spinner's
		// adapter, which wraps the same list, only needs notifyDataSetChanged.
		YcomLog.Logw(ac, "処分場", "新規");
		Spinner sp;
		
		sp=(Spinner)ac.findViewById(R.id.sp_shobn_name);
		sp.setSelection(0);
		SimpleAdapter ad = (SimpleAdapter)sp.getAdapter();
		ad.notifyDataSetChanged();
		listKaisyu.clear();
		HashMap<String, Object> item;
		item=new HashMap<String,Object>();
		item.put("value",-1);		// DBから取得したIDをセットする（選択無しの場合は-1にする）
		item.put("text", " ");			// DBから取得した項目名をセットする
		listKaisyu.add(item);
		Cursor c = db.rawQuery("select * from mkais",null);
		if(c.getCount()>0){
			while(c.moveToNext()){
				item=new HashMap<String,Object>();
				item.put("value",c.getInt(0));
				item.put("text", c.getString(1));
				listKaisyu.add(item);
			}
		}
		c.close();
		// Unlike CreateList, flagged rows are not split out and neither the mode nor sushuz>0 is
		// checked: count covers every matching row, a quantity of -1 is left out of the total, and
		// msg becomes 1 if any row is flagged. For example, quantities 5.0, -1 and 2.0 give count
		// 3 and the label "name : 7.0".
		for(int i=0;i<listKaisyu.size();i++){
			int count = 0;
			item=listKaisyu.get(i);
			StringBuilder ins=new StringBuilder();
			c=db.rawQuery("select cdhinz from mhin where cdkais=?", new String[]{item.get("value").toString()});
			if(c.getCount()>0){
				while(c.moveToNext()){
					ins.append(Integer.toString(c.getInt(0))).append(",");
				}
			}
			c.close();
			
			if(ins.length()>0){
				ins.deleteCharAt(ins.length()-1);
				StringBuilder sql=new StringBuilder();
				sql.append("select shushu.sushuz,cours.kbmsg from shushu ");
				sql.append("left outer join cours ");
				sql.append("on shushu.nokeiy=cours.nokeiy and shushu.nokeiya=cours.nokeiya and shushu.dyshuz=cours.dyshuz ");
				sql.append("where shushu.cdhinz in(");
				sql.append(ins.toString()).append(") ");
				sql.append("and shushu.dyshobn is null");
				sql.append(" and cours.support!=1");
				c=db.rawQuery(sql.toString(),null);
				if(c.getCount()>0){
					int kbmsg = 0;
					BigDecimal total=new BigDecimal(0);
					while(c.moveToNext()){
						if(c.getDouble(0)!=-1){
							total=total.add(BigDecimal.valueOf(c.getDouble(0)));
						}
						if(c.getInt(1)==1){
							kbmsg=1;
						}
						count++;
					}
					item.put("count", count);
					item.put("msg", kbmsg);
					item.put("total", total.doubleValue());
					item.put("text", item.get("text")+" : "+total);
				}
				else{
					// 件数ゼロ
					item.put("count", 0);
					item.put("msg", 0);
					item.put("total", 0d);
					item.put("text", item.get("text")+" : 0.0");
				}
				c.close();
			}
			
		}
		sp=(Spinner)ac.findViewById(R.id.sp_shobn_kaisyuhin);
		sp.setSelection(0);
		ad = (SimpleAdapter)sp.getAdapter();
		ad.notifyDataSetChanged();
		
		if(!P_RINJ){
			CheckBox ck=(CheckBox)ac.findViewById(R.id.ck_shobn_tumioki);
			ck.setChecked(false);
			EditText ed=(EditText)ac.findViewById(R.id.ed_shobn_bikou);
			ed.setText("");
		}
		else{
			// 臨時
			listshushu.clear();
			ac.adapter.notifyDataSetChanged();
			ac.position=-1;
			TextView tv=(TextView)ac.findViewById(R.id.tv_shobn_iraizan);
			tv.setText("");
		}

		// Clearing the field fires the text watcher, so in the isrinj mode ac.Zansu runs once
		// more.
		EditText ed=(EditText)ac.findViewById(R.id.ed_shobn_syori);
		ed.setText("");
		// With UPDATE false the next save inserts a new shobn row.
		UPDATE=false;
	}

	//
	// 「変更」に遷移
	//
	public void henkou(HashMap<String,Object> map){
		// Loads an existing entry from map, which must hold cdshob, cdkais, dyshob, sushor,
		// cdsagy, nmbiko and nocarz; cdshob and cdkais are matched with equals, so they must be
		// Integer like the spinner values.
		YcomLog.Logw(ac, "処分場", "変更");
		HashMap<String, Object> item;
		Spinner sp;
		EditText ed;
		CheckBox ck;
		int i,pos = 0;

		// pos becomes the index of the matching site; with no match it stays 0, the blank entry.
		for(i=0;i<listSyobnjyo.size();i++){
			item=listSyobnjyo.get(i);
			if(map.get("cdshob").equals(item.get("value"))){ pos=i;break; }
		}
		sp=(Spinner)ac.findViewById(R.id.sp_shobn_name);
		sp.setSelection(pos);
		SimpleAdapter ad = (SimpleAdapter)sp.getAdapter();
		ad.notifyDataSetChanged();
		
		listKaisyu.clear();
		item=new HashMap<String,Object>();
		item.put("value",-1);		// DBから取得したIDをセットする（選択無しの場合は-1にする）
		item.put("text", " ");			// DBから取得した項目名をセットする
		listKaisyu.add(item);
		// i is the list index of each mkais entry, starting at 1 after the blank entry, so a match
		// on the third row gives pos 3.
		i=1;
		int count=0;
		Cursor c = db.rawQuery("select * from mkais",null);
		if(c.getCount()>0){
			while(c.moveToNext()){
				item=new HashMap<String,Object>();
				item.put("value",c.getInt(0));
				item.put("text", c.getString(1));
				listKaisyu.add(item);
				if(map.get("cdkais").equals(item.get("value"))){ pos=i; }
				i++;
			}
		}
		c.close();
		if(!P_RINJ){
			for(i=0;i<listKaisyu.size();i++){
				count = 0;
				item=listKaisyu.get(i);
				StringBuilder ins=new StringBuilder();
				c=db.rawQuery("select cdhinz from mhin where cdkais=?", new String[]{item.get("value").toString()});
				if(c.getCount()>0){
					while(c.moveToNext()){
						ins.append(Integer.toString(c.getInt(0))).append(",");
					}
				}
				c.close();
				if(ins.length()>0){
					ins.deleteCharAt(ins.length()-1);
					StringBuilder sql=new StringBuilder();
					sql.append("select shushu.sushuz,cours.kbmsg from shushu ");
					sql.append("left outer join cours ");
					sql.append("on shushu.nokeiy=cours.nokeiy and shushu.nokeiya=cours.nokeiya and shushu.dyshuz=cours.dyshuz ");
					sql.append("where shushu.cdhinz in(");
					sql.append(ins.toString()).append(") ");
					// Totals here cover the shushu rows stamped with this entry's timestamp rather
					// than undisposed ones, so each label shows what the entry already holds.
					sql.append("and shushu.dyshobn='").append(map.get("dyshob")).append("'");
					sql.append(" and cours.support!=1");
					c=db.rawQuery(sql.toString(),null);
					if(c.getCount()>0){
						int kbmsg = 0;
						BigDecimal total=new BigDecimal(0);
						while(c.moveToNext()){
							if(c.getDouble(0)!=-1){
								total=total.add(BigDecimal.valueOf(c.getDouble(0)));
							}
							if(c.getInt(1)==1){
								kbmsg=1;
							}
							count++;
						}
						item.put("count", count);
						item.put("msg", kbmsg);
						item.put("total", total.doubleValue());
						item.put("text", item.get("text")+" : "+total);
					}
					else{
						// 件数ゼロ
						item.put("count", 0);
						item.put("msg", 0);
						item.put("total", 0d);
						item.put("text", item.get("text")+" : 0.0");
					}
					c.close();
				}
				
			}
		}

		sp=(Spinner)ac.findViewById(R.id.sp_shobn_kaisyuhin);
		sp.setSelection(pos);
		ad = (SimpleAdapter)sp.getAdapter();
		ad.notifyDataSetChanged();
		
		ed=(EditText)ac.findViewById(R.id.ed_shobn_syori);
		// This format has no grouping: 1234.50 shows as "1234.5" and 12.0 as "12".
		DecimalFormat f=new DecimalFormat("###0.##"); 
		ed.setText(f.format(Double.valueOf(map.get("sushor").toString())));
		
		if(!P_RINJ){
			ck=(CheckBox)ac.findViewById(R.id.ck_shobn_tumioki);
			// equals(0) needs an Integer 0 to uncheck the box; any other value checks it.
			if(map.get("cdsagy").equals(0)){
				ck.setChecked(false);
			}
			else{
				ck.setChecked(true);
			}
			ed=(EditText)ac.findViewById(R.id.ed_shobn_bikou);
			ed.setText(map.get("nmbiko").toString());
		}
		
		// From here on the next save updates the shobn row keyed by this map.
		update_key=map;
		UPDATE=true;
	}
}
