/*
 * Records a return entry: a meter reading and an optional tumioki minute count taken from two
 * EditTexts and saved to the kiko table. onStart wires the views and runs DB_Read. DB_Read loads
 * the departure values from shukko, preloads an existing kiko row (switching the save to an
 * update), and asks for confirmation when cours rows with a null dyshuz remain. The register
 * button runs ErrorChk on the UI thread, then Tork runs DB_Write on a worker thread inside one
 * transaction while a progress dialog shows. On success it finishes the activity with RESULT_OK.
 * DB_Read must run before ErrorChk and DB_Write, because both depend on the fields it fills.
 */
package jp.co.dradetec.android004;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class KikoFragment extends Fragment  {

    /**
     * Host activity, set in onStart; every listener and the worker thread reach views and dialogs
     * through it.
     */
    private Activity ac;
    /**
     * Opened in onStart and shared by DB_Read, ErrorChk and the DB_Write worker thread.
     */
    private SQLiteDatabase db;
    private ProgressDialog waitDialog;
    private TextView select_name;
    /**
     * Chooses between insert and update in DB_Write; it becomes true only when DB_Read finds a
     * kiko row.
     */
    private Boolean UPDATE = false;
    /**
     * Key columns of the kiko row found by DB_Read, used as the WHERE values of the update.
     */
    private HashMap<String,Object> update_key;

    /**
     * Values from the last shukko row. If shukko is empty they keep these defaults, and the meter
     * check against 0 then accepts any non-negative reading.
     */
    private long shukko_sumets = 0;
    private int shukko_cdcour = 0;
    private int shukko_nocarz = 0;
    private String shukko_nmcour = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
       	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.fragment_kiko, container, false);
    }

	@Override
	public void onStart() {
        super.onStart();

        ac = this.getActivity();

        YcomLog.Logw(ac,"帰庫","開始");

        // データベース生成
        DBHelper dbHelper = new DBHelper(ac);
        db = dbHelper.getWritableDatabase();

        // TextView
        select_name = (TextView) ac.findViewById(R.id.tv_selecter_name);

        // This runs on every start, so DB_Read reloads the stored entry each time and replaces
        // whatever the fields showed.
        EditText_init();
        Button_init();
        DB_Read();
    }

	@Override
	public void onStop() {
		super.onStop();
		YcomLog.Logw(ac,"帰庫","終了");
	}
	// エディットテキスト編集
	private void EditText_init() {

		select_name.setText("メーター値入力");

		// EditText　メーター値入力
		EditText ed = (EditText)ac.findViewById(R.id.ed_meter);
		// The original background must be saved before the highlight replaces it, because the
		// other field's listener restores this field from the tag.
		ed.setTag(ed.getBackground());	// 元背景色保存
		// The meter field starts as the active, highlighted field.
		ed.setBackgroundResource(R.drawable.select_edittext);
		ed.setGravity(Gravity.NO_GRAVITY);
		// With a null raw input type, the system soft keyboard does not open for this field.
		ed.setRawInputType(InputType.TYPE_NULL);
		ed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				select_name.setText("メーター値入力");

				// 枠色変更
				EditText ed = (EditText) v;
				ed.setBackgroundResource(R.drawable.select_edittext);
				ed.setHint("");
				ed.setGravity(Gravity.NO_GRAVITY);
				// Commas are removed so the active field shows the bare number.
				ed.setText(ed.getText().toString().replace(",", ""));

				// EditText 積み置き入力
				EditText ed2 = (EditText) ac.findViewById(R.id.ed_kiko_tumioki);
				String tmpnum = ed2.getText().toString().trim();
				ed2.setBackgroundDrawable((Drawable) ed2.getTag());		// 元の背景に戻す
				ed2.setGravity(Gravity.CENTER_HORIZONTAL);
				if(tmpnum.isEmpty() == false) {
					// 桁区切りる
					DecimalFormat f = new DecimalFormat("#,##0.#");
					// The field being left is regrouped, so "1234.5" becomes "1,234.5"; the value
					// is parsed with Double.valueOf after its commas are stripped.
					ed2.setText(f.format(Double.valueOf(tmpnum.replace(",", ""))));
				}
			}
		});

		// EditText　積み置き入力
		EditText ed2 = (EditText)ac.findViewById(R.id.ed_kiko_tumioki);
		ed2.setTag(ed2.getBackground());	// 元背景色保存
		// Unlike the meter field, this field keeps its original background until it is tapped.
		ed2.setGravity(Gravity.NO_GRAVITY);
		ed2.setRawInputType(InputType.TYPE_NULL);
		ed2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				select_name.setText("積み置き入力");

				// 枠色変更
				EditText ed = (EditText)v;
				ed.setBackgroundResource(R.drawable.select_edittext);
				ed.setHint("");
				ed.setGravity(Gravity.NO_GRAVITY);
				ed.setText(ed.getText().toString().replace(",", ""));

				// EditText メーターは値表示
				EditText ed1 = (EditText)ac.findViewById(R.id.ed_meter);
				String tmpnum = ed1.getText().toString().trim();
				ed1.setBackgroundDrawable((Drawable) ed1.getTag());		// 元の背景に戻す
				ed1.setGravity(Gravity.CENTER_HORIZONTAL);
				if(tmpnum.isEmpty() == false) {
					// 桁区切りる
					DecimalFormat f = new DecimalFormat("#,##0.#");
					// The meter is regrouped the same way, so "123456" becomes "123,456". ErrorChk
					// and DB_Write strip the commas again before they parse the value.
					ed1.setText(f.format(Double.valueOf(tmpnum.replace(",", ""))));
				}
			}
		});
	}

	// ボタン初期化
	private void Button_init() {
		// 登録ボタン
		Button bt = (Button)ac.findViewById(R.id.bt_kiko1);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled to block a second submit. ErrorChk, or a failed save, re-enables it; on
				// success the activity finishes.
				v.setEnabled(false);
				// ErrorChk returns true when it finds errors, so the save runs only when it
				// returns false.
				if(ErrorChk() == false) {
					Tork();
				}
			}
		});
		// 戻るボタン
		Button bt1 = (Button)ac.findViewById(R.id.bt_kiko2);
		bt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves the screen without saving.
				ac.finish();
			}
		});
	}


	// バックグラウンドDB保存 Thread
	private void Tork() {

		// The Handler is created on the UI thread during the click, so both posts below run on the
		// main thread in the order they were posted. The dismiss therefore always follows the show
		// that assigns waitDialog.
		final Handler handler = new Handler();

		// 別スレッドで処理開始
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {

				//-----------------------------
				//UIスレッド(メインスレッド)に対する処理をpostで詰める
				//-----------------------------
				handler.post(new Runnable() {
					@Override
					public void run() {
						// プログレスダイアログ表示
						waitDialog = new ProgressDialog(ac);
						waitDialog.setMessage("帰庫データ登録中です。しばらくお待ちください...");
						waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						waitDialog.setCancelable(false);
						waitDialog.show();

					}
				});

				// Runs on the worker thread while the dialog is showing.
				final Boolean ok = DB_Write();

				//-----------------------------
				//再度、UIスレッド(メインスレッド)に対する処理をpostで詰める
				//-----------------------------
				handler.post(new Runnable() {
					@Override
					public void run() {
						// プログレスダイアログダイアログを消す
						waitDialog.dismiss();
						// A failed write keeps the screen and its entry, so the user can try again.
						if (ok == false) {
							ac.findViewById(R.id.bt_kiko1).setEnabled(true);
							new AlertDialog.Builder(ac).setTitle("エラー").setMessage("帰庫データを登録できませんでした").setPositiveButton("OK", null).show();
							return;
						}

						// On success the activity finishes with RESULT_OK and a GPSOFF extra set
						// to true.
						Intent intent = new Intent();
                        intent.putExtra("GPSOFF", true);
                        ac.setResult(Activity.RESULT_OK, intent);
                        ac.finish();
					}
				});
			}
		});

		// スレッド開始
		th.start();
	}

	private void DB_Read() {

		// Every row is visited, so if shukko holds several rows the last one wins; the columns are
		// read by position.
		Cursor c = db.rawQuery("select * from shukko", null);
		if(c.getCount()>0) {
			while(c.moveToNext()) {
				shukko_cdcour = c.getInt(0);
				shukko_nocarz = c.getInt(1);
				shukko_nmcour = c.getString(3);
				shukko_sumets = c.getLong(4);
			}
		}
		c.close();

		c = db.rawQuery("select * from kiko", null);
		if(c.getCount()>0) {
			// The break makes this block run once, on the first row; moveToFirst succeeds because
			// the count is positive.
			while(c.moveToFirst()) {
				// EditText メーター値入力
				EditText ed = (EditText)ac.findViewById(R.id.ed_meter);
				ed.setText(Long.toString(c.getLong(4)));

                // A negative column-5 value leaves the minutes field empty. Otherwise the value is
                // shown with at most two decimals, so 2.5 shows as "2.5" and 3 as "3".
                if (c.getDouble(5) >= 0) {
                    // EditText 積み置き入力
                    EditText ed2 = (EditText)ac.findViewById(R.id.ed_kiko_tumioki);
                    DecimalFormat f = new DecimalFormat("#,##0.##");
                    ed2.setGravity(Gravity.CENTER_HORIZONTAL);
                    ed2.setText(f.format(Double.valueOf(c.getDouble(5))));
                }
                // From here on, DB_Write updates this row instead of inserting a new one.
                UPDATE = true;
                update_key = new HashMap<String,Object>();
                update_key.put("cdcour", c.getInt(0));
                update_key.put("nocarz", c.getInt(1));
                update_key.put("dykiko", c.getString(2));
                break;
			}
		}
		c.close();

		// Counts cours rows with a null dyshuz. In SQL a comparison with null is not true, so rows
		// whose support is null are excluded as well as rows with support 1.
		c = db.rawQuery("select count(*) from cours where dyshuz is null and support!=1", null);
		if(c.getCount()>0) {
			if(c.moveToFirst()) {
				if(c.getInt(0) > 0) {
					// アラートダイアログ
					AlertDialog.Builder alt = new AlertDialog.Builder(ac);
					alt.setTitle("エラー");
					alt.setMessage("未収集の店舗が" + c.getLong(0) + "件あります。よろしいですか？");
					// OK only closes the dialog and keeps the screen; Cancel finishes the
					// activity.
					alt.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alt.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ac.finish();
						}
					});
					alt.show();
				}
			}
		}
		c.close();
	}


	// バックグラウンドDB保存
	private Boolean DB_Write() {
		YcomLog.Logw(ac,"帰庫","登録開始");

		// 現在日付取得
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SQLiteStatement sqstmt;
        StringBuilder sql;

        long sumete;
        double sutumi = 0;
		// EditText メーター値入力
		EditText ed = (EditText) ac.findViewById(R.id.ed_meter);
		// ErrorChk has already rejected an empty meter field, so this parses the digits with the
		// commas removed.
		sumete = Long.valueOf(ed.getText().toString().replace(",", "").trim());
		// EditText 積み置き入力
		EditText ed1 = (EditText) ac.findViewById(R.id.ed_kiko_tumioki);
		// An empty minutes field is saved as 0.
		if(ed1.getText().length()>0) {
			sutumi = Double.valueOf(ed1.getText().toString().replace(",", "").trim());
		}

		try{
			// The kiko write and the mcnt update commit together or not at all.
			db.beginTransaction();

            if(UPDATE==false) {
                // 登録の場合 1件だけ登録
                sql = new StringBuilder();
                // Values follow the table's column order: shukko_cdcour, shukko_nocarz, the
                // current time, the bound shukko_nmcour, the meter, the minutes, the current time
                // again, and null.
                sql.append("insert into kiko values(");
                sql.append(shukko_cdcour).append(",");
                sql.append(shukko_nocarz).append(",");
                sql.append("'").append(sdf.format(date)).append("',");
                sql.append("?,");
                sql.append(sumete).append(",");
                sql.append(sutumi).append(",");
                sql.append("'").append(sdf.format(date)).append("',");
                sql.append("null)");

                sqstmt = db.compileStatement(sql.toString());
                // コース名はバインドで渡す
                sqstmt.bindString(1, String.valueOf(shukko_nmcour));
                sqstmt.executeInsert();
                sqstmt.close();

                sql = new StringBuilder();
                sql.append("【追加】 ");
                sql.append("帰庫日:").append(sdf.format(date)).append(";");
                sql.append("車両№:").append(shukko_nocarz).append(";");
                sql.append("メーター値:").append(sumete).append(";");
                sql.append("積み置き:").append(sutumi).append(";");
                YcomLog.Logw(ac, "帰庫", sql.toString());
            } else {
                // 変更の場合
                sql = new StringBuilder();
                // Targets the row DB_Read found, matched by its dykiko, nocarz and cdcour values,
                // and stamps dyhenk with the current time.
                sql.append("update kiko set sumete=").append(sumete).append(",");
                sql.append("sutumi=").append(sutumi).append(",");
                sql.append("dyhenk='").append(sdf.format(date)).append("' ");
                sql.append("where dykiko='").append(update_key.get("dykiko")).append("' and ");
                sql.append("nocarz=").append(update_key.get("nocarz")).append(" and ");
                sql.append("cdcour=").append(update_key.get("cdcour"));

                sqstmt = db.compileStatement(sql.toString());
                sqstmt.executeUpdateDelete();
                sqstmt.close();

                sql = new StringBuilder();
                sql.append("【変更】 ");
                sql.append("帰庫日:").append(sdf.format(date)).append(";");
                sql.append("車両№:").append(shukko_nocarz).append(";");
                sql.append("メーター値:").append(sumete).append(";");
                sql.append("積み置き:").append(sutumi).append(";");
                YcomLog.Logw(ac, "帰庫", sql.toString());
            }

			// mcntにスイッチを保存
			sql = new StringBuilder();
			// In the same transaction, stamps the kiko row of mcnt with a fresh current time and
			// sets cnt004 to 1.
			sql.append("update mcnt set cnt003='").append(sdf.format(new Date())).append("',");
			sql.append("cnt004=1 ").append("where cnt001='kiko'");
			sqstmt = db.compileStatement(sql.toString());
			sqstmt.executeUpdateDelete();
			sqstmt.close();

			// endTransaction after setTransactionSuccessful commits the work, so the finally block
			// then finds no open transaction.
			db.setTransactionSuccessful();
			db.endTransaction();

			YcomLog.Logw(ac,"帰庫","登録終了");
		}catch(Exception e) {
			YcomLog.Logw(ac, "帰庫", e.getMessage());
			return false;
		}finally {
			if(db.inTransaction()) db.endTransaction();
		}
		return true;
	}

	/**
	 * Returns true when any check fails, and collects all failure messages into one dialog.
	 */
	private Boolean ErrorChk() {
        String msg = "";
        Boolean ret = false;
        Boolean fg_tumi = false;
        Cursor c;

		/*
		 * 積み置き必須入力の店舗があるかどうか？
		 */
        c = db.rawQuery("select * from shushu where dyshobn is null",null);
        int tumicnt = c.getCount();
        if(tumicnt>0) {
            fg_tumi = true;
        }
        c.close();

		/*
		 * ErrorChk
		 * メーター値は必須です。
		 * 積み置き(分)は入力があれば10分以内の数字
		 */

        long sumete;
        EditText ed = (EditText)ac.findViewById(R.id.ed_meter);
        if(ed.getText().length()==0) {
            msg += "メーター値を入力してください"+"\n";
            ret = true;
        }else{
            sumete = Long.valueOf(ed.getText().toString().replace(",","").trim());
            // The reading cannot be below the departure meter from shukko. With 1200 stored,
            // "1,150" parses to 1150 and fails, while 1200 passes.
            if (sumete < shukko_sumets) {
                msg += "メーター値が不適切です"+"\n";
                ret = true;
            }
        }

		// 積み置き
		EditText ed1 = (EditText)ac.findViewById(R.id.ed_kiko_tumioki);
		if(ed1.getText().length()>0) {
			// Entered minutes above 10 fail, so "12" is rejected and exactly 10 passes.
			if(Double.valueOf(ed1.getText().toString().replace(",", "")) > 10) {
                msg += "積み置き(分)が不適切です"+"\n";
                ret = true;
			}
		}
		if(fg_tumi) {
			if(ed1.getText().length()==0) {
                msg += "積み置き(分)を入力してください"+"\n";
                ret = true;
			}
		}

		if(ret) {
			// Re-enables the register button that the click disabled, so the user can correct the
			// entry and send it again.
			Button bt = (Button)ac.findViewById(R.id.bt_kiko1);
			bt.setEnabled(true);
			
			// アラートダイアログ
			AlertDialog.Builder alt = new AlertDialog.Builder(ac);
			alt.setTitle("エラー");
			alt.setMessage(msg);
			alt.setPositiveButton("OK", null);
			alt.show();
		}

		return ret;
    }
}
