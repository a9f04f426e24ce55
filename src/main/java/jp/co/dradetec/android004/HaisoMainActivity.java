/*
 * Shows and edits one day's vehicle schedule for the business code stored in preferences: a note
 * box, a timeline row per vehicle, rows for other non-course headers, and course rows, each read
 * through Haiso SQL queries whose JSON replies hold a "Rows" array. setList rebuilds everything
 * for curday, and the menus change the date, add vehicle or course rows and pick the card type.
 * Taps record the view in the view field and open HaisoUpdateActivity with request 1000 or 1001,
 * and onActivityResult finds the row again from that view. Row and card tags carry header ids or
 * HaisoItemData lists, so tags and parent depths must match the layouts.
 */
package jp.co.dradetec.android004;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配送表画面
 *
 */
public class HaisoMainActivity extends Activity {
	
	/**
	 * Database address and business code, read from default preferences in onCreate; the business
	 * code is pasted into SQL text without quotes, as a numeric literal.
	 */
	private String P_IP = "";
	private String P_CDBUSY = "";
	
	/**
	 * Set once in onCreate; it gates note editing, hour-cell taps and three menu items, and
	 * decides whether update screens receive the Sort extra.
	 */
	private boolean isAdmin = false;
	
	/**
	 * Fed the touch events that card touch listeners forward; every callback of its listener only
	 * calls the base class.
	 */
	private GestureDetector gesDetect;
	
	/**
	 * Working date for every query and insert on this screen; it starts as today and is replaced
	 * only from the date picker.
	 */
	private Date curday = null;
	/**
	 * sdf0 formats the action bar title, sdf1 the yyyy/MM/dd date used in SQL and extras, sdf2 the
	 * MM/dd prefix of link cards, and sdf3 the timestamps written on insert and update.
	 */
	private SimpleDateFormat sdf0 = null;
	private SimpleDateFormat sdf1 = null;
	private SimpleDateFormat sdf2 = null;
	private SimpleDateFormat sdf3 = null;
	
	/**
	 * Worker choices shared by every driver and worker spinner: index 0 is a blank entry with
	 * value -1, then one entry per worker row in query order, so a spinner position equals the
	 * list index.
	 */
	private ArrayList<HashMap<String, Object>> sin_list;
	/**
	 * Captured in onPrepareOptionsMenu; update, update1 and update2 read the card-type item's
	 * title from it, so a card can only be opened after the menu has been prepared.
	 */
	private Menu menu = null;
	
	// 選択されたViewを管理
	private View view = null;
	
	// 定期運行
	private String cdcour = "";
	
	/**
	 * Progress dialog shown while a vehicle or course row is built on a worker thread; it is
	 * created, dismissed and cleared only inside handler posts.
	 */
	private ProgressDialog waitDialog;
	
	/**
	 * Order matters here: preferences must be read before any query, and the date formats, curday
	 * and sin_list must all exist before setList builds rows and binds spinners.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_haiso);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Preferenceを取得
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		P_IP = pref.getString("dbip", "");
		P_CDBUSY = pref.getString("cdbusy", "");
		
		// Admin mode is granted only when the stored password equals this fixed string exactly;
		// any other value, including the empty default, leaves notes and hour cells read-only.
		String pass = pref.getString("haisyapassword", "");
		if(pass.equals("ADMIN_PASSWORD")) {
			isAdmin = true;
		}
		
		sdf0 = new SimpleDateFormat("yyyy年MM月dd日");
		sdf1 = new SimpleDateFormat("yyyy/MM/dd");
		sdf2 = new SimpleDateFormat("MM/dd");
		sdf3 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		
		// 作業日
		curday = new Date();
		
		ActionBar ab = getActionBar();
		ab.setTitle("配車表作成（" + sdf0.format(curday) + "）");
		
		JSONObject json;
		String cmd;
		// Each batch of queries is bracketed by Haiso.Open with the database address and
		// Haiso.Close.
		Haiso.Open(P_IP);

		// 担当者を取得
		cmd = "select * from mjugy where cdbusy=" + P_CDBUSY;
		// The reply's "Rows" array holds one object per worker; a null reply makes getJSONArray
		// throw, which the catch below absorbs, and then no schedule is drawn.
		json = Haiso.getJson(cmd);
		Haiso.Close();

		sin_list = new ArrayList<HashMap<String, Object>>();
		
		try {
			JSONArray items = json.getJSONArray("Rows");
			
			// The blank first entry with value -1 lets a spinner show nobody; headers whose worker
			// codes match no entry keep this selection.
			HashMap<String, Object> h = new HashMap<String, Object>();
			h.put("name", "　");
			h.put("value", "-1");
			sin_list.add(h);
			
			for(int i = 0; i < items.length(); i ++) {
				JSONObject item = (JSONObject)items.get(i);
				
				h = new HashMap<String, Object>();
				h.put("name", item.getString("nmname"));
				h.put("value", item.getString("cdjugy"));
				sin_list.add(h);
			}
			
			// setList runs only when every worker row parsed; an exception above skips it and
			// leaves the list empty.
			setList();

		} catch(JSONException e) {
			
			e.printStackTrace();
		
		} catch(Exception e) {
			
			e.printStackTrace();
		}

		// ズーム機能のセットアップ
		gesDetect = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) {

				return super.onDoubleTap(e);
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {

				return super.onDoubleTapEvent(e);
			}

			@Override
			public boolean onDown(MotionEvent e) {

				return super.onDown(e);
			}

			@Override
			public void onLongPress(MotionEvent e) {

				super.onLongPress(e);
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {

				return super.onSingleTapUp(e);
			}
		});
	}
	
	/*
	 * 配車表を一リストアップする
	 */
	private void setList() {
		
		// Rebuilds the list for curday in three passes on one open connection: this business's
		// vehicles with any header for the day, the day's non-course headers whose vehicle is not
		// among them, and the day's course headers. A null query reply returns at once, and any
		// JSON or other exception ends the rebuild silently, leaving only the rows added so far.
		Haiso.Open(P_IP);
		JSONObject json;
		String cmd;
		JSONArray items;
		
		try {
			
			// レイアウトインフレーターを取得
			LayoutInflater inflater = getLayoutInflater();
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.haiso_list);
			// Clearing first lets setList be rerun after a date change without duplicating rows.
			layout.removeAllViews();

			// 備考を取得
			String biko = null;
			// At most one note per business and date is shown: the first row's nmbiko if any,
			// otherwise the box stays empty.
			cmd = "select nmbiko from haisyabiko where cdbusy=" + P_CDBUSY + " and dysagy='" + sdf1.format(curday) + "'";
			json = Haiso.getJson(cmd);
			if(json == null) {
				return;
			}

			items = json.getJSONArray("Rows");
			if(items.length() > 0) {
				biko = items.getJSONObject(0).getString("nmbiko");
			}
			
			// ****** 備考欄表示 ***************************************************
			LinearLayout lay1 = new LinearLayout(this);
			lay1.setOrientation(LinearLayout.VERTICAL);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT
			);
			// These margins are plain pixel values, not converted from dp.
			params.setMargins(20, 10, 20, 10);
			lay1.setLayoutParams(params);
			
			TextView _t = new TextView(this);
			_t.setTextColor(Color.BLUE);
			_t.setTextSize(25f);
			_t.setText("備考：");
			lay1.addView(_t);
			
			_t = new TextView(this);
			_t.setTextSize(25f);
			_t.setBackgroundResource(R.drawable.waku);
			_t.setMinHeight(Haiso.DpToPx(this, 150));
			_t.setPadding(5, 5, 5, 5);
			_t.setText(biko);
			// The tag records whether a note row exists, choosing insert or update when saving; it
			// turns true after the first save.
			if(biko == null) {
				_t.setTag(false);
			} else {
				_t.setTag(true);
			}
			
