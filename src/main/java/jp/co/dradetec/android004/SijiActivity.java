/*
 * Shows a work order for the order number passed in the "norinj" extra, filling header fields,
 * contract terms and a list of detail lines. The calling activity picks the data source.
 * SyusyuMainActivity leads to the local SQLite tables read through DBHelper. HaisoUpdateActivity
 * leads to JSON rows fetched by Haiso, which is opened against the "dbip" preference address.
 * Money values are masked as "---円": header totals are kept in each TextView's tag and line prices
 * under "tan1"/"kin1", and holding down tv_seikyu copies them into view until release or cancel.
 * The options menu's siji_ret item finishes the activity.
 */
package jp.co.dradetec.android004;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SijiActivity extends Activity {
	/**
	 * Address read from the "dbip" preference (empty string when unset); it is used only on the
	 * remote path, where it is handed to Haiso.Open.
	 */
	private String P_IP;
	/**
	 * Order number from the launching intent. The local path binds it as an SQL parameter; the
	 * remote path first parses it to a long.
	 */
	private String norinj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_siji);

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);

		P_IP = pref.getString("dbip", "");

		Intent intent = getIntent();
		norinj = intent.getStringExtra("norinj");

		ActionBar ab = getActionBar();

		ab.setTitle("作業指示書" + " - " + norinj);

		// ステータスバーを消す
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// getCallingActivity() is non-null only when this activity was started with
		// startActivityForResult, so callers must launch it that way. The class name read here
		// chooses the data source below.
		String callingClassName = getCallingActivity().getClassName();

		// Every field is blanked first, so any field the chosen source does not fill stays empty
		// rather than showing layout text.
		final TextView dysagy = (TextView) findViewById(R.id.dysagy);
		dysagy.setText("");
		final TextView tmsagy = (TextView) findViewById(R.id.tmsagy);
		tmsagy.setText("");
		final TextView nmtant = (TextView) findViewById(R.id.nmtant);
		nmtant.setText("");
		final TextView nmjyu1i = (TextView) findViewById(R.id.nmjyu1i);
		nmjyu1i.setText("");
		final TextView nmjyu2i = (TextView) findViewById(R.id.nmjyu2i);
		nmjyu2i.setText("");
		final TextView nmirai = (TextView) findViewById(R.id.nmirai);
		nmirai.setText("");
		final TextView noteli = (TextView) findViewById(R.id.noteli);
		noteli.setText("");

		final TextView nmsesk = (TextView) findViewById(R.id.nmsesk);
		nmsesk.setText("");
		final TextView nmstan = (TextView) findViewById(R.id.nmstan);
		nmstan.setText("");
		final TextView notel = (TextView) findViewById(R.id.notel);
		notel.setText("");

		final TextView nmybn1 = (TextView) findViewById(R.id.nmybn1);
		nmybn1.setText("");
		final TextView nmjyu1 = (TextView) findViewById(R.id.nmjyu1);
		nmjyu1.setText("");
		final TextView nmjyu2 = (TextView) findViewById(R.id.nmjyu2);
		nmjyu2.setText("");
		final TextView nmsagy = (TextView) findViewById(R.id.nmsagy);
		nmsagy.setText("");

		final TextView knryos = (TextView) findViewById(R.id.knryos);
		knryos.setText("");
		// The tag is the hidden store for the formatted amount; the tv_seikyu touch listener
		// copies it into the text only while pressed.
		knryos.setTag("");
		final TextView kntaxs = (TextView) findViewById(R.id.kntaxs);
		kntaxs.setText("");
		kntaxs.setTag("");
		final TextView kngous = (TextView) findViewById(R.id.kngous);
		kngous.setText("");
		kngous.setTag("");

		final ListView meisai = (ListView) findViewById(R.id.meisai);
		meisai.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Tells the ancestor three levels up not to intercept this gesture, so the list
				// can scroll on its own inside the outer layout. Returning false lets the ListView
				// still handle the event. The call depends on the layout keeping that nesting
				// depth.
				v.getParent().getParent().getParent()
						.requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		final TextView nmbiko = (TextView) findViewById(R.id.nmbiko);
		nmbiko.setText("");
		ScrollView sv = (ScrollView) findViewById(R.id.nmbikosv);
		sv.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same treatment for the remarks ScrollView, so the remarks text can scroll inside
				// the outer layout.
				v.getParent().getParent().getParent()
						.requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		final TextView cdkeiy = (TextView) findViewById(R.id.cdkeiy);
		cdkeiy.setText("");
		final TextView nmssim = (TextView) findViewById(R.id.nmssim);
		nmssim.setText("");
		final TextView nmsiha = (TextView) findViewById(R.id.nmsiha);
		nmsiha.setText("");
		final TextView nmkbsiha = (TextView) findViewById(R.id.nmkbsiha);
		nmkbsiha.setText("");
		final TextView nmdais = (TextView) findViewById(R.id.nmdais);
		nmdais.setText("");
		final TextView nmkei = (TextView) findViewById(R.id.nmkei);
		nmkei.setText("");
		final TextView nmkbs = (TextView) findViewById(R.id.nmkbs);
		nmkbs.setText("");

		// 押している間だけ金額を表示する
		final TextView seikyu = (TextView) findViewById(R.id.tv_seikyu);
		seikyu.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((TextView) v).setTextColor(Color.RED);
					// The tags stay blank until a header row is loaded.
					knryos.setText(knryos.getTag().toString());
					kntaxs.setText(kntaxs.getTag().toString());
					kngous.setText(kngous.getTag().toString());

					// getItem returns the map object stored in listmeisai, so changing it in place
					// and calling notifyDataSetChanged redraws the rows. The cast assumes the
					// adapter set at the end of onCreate.
					SimpleAdapter adapter = (SimpleAdapter) meisai.getAdapter();
					for (int i = 0; i < adapter.getCount(); i++) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> item = (HashMap<String, Object>) adapter
								.getItem(i);
						// Copies the hidden unit price and amount into the keys that the row views
						// are bound to.
						item.put("tan", item.get("tan1"));
						item.put("kin", item.get("kin1"));
					}
					adapter.notifyDataSetChanged();
					return false;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((TextView) v).setTextColor(Color.BLUE);
					// Release puts the masks back on both the header totals and every row.
					knryos.setText("---円");
					kntaxs.setText("---円");
					kngous.setText("---円");

					SimpleAdapter adapter = (SimpleAdapter) meisai.getAdapter();
					for (int i = 0; i < adapter.getCount(); i++) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> item = (HashMap<String, Object>) adapter
								.getItem(i);
						item.put("tan", "---円");
						item.put("kin", "---円");
					}
					adapter.notifyDataSetChanged();
					return false;
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					((TextView) v).setTextColor(Color.BLUE);
					knryos.setText("---円");
					kntaxs.setText("---円");
					kngous.setText("---円");

					SimpleAdapter adapter = (SimpleAdapter) meisai.getAdapter();
					for (int i = 0; i < adapter.getCount(); i++) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> item = (HashMap<String, Object>) adapter
								.getItem(i);
						item.put("tan", "---円");
						item.put("kin", "---円");
					}
					adapter.notifyDataSetChanged();
					return false;
				}
				return false;
			}
		});

		// The local database is opened on both paths and closed once after the branch.
		DBHelper helper = new DBHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();
		Date s, e;

		// Turns a parsed date into year/month/day text with no zero padding; a stored month of 03
		// shows as 3.
		SimpleDateFormat datef = new SimpleDateFormat("yyyy年M月d日");
		SimpleDateFormat strdate = new SimpleDateFormat("yyyy-MM-dd");
		// Remote work dates use slashes, while the remote contract dates below are parsed with the
		// dash format.
		SimpleDateFormat strdate1 = new SimpleDateFormat("yyyy/MM/dd");
		// suf keeps at most one decimal with grouping: 1234.56 becomes "1,234.6". kngakuf drops
		// decimals using half-even rounding: 1234.5 becomes "1,234".
		DecimalFormat suf = new DecimalFormat("#,##0.#");
		DecimalFormat kngakuf = new DecimalFormat("#,##0");

		ArrayList<HashMap<String, Object>> listmeisai = new ArrayList<HashMap<String, Object>>();

		if (callingClassName.equals(SyusyuMainActivity.class.getName())) {
			String sql = "select * from rinj where norinj=?";
			Cursor c = db.rawQuery(sql, new String[] { norinj });
			// Only the first matching row is read. Every column below is taken by its position in
			// "select *", so the rinj column order must stay fixed.
			if (c.getCount() > 0) {
				c.moveToNext();
				try {
					// If the text cannot be parsed, the date field simply stays blank.
					Date date = strdate.parse(c.getString(5));
					dysagy.setText(datef.format(date));
				} catch (ParseException e1) {
				}
				tmsagy.setText(c.getString(6));
				nmtant.setText(c.getString(4));
				nmjyu1i.setText(c.getString(9));
				nmjyu2i.setText(c.getString(10));

				nmirai.setText(c.getString(7));
				noteli.setText(c.getString(8));

				nmsesk.setText(c.getString(11));
				nmstan.setText(c.getString(16));
				notel.setText(c.getString(12));

				nmybn1.setText(c.getString(13));

				nmjyu1.setText(c.getString(14));
				nmjyu2.setText(c.getString(15));

				nmsagy.setText(c.getString(17));

				// 金額
				knryos.setText("---円");
				// Columns 30 to 32 hold the fee, tax and total. Each is shown masked, and its real
				// formatted value goes into the tag.
				knryos.setTag(kngakuf.format(c.getDouble(30)) + "円");
				kntaxs.setText("---円");
				kntaxs.setTag(kngakuf.format(c.getDouble(31)) + "円");
				kngous.setText("---円");
				kngous.setTag(kngakuf.format(c.getDouble(32)) + "円");

				// 備考
				nmbiko.setText(c.getString(20));

				cdkeiy.setText(c.getString(21));

				// 契約 締め日
				if (c.getInt(22) == 99) {
					nmssim.setText("月末締め");
				} else {
					nmssim.setText(c.getString(22) + "日締め");
				}
				// Column 24 is the payment day and column 23 the month offset, which is 0, 1 or 2.
				// For example, offset 1 with day 10 gives "翌月10日払い". Any other offset leaves
				// nmsiha blank.
				int d = c.getInt(24);
				// 契約 月 支払い
				switch (c.getInt(23)) {
				case 0:
					if (d == 99) {
						nmsiha.setText("当月末払い");
					} else {
						nmsiha.setText("当月" + d + "日払い");
					}
					break;
				case 1:
					if (d == 99) {
						nmsiha.setText("翌月末払い");
					} else {
						nmsiha.setText("翌月" + d + "日払い");
					}
					break;
				case 2:
					if (d == 99) {
						nmsiha.setText("翌々月末払い");
					} else {
						nmsiha.setText("翌々月" + d + "日払い");
					}
					break;
				}
				// 契約 支払区分
				switch (c.getInt(25)) {
				case 1:
					nmkbsiha.setText("銀行振込");
					break;
				case 2:
					nmkbsiha.setText("口座振替");
					break;
				case 3:
					nmkbsiha.setText("前受け金");
					break;
				case 4:
					nmssim.setText("");
					nmsiha.setText("");
					nmkbsiha.setText("即日集金");
					break;
				}

				nmdais.setText(c.getString(33));

				// 契約 契約期間
				s = null;
				e = null;
				// The contract period is shown only when both dates are present and parse;
				// otherwise nmkei stays blank.
				if (!c.isNull(34)) {
					try {
						s = strdate.parse(c.getString(34));
					} catch (ParseException e1) {
					}
				}
				if (!c.isNull(35)) {
					try {
						e = strdate.parse(c.getString(35));
					} catch (ParseException e1) {
					}
				}
				if (s != null && e != null) {
					nmkei.setText(datef.format(s) + "～" + datef.format(e));
				}
				String _kb = "";
				if (!c.isNull(37)) {
					switch (c.getInt(37)) {
					case 1:
						_kb = "紙マニフェスト　";
						break;
					case 2:
						_kb = "電子マニフェスト　";
						break;
					}
				}
				if (!c.isNull(38)) {
					if (c.getInt(38) == 1) {
						_kb += "売上不要　";
					}
				}
				if (!c.isNull(36)) {
					if (c.getInt(36) == 1) {
						_kb += "A表置いてくる";
					}
				}
				nmkbs.setText(_kb);

			}
			c.close();

			// Detail rows are also read by position. Columns 2 to 6 are the name, quantity, unit
			// code, unit price and amount; columns 10 and 12 come from the joined mshobj table.
			sql = "select * from rinjmei m left join mshobj s1 on m.cdshob=s1.cdshobj where m.norinj=?";
			c = db.rawQuery(sql, new String[] { norinj });
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					HashMap<String, Object> h = new HashMap<String, Object>();
					h.put("hin", c.getString(2));
					// The unit code picks the suffix after the quantity. A code outside 1 to 14
					// leaves "suryo" unset for that row.
					switch (c.getInt(4)) {
					case 1:
						h.put("suryo",
								suf.format(c.getDouble(3)) + "kg");
						break;
					case 2:
						h.put("suryo",
								suf.format(c.getDouble(3)) + "㎥");
						break;
					case 3:
						h.put("suryo",
								suf.format(c.getDouble(3)) + "箱");
						break;
					case 4:
						h.put("suryo",
								suf.format(c.getDouble(3)) + "式");
						break;
					case 5:
						h.put("suryo",
								suf.format(c.getDouble(3)) + "回");
						break;
					case 6:
						h.put("suryo",
								suf.format(c.getDouble(3)) + "台");
						break;
					case 7:
						h.put("suryo",
								suf.format(c.getDouble(3)) + "脚");
						break;
					case 8:
						h.put("suryo",
								suf.format(c.getDouble(3)) + "人");
						break;
					case 9:
						h.put("suryo",
								suf.format(c.getDouble(3)) + "個");
						break;
					case 10:
						h.put("suryo",
								suf.format(c.getDouble(3)) + "袋");
						break;
					case 11:
						h.put("suryo",
								suf.format(c.getDouble(3)) + "日");
						break;
					case 12:
						h.put("suryo",
								suf.format(c.getDouble(3)) + "月");
						break;
					case 13:
						h.put("suryo",
								suf.format(c.getDouble(3)) + "枚");
						break;
					case 14:
						h.put("suryo",
								suf.format(c.getDouble(3)) + "ヶ");
						break;

					}
					// Shown keys start masked while tan1/kin1 keep the real values. Line prices
					// use suf, which keeps one decimal, unlike the whole-yen header totals.
					h.put("tan", "---円");
					h.put("kin", "---円");
					h.put("tan1", suf.format(c.getDouble(5)) + "円");
					h.put("kin1", suf.format(c.getDouble(6)) + "円");
					h.put("shob", c.getString(12) + "（" + c.getString(10) + "）");
					listmeisai.add(h);
				}
			}
			c.close();

		} else if (callingClassName.equals(HaisoUpdateActivity.class.getName())) {
			long no;
			try {
				// Parsing to a long lets the number be concatenated straight into the SQL text. A
				// non-numeric value returns from onCreate here, before the remote connection is
				// opened.
				no = Long.parseLong(norinj);
			} catch (NumberFormatException e1) {
				return;
			}
			String sql = "select * from rinj m left join msin s1 on m.cdtant=s1.cdsyai where norinj="
					+ no;
			// The connection must be open before getJson. Haiso.Close runs after the catch, so it
			// is reached whether the load succeeds or fails.
			Haiso.Open(P_IP);
			JSONObject json;
			try {
				json = Haiso.getJson(sql);
				// No reply ends the load as a bad one does, so the connection is closed and the
				// list still gets its adapter.
				if (json == null) {
					throw new JSONException("no reply");
				}
				// As on the local path, only the first returned row fills the header.
				JSONArray items = json.optJSONArray("Rows");
				if (items.length() > 0) {
					JSONObject item = (JSONObject) items.get(0);
					try {
						Date date = strdate1.parse(item.getString("dysagy"));
						dysagy.setText(datef.format(date));
					} catch (ParseException e2) {
					}
					tmsagy.setText(item.getString("tmsagy"));
					nmtant.setText(item.getString("nmsyai"));
					nmjyu1i.setText(item.getString("nmjyu1i"));
					nmjyu2i.setText(item.getString("nmjyu2i"));

					nmirai.setText(item.getString("nmirai"));
					noteli.setText(item.getString("noteli"));

					nmsesk.setText(item.getString("nmsesk"));
					nmstan.setText(item.getString("nmstan"));
					notel.setText(item.getString("notel"));

					nmybn1.setText(item.getString("nmybn1"));

					nmjyu1.setText(item.getString("nmjyu1"));
					nmjyu2.setText(item.getString("nmjyu2"));

					nmsagy.setText(item.getString("nmsagy"));

					// 金額
					knryos.setText("---円");
					// Amounts arrive as strings and go through Double.valueOf. A non-numeric value
					// throws NumberFormatException, which the catch below handles by abandoning
					// the rest of the load.
					knryos.setTag(kngakuf.format(Double.valueOf(item
							.getString("knryos"))) + "円");
					kntaxs.setText("---円");
					kntaxs.setTag(kngakuf.format(Double.valueOf(item
							.getString("kntaxs"))) + "円");
					kngous.setText("---円");
					kngous.setTag(kngakuf.format(Double.valueOf(item
							.getString("kngous"))) + "円");

					// 備考
					nmbiko.setText(item.getString("nmbiko"));

					cdkeiy.setText(item.getString("cdkeiy"));

					// 契約 締め日
					if (item.getInt("dtssim") == 99) {
						nmssim.setText("月末締め");
					} else {
						nmssim.setText(item.getInt("dtssim") + "日締め");
					}
					int d = item.getInt("dtsiha");
					// 契約 月 支払い
					switch (item.getInt("mtsiha")) {
					case 0:
						if (d == 99) {
							nmsiha.setText("当月末払い");
						} else {
							nmsiha.setText("当月" + d + "日払い");
						}
						break;
					case 1:
						if (d == 99) {
							nmsiha.setText("翌月末払い");
						} else {
							nmsiha.setText("翌月" + d + "日払い");
						}
						break;
					case 2:
						if (d == 99) {
							nmsiha.setText("翌々月末払い");
						} else {
							nmsiha.setText("翌々月" + d + "日払い");
						}
						break;
					}
					// 契約 支払区分
					switch (item.getInt("kbsiha")) {
					case 1:
						nmkbsiha.setText("銀行振込");
						break;
					case 2:
						nmkbsiha.setText("口座振替");
						break;
					case 3:
						nmkbsiha.setText("前受け金");
						break;
					case 4:
						nmssim.setText("");
						nmsiha.setText("");
						nmkbsiha.setText("即日集金");
						break;
					}

					nmdais.setText(item.getString("sudais"));

					// 契約 契約期間
					s = null;
					e = null;
					if (!item.isNull("dykeis")) {
						try {
							s = strdate.parse(item.getString("dykeis"));
						} catch (ParseException e1) {
						}
					}
					if (!item.isNull("dykeie")) {
						try {
							e = strdate.parse(item.getString("dykeie"));
						} catch (ParseException e1) {
						}
					}
					if (s != null && e != null) {
						nmkei.setText(datef.format(s) + "～" + datef.format(e));
					}
					String _kb = "";
					// Remote flag fields may be null or an empty string. Both are skipped because
					// getInt on an empty string throws JSONException.
					if (!item.isNull("kbmani")) {
						if (!item.getString("kbmani").isEmpty()) {
							switch (item.getInt("kbmani")) {
							case 1:
								_kb = "紙マニフェスト　";
								break;
							case 2:
								_kb = "電子マニフェスト　";
								break;
							}
						}
					}
					if (!item.isNull("kburih")) {
						if (!item.getString("kburih").isEmpty()) {
							if (item.getInt("kburih") == 1) {
								_kb += "売上不要　";
							}
						}
					}
					if (!item.isNull("kbahyo")) {
						if (!item.getString("kbahyo").isEmpty()) {
							if (item.getInt("kbahyo") == 1) {
								_kb += "A表置いてくる";
							}
						}
					}
					nmkbs.setText(_kb);
				}

				// The second query joins the product tables mshobn and mhin and reads fields by
				// name instead of position.
				json = Haiso
						.getJson("select * from rinjmei m left join mshobn s1 on m.cdshob=s1.cdshob "
								+ "left join mhin s2 on m.cdhinz=s2.cdhinz where m.norinj=" + no);
				if (json == null) {
					throw new JSONException("no reply");
				}
				items = json.getJSONArray("Rows");
				if (items.length() > 0) {

					for (int i = 0; i < items.length(); i++) {
						JSONObject item = (JSONObject) items.get(i);
						HashMap<String, Object> h = new HashMap<String, Object>();
						h.put("hin", item.getString("nmhinm"));
						// Same unit codes and suffixes as the local path; an unlisted code leaves
						// "suryo" unset.
						switch (item.getInt("kbtani")) {
						case 1:
							h.put("suryo", suf.format(Double.valueOf(item
									.getString("suryoz"))) + "kg");
							break;
						case 2:
							h.put("suryo", suf.format(Double.valueOf(item
									.getString("suryoz"))) + "㎥");
							break;
						case 3:
							h.put("suryo", suf.format(Double.valueOf(item
									.getString("suryoz"))) + "箱");
							break;
						case 4:
							h.put("suryo", suf.format(Double.valueOf(item
									.getString("suryoz"))) + "式");
							break;
						case 5:
							h.put("suryo", suf.format(Double.valueOf(item
									.getString("suryoz"))) + "回");
							break;
						case 6:
							h.put("suryo", suf.format(Double.valueOf(item
									.getString("suryoz"))) + "台");
							break;
						case 7:
							h.put("suryo", suf.format(Double.valueOf(item
									.getString("suryoz"))) + "脚");
							break;
						case 8:
							h.put("suryo", suf.format(Double.valueOf(item
									.getString("suryoz"))) + "人");
							break;
						case 9:
							h.put("suryo", suf.format(Double.valueOf(item
									.getString("suryoz"))) + "個");
							break;
						case 10:
							h.put("suryo", suf.format(Double.valueOf(item
									.getString("suryoz"))) + "袋");
							break;
						case 11:
							h.put("suryo", suf.format(Double.valueOf(item
									.getString("suryoz"))) + "日");
							break;
						case 12:
							h.put("suryo", suf.format(Double.valueOf(item
									.getString("suryoz"))) + "月");
							break;
						case 13:
							h.put("suryo", suf.format(Double.valueOf(item
									.getString("suryoz"))) + "枚");
							break;
						case 14:
							h.put("suryo", suf.format(Double.valueOf(item
									.getString("suryoz"))) + "ヶ");
							break;
						}
						h.put("tan", "---円");
						h.put("kin", "---円");
						h.put("tan1", suf.format(Double.valueOf(item
								.getString("kntank"))) + "円");
						h.put("kin1", suf.format(Double.valueOf(item
								.getString("kngakz"))) + "円");
						h.put("shob", item.getString("nmshob") + "（"
								+ item.getString("nmhinz") + "）");
						listmeisai.add(h);
					}
				}
			} catch (JSONException | NumberFormatException e1) {
				e1.printStackTrace();
			}
			Haiso.Close();
		}
		// Closes the local database opened above, on either path.
		db.close();
		// SimpleAdapterで明細の各項目をsiji_itemのViewに対応付ける
		SimpleAdapter adapter = new SimpleAdapter(this, listmeisai,
				R.layout.siji_item, new String[] { "hin", "suryo", "tan", "kin",
						"shob" }, new int[] { R.id.nmhinm, R.id.suryoz,
						R.id.kntank, R.id.kngakz, R.id.nmshob });

		// The adapter is attached only after loading, and the tv_seikyu listener reads this same
		// adapter back.
		meisai.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_siji, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		// siji_ret closes this screen and returns to the caller; any other item is passed to the
		// superclass.
		case R.id.siji_ret:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

}
