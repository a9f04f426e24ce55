/*
 * Shows a receipt screen where the user enters an amount, a subject and a customer name, then
 * prints the receipt through an ESC/POS printer and records it in the SQLite table rinjryos.
 * onStart loads the tax rate, the course flags, the vehicle number and the intent extras into
 * fields, fills the date and customer name, and wires the inputs and buttons. The print button
 * checks the amount with ErrorChk, then Print runs CMPPrint on a worker thread and posts the
 * progress and result dialogs back to the UI thread. CMPPrint computes tax and total, builds a
 * receipt number from today's date plus a zero-padded norinj or cdkeis, prints, and inserts or
 * updates the row for that number, adding one CSV history line per print.
 */
package jp.co.dradetec.android004;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.citizen.jpos.printer.ESCPOSPrinter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class RyoSyuFragment extends Fragment{
	private Activity ac;
	private TextView tv_msg;
	private TextView select_name;
	private ProgressDialog waitDialog;

	private SQLiteDatabase db;
	private Intent intent;	// 受け取り用

	private ArrayList<HashMap<String,Object>> listKaisyu;
	private ArrayList<HashMap<String,Object>> listSyobnjyo;

	private HashMap<String,Object> update_key;
	private Boolean UPDATE = false;

	private String input_text;

	/**
	 * Read from the intent extras in onStart, 0 when the extra is missing.
	 */
	private Long idcour = 0l;
	/**
	 * Must hold digits whenever isRinj is true, because CMPPrint parses it with Long.valueOf.
	 */
	private String norinj = "";
	/**
	 * Tax rate multiplied by the net amount, 0.0 when mcnt has no syohizei row.
	 */
	private double syohizei = 0.0;
	private int cdkeis = 0;
	/**
	 * Stays true unless the course row has isrinj equal to 0, and it then selects cdkeis instead
	 * of norinj for the receipt number.
	 */
	private boolean isRinj = true;
	/**
	 * Taken from the first row of shukko only, 0 when the table is empty.
	 */
	private int nocarz = 0;


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_ryosyu, container, false);
	}

	/**
	 * Runs on every start, so the lookups, texts and listeners are all set again each time the
	 * fragment becomes visible.
	 */
	@Override
	public void onStart(){
	    super.onStart();


		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
	    ac = getActivity();
	    YcomLog.Logw(ac,"領収書","開始");

		//////////////////////////////////////////////////
		//	db open
		//////////////////////////////////////////////////
        DBHelper dbHelper = new DBHelper(ac);
        db = dbHelper.getWritableDatabase();

        Cursor c;
		intent = ac.getIntent();
		idcour = intent.getLongExtra("idcour",0l);
        norinj = intent.getStringExtra("norinj");
        // Without a matching row syohizei keeps 0.0, and every receipt then shows zero tax.
        c = db.rawQuery("select cnt005 from mcnt where cnt001='syohizei'",null);
    	if(c.getCount() > 0){
    		c.moveToNext();
    		syohizei = c.getDouble(0);
    	}
		c.close();
    	c = db.rawQuery("select * from cours where idcour=?"
    			,new String[]{idcour.toString()});
    	if(c.getCount() > 0){
    		c.moveToNext();
    		// Only a flag of 0 switches numbering to cdkeis; a missing course row leaves isRinj
    		// true.
    		if(c.getInt(c.getColumnIndex("isrinj")) == 0){
    			cdkeis = c.getInt(c.getColumnIndex("cdkeis"));
    			isRinj = false;
    		}
    	}
		c.close();
		c = db.rawQuery("select * from shukko",null);
    	if(c.getCount() > 0){
    		c.moveToNext();
    		nocarz = c.getInt(c.getColumnIndex("nocarz"));
    	}
		c.close();
		// The customer name starts from the intent extra and can later be replaced through the
		// name dialog.
		TextView tok = (TextView)ac.findViewById(R.id.tv_ryosyu_tok);
		tok.setText(intent.getStringExtra("nmsya1s"));


		TextView day = (TextView)ac.findViewById(R.id.tv_ryosyu_day);
		day.setText(sdf.format(new Date()));

		this.select_name = (TextView)ac.findViewById(R.id.tv_selecter_name);
		// select_name must be assigned before this call, because EditText_init writes its text
		// immediately.
		EditText_init();
		Button_init();
	}
	@Override
	public void onStop(){
		super.onStop();
		YcomLog.Logw(ac,"領収書","終了");
	}
	private void EditText_init(){
		select_name.setText("金額入力");
		EditText ed = (EditText)ac.findViewById(R.id.ed_ryosyu_kin);
		// The original background is kept in the view's tag before the selection drawable replaces
		// it.
		ed.setTag(ed.getBackground());
		ed.setBackgroundResource(R.drawable.select_edittext);
		ed.setGravity(Gravity.NO_GRAVITY);

		// With a raw input type of none, the amount text is not meant to come from an ordinary
		// typed keyboard.
		ed.setRawInputType(InputType.TYPE_NULL);
		ed.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				select_name.setText("金額入力");
				EditText ed = (EditText)v;
				ed.setBackgroundResource(R.drawable.select_edittext);
				ed.setHint("");
				ed.setGravity(Gravity.NO_GRAVITY);
				// Commas are removed on tap so the field holds plain digits, e.g. "1,234" becomes
				// "1234".
				ed.setText(ed.getText().toString().replace(",", ""));
			}
		});
		EditText ed1 = (EditText)ac.findViewById(R.id.ed_ryosyu_ken);
		ed1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// View.findViewById returns the view itself when its id matches, so the dialog
				// edits the field that was tapped.
				InputDialog((EditText)v.findViewById(R.id.ed_ryosyu_ken));
			}
		});
		TextView tok = (TextView)ac.findViewById(R.id.tv_ryosyu_tok);
		tok.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				InputDialog((TextView)v.findViewById(R.id.tv_ryosyu_tok));
			}
		});

	}
	private void Button_init(){
		Button bt = (Button)ac.findViewById(R.id.bt_ryosyu_print);
		bt.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// ErrorChk returns true when input is missing, so printing starts only on a false
				// result.
				if(!ErrorChk()){
					// Disabled until the print ends, so a second tap cannot start another print.
					v.setEnabled(false);
					TextView tok = (TextView)ac.findViewById(R.id.tv_ryosyu_tok);
					EditText ken = (EditText)ac.findViewById(R.id.ed_ryosyu_ken);
					EditText kin = (EditText)ac.findViewById(R.id.ed_ryosyu_kin);
					// Commas are stripped before parsing, e.g. "12,000" becomes 12000.0.
					Print(	tok.getText().toString(),
							ken.getText().toString(),
							Double.valueOf(
								kin.getText().toString().replace(",","")
								)
							);
				}
			}
		});
		Button bt1 = (Button)ac.findViewById(R.id.bt_ryosyu2);
		bt1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ac.finish();
			}
		});
	}


	/////////////////////////////////////////////////////////////////
	//
	// 入力ダイアログ表示
	// 件名
	/////////////////////////////////////////////////////////////////
	private void InputDialog(final EditText p_ed){
		final Dialog input = new Dialog(ac);
		input.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		input.setContentView(R.layout.input_dialog);
		input.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.input_title_dialog);
		// The width is 1200 scaled by screen density; at density 2.0 the dialog is 2400 pixels
		// wide.
		float rt = MyApplication.getMetrics(ac).density;
		input.getWindow().setLayout(
			(int)(1200*rt),
			LayoutParams.WRAP_CONTENT);
		// Not cancelable, so back and outside touches do not close it; only the two buttons do.
		input.setCancelable(false);

		((TextView)input.findViewById(R.id.title)).setText("件名 入力");
		((TextView)input.findViewById(R.id.tv_input_title)).setText("件名");
		final EditText ed = ((EditText)input.findViewById(R.id.ed_input));
		// Pre-filled with the current subject so the user edits rather than retypes it.
		ed.setText(p_ed.getText());
		Button bt = (Button)input.findViewById(R.id.button1);
		bt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Disabled at once so a second tap cannot dismiss or set the text again.
				v.setEnabled(false);
				input.dismiss();
				// The target is changed only on OK; the second button closes the dialog and leaves
				// the old text.
				p_ed.setText(ed.getText().toString());
			}
		});
		Button bt1 = (Button)input.findViewById(R.id.button2);
		bt1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				input.dismiss();
			}
		});

		input.show();
	}
	/////////////////////////////////////////////////////////////////
	//
	// 入力ダイアログ表示
	// お客様名
	/////////////////////////////////////////////////////////////////
	private void InputDialog(final TextView p_ed){
		// Same flow as the subject dialog, but it edits the customer name TextView that the print
		// button later reads.
		final Dialog input = new Dialog(ac);
		input.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		input.setContentView(R.layout.input_dialog);
		input.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.input_title_dialog);
		float rt = MyApplication.getMetrics(ac).density;
		input.getWindow().setLayout(
			(int)(1200*rt),
			LayoutParams.WRAP_CONTENT);
		input.setCancelable(false);

		((TextView)input.findViewById(R.id.title)).setText("お客様名 入力");
		((TextView)input.findViewById(R.id.tv_input_title)).setText("お客様名");
		final EditText ed = ((EditText)input.findViewById(R.id.ed_input));
		ed.setText(p_ed.getText());
		Button bt = (Button)input.findViewById(R.id.button1);
		bt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				input.dismiss();
				p_ed.setText(ed.getText().toString());
			}
		});
		Button bt1 = (Button)input.findViewById(R.id.button2);
		bt1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				input.dismiss();
			}
		});

		input.show();
	}

	private void Print(final String name,final String ken,final double kin){
		// Created on the UI thread during the click, so everything posted to it runs on that
		// thread.
		final Handler handler = new Handler();
    	new Thread(new Runnable() {
	        public void run() {
	        	// Both posts go into the same handler queue, so the dialog is always shown before
	        	// the later post dismisses it.
	        	handler.post(new Runnable(){
					@Override
					public void run() {
						waitDialog = new ProgressDialog(ac);
						waitDialog.setMessage("領収書を印刷中中です。しばらくおまちください...");
						waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						waitDialog.setCancelable(false); // プログレスダイアログのキャンセルが可能かどうかを設定
						waitDialog.show();
					}
				});

	        	// Printing and the database write run on this worker thread, keeping the UI
	        	// responsive.
	        	final boolean ok = CMPPrint(name,ken,kin);

	        	handler.post(new Runnable(){
					@Override
					public void run() {
						waitDialog.dismiss();
						// Re-enables the print button that was disabled in its click handler.
						ac.findViewById(R.id.bt_ryosyu_print).setEnabled(true);
						// CMPPrint returns false only when the database write throws, hence the
						// registration error text.
						if(!ok){
							AlertDialog.Builder alt = new AlertDialog.Builder(ac);
							alt.setTitle("エラー");
							alt.setMessage("領収書データの登録に失敗しました");
							alt.setPositiveButton("OK",null);
							alt.show();
						}
					}
				});
	        }
	    }).start();
	}

	private boolean CMPPrint(String name,String ken,double kin){
		// With no connected port nothing is printed or saved, and true is returned so no error
		// dialog appears.
		if(SyusyuPrint.port == null ||
				!SyusyuPrint.port.isConnected()){
			return true;
		}

		ESCPOSPrinter esc = new ESCPOSPrinter("Shift_JIS");

		DecimalFormat f = new DecimalFormat("#,##0");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
		SimpleDateFormat sdf_no = new SimpleDateFormat("yyMMdd");
		SimpleDateFormat sdf_trk = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// Tax is rounded down; e.g. rate 0.1 and amount 1234 give 123.4, so 123, total 1357 and
		// s_kin "1,357円".
		double _zei = Math.floor(syohizei * kin);
		double _gokei = kin + _zei;
		String s_kin = f.format(_gokei) + "円";
		String ymd = sdf_trk.format(new Date());

		BitmapFactory.decodeResource(getResources(), R.drawable.insi);

		String lowno;
		if(isRinj){
			// Receipt number suffix is padded to eight digits, e.g. norinj "123" becomes
			// "00000123".
			lowno = String.format("%08d",Long.valueOf(norinj));
		}else{
			lowno =   String.format("%08d",Integer.valueOf(cdkeis));
		}
		String no = sdf_no.format(new Date()) + "-" + lowno;
		int page = 1;
		// 既存の履歴行数から枝番を決める
		Cursor c = db.rawQuery("select nmrire from rinjryos where noryos='"+no+"'",null);
		if(c.getCount()>0){
			c.moveToNext();
			String str = c.getString(0);
			// The page is the number of newlines plus one; one earlier CSV line ending in a
			// newline gives page 2.
			page = (str.length() - str.replace("\n", "").length())+1;
		}
		c.close();
		try {
			// プリンタ制御コード
			byte[] cmdb1={(byte)0x1b,0x4c};
			byte[] cmdb2={(byte)0x1b,0x54,0x3};
			byte[] cmdb3={0x0c};
			byte[] cmdb4={(byte)0x1b,0x0c};
			byte[] cmdb5={0x1b,0x57,0x0,0x0,0x0,0x0,(byte)0x80,0x1,0x5,0x1};
			byte[] cmdb6={0x1b,0x57,0x0,0x0,0x0,0x0,(byte)0x80,0x1,0x4,0x1};
			byte[] cmdb7={0x1b,0x24,(byte)0xff,0x0};
			byte[] cmdb8={0x1d,0x5c,0x10,0x0};
			char c1[] = {0x1b,0x24,0x50,0x0};

			// The control byte arrays become strings through Shift_JIS so printNormal can send
			// them.
			String cmd1 = new String(cmdb1,"Shift_JIS");
			String cmd2 = new String(cmdb2,"Shift_JIS");
			String cmd3 = new String(cmdb3,"Shift_JIS");
			new String(cmdb4,"Shift_JIS");
			String cmd5 = new String(cmdb5,"Shift_JIS");
			String cmd6 = new String(cmdb6,"Shift_JIS");
			new String(cmdb7,"Shift_JIS");
			String cmd8 = new String(cmdb8,"Shift_JIS");
			esc.printNormal(cmd1);
			esc.printNormal(cmd5);
			esc.printNormal(cmd2);
			esc.lineFeed(1);
			esc.printText("領収書\n\n", 1, 0, 17);
			esc.printNormal("  ");
			esc.printText(" " + name + " 様 \n\n", 1, 256, 1);

			esc.printNormal("  ");
			// Centres the total in 22 columns; "1,357円" has 6 characters, so s is 8 and e is 14,
			// giving 8 spaces then the total padded to 14.
			int s = (22 - s_kin.length())/2;
			int e = 22-s;
			String gokei = String.format("%"+s+"s%-"+e+"s\n","",s_kin);
			esc.printText(gokei, 1, 256, 17);
			esc.printNormal(cmd8);
			//------------------------
			// 件名
			//------------------------
			esc.printNormal("  ");
			esc.printText(ken + "\n", 1, 0, 0);

			esc.printNormal("  ");
			esc.printText("上記正に領収いたしました。" , 1, 0, 0);
			esc.printNormal("           \u250f\u3000\u3000\u3000\u2513\n");
			esc.printNormal(cmd8);
			//------------------------
			// 内訳
			//------------------------
			esc.printNormal("  ");
			String tit = String.format("内訳     %13s\n"," ");
			esc.printText(tit, 1, 256, 0);

			String utikin = String.format("税抜金額  %8s円\u3000\n",f.format(kin));

			esc.printNormal("  ");
			esc.printText(utikin, 1, 256, 0);
			String utizei = String.format("消費税等  %8s円\u3000",f.format(_zei));
			esc.printNormal("  ");
			esc.printText(utizei, 1, 256, 0);

			esc.printNormal("               \u2517\u3000\u3000\u3000\u251b");

			// Ends the first block; the number, date and footer block below starts again with cmd1
			// and cmd2 but uses cmd6.
			esc.printNormal(cmd3);
			//------------------------
			// No
			//------------------------
			esc.printNormal(cmd1);
			esc.printNormal(cmd6);
			esc.printNormal(cmd2);
			esc.printNormal("             ");
			// The page number follows the receipt number directly, e.g. suffix 00000123 with page
			// 2 prints as 000001232.
			esc.printText("№ " + no +page+ "\n", 0, 256, 0);
			esc.printNormal("                  ");
			esc.printText(sdf.format(new Date())+"\n", 0, 0, 0);

			esc.lineFeed(3);
			esc.printNormal("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u250f \u3000  \u2513\n");
			esc.printNormal("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000 係\n");
			esc.printText("サンプル商事株式会社\n", 1, 0, 1);
			esc.printText("〒000-0000", 1, 0, 0);
			esc.printNormal("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u2517 \u3000  \u251b\n");
			esc.printText("架空市中央区本町1丁目1番1号\n", 1, 0, 0);
			esc.printText("0120-000000\n", 1, 0, 16);
			esc.printText("http://www.sample-shoji.example\n", 1, 0, 0);
			esc.printNormal(cmd3);

			//------------------------
			// DB
			//------------------------
			boolean isInsert = true;
			// Whether a row with this number already exists decides between insert and update.
			c = db.rawQuery("select noryos from rinjryos where noryos='"+ no +  "'",null);
			if(c.getCount() > 0){isInsert = false;}
			c.close();
			StringBuilder sb = new StringBuilder();
			StringBuilder csv = new StringBuilder();
			// If anything inside throws, setTransactionSuccessful is never reached,
			// endTransaction rolls the write back and the caller shows the error.
			db.beginTransaction();
			try{

				// One CSV history line per print, keyed by the number with its page appended and
				// ending with a newline.
				csv.append(no+page).append(",");
				csv.append(this.nocarz).append(",");
				csv.append(this.norinj).append(",");
				csv.append(_gokei).append(",");
				csv.append(_zei).append(",");
				csv.append(kin).append(",");
				csv.append(ken).append(",");
				csv.append(cdkeis).append(",");
				csv.append(this.isRinj).append(",");
				csv.append(ymd).append("\n");

				if(isInsert){
					// Values are positional and must follow the table's column order; ken binds to
					// the first placeholder and the CSV line to the second.
					sb.append("insert into rinjryos values(");
					sb.append("'").append(no).append("',");
					sb.append(this.nocarz).append(",");
					sb.append(this.norinj).append(",");
					sb.append(_gokei).append(",");
					sb.append(_zei).append(",");
					sb.append(kin).append(",");
					sb.append("?,");
					sb.append("?,");
					sb.append(this.cdkeis).append(",");
					if(this.isRinj){sb.append("1,");
					}else{sb.append("0,");}
					sb.append("'").append(ymd).append("',");
					sb.append("null").append(");");
					SQLiteStatement sqstmt = db.compileStatement(sb.toString());
					sqstmt.bindString(1, ken);
					sqstmt.bindString(2, csv.toString());
					sqstmt.executeInsert();
				    sqstmt.close();
				}else{
					sb.append("update rinjryos set ");
					sb.append("nocarz=").append(this.nocarz).append(",");
					sb.append("norinj=").append(this.norinj).append(",");
					sb.append("knryos=").append(_gokei).append(",");
					sb.append("kntaxz=").append(_zei).append(",");
					sb.append("knzein=").append(kin).append(",");
					sb.append("nmkenm=?,");
					// Appends the new CSV line to the stored history, which raises the page count
					// for the next print of the same number.
					sb.append("nmrire=nmrire||?,");
					sb.append("cdkeis=").append(this.cdkeis).append(",");
					if(this.isRinj){
						sb.append("isrinji=1,");
					}else{
						sb.append("isrinji=0,");
					}
					sb.append("dyhenk='").append(ymd).append("' ");
					// The row key is the number without the page, so every print on the same day
					// with the same suffix updates one row.
					sb.append("where noryos='").append(no).append("';");
					SQLiteStatement sqstmt = db.compileStatement(sb.toString());
					sqstmt.bindString(1, ken);
					sqstmt.bindString(2, csv.toString());
					sqstmt.executeUpdateDelete();
				    sqstmt.close();
				}
				db.setTransactionSuccessful();
			} catch (Exception e2) {
				YcomLog.Logw(ac,"領収書",e2.getMessage());
				// The finally block still runs endTransaction before this false reaches Print.
				return false;
			} finally {
			    db.endTransaction();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/////////////////////////////////////////////////////////////////
	//
	// 入力エラーチェック
	// 〇必要項目の入力不足
	/////////////////////////////////////////////////////////////////
	private Boolean ErrorChk(){
		// Only an empty amount is treated as an error; subject and customer name may be blank.
		String msg = "";
		Boolean ret = false;
		EditText ed;
		ed = (EditText)ac.findViewById(R.id.ed_ryosyu_kin);

		if(ed.getText().length() == 0){
			msg += "金額を入力してください\n";
			ret = true;
		}
		//////////////////////////////////////////////////////////////////
		//  エラー表示
		//////////////////////////////////////////////////////////////////
		if(ret){
			AlertDialog.Builder alt = new AlertDialog.Builder(ac);
			alt.setTitle("エラー");
			alt.setMessage(msg);
			alt.setPositiveButton("OK",null);
			alt.show();
		}
		return ret;
	}
	public void sinki(){}
	public void henkou(HashMap<String,Object> map){}
}