			_t.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(final View v) {
					
					// 管理者モードのみ
					if(isAdmin) {
						
						// Non-admin taps do nothing. The dialog edits a copy of the shown text and
						// writes it back only through the register button.
						final TextView p_ed = (TextView)v;
						
						final Dialog input = new Dialog(HaisoMainActivity.this);
						input.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
						input.setContentView(R.layout.input_dialog);
						input.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.input_title_dialog);
						// Not cancelable, so the dialog closes only through its two buttons.
						input.setCancelable(false);

						// タイトル
						((TextView)input.findViewById(R.id.title)).setText("備考 入力");
						((TextView)input.findViewById(R.id.tv_input_title)).setText("");
						
						final EditText ed = (EditText)input.findViewById(R.id.ed_input);
						ed.setInputType(
								InputType.TYPE_CLASS_TEXT | 
								InputType.TYPE_TEXT_FLAG_MULTI_LINE);
						ed.setLines(3);
						ed.setText(p_ed.getText());
						
						// 登録
						Button bt = (Button)input.findViewById(R.id.button1);
						bt.setOnClickListener(new OnClickListener() {

                            public void onClick(View v0) {

                                // Disabling the button stops a second tap from sending the same
                                // write again while the dialog is still open.
                                v0.setEnabled(false);

                                final StringBuilder sql = new StringBuilder();

								// SQL文字列用にエスケープ
								String text = ed.getText().toString().replace("\\", "\\\\").replace("\"", "\\\"");

								// 挿入
								if(v.getTag().equals(false)) {

									// Positional insert: business code, date, note text, current
									// timestamp, then one null, six zeros and six nulls for the
									// remaining columns.
									sql.append("insert into haisyabiko values(");
									sql.append(P_CDBUSY).append(",");
									sql.append("'").append(sdf1.format(curday)).append("',");
									sql.append("\"").append(text).append("\",");
									sql.append("'").append(sdf3.format(new Date())).append("',");
									sql.append("null,");
									sql.append("0,0,0,0,0,0,null,null,null,null,null,null);");

								// 更新
								} else {
									// Rewrites the note and its dyhenk timestamp for this business
									// and date.
									sql.append("update haisyabiko set ");
									sql.append("nmbiko=\"").append(text).append("\",");
									sql.append("dyhenk='").append(sdf3.format(new Date())).append("' ");
									sql.append("where cdbusy=").append(P_CDBUSY).append(" and ");
									sql.append("dysagy='").append(sdf1.format(curday)).append("';");
								}
                                Haiso.Open(P_IP);
								// Carriage returns are dropped and line feeds become a backslash-n
								// pair, so a multi-line note is sent as a single line.
								Haiso.setSQL(sql.toString().replace("\r", "").replace("\n", "\\n"));
								Haiso.Close();

								input.dismiss();

								// The box and its tag are updated locally instead of reloading, so
								// the next save on this box takes the update branch.
								p_ed.setText(ed.getText().toString());
								p_ed.setTag(true);
							}
						});

						Button bt1 = (Button)input.findViewById(R.id.button2);
						bt1.setOnClickListener(new OnClickListener() {
							
							public void onClick(View v) {
								
								// Closing without saving leaves both the box and the database as
								// they were.
								input.dismiss();
							}
						});
						
						input.show();
					}
				}
			});
			
			lay1.addView(_t);
			
			// 画面に追加
			layout.addView(lay1);

			// ********************************************************************
			
			// 車のリストを取得(定期を含む)
			cmd = "select * from mcar m "
					+ "left join haisya s1 on m.nocarz=s1.nocarz and s1.cdbusy=" + P_CDBUSY + " and s1.dysagy='" + sdf1.format(curday) + "' "
					+ "where m.ybvar1 like '%" + P_CDBUSY + "%' order by m.ybint1,m.nocarz";
			
			// Lists vehicles whose ybvar1 contains the business code as a substring, ordered by
			// ybint1 then vehicle number, each left-joined to its header for this date, so a
			// vehicle without a header still gets a row.
			json = Haiso.getJson(cmd);
			if(json == null) {
				return;
			}

			items = json.getJSONArray("Rows");
			for(int i = 0; i < items.length(); i ++) {
				
				boolean ishaisya;
				
				JSONObject item = (JSONObject)items.get(i);
				// An empty id means the left join found no header; such a row gets no tag and no
				// cards.
				if(item.getString("id").isEmpty()) {
					ishaisya = false;
				} else {
					ishaisya = true;
				}
				
				// レイアウトを追加
				View v = inflater.inflate(R.layout.haiso_item, null);
				
				// タッチイベントを設定
				setViewEvent(v);
				
				// 車番
				TextView tb = (TextView)v.findViewById(R.id.tv_haiso_nocarz);
				// The row label shows the vehicle number, which update later sends as nocarz.
				tb.setText(item.getString("nocarz"));
				
				// Two adapters over the same sin_list back the driver and the worker spinner.
				SimpleAdapter adapter = new SimpleAdapter(this, sin_list,
						R.layout.spinner,
						new String[] { "name" }, new int[] { android.R.id.text1 });
				adapter.setDropDownViewResource(R.layout.spinner_dropdown);
				
				// 運転者
				Spinner unten_sp = (Spinner)v.findViewById(R.id.sp_haiso_unten);
				unten_sp.setAdapter(adapter);
				
				SimpleAdapter adapter2 = new SimpleAdapter(this, sin_list,
						R.layout.spinner,
						new String[] { "name" }, new int[] { android.R.id.text1 });
				adapter2.setDropDownViewResource(R.layout.spinner_dropdown);

				// 作業者１
				Spinner sagyo_sp = (Spinner)v.findViewById(R.id.sp_haiso_sagyo);
				sagyo_sp.setAdapter(adapter2);
				
				if(ishaisya) {
					// The row tag holds the header id; update converts it back with Long.valueOf.
					v.setTag(item.get("id"));
					
					// 運転者・作業者
					for(int j = 0; j < sin_list.size(); j ++) {
						
						HashMap<String, Object> h = sin_list.get(j);
						// Indexes match sin_list positions. Because of the else-if, an entry equal
						// to both codes selects only the driver spinner, and codes matching no
						// entry leave both spinners at index 0.
						if(h.get("value").toString().equals(item.getString("cduntn"))) {

							unten_sp.setSelection(j);

						} else if(h.get("value").toString().equals(item.getString("cdsagy"))) {

							sagyo_sp.setSelection(j);
						}
					}
					
					// 配車明細を取得
					JSONObject json1 = Haiso.getJson(
							"select * from haisyamei m "
									+ "left join mcourjun s1 on m.cdcour!=0 and m.cdcour=s1.cdcour and m.nocour/100=s1.nocour "
									+ "left join rinj s2 on m.norinj!=0 and m.norinj=s2.norinj "
									+ "left join myote s3 on m.cdyote!=0 and m.cdyote=s3.cdyote "
									+ "where m.idhaisya=" + item.getString("id") + " order by m.idhaisya,m.tmsagys,m.nocour,m.noseq ");
					
					// Details are ordered by header, start time, course step and noseq, so each
					// parent (noseq 0) comes before its children; the loop attaches children to
					// the last parent's card. The joins use nocour/100 because details store the
					// course step multiplied by 100.
					JSONArray meis = json1.getJSONArray("Rows");
					
					TextView card_tv1 = null;
					TextView card_tv2 = null;
					
					ArrayList<HaisoItemData> haisos = null;
					
					for(int j = 0; j < meis.length(); j ++) {
						
						JSONObject mei = (JSONObject)meis.get(j);
						
						// Card color follows the requested time tmsagy: AM salmon, PM sky blue,
						// いつでも green, any other non-null value yellow; a null tmsagy leaves 0, a
						// fully transparent color.
						int color = 0;
						
						// 時刻指定
						if(!mei.isNull("tmsagy")) {
							String tm = mei.getString("tmsagy");
							if(tm.equals("AM")) {

								color = CSharpColor.get("lightsalmon", "96");

							} else if(tm.equals("PM")) {

								color = CSharpColor.get("lightskyblue", "96");

							} else if(tm.equals("いつでも")) {

								color = CSharpColor.get("lightgreen", "96");

							} else {
								
								color = CSharpColor.get("lightyellow", "96");
							}
						}
						
						// Timeline geometry in dp: 10 dp left offset, 90 dp per hour counted from
						// 05:00, half hours as 45 dp. For 08:30 to 10:00, ml = 10 + 3*90 + 45 =
						// 325 and w = 2*90 - 45 = 135. Only minutes of exactly 30 move the card;
						// other minute values are ignored.
						int ml = 10;
						
						// tmsagys and tmsagye must be HH:mm strings: characters 0-1 give the hour
						// and 3-4 the minute.
						int s = Integer.valueOf(mei.getString("tmsagys").substring(0, 2));
						int s1 = Integer.valueOf(mei.getString("tmsagys").substring(3, 5));
						int e = Integer.valueOf(mei.getString("tmsagye").substring(0, 2));
						int e1 = Integer.valueOf(mei.getString("tmsagye").substring(3, 5));
						
						// 開始位置
						ml = ml + (s - 5) * 90;
						// 幅
						int w = (e - s) * 90;
						
						if(s1 == 30) {
							ml = ml + 45;
							w = w - 45;
						}

						if(e1 == 30) {
							w = w + 45;
						}
						
						String ymd = "";
						// Link details show the date as MM/dd followed by tmsagy; other card kinds
						// leave ymd empty.
						if(mei.getLong("norinj") > 0) {
							ymd = sdf2.format(Date.parse(mei.getString("dysagy")));
							ymd = ymd + " " + mei.getString("tmsagy");
						}
						
						// 明細が親の場合のみカードを作成
						if(mei.getString("noseq").equals("0")) {
							
							// フレームに追加
							FrameLayout f = (FrameLayout)v.findViewById(R.id.tv_haiso_frame);
							
							// Only parent details get a card; later children reuse card_tv1,
							// card_tv2 and the current haisos list.
							View card = inflater.inflate(R.layout.haiso_card, null);
							
							LinearLayout l = (LinearLayout)card.findViewById(R.id.tv_haisocard_layout);
							
							// タッチイベント設定
							setCardEvent(l);
							
							TextView tb1 = (TextView)card.findViewById(R.id.tv_haisocard_text1);
							TextView tb2 = (TextView)card.findViewById(R.id.tv_haisocard_text2);
							
							// Width and left margin are converted from dp to pixels; the height is
							// a fixed 150 dp.
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
									Haiso.DpToPx(this, w), Haiso.DpToPx(this, 150));
							
							// マージン設定
							layoutParams.setMargins(Haiso.DpToPx(this, ml), 0, 0, 0);
							
							l.setGravity(Gravity.CENTER);
							l.setLayoutParams(layoutParams);
							
							// 運賃予定表
							if(mei.getLong("cdyote") > 0) {
								
								// Card kinds take precedence in this order: fare schedule
								// (cdyote), link (norinj), course (cdcour), then a plain timed
								// detail. Schedule cards take both colors from the bcolor and
								// fcolor names, lower-cased for the lookup.
								l.setBackgroundColor(CSharpColor.get(mei.getString("bcolor").toLowerCase(), "96"));
								tb1.setTextColor(CSharpColor.get(mei.getString("fcolor").toLowerCase(), "96"));
								tb1.setText(mei.getString("cdyote"));
								tb2.setTextColor(CSharpColor.get(mei.getString("fcolor").toLowerCase(), "96"));
								tb2.setText(mei.getString("nmyote1"));

								// リンク
							} else if(mei.getLong("norinj") > 0) {
								
								l.setBackgroundColor(color);
								tb1.setText(ymd);
								tb2.setText(mei.getString("nmirai"));
								
								//　定期運行
							} else if(mei.getLong("cdcour") > 0) {
								
								// Course cards show the step name in the first text and hide the
								// second.
								l.setBackgroundColor(CSharpColor.get("lavender", "96"));
								tb1.setText(mei.getString("nmsya1s"));
								tb2.setVisibility(View.GONE);
								
							} else {
								
								l.setBackgroundColor(color);
								tb1.setText(ymd);
								tb2.setText(mei.getString("nmirai"));
							}
							
							// 画面に追加
							f.addView(l);
							
							// 複数表示
							card_tv1 = tb1;
							// Kept so that later children of this parent can replace the text with
							// 複数.
							card_tv2 = tb2;
							
							// 配車明細
							haisos = new ArrayList<HaisoItemData>();
							
							// タグに保持
							l.setTag(haisos);

						} else {
							
							// 同じ定期内の場合
							if(mei.getLong("cdcour") > 0) {
								
								// カードが存在する場合
								if(card_tv1 != null) {
									
									// A child course detail overwrites the first text and any
									// other child the second; a child seen before any parent
									// changes no text.
									card_tv1.setText("複数");
								}
								
								// 既存のtextviewの場合
							} else {
								
								// カードが存在する場合
								if(card_tv2 != null) {
									
									card_tv2.setText("複数");
								}
							}
						}
						
						// データを取得
						HaisoItemData haiso = new HaisoItemData();
						
						// Every detail, parent or child, is recorded in the current card's list,
						// which the card tag carries to HaisoUpdateActivity.
						haiso.setId(mei.getLong("id"));
						haiso.setIdh(mei.getLong("idhaisya"));
						haiso.setCdcour(mei.getInt("cdcour"));
						haiso.setNocour(mei.getInt("nocour"));
						haiso.setNorinj(mei.getLong("norinj"));
						haiso.setCdyote(mei.getInt("cdyote"));
						haiso.setNmyote(mei.getString("nmyote1"));
						
						// カードに追加
						haisos.add(haiso);
					}
				}
				
				// 画面に追加
				layout.addView(v);
			}
			
			// ***********************************************
			// 非定期
			cmd = "select * from haisya m "
					+ "left join mcar s1 on m.nocarz=s1.nocarz and s1.ybvar1 like '%" + P_CDBUSY + "%' "
					+ "where m.dysagy='" + sdf1.format(curday) + "' and m.cdbusy=" + P_CDBUSY + " and s1.nocarz is null and m.kbteik=0";

			// Headers for this business and date whose vehicle is not among this business's
			// vehicles (the join found none) and whose kbteik is 0; these rows get a delete
			// button.
			json = Haiso.getJson(cmd);
			if(json == null) {
				return;
			}

			items = json.getJSONArray("Rows");
			for(int i = 0; i < items.length(); i ++) {
				
				boolean ishaisya;
				
				JSONObject item = (JSONObject)items.get(i);
				if(item.getString("id").isEmpty()) {
					ishaisya = false;
				} else {
					ishaisya = true;
				}
				
				// レイアウトを追加
				View v = inflater.inflate(R.layout.haiso_item, null);
				
				// タッチイベントを設定
				setViewEvent(v);
				
				// 車番
				TextView tb = (TextView)v.findViewById(R.id.tv_haiso_nocarz);
				tb.setText(item.getString("nocarz"));
				
				SimpleAdapter adapter = new SimpleAdapter(this, sin_list,
						R.layout.spinner,
						new String[] { "name" }, new int[] { android.R.id.text1 });
				adapter.setDropDownViewResource(R.layout.spinner_dropdown);
				
				// 運転者
				Spinner unten_sp = (Spinner)v.findViewById(R.id.sp_haiso_unten);
				unten_sp.setAdapter(adapter);
				
				SimpleAdapter adapter2 = new SimpleAdapter(this, sin_list,
						R.layout.spinner,
						new String[] { "name" }, new int[] { android.R.id.text1 });
				adapter2.setDropDownViewResource(R.layout.spinner_dropdown);

				// 作業者１
				Spinner sagyo_sp = (Spinner)v.findViewById(R.id.sp_haiso_sagyo);
				sagyo_sp.setAdapter(adapter2);
				
				// 削除ボタン
				ImageView img = (ImageView)v.findViewById(R.id.img_haiso_del);
				// The delete icon is shown on these rows and on rows added from the menus, never
				// on the vehicle rows of the first pass.
				img.setVisibility(View.VISIBLE);
				img.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						
						// The icon's grandparent is the row view; this depth must match the
						// haiso_item layout.
						View _v = (View) v.getParent().getParent();
						
						FrameLayout f = (FrameLayout)_v.findViewById(R.id.tv_haiso_frame);
						
						// The header id is taken from the first card whose list starts with a
						// positive header id; with no such card nothing is deleted and the row
						// stays.
						Long _idh = 0l;
						
						for(int i = 0; i < f.getChildCount(); i ++) {
							
							View __v = f.getChildAt(i);
							
							ArrayList<HaisoItemData> items = (ArrayList<HaisoItemData>)__v.getTag();
							if(items != null) {

								if(items.get(0).getIdh() > 0) {

									_idh = items.get(0).getIdh();
									break;
								}
							}
						}
						
						if(_idh > 0) {
							
							StringBuilder sb = new StringBuilder();
							// Header and details are deleted in one SQL string, then the row is
							// removed without reloading the list.
							sb.append("delete from haisya where id=").append(_idh).append(";");
							sb.append("delete from haisyamei where idhaisya=").append(_idh).append(";");
							
							Haiso.Open(P_IP);
							Haiso.setSQL(sb.toString());
							Haiso.Close();
							
							LinearLayout layout = (LinearLayout)findViewById(R.id.haiso_list);
							layout.removeView(_v);
						}
					}
				});

				if(ishaisya) {
					// Same tag and spinner rules as the vehicle rows above.
					v.setTag(item.get("id"));

					// 運転者・作業者
					for (int j = 0; j < sin_list.size(); j++) {

						HashMap<String, Object> h = sin_list.get(j);
						if(h.get("value").toString().equals(item.getString("cduntn"))) {

							unten_sp.setSelection(j);

						} else if(h.get("value").toString().equals(item.getString("cdsagy"))) {

							sagyo_sp.setSelection(j);
						}
					}

					// 配車明細を取得
					JSONObject json1 = Haiso.getJson("select * from haisyamei m "
									+ "left join mcourjun s1 on m.cdcour!=0 and m.cdcour=s1.cdcour and m.nocour/100=s1.nocour "
									+ "left join rinj s2 on m.norinj!=0 and m.norinj=s2.norinj "
									+ "left join myote s3 on m.cdyote!=0 and m.cdyote=s3.cdyote "
									+ "where m.idhaisya=" + item.getString("id") + " order by m.tmsagys,m.idhaisya,m.nocour,m.noseq ");
					// A null detail reply returns from setList here, so later rows and the course
					// pass are not drawn.
					if(json1 == null) {
						return;
					}
					
					// The card building below repeats the vehicle pass, including the dp geometry
					// and card kinds.
					JSONArray meis = json1.getJSONArray("Rows");
					
					TextView card_tv1 = null;
					TextView card_tv2 = null;
					
					ArrayList<HaisoItemData> haisos = null;
					
					for(int j = 0; j < meis.length(); j ++) {
						
						JSONObject mei = (JSONObject)meis.get(j);
						
						int color = 0;
						
						// 時刻指定
						if(!mei.isNull("tmsagy")) {
							String tm = mei.getString("tmsagy");
							if(tm.equals("AM")) {

								color = CSharpColor.get("lightsalmon", "96");

							} else if(tm.equals("PM")) {

								color = CSharpColor.get("lightskyblue", "96");

							} else if(tm.equals("いつでも")) {

								color = CSharpColor.get("lightgreen", "96");

							} else {
								
								color = CSharpColor.get("lightyellow", "96");
							}
						}
						
						int ml = 10;
						
						int s = Integer.valueOf(mei.getString("tmsagys").substring(0, 2));
						int s1 = Integer.valueOf(mei.getString("tmsagys").substring(3, 5));
						int e = Integer.valueOf(mei.getString("tmsagye").substring(0, 2));
						int e1 = Integer.valueOf(mei.getString("tmsagye").substring(3, 5));
						
						// 開始位置
						ml = ml + (s - 5) * 90;
						// 幅
						int w = (e - s) * 90;
						
						if(s1 == 30) {
							ml = ml + 45;
							w = w - 45;
						}

						if(e1 == 30) {
							w = w + 45;
						}
						
						String ymd = "";
						if(mei.getLong("norinj") > 0) {
							ymd = sdf2.format(Date.parse(mei.getString("dysagy")));
							ymd = ymd + " " + mei.getString("tmsagy");
						}
						
						// 明細が親の場合のみカードを作成
						if(mei.getString("noseq").equals("0")) {
							
							// フレームに追加
							FrameLayout f = (FrameLayout)v.findViewById(R.id.tv_haiso_frame);
							
							View card = inflater.inflate(R.layout.haiso_card, null);
							
							LinearLayout l = (LinearLayout)card.findViewById(R.id.tv_haisocard_layout);
							
							// タッチイベント設定
							setCardEvent(l);
							
							TextView tb1 = (TextView)card.findViewById(R.id.tv_haisocard_text1);
							TextView tb2 = (TextView)card.findViewById(R.id.tv_haisocard_text2);

							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
									Haiso.DpToPx(this, w), Haiso.DpToPx(this, 150));
							
							// マージン設定
							layoutParams.setMargins(Haiso.DpToPx(this, ml), 0, 0, 0);
							
							l.setGravity(Gravity.CENTER);
							l.setLayoutParams(layoutParams);
							
							// 運賃予定表
							if(mei.getLong("cdyote") > 0) {
								
								l.setBackgroundColor(CSharpColor.get(mei.getString("bcolor").toLowerCase(), "96"));
								tb1.setTextColor(CSharpColor.get(mei.getString("fcolor").toLowerCase(), "96"));
								tb1.setText(mei.getString("cdyote"));
								tb2.setTextColor(CSharpColor.get(mei.getString("fcolor").toLowerCase(), "96"));
								tb2.setText(mei.getString("nmyote1"));

								// リンク
							} else if(mei.getLong("norinj") > 0) {
								
								l.setBackgroundColor(color);
								tb1.setText(ymd);
								tb2.setText(mei.getString("nmirai"));
								
								//　定期運行
							} else if(mei.getLong("cdcour") > 0) {
								
								l.setBackgroundColor(CSharpColor.get("lavender", "96"));
								tb1.setText(mei.getString("nmsya1s"));
								tb2.setVisibility(View.GONE);
								
							} else {
								
								l.setBackgroundColor(color);
								tb1.setText(ymd);
								tb2.setText(mei.getString("nmirai"));
							}
							
							// 画面に追加
							f.addView(l);
							
							// 複数表示
							card_tv1 = tb1;
							card_tv2 = tb2;
							
							// 配車明細
							haisos = new ArrayList<HaisoItemData>();
							
							// タグに保持
							l.setTag(haisos);

						} else {

							// 同じ定期内の場合
							if(mei.getLong("cdcour") > 0) {
								
								// カードが存在する場合
								if(card_tv1 != null) {
									
									card_tv1.setText("複数");
								}
								
								// 既存のtextviewの場合
							} else {
								
								// カードが存在する場合
								if(card_tv2 != null) {
									
									card_tv2.setText("複数");
								}
							}
						}
						
						// データを取得
						HaisoItemData haiso = new HaisoItemData();
						
						haiso.setId(mei.getLong("id"));
						haiso.setIdh(mei.getLong("idhaisya"));
						haiso.setCdcour(mei.getInt("cdcour"));
						haiso.setNocour(mei.getInt("nocour"));
						haiso.setNorinj(mei.getLong("norinj"));
						haiso.setCdyote(mei.getInt("cdyote"));
						haiso.setNmyote(mei.getString("nmyote1"));
						
						// カードに追加
						haisos.add(haiso);
					}
				}

				// 画面に追加
				layout.addView(v);
			}
			
			// *************************************************************************************
			// 配送表に登録されている定期を表示
			cmd = "select * from haisya m "
					+ "left join haisyamei s1 on m.id=s1.idhaisya and s1.nocour=100 "	// 定期であることを保証
					+ "left join mcour s2 on s1.cdcour=s2.cdcour "
					+ "where m.dysagy='" + sdf1.format(curday) + "' and m.cdbusy=" + P_CDBUSY + " and m.kbteik=1";

			// Course headers (kbteik 1) for this business and date; the join keeps only details
			// with nocour 100, so a header is listed once per such detail and takes its course
			// name from mcour.
			json = Haiso.getJson(cmd);
			if(json == null) {
				return;
			}

			items = json.getJSONArray("Rows");
			for(int i = 0; i < items.length(); i ++) {
				
				boolean ishaisya;
				
				JSONObject item = (JSONObject)items.get(i);
				if(item.getString("id").isEmpty()) {
					ishaisya = false;
				} else {
					ishaisya = true;
				}
				
				// レイアウトを追加
				View v = inflater.inflate(R.layout.haiso_item, null);
				
				// タッチイベントを設定
				setViewEvent(v);
				
				// 名前
				TextView tb = (TextView)v.findViewById(R.id.tv_haiso_nocarz);
				// Course rows show the course name in a wider, left-aligned label instead of a
				// vehicle number, and hide both spinners and the hour header; the width is a plain
				// pixel value.
				tb.setWidth(770);
				tb.setGravity(Gravity.LEFT);
				tb.setText(item.getString("nmcour"));
				
				// 運転者と作業者を不可視に
				Spinner unten_sp = (Spinner)v.findViewById(R.id.sp_haiso_unten);
				unten_sp.setVisibility(View.GONE);
				
				Spinner sagyo_sp = (Spinner)v.findViewById(R.id.sp_haiso_sagyo);
				sagyo_sp.setVisibility(View.GONE);
				
				// 時間ヘッダ
				LinearLayout lh = (LinearLayout)v.findViewById(R.id.l_haiso_h);
				lh.setVisibility(View.GONE);
				
				// ２回目移行の配送表用
				// 時間ヘッダ（白抜き）
				LinearLayout lh1 = (LinearLayout)v.findViewById(R.id.l_haiso_waku);
				// INVISIBLE rather than GONE keeps the blank hour frame's space in the row.
				lh1.setVisibility(View.INVISIBLE);
				
				// 削除ボタン
				ImageView img = (ImageView)v.findViewById(R.id.img_haiso_del);
				img.setVisibility(View.VISIBLE);
				img.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						
						// 各リストのviewになるので注意
						View _v = (View) v.getParent().getParent();
						
						// For course rows the row tag is the list of all details; its first
						// entry's header id selects what to delete, and an empty list skips both
						// the delete and the removal.
						ArrayList<HaisoItemData> items = (ArrayList<HaisoItemData>)_v.getTag();
						if(items.size() > 0) {

							long id = items.get(0).getIdh();
							
							StringBuilder sb = new StringBuilder();
							sb.append("delete from haisya where id=").append(id).append(";");
							sb.append("delete from haisyamei where idhaisya=").append(id).append(";");
							
							Haiso.Open(P_IP);
							Haiso.setSQL(sb.toString());
							Haiso.Close();
							
							LinearLayout layout = (LinearLayout)findViewById(R.id.haiso_list);
							layout.removeView(_v);
						}
					}
				});
				
				// The row-level list collects every detail of the course; each card also keeps its
				// own list.
				ArrayList<HaisoItemData> haisos = new ArrayList<HaisoItemData>();
				v.setTag(haisos);
				
				if(ishaisya) {
					
					// 運転者・作業者
					for(int j = 0; j < sin_list.size(); j ++) {
						
						HashMap<String, Object> h = sin_list.get(j);
						if(h.get("value").toString().equals(item.getString("cduntn"))) {

							unten_sp.setSelection(j);

						} else if(h.get("value").toString().equals(item.getString("cdsagy"))) {

							sagyo_sp.setSelection(j);
						}
					}
					
					// 配車明細を取得
					JSONObject json1 = Haiso.getJson("select * from haisyamei m "
									+ "left join mcourjun s1 on m.cdcour!=0 and m.cdcour=s1.cdcour and m.nocour/100=s1.nocour "
									+ "left join rinj s2 on m.norinj!=0 and m.norinj=s2.norinj "
									+ "left join myote s3 on m.cdyote!=0 and m.cdyote=s3.cdyote "
									+ "where m.idhaisya=" + item.getString("id") + " order by m.idhaisya,m.tmsagys,m.nocour,m.noseq ");
					if(json1 == null) {
						return;
					}

					JSONArray meis = json1.getJSONArray("Rows");
					
					TextView card_tv1 = null;
					TextView card_tv2 = null;
					
					ArrayList<HaisoItemData> haisosk = null;
					
					int pos = 0;
					int cnt = 1;
					
					for(int j = 0; j < meis.length(); j ++) {
						
						JSONObject mei = (JSONObject)meis.get(j);
						
						int color = 0;
						
						// 時刻指定
						if(!mei.isNull("tmsagy")) {
							String tm = mei.getString("tmsagy");
							if(tm.equals("AM")) {

								color = CSharpColor.get("lightsalmon", "96");

							} else if(tm.equals("PM")) {

								color = CSharpColor.get("lightskyblue", "96");

							} else if(tm.equals("いつでも")) {

								color = CSharpColor.get("lightgreen", "96");

							} else {
								
								color = CSharpColor.get("lightyellow", "96");
							}
						}
						
						int ml = 10;
						
						// 開始位置
						int w = 100;
						// Course cards sit side by side 100 dp apart: cnt starts at 1 and rises
						// after each parent, so the first parent lands at 10 dp, the second at 110
						// dp and the third at 210 dp.
						ml = ml + w * (cnt - 1);
						
						String ymd = "";
						if(mei.getLong("norinj") > 0) {
							ymd = sdf2.format(Date.parse(mei.getString("dysagy")));
							ymd = ymd + " " + mei.getString("tmsagy");
						}

						// 明細が親の場合のみカードを作成
						if(mei.getString("noseq").equals("0")) {
							
							cnt ++;

							// フレームに追加
							FrameLayout f = (FrameLayout)v.findViewById(R.id.tv_haiso_frame);
							
							// An empty bordered view is placed under each card at the same
							// position; the first detail gets the full-frame drawable, later ones
							// the right-border drawable.
							View dm = new View(this);
							
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
									Haiso.DpToPx(this, 100), Haiso.DpToPx(this, 200));
							
							// マージン設定
							layoutParams.setMargins(Haiso.DpToPx(this, ml), 0, 0, 0);
							dm.setLayoutParams(layoutParams);
							
							if(j == 0) {
								dm.setBackgroundResource(R.drawable.waku_b1);
								
							} else {
								dm.setBackgroundResource(R.drawable.wakuright_b1);
							}
							
							f.addView(dm);
							
							// The frame's top margin becomes 15 dp for course rows; the cast
							// requires the frame's layout params to be margin params.
							ViewGroup.LayoutParams fp = f.getLayoutParams();
							ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) fp;
							mlp.setMargins(mlp.leftMargin, Haiso.DpToPx(this, 15), mlp.rightMargin, mlp.bottomMargin);
							f.setLayoutParams(mlp);

							View card = inflater.inflate(R.layout.haiso_card, null);
							
							LinearLayout l = (LinearLayout)card.findViewById(R.id.tv_haisocard_layout);
							
							// タッチイベント設定
							setTeikiEvent(l);
							
							TextView tb1 = (TextView)card.findViewById(R.id.tv_haisocard_text1);
							TextView tb2 = (TextView)card.findViewById(R.id.tv_haisocard_text2);
							
							l.setGravity(Gravity.CENTER);

							layoutParams = new FrameLayout.LayoutParams(
									Haiso.DpToPx(this, 100), Haiso.DpToPx(this, 200));
							
							// マージン設定
							layoutParams.setMargins(Haiso.DpToPx(this, ml), 0, 0, 0);

							l.setLayoutParams(layoutParams);
							
							// 運賃予定表
							if(mei.getLong("cdyote") > 0) {
								
								l.setBackgroundColor(CSharpColor.get(mei.getString("bcolor").toLowerCase(), "96"));
								tb1.setTextColor(CSharpColor.get(mei.getString("fcolor").toLowerCase(), "96"));
								tb1.setText(mei.getString("cdyote"));
								tb2.setTextColor(CSharpColor.get(mei.getString("fcolor").toLowerCase(), "96"));
								tb2.setText(mei.getString("nmyote1"));

								// リンク
							} else if(mei.getLong("norinj") > 0) {
								
								l.setBackgroundColor(color);
								tb1.setText(ymd);
								tb2.setText(mei.getString("nmirai"));
								
								//　定期運行
								
							} else if(mei.getLong("cdcour") > 0) {
								
								l.setBackgroundColor(CSharpColor.get("lavender", "96"));

								// Padding and centering apply only to course step names.
								tb1.setPadding(5,0,5,0);
								tb1.setGravity(Gravity.CENTER);

								tb1.setText(mei.getString("nmsya1s"));
								tb2.setVisibility(View.GONE);
								
								//　非定期
								
							} else {

								l.setBackgroundColor(color);
								tb1.setText(ymd);
								tb2.setText(mei.getString("nmirai"));
							}
							
							// 画面に追加
							f.addView(l);
							
							// 複数表示
							card_tv2 = tb2;
							
							// 配車明細
							haisosk = new ArrayList<HaisoItemData>();
							
							// タグに保持
							l.setTag(haisosk);
							
						} else {
							
							// 同じ定期内の場合
							if(mei.getLong("cdcour") > 0) {
								
								if(pos != 0) {
									
									card_tv1.setText("複数");
								}

								// 既存のtextviewの場合
							} else {
								
								// カードが存在する場合
								if(card_tv2 != null) {
									
									card_tv2.setText("複数");
								}
							}
						}
						
						// データを取得
						HaisoItemData haiso = new HaisoItemData();
						
						// Each detail is stored twice as separate objects: in the row list used by
						// update1 and deletion, and in the card list used by update2.
						haiso.setId(mei.getLong("id"));
						haiso.setIdh(mei.getLong("idhaisya"));
						haiso.setCdcour(mei.getInt("cdcour"));
						haiso.setNocour(mei.getInt("nocour"));
						haiso.setNorinj(mei.getLong("norinj"));
						haiso.setCdyote(mei.getInt("cdyote"));
						haiso.setNmyote(mei.getString("nmyote1"));
						
						// カードに追加
						haisos.add(haiso);
						
						HaisoItemData haiso1 = new HaisoItemData();
						
						haiso1.setId(mei.getLong("id"));
						haiso1.setIdh(mei.getLong("idhaisya"));
						haiso1.setCdcour(mei.getInt("cdcour"));
						haiso1.setNocour(mei.getInt("nocour"));
						haiso1.setNorinj(mei.getLong("norinj"));
						haiso1.setCdyote(mei.getInt("cdyote"));
						haiso1.setNmyote(mei.getString("nmyote1"));
						
						// カードに追加
						haisosk.add(haiso1);
					}
				}

				// 画面に追加
				layout.addView(v);
			}
			
			
		} catch(JSONException e) {

		} catch(Exception e) {

		}
		
		// Closes the connection opened at the start once all passes finish or an exception was
		// caught.
		Haiso.Close();
	}
	
	/*
	 * カードをタッチした時のイベントを設定する
	 */
	private void setCardEvent(View v) {
		
		// The card is captured so the listeners read its current layout params and tag at tap
		// time.
		final View v0 = v;

		v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				// Reverses the timeline geometry from the card's margin and width, converted back
				// to dp. For margin 325 and width 135: s = 315/90 + 5 = 8 and sm = 45, shown as
				// 30; the end gives 450/90 + 5 = 10 and em = 0, so 08:30 to 10:00.
				FrameLayout.LayoutParams layp = (FrameLayout.LayoutParams)v0.getLayoutParams();
				
				int m = Haiso.PxToDp(HaisoMainActivity.this, layp.leftMargin);
				int w = Haiso.PxToDp(HaisoMainActivity.this, layp.width);
				
				// Remainders other than 0 or 45 pass through unchanged as minute values.
				int s = ((m - 10) / 90) + 5;
				int sm = (m - 10) % 90;
				
				// 開始
				if(sm == 45) {
					sm = 30;
				}
				
				// 終了
				int e = ((m - 10 + w) / 90) + 5;
				int em = (m - 10 + w) % 90;
				if(em == 45) {
					em = 30;
				}
				
				String tms = String.format("%02d", s) + ":" + String.format("%02d", sm);
				// A start of 19:00, or an end of 19:30 or 20:00, is sent as 深夜, matching the text
				// the 19 hour cell sends.
				if(tms.equals("19:00")) {
					tms = "深夜";
				}
				
				String tme = String.format("%02d", e) + ":" + String.format("%02d", em);
				if(tme.equals("19:30") || tme.equals("20:00")) {
					tme = "深夜";
				}
				
				// The card sits four levels below its row view, which carries the header id and
				// spinners that update reads.
				update((View)v0.getParent().getParent().getParent().getParent(),
						tms, tme, (ArrayList<HaisoItemData>)v0.getTag());
			}
		});
		
		// タッチしたビューを退避
		v.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				// Touching a card records it in view before its click fires; onActivityResult
				// later uses it to find and replace this card. Returning false lets the click
				// listener still run.
				view = v;
				
				gesDetect.onTouchEvent(event);

		        return false;
			}
		});
	}
	
	/*
	 * 定期運行をクリックした時のイベントを設定する
	 */
	private void setTeikiEvent(View v) {
		
		final View v0 = v;
		v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// 選択したカードをviewに入れる
				view = v;
				
				// The card tag is its own detail list; only the first entry's course step decides
				// which screen opens.
				ArrayList<HaisoItemData> items = (ArrayList<HaisoItemData>)v.getTag();
				
				// idHのみ判断すればよいので、０番目のみ見る
				HaisoItemData item = items.get(0);

				// A step with a non-zero remainder mod 100 opens the individual edit with this
				// card's list; otherwise the course-wide edit gets the row's full list. nocour 300
				// gives 0, nocour 301 gives 1.
				if(item.getNocour() % 100 > 0) {
					
					// 親のビューを参照したいので再度取得
					View _v = (View)v0.getParent().getParent().getParent().getParent();

					// tb1 is the course name on the row, tb2 the step name on the card.
					TextView tb1 = (TextView)_v.findViewById(R.id.tv_haiso_nocarz);
					TextView tb2 = (TextView)v.findViewById(R.id.tv_haisocard_text1);
					
					update2(tb1.getText().toString(), tb2.getText().toString(), items);

				} else {
					
					// 親のビューを参照したいので再度取得
					View _v = (View)v0.getParent().getParent().getParent().getParent();

					TextView tb1 = (TextView)_v.findViewById(R.id.tv_haiso_nocarz);
					TextView tb2 = (TextView)v.findViewById(R.id.tv_haisocard_text1);
					
					update1(tb1.getText().toString(), tb2.getText().toString(), (ArrayList<HaisoItemData>)_v.getTag());
				}
			}
		});
		
		// タッチしたビューを退避
		v.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				view = v;
				gesDetect.onTouchEvent(event);

		        return false;
			}
		});
	}


	/*
	 * カードをタッチし、配車更新画面へ遷移
	 */
	private void update (View v, String s, String e, ArrayList<HaisoItemData> haisos) {
		
		// A row without a tag sends idh 0; otherwise the tag is a header id string or the 0 set in
		// onActivityResult.
		long idh = 0l;
		
		if(v.getTag() != null) {
			idh = Long.valueOf(v.getTag().toString());
		}
		
		// 配送表を作成する
		
		TextView car = (TextView)v.findViewById(R.id.tv_haiso_nocarz);
		
		Spinner unten_sp = (Spinner)v.findViewById(R.id.sp_haiso_unten);
		// getSelectedItem returns a sin_list map, so the name and the code value are read from it
		// directly.
		HashMap<String, Object> unten = (HashMap<String, Object>)unten_sp.getSelectedItem();
		
		Spinner sagyo_sp = (Spinner)v.findViewById(R.id.sp_haiso_sagyo);
		HashMap<String, Object> sagyo = (HashMap<String, Object>)sagyo_sp.getSelectedItem();
		
		Intent intent = new Intent(this, HaisoUpdateActivity.class);
		
		// ID 配車ヘッダ
		intent.putExtra("idh", idh);
		// 開始時刻
		intent.putExtra("tms", s);
		// 終了時刻
		intent.putExtra("tme", e);
		
		intent.putExtra("nocarz", car.getText());
		
		intent.putExtra("unten", unten.get("name").toString());
		intent.putExtra("cdunten", unten.get("value").toString());
		intent.putExtra("sagyo", sagyo.get("name").toString());
		intent.putExtra("cdsagyo", sagyo.get("value").toString());
		
		// 配送日
		intent.putExtra("date", sdf1.format(curday));
		// 表示モード
		intent.putExtra("mode", menu.findItem(R.id.haiso_menu_card).getTitle());
		// 定期コースコード
		intent.putExtra("cdcour", cdcour);
		// 配車明細リンク情報リスト
		intent.putExtra("items", haisos);
		// 管理者モード以外
		if(!isAdmin) {
			intent.putExtra("Sort", true);
		}
		
		// Request code 1000 routes the reply to the timed-card branch of onActivityResult.
		startActivityForResult(intent, 1000);
	}
	
	/**
	 * Opens the course-wide edit with course and step names, date, mode, the selected cdcour,
	 * kbteiki true and the row's detail list; request 1001 makes onActivityResult rebuild the
	 * whole course row.
	 */
	private void update1 (String nmcour, String nmsya1s, ArrayList<HaisoItemData> haisos) {
		
		// 配送表を作成する
		Intent intent = new Intent(this, HaisoUpdateActivity.class);

		intent.putExtra("nmcour", nmcour);
		intent.putExtra("nmsya1s", nmsya1s);
		
		// 配送日
		intent.putExtra("date", sdf1.format(curday));
		// 表示モード
		intent.putExtra("mode", menu.findItem(R.id.haiso_menu_card).getTitle());
		// 定期コースコード
		intent.putExtra("cdcour", cdcour);
		// 定期であるというフラグ
		intent.putExtra("kbteiki", true);
		// 配車明細リンク情報リスト
		intent.putExtra("items", haisos);
		// 管理者モード以外
		if(!isAdmin) {
			intent.putExtra("Sort", true);
		}

		startActivityForResult(intent, 1001);
	}
	
	/**
	 * Same as update1 plus iskobetu true; the caller passes only the tapped card's own list.
	 */
	private void update2 (String nmcour, String nmsya1s, ArrayList<HaisoItemData> haisos) {
		
		// 配送表を作成する
		Intent intent = new Intent(this, HaisoUpdateActivity.class);

		intent.putExtra("iskobetu", true);
		
		intent.putExtra("nmcour", nmcour);
		intent.putExtra("nmsya1s", nmsya1s);
		
		// 配送日
		intent.putExtra("date", sdf1.format(curday));
		// 表示モード
		intent.putExtra("mode", menu.findItem(R.id.haiso_menu_card).getTitle());
		// 定期コースコード
		intent.putExtra("cdcour", cdcour);
		// 定期であるというフラグ
		intent.putExtra("kbteiki", true);
		// 配車明細リンク情報リスト
		intent.putExtra("items", haisos);
		// 管理者モード以外
		if(!isAdmin) {
			intent.putExtra("Sort", true);
		}

		startActivityForResult(intent, 1001);
	}

	// 各hourのビューにタッチ時のイベントを設定する
	private void setViewEvent(View v) {
		
		// ビューを退避して渡す
		final View v0 = v;
		
		// Each hour cell 5 through 18 starts a new card for its one-hour slot with an empty list,
		// and cell 19 starts a 深夜 slot; every cell records itself in view first, and only admins
		// reach the update screen.
		View _v = v.findViewById(R.id.vw_haiso_5);
		
		// 時間帯の横をタッチした時のイベント
		_v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// 選択したビューを退避
				view = v;

				// 管理者モード
				if(isAdmin) {
					
					// 配送表を作成する
					update(v0, "05:00", "06:00", new ArrayList<HaisoItemData>());
				}
			}
		});
		
		_v = v.findViewById(R.id.vw_haiso_6);
		_v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				view = v;

				// 管理者モード
				if(isAdmin) {
					
					update(v0, "06:00", "07:00", new ArrayList<HaisoItemData>());
				}
			}
		});
		
		_v = v.findViewById(R.id.vw_haiso_7);
		_v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				view = v;
				if(isAdmin) {
					
					update(v0, "07:00", "08:00", new ArrayList<HaisoItemData>());
				}
			}
		});
		
		_v = v.findViewById(R.id.vw_haiso_8);
		_v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				view = v;
				if(isAdmin) {
					
					update(v0, "08:00", "09:00", new ArrayList<HaisoItemData>());
				}
			}
		});
		
		_v = v.findViewById(R.id.vw_haiso_9);
		_v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				view = v;
				if(isAdmin) {
					
					update(v0, "09:00", "10:00", new ArrayList<HaisoItemData>());
				}
			}
		});
		
		_v = v.findViewById(R.id.vw_haiso_10);
		_v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				view = v;
				if(isAdmin) {
					
					update(v0, "10:00", "11:00", new ArrayList<HaisoItemData>());
				}
			}
		});
		
		_v = v.findViewById(R.id.vw_haiso_11);
		_v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				view = v;
				if(isAdmin) {

					update(v0, "11:00", "12:00", new ArrayList<HaisoItemData>());
				}
			}
		});
		
		_v = v.findViewById(R.id.vw_haiso_12);
		_v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				view = v;
				if(isAdmin) {
					
					update(v0, "12:00", "13:00", new ArrayList<HaisoItemData>());
				}
			}
		});
		
		_v = v.findViewById(R.id.vw_haiso_13);
		_v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				view = v;
				if(isAdmin) {
					
					update(v0, "13:00", "14:00", new ArrayList<HaisoItemData>());
				}
			}
		});
		
		_v = v.findViewById(R.id.vw_haiso_14);
		_v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				view = v;
				if(isAdmin) {
					
					update(v0, "14:00", "15:00", new ArrayList<HaisoItemData>());
				}
			}
		});
		
		_v = v.findViewById(R.id.vw_haiso_15);
		_v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				view = v;
				if(isAdmin) {
					
					update(v0, "15:00", "16:00", new ArrayList<HaisoItemData>());
				}
			}
		});
		
		_v = v.findViewById(R.id.vw_haiso_16);
		_v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				view = v;
				if(isAdmin) {
					
					update(v0, "16:00", "17:00", new ArrayList<HaisoItemData>());
				}
			}
		});
		
		_v = v.findViewById(R.id.vw_haiso_17);
		_v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				view = v;
				if(isAdmin) {
					
					update(v0, "17:00", "18:00", new ArrayList<HaisoItemData>());
				}
			}
		});
		
		_v = v.findViewById(R.id.vw_haiso_18);
		_v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				view = v;
				if(isAdmin) {
					
					update(v0, "18:00", "19:00", new ArrayList<HaisoItemData>());
				}
			}
		});
		
		_v = v.findViewById(R.id.vw_haiso_19);
		_v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				view = v;
				if(isAdmin) {
					
					// Both times are 深夜 here instead of HH:mm strings.
					update(v0, "深夜", "深夜", new ArrayList<HaisoItemData>());
				}
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_haiso_main, menu);
		// Returning true shows the inflated menu.
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
		// Stored so later handlers can read and retitle the card-type item.
		this.menu = menu;
		
		// 管理者モードではない
		if(!isAdmin) {
			
			// 車両コード
			menu.findItem(R.id.haiso_menu_car).setVisible(false);
			// コースコード
			menu.findItem(R.id.haiso_menu_cour).setVisible(false);
			// 配車表の種類
			menu.findItem(R.id.haiso_menu_card).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// These locals are final so the anonymous listeners below can use them.
		final ArrayList<HashMap<String, Object>> listCarz;
		final ArrayList<HashMap<String, Object>> listCours;
		final Dialog serch;
		final Dialog serch1;
		final Dialog serch2;
		
		String cmd;
		
		switch (item.getItemId()) {
			
			// 日付設定
			case R.id.haiso_menu_day:
				
				// 初期値
				Calendar calendar = Calendar.getInstance();
				// Date counts years from 1900 and months from 0, so adding 1900 gives the Calendar
				// year; the picker's values are converted back the same way below.
				calendar.set(curday.getYear() + 1900, curday.getMonth(), curday.getDate());
				
				final int year = calendar.get(Calendar.YEAR);
				final int month = calendar.get(Calendar.MONTH);
				final int day = calendar.get(Calendar.DAY_OF_MONTH);
				
				final DatePickerDialog resvDialog = new DatePickerDialog(
						this, 
						AlertDialog.THEME_HOLO_LIGHT, 
						null, year, month, day);
				resvDialog.setTitle("作業日設定");
				resvDialog.setButton("設定", new Dialog.OnClickListener(){
					
					public void onClick(DialogInterface dialog, int which) {
						
						DatePicker d = resvDialog.getDatePicker();
						
						// 日付をセット
						curday = new Date(d.getYear() - 1900, d.getMonth(), d.getDayOfMonth());
						
						ActionBar ab = getActionBar();
						ab.setTitle("配送表作成（" + sdf0.format(curday) + "）");
						
						// Redraws the whole list for the new date.
						setList();
					}
				});
				resvDialog.setButton2("キャンセル", new Dialog.OnClickListener(){
					
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
					}
				});
				
				DatePicker dp = resvDialog.getDatePicker();
				// Hides the calendar so only the spinner-style picker shows.
				dp.setCalendarViewShown(false);
				
				resvDialog.show();
				break;
				
			// 車両登録
			case R.id.haiso_menu_car:
				
				listCarz = new ArrayList<HashMap<String, Object>>();
				
				// 車両リストを取得
				cmd = "select * from mcar m left join mbsy s1 on m.cdbusy=s1.cdbusy order by m.cdbusy,m.nocarz";

				// Lists every vehicle with its business name, ordered by business then vehicle
				// number, not filtered by this business code.
				Haiso.Open(P_IP);
				
				JSONObject json = Haiso.getJson(cmd);
				if(json == null) {
					// A null reply ends the action before any dialog is built.
					return true;
				}

				try {
					
					JSONArray items = json.getJSONArray("Rows");
					
					for(int i = 0; i < items.length(); i ++) {
						
						JSONObject cour = (JSONObject)items.get(i);
						
						HashMap<String, Object> h = new HashMap<String, Object>();

						h.put("cdbusy", cour.getString("cdbusy"));
						h.put("nmbusy", cour.getString("nmbusy"));
						h.put("nocarz", cour.getString("nocarz"));
						h.put("suseki", cour.getString("suseki"));
						h.put("nmcars", cour.getString("nmcars"));
						h.put("nmbiko", cour.getString("nmbiko"));

						listCarz.add(h);
					}
					
				} catch(JSONException e) {
					
				}
				
				// Not cancelable; it closes on selection or the close button. Its window is 1200
				// by 700 pixels, placed at the top 20 pixels down.
				serch = new Dialog(this);
				serch.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
				serch.setContentView(R.layout.carz_dialog);
				serch.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.carz_title_dialog);
				serch.setCancelable(false);
				serch.getWindow().setLayout(1200, 700);
				
				SimpleAdapter adapter = new SimpleAdapter(this, listCarz, R.layout.carz_row,
						new String[]{"cdbusy", "nmbusy", "nocarz", "suseki", "nmcars", "nmbiko"},
						new int[]{R.id.tv_carz_item1, R.id.tv_carz_item2, R.id.tv_carz_item3, R.id.tv_carz_item4, R.id.tv_carz_item5, R.id.tv_carz_item6});
				
				ListView lv = (ListView)serch.findViewById(R.id.listView1);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> adapter,
							View view, int position, long id) {

						HashMap<String, Object> item = (HashMap<String, Object>)adapter.getItemAtPosition(position);
						
						// activity呼び出し元
						final Activity ac = HaisoMainActivity.this;
						
	                    // Created on the UI thread during the click, so its posts run there in the
	                    // order they are made.
	                    final Handler handler = new Handler();
                        
                        // レイアウトインフレーターを取得
						final LayoutInflater inflater = ac.getLayoutInflater();
						final LinearLayout layout = (LinearLayout)ac.findViewById(R.id.haiso_list);
						
						// レイアウトを追加
						final View v = inflater.inflate(R.layout.haiso_item, null);
						
	                    // The progress dialog is posted first; the row is then configured while
	                    // still detached, and a second post adds it and dismisses the dialog,
	                    // which always runs after the first post.
	                    new Thread(new Runnable() {

	                        @Override
	                        public void run() {

	                            // 背景処理をここで実行

	                            // 別スレッドで UI スレッドを触る
	                            handler.post(new Runnable() {
	                                @Override
	                                public void run() {

	                                	waitDialog = new ProgressDialog(ac);
	                            		waitDialog.setMessage("定期コース追加中です。しばらくおまちください...");
	                            		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	                            		waitDialog.setCancelable(false);
	                            		waitDialog.show();

                            		}//run
	                            });

	                            // タッチイベントを設定
								setViewEvent(v);
			                    
								// 車番
								TextView tb = (TextView)v.findViewById(R.id.tv_haiso_nocarz);
								tb.setText(item.get("nocarz").toString());
								
								SimpleAdapter adapter = new SimpleAdapter(HaisoMainActivity.this, sin_list,
										R.layout.spinner,
										new String[] { "name" }, new int[] { android.R.id.text1 });
								adapter.setDropDownViewResource(R.layout.spinner_dropdown);
								
								// 運転者
								Spinner unten_sp = (Spinner)v.findViewById(R.id.sp_haiso_unten);
								unten_sp.setAdapter(adapter);
								
								SimpleAdapter adapter2 = new SimpleAdapter(HaisoMainActivity.this, sin_list,
										R.layout.spinner,
										new String[] { "name" }, new int[] { android.R.id.text1 });
								adapter2.setDropDownViewResource(R.layout.spinner_dropdown);

								// 作業者１
								Spinner sagyo_sp = (Spinner)v.findViewById(R.id.sp_haiso_sagyo);
								sagyo_sp.setAdapter(adapter2);
								
								// 削除ボタン
								ImageView img = (ImageView)v.findViewById(R.id.img_haiso_del);
								img.setVisibility(View.VISIBLE);
								img.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										
										View _v = (View) v.getParent().getParent();
										
										// A row added here has no tag until a card is saved and
										// onActivityResult sets one; without it only the view is
										// removed.
										if(_v.getTag() != null) {
											
											String idh = _v.getTag().toString();
											
											Haiso.Open(P_IP);
											// Unlike the other delete buttons, header and details
											// are sent as two separate statements.
											Haiso.setSQL("delete from haisya where id=" + idh);
											Haiso.setSQL("delete from haisyamei where idhaisya=" + idh);
											Haiso.Close();
										}
										
										LinearLayout layout = (LinearLayout)findViewById(R.id.haiso_list);
										layout.removeView(_v);
									}
								});
								
								// ダイアログを閉じる
								serch.dismiss();

								// The new row goes to the end of the list; nothing is written to
								// the database until a card is saved.
								handler.post(new Runnable() {
									
									@Override
									public void run() {

										// 画面に追加
										layout.addView(v);

										waitDialog.dismiss();
										waitDialog = null;
										
									}//run
								});
	                        }

	                    }).start();
					}
				});

				Button bt = (Button)serch.findViewById(R.id.button2);
				bt.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						
						serch.dismiss();
					}
				});
				
				WindowManager.LayoutParams wmlp = serch.getWindow().getAttributes();
				wmlp.gravity = Gravity.TOP;
				wmlp.y = 20;
				serch.getWindow().setAttributes(wmlp);
				
				serch.show();
				
				break;
				
			// コースコード
			case R.id.haiso_menu_cour:
				
				listCours = new ArrayList<HashMap<String, Object>>();
				
				// コースリストを取得
				cmd = "select *,case when cdyobi=1 then '月' when cdyobi=2 then '火' "
						+ "when cdyobi=3 then '水' when cdyobi=4 then '木' "
						+ "when cdyobi=5 then '金' when cdyobi=6 then '土' "
						+ "when cdyobi=7 then '日' end as nmyobi from mcour where kbdel=0 and cdbusy=" + P_CDBUSY + " order by cdyobi";

				// Lists this business's courses not marked deleted, with cdyobi 1 to 7 mapped to a
				// weekday name, ordered by cdyobi.
				Haiso.Open(P_IP);

				json = Haiso.getJson(cmd);
				if(json == null) {
					return true;
				}

				try {
					
					JSONArray items = json.getJSONArray("Rows");
					
					for(int i = 0; i < items.length(); i ++) {
						
						JSONObject cour = (JSONObject)items.get(i);
						
						HashMap<String, Object> h = new HashMap<String, Object>();
						
						h.put("cdcour", cour.getString("cdcour"));
						h.put("nmcour", cour.getString("nmcour"));
						h.put("cdbusy", cour.getString("cdbusy"));
						h.put("nmyobi", cour.getString("nmyobi"));
						
						listCours.add(h);
					}
					
				} catch(JSONException e) {
					
				}

				serch1 = new Dialog(this);
				serch1.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
				serch1.setContentView(R.layout.cours_kensaku_dialog);
				serch1.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.cours_kensaku_title_dialog1);
				serch1.setTitle("定期コース");
				serch1.setCancelable(false);
				serch1.getWindow().setLayout(1200, 700);

				adapter = new SimpleAdapter(this, listCours,
						R.layout.cours_kensaku_row,
						new String[]{"nmcour", "nmyobi"},
						new int[]{R.id.tv_cour_item1, R.id.tv_cour_item2});
				
				lv = (ListView)serch1.findViewById(R.id.listView1);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> adapter,
							View view, int position, long id) {
						
						HashMap<String, Object> select = (HashMap<String, Object>)adapter.getItemAtPosition(position);
						
						// activity呼び出し元
						final Activity ac = HaisoMainActivity.this;
						
						// ハンドラ
	                    final Handler handler = new Handler();
                        
                        // レイアウトインフレーターを取得
						final LayoutInflater inflater = ac.getLayoutInflater();
						final LinearLayout layout = (LinearLayout)ac.findViewById(R.id.haiso_list);
						
						// レイアウトを追加
						final View v = inflater.inflate(R.layout.haiso_item, null);
						
	                    // Builds the course row, then writes one header and one detail per course
	                    // step before the row is shown.
	                    new Thread(new Runnable() {

	                        @Override
	                        public void run() {

	                            // 背景処理をここで実行

	                            // 別スレッドで UI スレッドを触る
	                            handler.post(new Runnable() {
	                                @Override
	                                public void run() {

	                                	waitDialog = new ProgressDialog(ac);
	                            		waitDialog.setMessage("定期コース追加中です。しばらくおまちください...");
	                            		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	                            		waitDialog.setCancelable(false);
	                            		waitDialog.show();

                            		}//run
	                            });

	                            // タッチイベントを設定
								setViewEvent(v);
			                    
								// 名前
								TextView tb = (TextView)v.findViewById(R.id.tv_haiso_nocarz);
								tb.setWidth(770);
								tb.setGravity(Gravity.LEFT);
								tb.setText(select.get("nmcour").toString());
								
								// 運転者と作業者を不可視に
								Spinner unten_sp = (Spinner)v.findViewById(R.id.sp_haiso_unten);
								unten_sp.setVisibility(View.GONE);
								
								Spinner sagyo_sp = (Spinner)v.findViewById(R.id.sp_haiso_sagyo);
								sagyo_sp.setVisibility(View.GONE);
								
								// 時間ヘッダ
								LinearLayout lh = (LinearLayout)v.findViewById(R.id.l_haiso_h);
								lh.setVisibility(View.GONE);
								
								// ２回目移行の配送表用
								// 時間ヘッダ（白抜き）
								LinearLayout lh1 = (LinearLayout)v.findViewById(R.id.l_haiso_waku);
								lh1.setVisibility(View.INVISIBLE);

								// 削除ボタン
								ImageView img = (ImageView)v.findViewById(R.id.img_haiso_del);
								img.setVisibility(View.VISIBLE);
								img.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {

										// 各リストのviewになるので注意
										View _v = (View) v.getParent().getParent();

										ArrayList<HaisoItemData> items = (ArrayList<HaisoItemData>)_v.getTag();
										if(items.size() > 0) {

											long id = items.get(0).getIdh();
											
											StringBuilder sb = new StringBuilder();
											sb.append("delete from haisya where id=").append(id).append(";");
											sb.append("delete from haisyamei where idhaisya=").append(id).append(";");
											
											Haiso.Open(P_IP);
											Haiso.setSQL(sb.toString());
											Haiso.Close();
											
											LinearLayout layout = (LinearLayout) findViewById(R.id.haiso_list);
											layout.removeView(_v);
										}
									}
								});

								ArrayList<HaisoItemData> haisos = new ArrayList<HaisoItemData>();
								v.setTag(haisos);
								
								// 取得できない時に処理中ダイアログを閉じる
								final Runnable close = new Runnable() {
									@Override
									public void run() {
										waitDialog.dismiss();
										waitDialog = null;
									}
								};

								Haiso.Open(P_IP);

								JSONObject obj = null;
								
								try {

									// 次の配車ＩＤを取得する
									obj = Haiso.getJson("select auto_increment from information_schema.TABLES where table_name='haisya';");
									if(obj == null) {
										Haiso.Close();
										serch1.dismiss();
										handler.post(close);
										return;
									}

									JSONArray _ids = obj.getJSONArray("Rows");
									
									String idh = ((JSONObject)_ids.get(0)).getString("auto_increment");

									StringBuilder sb = new StringBuilder();
									// Positional header insert: id, business code, date, a fixed
									// 1, four zeros, timestamp, one null, six zeros and six nulls.
									sb.append("insert into haisya values(");
									sb.append(idh).append(",");
									sb.append(P_CDBUSY).append(",");
									sb.append("'").append(sdf1.format(curday)).append("',");
									sb.append("1").append(",");
									sb.append("0,0,0,0,");
									sb.append("'").append(sdf3.format(new Date())).append("',");
									sb.append("null,");
									sb.append("0,0,0,0,0,0,");
									sb.append("null,null,null,null,null,null);");
									Haiso.setSQL(sb.toString());
									
									// コースジョブを取得
									JSONObject json = Haiso.getJson("select cdcour,nocour,nmsya1s from mcourjun where cdcour=" + select.get("cdcour") + " order by nocour");
									// Course steps come ordered by nocour, so card j shows the
									// j-th step.
									if(json == null) {
										Haiso.Close();
										serch1.dismiss();
										handler.post(close);
										return;
									}
									
									JSONArray items = json.getJSONArray("Rows");
									
									for(int j = 0; j < items.length(); j ++) {
										
										JSONObject mei = (JSONObject)items.get(j);
										
										// Card j starts at 10 + 100*j: 10, 110 and 210 for the
										// first three steps.
										int ml = 10;
										
										// Sizes and margins here are plain pixel values (100 per
										// step, 200 high, 15 top margin), while setList converts
										// its values from dp.
										final int px = 100;
										
										// 開始位置
										ml = ml + px * j;
										
										// フレームに追加
										FrameLayout f = (FrameLayout)v.findViewById(R.id.tv_haiso_frame);
										
										ViewGroup.LayoutParams fp = f.getLayoutParams();
										ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) fp;
										mlp.setMargins(mlp.leftMargin, 15, mlp.rightMargin, mlp.bottomMargin);
										f.setLayoutParams(mlp);
										
										View card = inflater.inflate(R.layout.haiso_card, null);
										
										LinearLayout l = (LinearLayout)card.findViewById(R.id.tv_haisocard_layout);
										
										// タッチイベント設定
										setTeikiEvent(l);
										
										tb = (TextView)card.findViewById(R.id.tv_haisocard_text1);
										TextView tb2 = (TextView)card.findViewById(R.id.tv_haisocard_text2);

										FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(px, 200);
										
										// マージン設定
										layoutParams.setMargins(ml, 0, 0, 0);
										
										l.setGravity(Gravity.CENTER);
										l.setLayoutParams(layoutParams);
										
										// 最初とそれ以降で枠を変える
										if(j == 0) {
											// The first step gets the full-frame drawable and
											// later ones the right-border drawable, as in setList.
											l.setBackgroundResource(R.drawable.waku_b1);
											
										} else {
											l.setBackgroundResource(R.drawable.wakuright_b1);
										}
										
										// 定期運行
										tb.setPadding(5,0,5,0);
										tb.setGravity(Gravity.CENTER);
										tb.setText(mei.getString("nmsya1s"));
										tb2.setVisibility(View.GONE);
										
										// 画面に追加
										f.addView(l);
										
										// 次の配車明細ＩＤを取得する
										JSONObject obj1 = Haiso.getJson("select auto_increment from information_schema.TABLES where table_name='haisyamei';");
										// The detail id is read again before each insert, because
										// each insert moves the counter on.
										if(obj1 == null) {
											Haiso.Close();
											serch1.dismiss();
											handler.post(close);
											return;
										}

										JSONArray _ids1 = obj1.getJSONArray("Rows");
										String idm = ((JSONObject)_ids1.get(0)).getString("auto_increment");
										
										sb.setLength(0);
										sb.append("insert into haisyamei values(");
										sb.append(idm).append(",");
										sb.append(idh).append(",");
										// Start and end times are written as 00:00:00.
										sb.append("'").append("00:00:00").append("',");
										sb.append("'").append("00:00:00").append("',");
										sb.append(mei.getString("cdcour")).append(",");
										// Steps are stored as nocour times 100, matching the
										// nocour/100 joins and the mod-100 test in setTeikiEvent:
										// step 3 becomes 300.
										sb.append(mei.getLong("nocour") * 100).append(",");
										sb.append("0,0,0,'',");
										sb.append("'").append(sdf3.format(new Date())).append("',");
										sb.append("null,");
										sb.append("0,0,0,0,0,0,");
										sb.append("null,null,null,null,null,null);");
										
										Haiso.setSQL(sb.toString());
										
										// 配車明細
										ArrayList<HaisoItemData> haisosk = new ArrayList<HaisoItemData>();
										
										// タグに保持
										l.setTag(haisosk);

										// データを取得
										HaisoItemData haiso = new HaisoItemData();
										
										// Both lists get separate copies carrying only ids, header
										// id, course and step; norinj, cdyote and the name are not
										// set here.
										haiso.setId(Long.valueOf(idm));
										haiso.setIdh(Long.valueOf(idh));
										haiso.setCdcour(mei.getInt("cdcour"));
										haiso.setNocour(mei.getInt("nocour") * 100);

										// カードに追加
										haisos.add(haiso);
										
										HaisoItemData haiso1 = new HaisoItemData();
										
										haiso1.setId(Long.valueOf(idm));
										haiso1.setIdh(Long.valueOf(idh));
										haiso1.setCdcour(mei.getInt("cdcour"));
										haiso1.setNocour(mei.getInt("nocour") * 100);
										
										// カードに追加
										haisosk.add(haiso1);
									}
									
								} catch(JSONException e) {

									// A parse failure stops adding steps, but any header already
									// inserted stays and the partly built row is still added
									// below.
									e.printStackTrace();
								}
                                
								Haiso.Close();
								
								// ダイアログを閉じる
								serch1.dismiss();

								// The finished row goes to the end of the list and the progress
								// dialog is closed.
								handler.post(new Runnable() {
									
									@Override
									public void run() {

										// 画面に追加
										layout.addView(v);
										
										// 処理終了、ダイアログを閉じる
										waitDialog.dismiss();
										
										// 解放する
										waitDialog = null;
										
									}//run
								});
	                        }
	                        
	                    }).start();
					}
				});

				bt = (Button)serch1.findViewById(R.id.button2);
				bt.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						
						serch1.dismiss();
					}
				});
				
				wmlp = serch1.getWindow().getAttributes();
				wmlp.gravity = Gravity.TOP;
				wmlp.y = 20;
				serch1.getWindow().setAttributes(wmlp);
				
				serch1.show();
				
				break;
				
			// 配車表種別
			case R.id.haiso_menu_card_1:
				
				// Picking a fixed card type renames the card-type menu item and clears cdcour; the
				// title is later sent as mode.
				MenuItem mitem = menu.findItem(R.id.haiso_menu_card);
				mitem.setTitle("日付未定分");
				
				cdcour = "";
				break;
				
			case R.id.haiso_menu_card_2:
				
				mitem = menu.findItem(R.id.haiso_menu_card);
				mitem.setTitle("未配置");
				
				cdcour = "";
				break;
				
			case R.id.haiso_menu_card_3:
				
				mitem = menu.findItem(R.id.haiso_menu_card);
				mitem.setTitle("支　援");
				
				cdcour = "";
				break;
				
			case R.id.haiso_menu_card_4:
				
				// The item is kept final so the selection listener can retitle it with the chosen
				// course.
				final MenuItem mitem1 = menu.findItem(R.id.haiso_menu_card);
				
				listCours = new ArrayList<HashMap<String, Object>>();
				
				// コースリストを取得
				cmd = "select *,case when cdyobi=1 then '月' when cdyobi=2 then '火' "
						+ "when cdyobi=3 then '水' when cdyobi=4 then '木' "
						+ "when cdyobi=5 then '金' when cdyobi=6 then '土' "
						+ "when cdyobi=7 then '日' end as nmyobi from mcour where kbdel=0 and cdbusy=" + P_CDBUSY + " order by cdyobi";

				Haiso.Open(P_IP);

				json = Haiso.getJson(cmd);
				if(json == null) {
					return true;
				}

				try {
					
					JSONArray items = json.getJSONArray("Rows");
					
					for(int i = 0; i < items.length(); i ++) {
						
						JSONObject cour = (JSONObject)items.get(i);
						
						HashMap<String, Object> h = new HashMap<String, Object>();
						
						h.put("cdcour", cour.getString("cdcour"));
						h.put("nmcour", cour.getString("nmcour"));
						h.put("cdbusy", cour.getString("cdbusy"));
						h.put("nmyobi", cour.getString("nmyobi"));
						
						listCours.add(h);
					}
					
				} catch(JSONException e) {
					
				}

				serch2 = new Dialog(this);
				serch2.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
				serch2.setContentView(R.layout.cours_kensaku_dialog);
				serch2.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.cours_kensaku_title_dialog1);
				serch2.setCancelable(false);
				serch2.getWindow().setLayout(1200, 700);

				adapter = new SimpleAdapter(this, listCours,
						R.layout.cours_kensaku_row,
						new String[]{"nmcour", "nmyobi"},
						new int[]{R.id.tv_cour_item1, R.id.tv_cour_item2});
				
				lv = (ListView)serch2.findViewById(R.id.listView1);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> adapter,
							View view, int position, long id) {

						HashMap<String, Object> item = (HashMap<String, Object>)adapter.getItemAtPosition(position);
						
						// The chosen course name becomes the card-type title and its code is
						// stored in cdcour for later update screens.
						mitem1.setTitle(item.get("nmcour").toString());
						
						cdcour = item.get("cdcour").toString();
						
						serch2.dismiss();
					}
				});

				bt = (Button)serch2.findViewById(R.id.button2);
				bt.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						
						serch2.dismiss();
					}
				});
				
				wmlp = serch2.getWindow().getAttributes();
				wmlp.gravity = Gravity.TOP;
				wmlp.y = 20;
				serch2.getWindow().setAttributes(wmlp);
				
				serch2.show();

				break;
				
			case R.id.haiso_menu_card_5:
				
				mitem = menu.findItem(R.id.haiso_menu_card);
				mitem.setTitle("その他");
				
				cdcour = "";
				break;
				
			// 戻る
			case R.id.haiso_menu_ret:
				
				// Closes this screen without any extra cleanup.
				finish();
				
				break;
		}
		
		// Handled items return false; only the early exits on a null reply return true.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
	    JSONObject json;
	    String cmd;
	    JSONArray items;
	    
        // Only RESULT_CANCELED replies are handled: request 1000 replaces one timed card in the
        // frame of the tapped view, and 1001 rebuilds every card of a course row. The connection
        // is opened before the branch and closed at the end.
        Haiso.Open(P_IP);
        
        // レイアウトインフレーターを取得
		LayoutInflater inflater = getLayoutInflater();
		
	    // 定期以外
	    if(requestCode == 1000 && resultCode == Activity.RESULT_CANCELED) {
	    	
	    	if(data == null) {
	    		// Without reply data nothing is redrawn.
	    		return;
	    	}
	    	
			String tms = data.getStringExtra("tms");
			String tme = data.getStringExtra("tme");
			
			// The returned list holds the details now attached to the edited slot; it may be
			// empty.
			ArrayList<HaisoItemData> items0 = (ArrayList<HaisoItemData>)data.getSerializableExtra("items");
			
			// 戻ってきたカードの親、一番親（L_H_Waku)まで取得するのでcast
			View vh = ((View)view.getParent());
			
			// LinearLayoutの場合１階層上がる(複数、削除カードなどから)
			if(vh.getClass() == LinearLayout.class) {
				// A tapped hour cell sits in a LinearLayout inside the frame, a card directly in
				// the frame; climbing one more level for a LinearLayout parent reaches the
				// FrameLayout in both cases.
				vh = (View)vh.getParent();
			}

			FrameLayout f = (FrameLayout)vh;
			
			// 配車明細が存在する場合か配車ヘッダーが存在する場合は削除
			if(view.getTag() != null) {
				// Only tagged views, that is cards, are removed; hour cells stay in place.
				f.removeView(view);
			}
			
			// tagをクリア
			((View)f.getParent().getParent().getParent()).setTag(0);
			
			// 列
			for(int i = 0; i < items0.size(); i ++) {

				// 行（必ず一個になる）
				HaisoItemData item = items0.get(i);
				
				// The row tag is reset to 0 and then set to the first returned item's header id,
				// so later update calls on this row send that id; an empty list leaves 0.
				if(i == 0) {

					// 一番親のLを参照する（親をとったカードより４階層上）
					((View)f.getParent().getParent().getParent()).setTag(String.valueOf(item.getIdh()));
				}
				
				// Each returned detail is looked up by header and detail id; the first parent
				// among them becomes the only card, and the loop stops there.
				cmd = "select * from haisyamei m "
						+ "left join mcourjun s1 on m.cdcour!=0 and m.cdcour=s1.cdcour and m.nocour/100=s1.nocour "
						+ "left join rinj s2 on m.norinj!=0 and m.norinj=s2.norinj "
						+ "left join myote s3 on m.cdyote!=0 and m.cdyote=s3.cdyote "
						+ "where m.idhaisya=" + item.getIdh() + 
						" and m.id=" + item.getId();
				
				json = Haiso.getJson(cmd);
				if(json == null) {
					return;
				}

				try {
					
					JSONArray meis = json.getJSONArray("Rows");
					JSONObject mei = (JSONObject)meis.get(0);

					int color = 0;
					
					// 時刻指定
					if(!mei.isNull("tmsagy")) {
						String tm = mei.getString("tmsagy");
						if(tm.equals("AM")) {

							color = CSharpColor.get("lightsalmon", "96");

						} else if(tm.equals("PM")) {

							color = CSharpColor.get("lightskyblue", "96");

						} else if(tm.equals("いつでも")) {

							color = CSharpColor.get("lightgreen", "96");

						} else {
							
							color = CSharpColor.get("lightyellow", "96");
						}
					}
					
					int ml = 10;
					
					// The geometry uses the times returned by the update screen, not the stored
					// ones, with the same 90 dp per hour arithmetic as setList; both must be HH:mm
					// strings.
					int s = Integer.valueOf(tms.substring(0, 2));
					int s1 = Integer.valueOf(tms.substring(3, 5));
					int e = Integer.valueOf(tme.substring(0, 2));
					int e1 = Integer.valueOf(tme.substring(3, 5));
					
					// 開始位置
					ml = ml + (s - 5) * 90;
					// 幅
					int w = (e - s) * 90;
					
					if(s1 == 30) {
						ml = ml + 45;
						w = w - 45;
					}

					if(e1 == 30) {
						w = w + 45;
					}
					
					String ymd = "";
					if(mei.getLong("norinj") > 0) {
						ymd = sdf2.format(Date.parse(mei.getString("dysagy")));
						ymd = ymd + " " + mei.getString("tmsagy");
					}
					
					// 明細が親の場合のみカードを作成
					if(mei.getString("noseq").equals("0")) {
						
						View card = inflater.inflate(R.layout.haiso_card, null);
						
						LinearLayout l = (LinearLayout)card.findViewById(R.id.tv_haisocard_layout);
						
						// タッチイベント設定
						setCardEvent(l);
						
						TextView tb1 = (TextView)card.findViewById(R.id.tv_haisocard_text1);
						TextView tb2 = (TextView)card.findViewById(R.id.tv_haisocard_text2);
						
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
								Haiso.DpToPx(this, w), Haiso.DpToPx(this, 150));
						
						// マージン設定
						layoutParams.setMargins(Haiso.DpToPx(this, ml), 0, 0, 0);
						
						l.setGravity(Gravity.CENTER);
						l.setLayoutParams(layoutParams);
						
						// 運賃予定表
						if(mei.getLong("cdyote") > 0) {
							
							l.setBackgroundColor(CSharpColor.get(mei.getString("bcolor").toLowerCase(), "96"));
							tb1.setTextColor(CSharpColor.get(mei.getString("fcolor").toLowerCase(), "96"));
							tb1.setText(mei.getString("cdyote"));
							tb2.setTextColor(CSharpColor.get(mei.getString("fcolor").toLowerCase(), "96"));
							tb2.setText(mei.getString("nmyote"));
							
							// With more than one returned item the card shows 複数 instead of a
							// name.
							if(items0.size() > 1) {
								tb2.setText("複数");
							}

							// 定期運行
						} else if(mei.getLong("cdcour") > 0) {
							
							l.setBackgroundColor(CSharpColor.get("lavender", "96"));
							tb1.setText(mei.getString("nmsya1s"));
							tb2.setVisibility(View.GONE);
							
							if(items0.size() > 1) {
								tb1.setText("複数");
							}
							
						} else {

							l.setBackgroundColor(color);
							tb1.setText(ymd);
							tb2.setText(mei.getString("nmirai"));
							
							if(items0.size() > 1) {
								tb2.setText("複数");
							}
						}
						
						// 画面に追加
						f.addView(l);
						
						// タグに保持
						l.setTag(items0);
						
						// Stops after the first parent card, so later returned items only affect
						// the 複数 text and the card's list.
						break;
					}
					
				} catch(JSONException e) {

					e.printStackTrace();
				}
			}

		// 定期
		} else if(requestCode == 1001 && resultCode == Activity.RESULT_CANCELED) {
			
	    	if(data == null) {
	    		return;
	    	}

			// The returned list may be empty when every detail of the course was removed.
			ArrayList<HaisoItemData> items0 = (ArrayList<HaisoItemData>)data.getSerializableExtra("items");
			
			String id = "0";
			
			// 一番親
			View vh = (View)view.getParent().getParent().getParent().getParent();
			// The stored view is a course card four levels below its row; this row's frame is
			// emptied and refilled.
			FrameLayout f = (FrameLayout)vh.findViewById(R.id.tv_haiso_frame);
			
			// The header id comes from the returned list, otherwise from the row's own list; with
			// neither it stays 0 and the query finds no header.
			if(items0.size() > 0) {
				
				id = String.valueOf(items0.get(0).getIdh());
				
			} else {

				ArrayList<HaisoItemData> items1 = (ArrayList<HaisoItemData>)vh.getTag();
				if(items1.size() > 0) {

					id = String.valueOf(items1.get(0).getIdh());
				}
			}
			
			// 一度子供のFrameLayoutをすべて削除する
			f.removeAllViews();
			
			// 配送表に登録されている明細を表示
			String sql = "select * from haisya m "
					+ "left join haisyamei s1 on m.id=s1.idhaisya and s1.nocour=100 "	// 定期であることを保証
					+ "left join mcour s2 on s1.cdcour=s2.cdcour "
					+ "where m.id=" + id;

			try {
				
				json = Haiso.getJson(sql);
				if(json == null) {
					return;
				}

				items = json.getJSONArray("Rows");
				for(int i = 0; i < items.length(); i ++) {
					
					boolean ishaisya;
					
					JSONObject item = (JSONObject)items.get(i);
					if(item.getString("id").isEmpty()) {
						ishaisya = false;
					} else {
						ishaisya = true;
					}
					
					// レイアウトを追加
					View v = inflater.inflate(R.layout.haiso_item, null);
					
					// タッチイベントを設定
					setViewEvent(v);
					
					// 名前
					TextView tb = (TextView)v.findViewById(R.id.tv_haiso_nocarz);
					tb.setWidth(770);
					tb.setGravity(Gravity.LEFT);
					tb.setText(item.getString("nmcour"));
					
					// 運転者と作業者を不可視に
					Spinner unten_sp = (Spinner)v.findViewById(R.id.sp_haiso_unten);
					unten_sp.setVisibility(View.GONE);
					
					Spinner sagyo_sp = (Spinner)v.findViewById(R.id.sp_haiso_sagyo);
					sagyo_sp.setVisibility(View.GONE);
					
					// 時間ヘッダ
					LinearLayout lh = (LinearLayout)v.findViewById(R.id.l_haiso_h);
					lh.setVisibility(View.GONE);
					
					// ２回目移行の配送表用
					// 時間ヘッダ（白抜き）
					LinearLayout lh1 = (LinearLayout)v.findViewById(R.id.l_haiso_waku);
					lh1.setVisibility(View.INVISIBLE);
					
					// 削除ボタン
					ImageView img = (ImageView)v.findViewById(R.id.img_haiso_del);
					img.setVisibility(View.VISIBLE);
					img.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {

							// 各リストのviewになるので注意
							View _v = (View) v.getParent().getParent();
							
							ArrayList<HaisoItemData> items = (ArrayList<HaisoItemData>)_v.getTag();
							if(items.size() > 0) {

								long id = items.get(0).getIdh();
								
								StringBuilder sb = new StringBuilder();
								sb.append("delete from haisya where id=").append(id).append(";");
								sb.append("delete from haisyamei where idhaisya=").append(id).append(";");
								
								Haiso.Open(P_IP);
								Haiso.setSQL(sb.toString());
								Haiso.Close();
								
								LinearLayout layout = (LinearLayout) findViewById(R.id.haiso_list);
								layout.removeView(_v);
							}
						}
					});
					
					ArrayList<HaisoItemData> haisos = new ArrayList<HaisoItemData>();
					// The existing row's tag is replaced, so deletion and update1 see the rebuilt
					// list.
					vh.setTag(haisos);
					
					if(ishaisya) {
						
						// 運転者・作業者
						for(int j = 0; j < sin_list.size(); j ++) {
							
							HashMap<String, Object> h = sin_list.get(j);
							if(h.get("value").toString().equals(item.getString("cduntn"))) {

								unten_sp.setSelection(j);

							} else if(h.get("value").toString().equals(item.getString("cdsagy"))) {

								sagyo_sp.setSelection(j);
							}
						}
						
						// 配車明細を取得
						json = Haiso.getJson("select * from haisyamei m "
										+ "left join mcourjun s1 on m.cdcour!=0 and m.cdcour=s1.cdcour and m.nocour/100=s1.nocour "
										+ "left join rinj s2 on m.norinj!=0 and m.norinj=s2.norinj "
										+ "left join myote s3 on m.cdyote!=0 and m.cdyote=s3.cdyote "
										+ "where m.idhaisya=" + item.getString("id") + " order by m.idhaisya,m.tmsagys,m.nocour,m.noseq ");
						if(json == null) {
							return;
						}

						JSONArray meis = json.getJSONArray("Rows");
						
						TextView card_tv2 = null;
						
						ArrayList<HaisoItemData> haisosk = null;
						
						int cnt = 1;
						
						for(int j = 0; j < meis.length(); j ++) {
							
							JSONObject mei = (JSONObject)meis.get(j);
							
							int color = 0;
							
							// 時刻指定
							if(!mei.isNull("tmsagy")) {
								String tm = mei.getString("tmsagy");
								if(tm.equals("AM")) {

									color = CSharpColor.get("lightsalmon", "96");

								} else if(tm.equals("PM")) {

									color = CSharpColor.get("lightskyblue", "96");

								} else if(tm.equals("いつでも")) {

									color = CSharpColor.get("lightgreen", "96");

								} else {
									
									color = CSharpColor.get("lightyellow", "96");
								}
							}
							
							int ml = 10;
							
							// 開始位置
							int w = 100;
							// Same spacing as setList: 10 dp, then 100 dp per earlier parent.
							ml = ml + w * (cnt - 1);
							
							String ymd = "";
							if(mei.getLong("norinj") > 0) {
								ymd = sdf2.format(Date.parse(mei.getString("dysagy")));
								ymd = ymd + " " + mei.getString("tmsagy");
							}

							// 明細が親の場合のみカードを作成
							if(mei.getString("noseq").equals("0")) {
								
								cnt ++;

								View dm = new View(this);
								
								FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
										Haiso.DpToPx(this, 100), Haiso.DpToPx(this, 200));
								
								// マージン設定
								layoutParams.setMargins(Haiso.DpToPx(this, ml), 0, 0, 0);
								dm.setLayoutParams(layoutParams);
								
								if(j == 0) {
									dm.setBackgroundResource(R.drawable.waku_b1);
									
								} else {
									dm.setBackgroundResource(R.drawable.wakuright_b1);
								}
								
								f.addView(dm);
								
								ViewGroup.LayoutParams fp = f.getLayoutParams();
								ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) fp;
								mlp.setMargins(mlp.leftMargin, Haiso.DpToPx(this, 15), mlp.rightMargin, mlp.bottomMargin);
								f.setLayoutParams(mlp);

								View card = inflater.inflate(R.layout.haiso_card, null);
								
								LinearLayout l = (LinearLayout)card.findViewById(R.id.tv_haisocard_layout);
								
								// タッチイベント設定
								setTeikiEvent(l);
								
								tb = (TextView)card.findViewById(R.id.tv_haisocard_text1);
								TextView tb2 = (TextView)card.findViewById(R.id.tv_haisocard_text2);

								l.setGravity(Gravity.CENTER);

								layoutParams = new FrameLayout.LayoutParams(
										Haiso.DpToPx(this, 100), Haiso.DpToPx(this, 200));
								
								// マージン設定
								layoutParams.setMargins(Haiso.DpToPx(this, ml), 0, 0, 0);

								l.setLayoutParams(layoutParams);
								
								// 運賃予定表
								if(mei.getLong("cdyote") > 0) {
									
									l.setBackgroundColor(CSharpColor.get(mei.getString("bcolor").toLowerCase(), "96"));
									tb.setTextColor(CSharpColor.get(mei.getString("fcolor").toLowerCase(), "96"));
									tb.setText(mei.getString("cdyote"));
									tb2.setTextColor(CSharpColor.get(mei.getString("fcolor").toLowerCase(), "96"));
									tb2.setText(mei.getString("nmyote"));

								// リンク
								} else if(mei.getLong("norinj") > 0) {
									
									l.setBackgroundColor(color);
									tb.setText(ymd);
									tb2.setText(mei.getString("nmirai"));
									
								//　定期運行
								} else if(mei.getLong("cdcour") > 0) {
									
									l.setBackgroundColor(CSharpColor.get("lavender", "96"));

									tb.setPadding(5,0,5,0);
									tb.setGravity(Gravity.CENTER);
									tb.setText(mei.getString("nmsya1s"));
									tb2.setVisibility(View.GONE);

								} else {

									l.setBackgroundColor(color);
									tb.setText(ymd);
									tb2.setText(mei.getString("nmirai"));
								}
								
								// 画面に追加
								f.addView(l);
								
								// 複数表示
								card_tv2 = tb2;
								
								// 配車明細
								haisosk = new ArrayList<HaisoItemData>();
								
								// タグに保持
								l.setTag(haisosk);
								
							} else {
								
								// Any child detail marks the last card's second text as 複数,
								// whether or not it belongs to a course.
								card_tv2.setText("複数");
							}
							
							// データを取得
							HaisoItemData haiso = new HaisoItemData();
							
							// Each detail again goes into both the row list and the card's own
							// list as separate objects.
							haiso.setId(mei.getLong("id"));
							haiso.setIdh(mei.getLong("idhaisya"));
							haiso.setCdcour(mei.getInt("cdcour"));
							haiso.setNocour(mei.getInt("nocour"));
							haiso.setNorinj(mei.getLong("norinj"));
							haiso.setCdyote(mei.getInt("cdyote"));
							haiso.setNmyote(mei.getString("nmyote"));
							
							// カードに追加
							haisos.add(haiso);
							
							HaisoItemData haiso1 = new HaisoItemData();
							
							haiso1.setId(mei.getLong("id"));
							haiso1.setIdh(mei.getLong("idhaisya"));
							haiso1.setCdcour(mei.getInt("cdcour"));
							haiso1.setNocour(mei.getInt("nocour"));
							haiso1.setNorinj(mei.getLong("norinj"));
							haiso1.setCdyote(mei.getInt("cdyote"));
							haiso1.setNmyote(mei.getString("nmyote"));
							
							// カードに追加
							haisosk.add(haiso1);
						}
					}
				}

			} catch(JSONException e) {

				e.printStackTrace();
			}
		}
	    
	    // Closes the connection opened before the branch whenever no early return was taken.
	    Haiso.Close();
	}
}
