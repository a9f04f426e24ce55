/*
 * Runs an amount-entry screen for the record named by the idcour extra, using one of two layouts
 * chosen by the isrinj preference. With P_RINJ set, the form has volume, amount and
 * manifest-number fields; otherwise it has one amount field, manifest toggles and a support
 * toggle. onCreate reads the flag and, for the second form, loads the reason list. onStart fills
 * the views from the launching intent, wires the listeners and registers receiverBT, which onStop
 * unregisters. The OK button runs ErrorChk, which may open SelectRiyu, and both paths end in Tork,
 * which writes through DbWriter on a worker thread and finishes the activity with the entered
 * values as its result.
 */
package jp.co.dradetec.android004;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SyusyuFragment extends Fragment {

	/**
	 * Host activity, cast from getActivity in onCreate. Every view lookup and every DbWriter call
	 * goes through it, so this fragment only works inside SyusyuMainActivity.
	 */
	private SyusyuMainActivity ac;
	/**
	 * Opened only when P_RINJ is false, and read only in onCreate to load the mriyu reason rows.
	 */
	private SQLiteDatabase db;
	/**
	 * Taken from the "idcour" extra on each start, with -1 when the extra is absent. It is copied
	 * to ac.idcour and passed to every DbWriter call.
	 */
	private Long idcour;
	private CoursMainActivity parent;
	/**
	 * Holds whichever full-text dialog is open, so the dialog's own OK handler can dismiss it; it
	 * is set back to null when dismissed.
	 */
	Dialog syousai;
	/**
	 * The three manifest toggles act as one radio group. They are looked up only in the non-P_RINJ
	 * branch. ErrorChk reads them only when kbmanifesto is 2, and Tork only when P_RINJ is false,
	 * and both conditions arise only after that branch has run.
	 */
	private ToggleButton tgb_ari,tgb_nasi,tgb_densi;
	private ToggleButton tgb_support;
	/**
	 * Shown and dismissed by runnables that Tork's worker thread posts to the main-thread handler.
	 */
	private ProgressDialog waitDialog;
	/**
	 * Spinner rows for SelectRiyu, each a map with an Integer "value" and a String "text". Row 0
	 * is a blank entry with value -1. It is built only when P_RINJ is false, the new system is
	 * active and mriyu returns at least one row.
	 */
	private ArrayList<HashMap<String,Object>> riyus;
	/**
	 * True when the intent carried no "kg" (the -1 default). It is handed back in Tork's result.
	 */
	Boolean fg_Add = false;
	private TextView select_name;
	/**
	 * Time string of the last Bluetooth reading put into the amount field. It stays empty until
	 * receiverBT fills it, and Tork joins it to today's date.
	 */
	private String	_time	= "";
	private boolean	P_RINJ	= false;		// リンジフラグ
	private boolean	kbsanp	= false;		// マニフェスト表示フラグ
	/**
	 * Set after the first onStart fills the fields, so a later onStart after onStop keeps what the
	 * user entered instead of reloading the intent values.
	 */
	private boolean Started	= false;		// 開始フラグ
	private int kbmanifesto;			//マニフェスト必須区分
	/**
	 * Parsed from the "time" extra. When non-null, Tork uses it in place of both the clock and
	 * _time.
	 */
	private Date time = null;
	/**
	 * Allowed range from the intent. When both are zero there is no range, and ErrorChk compares
	 * the entry only against sumax, and only when both bounds are above zero.
	 */
	private double sumin = 0;
	private double sumax = 0;
	/**
	 * Reason value chosen in SelectRiyu, starting from the intent's "riyu1". It is passed to
	 * DbWriter.Shushu and returned in the result.
	 */
	private int riyu1 = 0;

	/**
	 * The three getters read the current view text through ac, so they only work after onCreate
	 * has set ac and the view exists in the inflated layout.
	 */
	public String getTenpo() {
		TextView tv = (TextView)ac.findViewById(R.id.tv_syusyu_nmsya1s);
		return tv.getText().toString();
	}

	public String getHin() {
		TextView tv = (TextView)ac.findViewById(R.id.tv_syusyu_nmhinz);
		return tv.getText().toString();
	}

	/**
	 * Returns the raw field text, without the comma stripping that the OK path applies.
	 */
	public String getQy() {
		EditText ed = (EditText)ac.findViewById(R.id.ed_syusyu_kg);
		return ed.getText().toString();
	}

	public Long getIdcour() {
		return this.idcour;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ac = (SyusyuMainActivity)getActivity();
		// Preferenceマネージャよりリンジフラグを取得する。
		P_RINJ = PreferenceManager.getDefaultSharedPreferences(ac).getBoolean("isrinj", false);

		// リンジでなければ
		if (!P_RINJ) {
			DBHelper dbHelper = new DBHelper( ac );
			// The database is opened only for the non-P_RINJ form, whose reason list is loaded
			// from it.
			db = dbHelper.getWritableDatabase();
			if (MyApplication.getIsNewSystem()) {
				//理由マスタを読込
				Cursor c = db.rawQuery("select * from mriyu where kbshur=1", null);
				// With no matching rows riyus is left unset.
				if (c.getCount() >0) {
					//コンボボックス用配列を作る
					riyus = new ArrayList<HashMap<String,Object>>();
					// The break makes this block run once. It puts a blank row with value -1
					// first, so the spinner can start on no reason.
					do {
						HashMap<String,Object>	map = new HashMap<String,Object>();
						map.put( "value", -1 );
						map.put( "text", " " );
						riyus.add(map);
						break;
					} while(true);
					// The cursor starts before the first row, so moveToNext visits every row.
					// Column 0 becomes the value and column 2 the text; for example, a row whose
					// first column is 5 becomes value 5.
					while(c.moveToNext()) {
						HashMap<String,Object>	map = new HashMap<String,Object>();
						map.put( "value", c.getInt(0));
						map.put( "text", c.getString(2) );
						riyus.add(map);
					}
				}
				// Closed in every case, including when no rows were found.
				c.close();
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// リンジフラグにより、画面を選択する。
		if ( P_RINJ )	return inflater.inflate(R.layout.fragment_sagyo, container, false);
		else			return inflater.inflate(R.layout.fragment_syusyu, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// This pattern has a full-width space between date and time, the same as Tork's sdf.
		// Because of that, the "time" value Tork puts in its result parses back here.
		final SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd　HH:mm:ss" );

		((SyusyuMainActivity)this.getActivity()).fm = this;

		YcomLog.Logw(ac, "収集入力", "開始");

		// Registered on every start and unregistered in onStop, so the pair stays balanced across
		// stop and restart.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ShuShuBluetooth.ACTION_SET_DATA_LIST);

		ac.registerReceiver(receiverBT,filter);

		Intent intent2 = ac.getIntent();
		this.idcour = intent2.getLongExtra("idcour", -1);
		//マニフェスト表示区分をセット
		this.kbsanp = intent2.getBooleanExtra("kbsanp", false);

		try {
			// A string that does not parse leaves time unchanged, which means null on the first
			// start and the clock in Tork.
			String t = intent2.getStringExtra("time");
			time = sdf.parse(t);
		} catch ( ParseException e ) {
		}
		ac.idcour = idcour;

		// リンジの場合は作業画面
		if ( P_RINJ ) {

			// Stores the norinj extra on the activity, with -1 when absent.
			this.ac.norinj = intent2.getLongExtra("norinj", -1);

			// On a restart the prompt is left as the user last set it.
			if ( !this.Started ) {
				this.select_name = (TextView)ac.findViewById(R.id.tv_selecter_name);
				this.select_name.setText("入力する項目をタッチしてください");
			}

			TextView tv = (TextView)ac.findViewById(R.id.tv_syusyu_cdkeis);
			tv.setText(intent2.getStringExtra("cdkeis"));

			TextView tv1 = (TextView)ac.findViewById(R.id.tv_syusyu_nmsya1s);
			tv1.setText(intent2.getStringExtra("nmsya1s"));
			// Tapping the name shows its full text in a dialog, but only when IsEllipSize finds
			// the text wider than the view. The two address views below use the same pattern with
			// their own titles.
			tv1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView obj = (TextView)v;
					if ( IsEllipSize(obj) ) {
						//詳細ダイアログ
							syousai = new Dialog(v.getContext());
							syousai.setContentView(R.layout.syousai_dialog);
							syousai.setTitle("収集先名");
							TextView tv = (TextView) syousai.findViewById(R.id.syousai);
							tv.setText(obj.getText());
							Button bt = (Button) syousai.findViewById(R.id.syousaiok);
							bt.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									syousai.dismiss();
									syousai =null;
								}
							});
							syousai.show();
					}
				}
			});
			TextView tv2 = (TextView)ac.findViewById(R.id.tv_syusyu_jyusyo1);
			tv2.setText(intent2.getStringExtra("nmjyu1s"));
			tv2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView obj = (TextView)v;
					if ( IsEllipSize(obj) ) {
						//詳細ダイアログ
							syousai = new Dialog(v.getContext());
							syousai.setContentView(R.layout.syousai_dialog);
							syousai.setTitle("住所上段");
							TextView tv = (TextView) syousai.findViewById(R.id.syousai);
							tv.setText(obj.getText());
							Button bt = (Button) syousai.findViewById(R.id.syousaiok);
							bt.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									syousai.dismiss();
									syousai =null;
								}
							});
							syousai.show();
					}
				}
			});
			TextView tv3 = (TextView)ac.findViewById(R.id.tv_syusyu_jyusyo2);
			tv3.setText(intent2.getStringExtra("nmjyu2s"));
			tv3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView obj = (TextView)v;
					if ( IsEllipSize(obj) ) {
						//詳細ダイアログ
							syousai = new Dialog(v.getContext());
							syousai.setContentView(R.layout.syousai_dialog);
							syousai.setTitle("住所下段");
							TextView tv = (TextView) syousai.findViewById(R.id.syousai);
							tv.setText(obj.getText());
							Button bt = (Button) syousai.findViewById(R.id.syousaiok);
							bt.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									syousai.dismiss();
									syousai =null;
								}
							});
							syousai.show();
					}
				}
			});
			TextView tv4 = (TextView)ac.findViewById(R.id.tv_syusyu_cdhinz);
			tv4.setText(intent2.getStringExtra("cdhinz"));

			TextView tv5 = (TextView)ac.findViewById(R.id.tv_syusyu_nmhinz);
			tv5.setText(intent2.getStringExtra("nmhinz"));

			TextView tv6 = ( TextView )ac.findViewById(R.id.tv_syusyu_kgh);
			// The unit label comes from ac.nmtani.
			tv6.setText("収集量(" + ac.nmtani + ")");

			// Fields are filled and wired only once. A restart keeps the entered volume, amount
			// and manifest number.
			if ( !Started ) {
				Started = true;

					EditText ed = (EditText)ac.findViewById(R.id.ed_syusyu_m3);

					// -1 means the extra is absent, and the field keeps its layout text. "#0.##"
					// keeps at most two decimals: 12.5 shows as "12.5", 3.456 as "3.46" and 7.0 as
					// "7".
					double m3 = intent2.getDoubleExtra("m3", -1);
					if (m3 != -1) {
						ed.setGravity(Gravity.NO_GRAVITY);
						DecimalFormat f = new DecimalFormat("#0.##");
						ed.setText(f.format(m3));
					}

					this.select_name.setText("収集量(㎥)");

					// The original background is saved in the tag only once. The other fields'
					// click handlers restore it when the highlight moves away.
					if (ed.getTag() == null) {
						ed.setTag(ed.getBackground());
					}
					ed.setBackgroundResource(R.drawable.select_edittext);

					// Raw input type 0 stops the keyboard from editing the field. A field becomes
					// the input target by being tapped.
					ed.setRawInputType(0); // 入力禁止
					// Tapping the volume field makes it the selected field: it is highlighted, its
					// commas are removed, and the amount and manifest-number fields get their
					// saved backgrounds back from their tags. The next two handlers do the same
					// for their own fields.
					ed.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							select_name.setText("収集量(㎥)");
							EditText ed = (EditText) v;
							ed.setBackgroundResource(R.drawable.select_edittext);
							ed.setHint("");
							ed.setGravity(Gravity.NO_GRAVITY);
							ed.setText(ed.getText().toString().replace(",", ""));
							EditText ed1 = (EditText) ac.findViewById(R.id.ed_syusyu_kg);
							ed1.setBackgroundDrawable((Drawable) ed1.getTag());
							ed1.setGravity(Gravity.CENTER_HORIZONTAL);
							EditText ed2 = (EditText) ac.findViewById(R.id.ed_syusyu_nomani);
							ed2.setBackgroundDrawable((Drawable) ed2.getTag());
							ed2.setGravity(Gravity.CENTER_HORIZONTAL);
						}
					});

					EditText ed1 = (EditText) ac.findViewById(R.id.ed_syusyu_kg);
					double kg = intent2.getDoubleExtra("kg", -1);
					if (kg != -1) {
						ed1.setGravity(Gravity.NO_GRAVITY);
						ed1.setText(new DecimalFormat("#0.##").format(kg));
					}

					if (ed1.getTag() == null) {
						ed1.setTag(ed1.getBackground());
					}
					ed1.setRawInputType(0); // 入力禁止
					ed1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							select_name.setText("収集量(" + ac.nmtani + ")");
							EditText ed = (EditText) v;
							ed.setBackgroundResource(R.drawable.select_edittext);
							ed.setHint("");
							ed.setGravity(Gravity.NO_GRAVITY);
							ed.setText(ed.getText().toString().replace(",", ""));
							EditText ed1 = (EditText) ac.findViewById(R.id.ed_syusyu_m3);
							ed1.setBackgroundDrawable((Drawable) ed1.getTag());
							ed1.setGravity(Gravity.CENTER_HORIZONTAL);
							EditText ed2 = (EditText) ac.findViewById(R.id.ed_syusyu_nomani);
							ed2.setBackgroundDrawable((Drawable) ed2.getTag());
							ed2.setGravity(Gravity.CENTER_HORIZONTAL);
						}
					});

					// The manifest number is shown as given in the intent. ErrorChk requires it
					// only when kbsanp is true.
					EditText ed2 = (EditText) ac.findViewById(R.id.ed_syusyu_nomani);
					ed2.setText(intent2.getStringExtra("nomani"));
					if (ed2.getTag() == null) {
						ed2.setTag(ed2.getBackground());
					}
					ed2.setRawInputType(0); // 入力禁止
					ed2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							select_name.setText("マニフェスト№");
							EditText ed = (EditText) v;
							ed.setBackgroundResource(R.drawable.select_edittext);
							ed.setHint("");
							ed.setGravity(Gravity.NO_GRAVITY);
							ed.setText(ed.getText().toString().replace(",", ""));
							EditText ed1 = (EditText) ac.findViewById(R.id.ed_syusyu_m3);
							ed1.setBackgroundDrawable((Drawable) ed1.getTag());
							ed1.setGravity(Gravity.CENTER_HORIZONTAL);
							EditText ed2 = (EditText) ac.findViewById(R.id.ed_syusyu_kg);
							ed2.setBackgroundDrawable((Drawable) ed2.getTag());
							ed2.setGravity(Gravity.CENTER_HORIZONTAL);
						}
					});
			}
			Button bt = (Button)ac.findViewById(R.id.bt_syusyu_ok);
			// The button disables itself to stop a second submit. ErrorChk re-enables it on error.
			// In this form an empty amount is saved as 0.
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setEnabled(false);
					if (!ErrorChk()) {
						EditText ed = (EditText)ac.findViewById(R.id.ed_syusyu_kg);
						String kgstring = ed.getText().toString().replace(",", "").trim();
						if (!kgstring.isEmpty()){
							double kg = Double.valueOf(kgstring);
							Tork(0, kg);
						}else{
							Tork(0, 0);
						}
					}
				}
			});
			Button bt1 = (Button)ac.findViewById(R.id.bt_syusyu_yasumi);
			// Skips validation and saves a rest entry with amount -1.
			bt1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setEnabled(false);
					Tork(1, -1);
				}
			});
			Button bt2 = (Button)ac.findViewById(R.id.bt_syusyu_modoru);
			// Finishes without setting a result.
			bt2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ac.finish();
				}
			});
		}
		// リンジでなければ収集画面
		else {

			int cdsybetu = intent2.getIntExtra("cdsybetu", -1);

			TextView kgh = (TextView)ac.findViewById(R.id.tv_syusyu_kgh);
			// cdsybetu 1 picks one label, and any other value, including the -1 default, picks the
			// other.
			if(cdsybetu==1){
				kgh.setText("収集量");
			}else{
				kgh.setText("出来高量");
			}

			sumin = intent2.getDoubleExtra("sumin", 0);
			sumax = intent2.getDoubleExtra("sumax", 0);
			riyu1 = intent2.getIntExtra("riyu1", 0);


			select_name = (TextView)ac.findViewById(R.id.tv_selecter_name);
			select_name.setText("入力する項目をタッチしてください");

			TextView tv = (TextView)ac.findViewById(R.id.tv_syusyu_cdkeis);
			tv.setText(intent2.getStringExtra("cdkeis"));

			TextView tv1 = (TextView)ac.findViewById(R.id.tv_syusyu_nmsya1s);
			tv1.setText(intent2.getStringExtra("nmsya1s"));
			tv1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView obj = (TextView)v;
					if ( IsEllipSize(obj) ) {
						//詳細ダイアログ
							syousai = new Dialog(v.getContext());
							syousai.setContentView(R.layout.syousai_dialog);
							syousai.setTitle("収集先名");
							TextView tv = (TextView) syousai.findViewById(R.id.syousai);
							tv.setText(obj.getText());
							Button bt = (Button) syousai.findViewById(R.id.syousaiok);
							bt.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									syousai.dismiss();
									syousai =null;
								}
							});
							syousai.show();
					}
				}
			});
			TextView tv2 = (TextView)ac.findViewById(R.id.tv_syusyu_jyusyo1);
			tv2.setText(intent2.getStringExtra("nmjyu1s"));
			tv2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView obj = (TextView)v;
					if ( IsEllipSize(obj) ) {
						//詳細ダイアログ
							syousai = new Dialog(v.getContext());
							syousai.setContentView(R.layout.syousai_dialog);
							syousai.setTitle("住所上段");
							TextView tv = (TextView) syousai.findViewById(R.id.syousai);
							tv.setText(obj.getText());
							Button bt = (Button) syousai.findViewById(R.id.syousaiok);
							bt.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									syousai.dismiss();
									syousai =null;
								}
							});
							syousai.show();
					}
				}
			});
			TextView tv3 = (TextView)ac.findViewById(R.id.tv_syusyu_jyusyo2);
			tv3.setText(intent2.getStringExtra("nmjyu2s"));
			tv3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView obj = (TextView)v;
					if ( IsEllipSize(obj) ) {
						//詳細ダイアログ
							syousai = new Dialog(v.getContext());
							syousai.setContentView(R.layout.syousai_dialog);
							syousai.setTitle("住所下段");
							TextView tv = (TextView) syousai.findViewById(R.id.syousai);
							tv.setText(obj.getText());
							Button bt = (Button) syousai.findViewById(R.id.syousaiok);
							bt.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									syousai.dismiss();
									syousai =null;
								}
							});
							syousai.show();
					}
				}
			});
			TextView tv4 = (TextView)ac.findViewById(R.id.tv_syusyu_cdhinz);
			tv4.setText(intent2.getStringExtra("cdhinz"));

			TextView tv5 = (TextView)ac.findViewById(R.id.tv_syusyu_nmhinz);
			tv5.setText(intent2.getStringExtra("nmhinz"));

			TextView tv6 = ( TextView )ac.findViewById(R.id.tv_syusyu_kgh);
			// Tapping the label broadcasts ACTION_GET_DATA_LIST. Readings for the amount field
			// arrive through receiverBT as ACTION_SET_DATA_LIST broadcasts.
			tv6.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent send = new Intent();
					send.setAction(ShuShuBluetooth.ACTION_GET_DATA_LIST);

					ac.sendBroadcast(send);

				}
			});

			EditText ed = (EditText)ac.findViewById(R.id.ed_syusyu_kg);

			double kg = intent2.getDoubleExtra("kg", -1);
			// fg_Add is set again on every start from the extra alone.
			if (kg == -1) {
				fg_Add = true;
			}
			// Only on the first start, so a start after a stop keeps the entered amount.
			else if ( !Started ) {
				fg_Add = false;
				ed.setGravity(Gravity.NO_GRAVITY);
				ed.setText( new DecimalFormat("#0.##").format(kg));
			}

			// The bounds are doubles, so sumin 10 and sumax 50 show as "(10.0～50.0)". If both are
			// zero, only the plain label is shown.
			if(cdsybetu==1){
				if(sumin==0&&sumax==0){
					select_name.setText("収集量入力");
				}
				else{select_name.setText("収集量入力("+sumin+"～"+sumax+")");
				}
			}
			else{
				if(sumin==0&&sumax==0){
					select_name.setText("出来高量入力");
				}else{
					select_name.setText("出来高量入力("+sumin+"～"+sumax+")");
				}
			}

			if (ed.getTag() == null) {
				ed.setTag(ed.getBackground());
			}
			// The amount is the only input in this form, so it starts highlighted.
			ed.setBackgroundResource(R.drawable.select_edittext);

			ed.setRawInputType(0);			// 入力禁止
			// The handler rebuilds the same prompt as at start, then highlights the field and
			// strips its commas.
			ed.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(cdsybetu==1){
						if(sumin==0&&sumax==0){
							select_name.setText("収集量入力");
						}
						else{select_name.setText("収集量入力("+sumin+"～"+sumax+")");
						}
					}
					else{
						if(sumin==0&&sumax==0){
							select_name.setText("出来高量入力");
						}else{select_name.setText("出来高量入力("+sumin+"～"+sumax+")");
						}
					}
					EditText ed = (EditText)v;
					ed.setBackgroundResource(R.drawable.select_edittext);
					ed.setHint("");
					ed.setGravity(Gravity.NO_GRAVITY);
					ed.setText(ed.getText().toString().replace(",", ""));
				}
			});

			// Value 2 shows the manifest toggles, and ErrorChk then requires one to be checked.
			// Any other value hides them.
			this.kbmanifesto = intent2.getIntExtra("kbmanifesto", 0);

			TextView tb = (TextView)ac.findViewById(R.id.tv_syusyu_mft);
			tgb_ari = (ToggleButton)ac.findViewById(R.id.tgb_ari);
			tgb_nasi = (ToggleButton)ac.findViewById(R.id.tgb_nasi);
			tgb_densi = (ToggleButton)ac.findViewById(R.id.tgb_densi);

			// Checking one toggle unchecks and greys the other two. Their listeners then fire with
			// false, but since this one is checked they do nothing.
			tgb_ari.setOnCheckedChangeListener( new ToggleButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
					if ( isChecked ) {
						tgb_ari.setTextColor(Color.BLUE);
						tgb_nasi.setChecked(false);
						tgb_nasi.setTextColor(Color.GRAY);
						tgb_densi.setChecked(false);
						tgb_densi.setTextColor(Color.GRAY);
					}else if ( !(tgb_nasi.isChecked() || tgb_densi.isChecked() )) {
						tgb_ari.setChecked(true);
					}
				}
			});
			tgb_nasi.setOnCheckedChangeListener( new ToggleButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
					if ( isChecked ) {
						tgb_nasi.setTextColor(Color.BLUE);
						tgb_ari.setChecked(false);
						tgb_ari.setTextColor(Color.GRAY);
						tgb_densi.setChecked(false);
						tgb_densi.setTextColor(Color.GRAY);
					}else if ( !(tgb_ari.isChecked() || tgb_densi.isChecked() )) {
						tgb_nasi.setChecked(true);
					}
				}
			});
			tgb_densi.setOnCheckedChangeListener( new ToggleButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
					if ( isChecked ) {
						tgb_densi.setTextColor(Color.BLUE);
						tgb_ari.setChecked(false);
						tgb_ari.setTextColor(Color.GRAY);
						tgb_nasi.setChecked(false);
						tgb_nasi.setTextColor(Color.GRAY);
					}else if ( !(tgb_ari.isChecked() || tgb_nasi.isChecked() )) {
						tgb_densi.setChecked(true);
					}
				}
			});

			if(kbmanifesto !=2 ){
				tb.setVisibility(View.GONE);
				tgb_ari.setVisibility(View.GONE);
				tgb_nasi.setVisibility(View.GONE);
				tgb_densi.setVisibility(View.GONE);
			}else{
				tb.setVisibility(View.VISIBLE);
				tgb_ari.setVisibility(View.VISIBLE);
				tgb_nasi.setVisibility(View.VISIBLE);
				tgb_densi.setVisibility(View.VISIBLE);
				// A start after a stop keeps the chosen manifest.
				int cdmanft = Started ? 0 : intent2.getIntExtra("manifesto", 0);
				switch (cdmanft ) {
					case 1:
						tgb_ari.setChecked(true);
						break;
					case 2:
						tgb_nasi.setChecked(true);
						break;
					case 3:
						tgb_densi.setChecked(true);
						break;
					default:
						break;
				}
			}
			TextView tv7 = (TextView)ac.findViewById(R.id.tv_syusyu_msg);
			int kbmsg = intent2.getIntExtra("kbmsg", 0);
			// The message view is shown only when kbmsg is 1.
			if(kbmsg!=1){
				tv7.setVisibility(View.GONE);
			}
			Button bt = (Button)ac.findViewById(R.id.bt_syusyu_ok);
			// In this form the submit runs only when validation passes and the cleaned amount text
			// is not empty.
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setEnabled(false);
					if (!ErrorChk()) {
						EditText ed = (EditText)ac.findViewById(R.id.ed_syusyu_kg);
						String kgstring = ed.getText().toString().replace(",", "").trim();
						if (!kgstring.isEmpty()){
							double kg = Double.valueOf(kgstring);
							Tork(0, kg);
						}
					}
				}
			});

			Button bt1 = (Button)ac.findViewById(R.id.bt_syusyu_yasumi);
			bt1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setEnabled(false);
					Tork(1, -1);
				}
			});

			Button bt2 = (Button)ac.findViewById(R.id.bt_syusyu_modoru);
			// Returns RESULT_CANCELED with the current support state, so the caller sees the
			// toggle even without a save.
			bt2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent ret = new Intent();
					ret.putExtra("support", tgb_support.isChecked() ? 1 : 0);
					ac.setResult(RESULT_CANCELED, ret);
					ac.finish();
				}
			});

			tgb_support = ( ToggleButton )ac.findViewById(R.id.tgb_support);
			// The checked state is set before this start's listener is attached, so loading it
			// does not trigger the save-and-finish below.
			tgb_support.setChecked(intent2.getIntExtra("support", 0) != 0 ? true : false);
			// Each change stores the new state through DbWriter.Support and closes the screen at
			// once with RESULT_CANCELED and the "support" extra.
			tgb_support.setOnCheckedChangeListener( new ToggleButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
					if ( isChecked ) {
						DbWriter w = new DbWriter(ac);
						w.Support(idcour, 1);
						Intent ret = new Intent();
						ret.putExtra("support", 1);
						ac.setResult(RESULT_CANCELED, ret);
						ac.finish();
					}else {
						DbWriter w = new DbWriter(ac);
						w.Support(idcour, 0);
						Intent ret = new Intent();
						ret.putExtra("support", 0);
						ac.setResult(RESULT_CANCELED, ret);
						ac.finish();
					}
				}
			});
			Started = true;
		}
	}

	/**
	 * Unregistering here matches the registration in onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();

		ac.unregisterReceiver(receiverBT);

		YcomLog.Logw(ac, "収集入力", "終了");
	}

	//表示幅とテキストの描画幅を比べ、省略表示されているかを判定する
	private Boolean IsEllipSize( TextView tv ) {
		float w = tv.getWidth();
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(tv.getTextSize());
		//アンチエイリアシング
		paint.setAntiAlias(true);
		// Only the text size is copied into the Paint before measuring. For example, a view 300 px
		// wide holding text that measures 420 px returns true, and the tap opens the full-text
		// dialog.
		float wt = paint.measureText(tv.getText().toString());
		return w < wt ? true : false;

	}

	/**
	 * Returns true when the input must not be saved. Messages for the failed checks build up in
	 * msg, and an error dialog is shown unless the reason dialog has taken over.
	 */
	private Boolean ErrorChk() {
		Boolean ret = false;
		Boolean isriyu = false;
		String msg = "";
		if(kbmanifesto == 2){
			if(!tgb_ari.isChecked() && !tgb_nasi.isChecked() && !tgb_densi.isChecked()){
				msg += "\nマニフェストを選択してください。";
				ret = true;
			}
		}

		//リンジ入力の場合は項目が異なる
		if ( P_RINJ ) {

			EditText ed = (EditText)ac.findViewById(R.id.ed_syusyu_m3);

			// Checks the field's raw length, so a field with only spaces passes this test.
			if (ed.length() == 0) {
				msg = "収集量(㎥)を入力してください。";
				ret = true;
			}

			EditText ed1 = (EditText)ac.findViewById(R.id.ed_syusyu_nomani);
			if ( ed1.length() == 0 && kbsanp ) {
				msg += "\nマニフェスト№を入力してください。";
				ret = true;
			}
		}
		else {
			EditText ed = (EditText)ac.findViewById(R.id.ed_syusyu_kg);

			if (ed.length() == 0) {
				msg = "収集量を入力してください。";
				ret = true;
			}
			else if((this.sumin>0&&this.sumax>0)){
				double kg = Double.valueOf(ed.getText().toString());
				if((kg>this.sumax)&&ret==false){
					SelectRiyu();
					// isriyu suppresses the error dialog and leaves OK disabled. The reason
					// dialog's own buttons either save or re-enable OK.
					isriyu = true;
					ret = true;
				}
			}
		}
		if ( ret && !isriyu ) {
			Button bt = (Button)ac.findViewById(R.id.bt_syusyu_ok);
			bt.setEnabled(true);
			AlertDialog.Builder alt = new AlertDialog.Builder(ac);
			alt.setTitle("エラー");
			alt.setMessage(msg);
			alt.setPositiveButton("OK", null);
			alt.show();
		}
		return ret;
	}

	/**
	 * Shows a spinner of riyus in a dialog. Saving from this dialog sets riyu1 and calls Tork, and
	 * cancelling re-enables OK.
	 */
	private Boolean SelectRiyu() {
		final Dialog riyu = new Dialog(ac);
		riyu.setContentView(R.layout.riyu_dialog);
		riyu.setTitle("理由選択画面");
		riyu.setCancelable(true);

		SimpleAdapter adapter = new SimpleAdapter(ac, riyus,
				R.layout.spinner,new String[] { "text" }, new int[] { android.R.id.text1 });
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		final Spinner sp = (Spinner) riyu.findViewById(R.id.sp_riyu);
		sp.setAdapter(adapter);

		// Preselects the stored reason. equals matches because "value" holds an Integer and riyu1
		// is boxed to Integer for the call. Values of 0 or below keep row 0.
		if ( this.riyu1 > 0 ) {
			for (int index = 0; index < this.riyus.size(); index++) {
				HashMap<String, Object> item = this.riyus.get(index);
				if (item.get("value").equals(this.riyu1)) {
					sp.setSelection(index);
					((SimpleAdapter)sp.getAdapter()).notifyDataSetChanged();
					break;
				}
			}
		}
		Button bt =(Button) riyu.findViewById(R.id.button1);
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText ed = (EditText)ac.findViewById(R.id.ed_syusyu_kg);
				String kgstring = ed.getText().toString().replace(",", "").trim();
				// With an empty amount nothing happens, and the dialog stays open.
				if (!kgstring.isEmpty()){
					Object item = sp.getSelectedItem();
					// Picking the blank first row stores -1.
					riyu1 = Integer.valueOf(((HashMap<String, Object>) item).get("value").toString());
					double kg = Double.valueOf(kgstring);
					Tork(0, kg);
				}
			}
		});

		Button bt1 =(Button) riyu.findViewById(R.id.button2);
		bt1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				riyu.dismiss();
				Button bt = (Button)ac.findViewById(R.id.bt_syusyu_ok);
				bt.setEnabled(true);
			}
		});
		riyu.show();
		// Always returns false, and ErrorChk ignores the return value.
		return false;
	}


	/**
	 * yasumi 0 saves the given kg, and 1 saves a rest entry with amount -1. Values are read from
	 * the views on the calling thread, the write runs on a new thread, and UI work goes back
	 * through handler.
	 */
	private void Tork(int yasumi, double kg) {

		// Created on the calling (main) thread, so every post runs there in order. The progress
		// dialog's show therefore always runs before the final dismiss.
		final Handler handler = new Handler();
		final String cdhin = ((TextView)ac.findViewById(R.id.tv_syusyu_cdhinz)).getText().toString();
		final String nmhin = ((TextView)ac.findViewById(R.id.tv_syusyu_nmhinz)).getText().toString();
		// The volume is parsed, with commas removed, only for a P_RINJ save; otherwise it is 0 and
		// nomani is empty.
		final double m3 =(P_RINJ&&(yasumi==0) ? Double.valueOf(((EditText)ac.findViewById(R.id.ed_syusyu_m3)).getText().toString().replace(",", "")) : 0);
		final String nomani = (P_RINJ&&(yasumi==0) ?((EditText)ac.findViewById(R.id.ed_syusyu_nomani)).getText().toString() : "");
		final SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd　HH:mm:ss" );
		// The clock is the default. A Bluetooth time is joined to today's date text in the same
		// full-width-space pattern so that the result parses. A parsed intent time overrides both.
		Date tmp = new Date();
		try {
			if(_time!=""){
				tmp = sdf.parse(new SimpleDateFormat("yyyy-MM-dd　").format(tmp) + _time);
			}
		} catch ( ParseException e ) {
		}
		if(time!=null){
			tmp=this.time;
		}
		final Date date = tmp;
		new Thread( new Runnable() {
			@Override
			public void run() {
				handler.post( new Runnable() {
					@Override
					public void run() {
						waitDialog = new ProgressDialog(ac);
						waitDialog.setMessage("収集量データ登録中です。しばらくお待ちください...");
						waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						waitDialog.setCancelable(false);
						waitDialog.show();
					}
				});

				YcomLog.Logw(ac, "収集入力", "登録開始");

				DbWriter dbw = new DbWriter(ac);

				// This local shadows the field. The checks run in order and the last checked
				// toggle wins, giving 1, 2 or 3. It stays 0 for P_RINJ.
				int kbmanifesto = 0;
				if(!P_RINJ){
					if(tgb_ari.isChecked()){
						kbmanifesto = 1;
					}
					if(tgb_nasi.isChecked()){
						kbmanifesto = 2;
					}
					if(tgb_densi.isChecked()){
						kbmanifesto = 3;
					}
				}

				if ( yasumi==0 ) {
					StringBuilder sb = new StringBuilder();
		            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		            // The log line uses a plain-space pattern, unlike the full-width one used for
		            // the result time.
		            sb.append("【OK】 ");
					sb.append("商品名:").append(cdhin).append(" ").append(nmhin).append(";");
					sb.append("収集日:").append(sdf.format(date)).append(";");
					sb.append("収集量:").append(kg).append(";");
					if(!P_RINJ){
						switch(kbmanifesto){
						case 1:
							sb.append("マニフェスト:").append("有り").append(";");
							break;
						case 2:
							sb.append("マニフェスト:").append("無し").append(";");
							break;
						case 3:
							sb.append("マニフェスト:").append("電子").append(";");
							break;
						}
					}
					YcomLog.Logw(ac, "収集入力", sb.toString());

					if ( P_RINJ ) {
						// On a failed write only a toast is posted. The code then goes on to
						// finish the activity with RESULT_OK.
						if ( !dbw.Shushu_RINJ(idcour, date, kg, m3, nomani, yasumi,kbmanifesto)) {
							handler.post( new Runnable() {
								@Override
								public void run() {
									Toast.makeText(ac, "正常に登録できませんでした。一度、メニューに戻り再度登録してください。", Toast.LENGTH_LONG).show();
				       			}
							});
						}
					}else{
						if ( !dbw.Shushu(idcour, date, kg, yasumi,kbmanifesto,riyu1)) {
							handler.post( new Runnable() {
								@Override
								public void run() {
									Toast.makeText(ac, "正常に登録できませんでした。一度、メニューに戻り再度登録してください。", Toast.LENGTH_LONG).show();
				       			}
							});
						}
					}
				} else {
					// The rest path logs and writes -1 as the amount but keeps the same volume,
					// manifest-number and reason arguments.
					StringBuilder sb = new StringBuilder();
		            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		            sb.append("【休み】 ");
					sb.append("商品名:").append(cdhin).append(" ").append(nmhin).append(";");
					sb.append("収集日:").append(sdf.format(date)).append(";");
					sb.append("収集量:").append(-1).append(";");
					if(!P_RINJ){
						switch(kbmanifesto){
						case 1:
							sb.append("マニフェスト:").append("有り").append(";");
							break;
						case 2:
							sb.append("マニフェスト:").append("無し").append(";");
							break;
						case 3:
							sb.append("マニフェスト:").append("電子").append(";");
							break;
						}
					}
					YcomLog.Logw(ac, "収集入力", sb.toString());

					if ( P_RINJ ) {
						if ( !dbw.Shushu_RINJ(idcour, date, -1, m3, nomani, yasumi, kbmanifesto) ) {
							handler.post( new Runnable() {
								@Override
								public void run() {
									Toast.makeText(ac, "正常に登録できませんでした。一度、メニューに戻り再度登録してください。", Toast.LENGTH_LONG).show();
				       			}
							});
						}
					}else{
						if ( !dbw.Shushu(idcour, date, -1, yasumi,kbmanifesto,riyu1) ) {
							handler.post( new Runnable() {
								@Override
								public void run() {
									Toast.makeText(ac, "正常に登録できませんでした。一度、メニューに戻り再度登録してください。", Toast.LENGTH_LONG).show();
			           			}
							});
						}
					}
				}
				YcomLog.Logw(ac, "収集入力", "終了");
				final int manifesto = kbmanifesto;
				// This is the last post, so it runs after the show post. It closes the progress
				// dialog and returns the saved values.
				handler.post( new Runnable() {
					@Override
					public void run() {
						waitDialog.dismiss();
						Intent ret = new Intent();

						// This is the kg argument, so a rest entry returns -1 and an empty P_RINJ
						// amount returns 0.
						ret.putExtra("kg", kg);
						if ( yasumi == 0 ) {
							ret.putExtra("yasumi", false);
						}else {
							ret.putExtra("yasumi", true);
						}
						ret.putExtra("fg_Add", fg_Add);
						// Formatted with the outer full-width pattern, so onStart can parse it if
						// the value comes back as the "time" extra.
						ret.putExtra("time", sdf.format(date));
						ret.putExtra("manifesto", manifesto);
						ret.putExtra("m3", m3);
						ret.putExtra("nomani", nomani);
						ret.putExtra("riyu1", riyu1);
						ac.setResult(RESULT_OK, ret);

						ac.finish();
					}
				});
			}
		}).start();
	}

	/**
	 * Handles the readings list that comes in while the fragment is started. The chosen reading
	 * goes into the amount field, and _time records its time.
	 */
	final private BroadcastReceiver	receiverBT = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(ShuShuBluetooth.ACTION_SET_DATA_LIST)) {
				final EditText ed = (EditText)ac.findViewById(R.id.ed_syusyu_kg);

				@SuppressWarnings("unchecked")
				ArrayList<ShuShuBtData> datas = (ArrayList<ShuShuBtData>)intent.getSerializableExtra(ShuShuBluetooth.EXTRA_DATA_LIST);
				// A single reading is used at once, and ACTION_DATA_DEL is broadcast with it. An
				// empty list changes nothing.
				if(datas.size()==1){
					ShuShuBtData data = datas.get(0);
					ed.setText(String.valueOf(data.getRyou()));
					_time=data.getTime();

					Intent send = new Intent();
					send.setAction(ShuShuBluetooth.ACTION_DATA_DEL);
					send.putExtra(ShuShuBluetooth.EXTRA_DATA_DEL, data);

					ac.sendBroadcast(send);
				}else if(datas.size()>1){
					final Dialog shushubt = new Dialog(ac);
					shushubt.setTitle("計量");
					// The custom title feature is requested before setContentView, because a
					// window feature has to be requested before content is set.
					shushubt.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
					shushubt.setContentView(R.layout.shushubt_dialog);
					shushubt.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.shushubt_title_dialog);
					shushubt.setCancelable(false);

					Button bt = (Button)shushubt.findViewById(R.id.button2);
					bt.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							shushubt.dismiss();
						}
					});

					MyAdapter ad = new MyAdapter(ac, R.layout.shushubt_dialog_row, datas);

					ListView listview =(ListView)shushubt.findViewById(R.id.listView1);

					listview.setAdapter(ad);
					listview.setOnItemClickListener(new OnItemClickListener() {
						@SuppressWarnings("unchecked")
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

							ListView lv = (ListView)parent;
							ArrayAdapter<ShuShuBtData> ad = (ArrayAdapter<ShuShuBtData>)lv.getAdapter();

							// The picked reading fills the field, is removed from the list and is
							// reported with ACTION_DATA_DEL, and then the dialog closes.
							ShuShuBtData data = ad.getItem(pos);
							ed.setText(String.valueOf(data.getRyou()));
							_time=data.getTime();
							ad.remove(data);

							Intent send = new Intent();
							send.setAction(ShuShuBluetooth.ACTION_DATA_DEL);
							send.putExtra(ShuShuBluetooth.EXTRA_DATA_DEL, data);

							ac.sendBroadcast(send);

							shushubt.dismiss();
						}
					});
					// Fixed width of 800 px, with the height wrapping the list.
					shushubt.getWindow().setLayout(800, LayoutParams.WRAP_CONTENT);
					shushubt.show();
				}
			}
		}
	};

	/**
	 * Lists the readings with their time and amount, and each row has a delete icon that removes
	 * that reading from the list and broadcasts ACTION_DATA_DEL for it.
	 */
	private class MyAdapter extends ArrayAdapter<ShuShuBtData> {
		private LayoutInflater layoutinflater;
		private int resourceid;
		private Context context;

		public MyAdapter(Context _context, int textViewResourceId, ArrayList<ShuShuBtData> objects) {
			super(_context, textViewResourceId, objects);
			layoutinflater = ( LayoutInflater )_context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			resourceid = textViewResourceId;
			context = _context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;

			// A new row is inflated only when there is no recycled view. Its child views are
			// stored in a ViewHolder kept in the row's tag.
			if (convertView == null) {
				convertView = layoutinflater.inflate(resourceid, null);
				vh = new ViewHolder();
				vh.time = (TextView) convertView.findViewById(R.id.tv_shushubt_item1);
				vh.ryou = (TextView) convertView.findViewById(R.id.tv_shushubt_item2);
				vh.dell = (ImageView) convertView.findViewById(R.id.imgv_delete);
				// The listener is attached once per inflated row. It looks up the item through the
				// position stored in the icon's tag, not through a captured position.
				vh.dell.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						int pos = (Integer)v.getTag();
						ShuShuBtData data = getItem(pos);
						remove(data);

						Intent send = new Intent();
		        		send.setAction(ShuShuBluetooth.ACTION_DATA_DEL);
		        		send.putExtra(ShuShuBluetooth.EXTRA_DATA_DEL, data);

		        		context.sendBroadcast(send);
					}
				});
				convertView.setTag(vh);
			}
			else {
				vh = (ViewHolder) convertView.getTag();
			}

			ShuShuBtData data = getItem(position);

			vh.time.setText(data.getTime());
			vh.ryou.setText(String.valueOf(data.getRyou()));

			// The tag is refreshed on every bind, so a recycled row deletes the item it currently
			// shows.
			vh.dell.setTag(position);
			return convertView;
		}
	}

	/**
	 * Holds a row's child views so getView does not search for them again on each bind.
	 */
	static class ViewHolder {
		TextView time;
		TextView ryou;
		ImageView dell;
	}
}
