/*
 * Shows the course list held by the parent CoursMainActivity, tracks which row is current, and
 * records a collection for the tapped row. onCreate reads the rinji-mode preference, which then
 * picks the layout in onCreateView, adds the move button in onStart and selects the database call
 * in the confirmation dialog. A tap on a row does one of three things: it copies the row through
 * the activity, opens SyusyuMainActivity for full input, or opens a confirmation dialog. The
 * dialog writes the result on a worker thread and updates the row on the main thread. Results from
 * the input screen come back through onActivityResult into ac.item, so ac.item and ac.curpos are
 * shared state that every path reads and writes.
 */
package jp.co.dradetec.android004;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds no list data of its own. The adapter, the current row index, the scroll position, the
 * selected item and the open dialog all live on the activity and are reached through ac.
 */
public class CoursFragment1 extends Fragment {
	// 親アクティビティ
	CoursMainActivity  ac;
	// リスト
	public ListView  lv;
	// サポート、マニフェスト
	private ToggleButton tgb_support;
	/**
	 * The manifesto toggles are fields so that each one's listener can reach the other two. All
	 * three are reassigned every time SyusyuKakunin builds a new dialog.
	 */
	private ToggleButton tgb_ari;
	private ToggleButton tgb_nasi;
	private ToggleButton tgb_densi;
	// 登録中プログレスダイアログ
	private ProgressDialog  waitDialog;
	// 臨時モードﾌﾗｸﾞ
	private boolean P_RINJ = false;
	
	// 生成処理
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// アクティにアクセス
		ac = (CoursMainActivity) getActivity();
		// 臨時モードﾌﾗｸﾞ取得
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ac);
	    // The flag is read once, when the fragment is created. onCreateView, onStart and the
	    // dialog buttons all read P_RINJ, so a change to the preference only takes effect in a
	    // newly created fragment.
	    P_RINJ = pref.getBoolean("isrinj", false);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// レイアウトを返して表示
		if (P_RINJ) {
			// The rinji layout has to contain tv_msg and bt_idou, because onStart looks both up
			// whenever P_RINJ is set.
			return inflater.inflate(R.layout.fragment_rinji_cours1, container, false);
		}
    	else {
    		return inflater.inflate(R.layout.fragment_cours1, container, false);
    	}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		YcomLog.Logw(ac, "コース表(通常)", "開始");
		// リストビュー生成
		lv = (ListView) ac.findViewById(R.id.lv_cours1);
		// Views are found through the activity rather than the fragment's own view, which works
		// here because by onStart the inflated layout is attached to the activity.
		Drawable b = getResources().getDrawable(R.drawable.cours_waku);
		lv.setDivider(b);
		// リストビューにデータセット
		lv.setAdapter(ac.adapter1);
		// Restores the list to row ac.position with pixel offset ac.y, so returning to this screen
		// keeps the earlier scroll place.
		lv.setSelectionFromTop(ac.position, ac.y); 
		// 選択行にカレントﾌﾗｸﾞを立てる
		if (lv.getAdapter().getCount() > 0) {
			// The count check keeps an empty list from dereferencing a missing item. When rows
			// exist, ac.curpos has to be a valid index into them.
			ac.item = (CoursListItem)(lv.getItemAtPosition(ac.curpos));
			ac.item.fgcur = true;
			ac.adapter1.notifyDataSetChanged();
		}
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				lv = (ListView)parent;
	            // カレントﾌﾗｸﾞを落とす
				ac.item = (CoursListItem)(lv.getItemAtPosition(ac.curpos));
				// The old current row is cleared before the tapped row is marked, so only the
				// tapped row keeps fgcur set. Afterwards ac.item is the tapped row, which Syusyu,
				// SyusyuKakunin and onActivityResult all use.
				ac.item.fgcur = false;
				ac.item = (CoursListItem)(lv.getItemAtPosition(position));
	            ac.item.fgcur = true;
	            ac.adapter1.notifyDataSetChanged();
	            // curpos is updated after the flags so the next tap clears this row. SyusyuKakunin
	            // also reloads ac.item from this index.
	            ac.curpos = position;
	            // A row with kbstop set still becomes current, but it opens no screen and is not
	            // logged.
	            if (ac.item.kbstop) {
	            	// 停止ヨミなら収集入力しない
	            } else {
					// In copy mode the row goes to the activity's CopyItem and no input opens.
					// Both branches log the same fields, differing only in the leading tag.
					if (ac.copymode) {
						StringBuilder sb = new StringBuilder();
		                sb.append("【コピー】　");
		                sb.append("契約先コード:").append(ac.item.cdkeis).append("-").append(ac.item.nokeiya).append(";");
		                sb.append("収集先名:").append(ac.item.nmsya1s).append(";");
		                sb.append("収集量報告:").append(ac.item.kbshus).append(";");
		                sb.append("追加区分:").append(ac.item.kbtuik).append(";");
						YcomLog.Logw(ac, "コース表(通常)", sb.toString());
						ac.CopyItem();
					} else {
						StringBuilder sb = new StringBuilder();
		                sb.append("【入力】　");
		                sb.append("契約先コード:").append(ac.item.cdkeis).append("-").append(ac.item.nokeiya).append(";");
		                sb.append("収集先名:").append(ac.item.nmsya1s).append(";");
		                sb.append("収集量報告:").append(ac.item.kbshus).append(";");
		                sb.append("追加区分:").append(ac.item.kbtuik).append(";");
						YcomLog.Logw(ac, "コース表(通常)", sb.toString());
						// Passing false lets the row's own flags choose between the full input
						// screen and the confirmation dialog.
						Syusyu(false);
					}
	            }
			}
		});
		// Rinji mode only: the move button is a two-state toggle whose state is stored in its
		// label.
		if (P_RINJ) {
			final TextView tv = (TextView) ac.findViewById(R.id.tv_msg);
			tv.setText("移動する場合は、移動ボタンをタップしてください。");
			Button bt = (Button) ac.findViewById(R.id.bt_idou);
	        // If the activity already reports a move in progress, the button and message start in
	        // the 移動中 state so the label matches the real state.
	        if (ac.IsIdou()) {
	        	bt.setText("移動中");
	        	tv.setText("移動中です。到着したら移動中ボタンをタップしてください。");
	        }
	        bt.setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		Button bt = (Button)v;
		    		// The label is the state. Text 移動 means not moving, so a tap starts a move
		    		// with Idou(true), while any other text ends it with Idou(false). Changing
		    		// either label string changes this test.
		    		if (((String)bt.getText()).equals("移動")) {
		    			bt.setText("移動中");
		    			tv.setText("移動中です。到着したら移動中ボタンをタップしてください。");
		    			// A ParseException from Idou is swallowed. By then the label has already
		    			// switched, so it changes even when the call fails.
		    			try {
		    				ac.Idou(true);
						} catch (ParseException e) {
						}
		    		} else {
		    			bt.setText("移動");
		    			tv.setText("移動する場合は、移動ボタンをタップしてください。");
		    			try {
		    				ac.Idou(false);
						} catch (ParseException e) {
						}
		    		}
		    	}
		    });
		}
		// ｽｸﾛｰﾙ位置復元
 		ac.PosLoad();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		YcomLog.Logw(ac, "コース表(通常)", "終了");
	}
	
    // 収集
    private void Syusyu(boolean input) {
    	// Either flag equal to 2, or 手入力 in the dialog, needs the full input screen. All other
    	// rows go to the quick confirmation dialog.
    	if (input || ac.item.cdsybetu == 2 || ac.item.kbshus == 2) {
    		YcomLog.Logw(ac, "コース表(通常)", "収集入力");
        	// The scroll position is saved before leaving so that onStart's PosLoad can restore it
        	// when this screen is shown again.
        	ac.PosSave();
			// 次の画面へ遷移
            Intent  intent = new Intent(ac, SyusyuMainActivity.class);
            intent.putExtra("cdkeis",		Integer.toString(ac.item.cdkeis));
            intent.putExtra("nmsya1s",		ac.item.nmsya1s);
            intent.putExtra("nmjyu1s",		ac.item.nmjyu1s);
            intent.putExtra("nmjyu2s",		ac.item.nmjyu2s);
            intent.putExtra("nmmemo",		ac.item.nmmemo);
            intent.putExtra("cdhinz",		Integer.toString(ac.item.cdhinz));
            intent.putExtra("nmhinz",		ac.item.nmhinz);
            // When the row has no entry yet, kg and m3 are sent as -1. onActivityResult also reads
            // them back with -1 as the default, so -1 stands for no recorded amount.
            if (ac.item.kbinput) {
                intent.putExtra("kg",		ac.item.kg);
                intent.putExtra("m3",		ac.item.m3);
    		} else {
                intent.putExtra("kg",		-1);
                intent.putExtra("m3",		-1);
    		}
            // The id is widened to long for this extra.
            intent.putExtra("idcour",		(long) ac.item.id);
            intent.putExtra("kbmanifesto",	ac.item.kbmanifesto);
            intent.putExtra("kbmsg",		ac.item.kbmsg);
            intent.putExtra("manifesto",	ac.item.manifesto);
			intent.putExtra("support",		ac.item.support);
            intent.putExtra("nomani",		ac.item.nomani);
            intent.putExtra("norinj",		ac.item.noriji);
            intent.putExtra("kbsanp",       ac.item.kbsanp);
            // The pattern has a full-width space between date and time. onActivityResult parses
            // with the identical pattern, so the two have to change together.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd　HH:mm:ss");
            if (ac.item.time != null) {
                intent.putExtra("time",		sdf.format(ac.item.time));
            } else {
                // An empty string is sent when the row has no collection time yet.
                intent.putExtra("time",		"");
            }
			intent.putExtra("cdsybetu",     ac.item.cdsybetu);
			intent.putExtra("sumin",        ac.item.sumin);
			intent.putExtra("sumax",        ac.item.sumax);
			intent.putExtra("riyu1",        ac.item.riyu1);
			intent.putExtra("riyu2",        ac.item.riyu2);
            // Request code 0 is the only code onActivityResult handles.
            startActivityForResult(intent, 0);
    	} else {
    		SyusyuKakunin();
    	}
    }
    
    // 確認画面へ遷移
    private void SyusyuKakunin() {
    	// Builds and shows the quick confirmation dialog and keeps it in ac.kakunin. Every button
    	// path that finishes the dialog dismisses it and sets ac.kakunin back to null.
    	YcomLog.Logw(ac, "コース表(通常)", "確認画面");
    	ac.PosSave();
		// 表示する画面
		ac.kakunin = new Dialog(ac);
	    // ﾚｲｱｳﾄの画面からｶｽﾀﾑﾀﾞｲｱﾛｸﾞを生成する。
	    ac.kakunin.setContentView(R.layout.syusyu_dialog);
	    ac.kakunin.setTitle("収集完了確認画面");
	    // 横長にするよ
	    final float  rt   = MyApplication.getMetrics(ac).density;
	    // Sizes are in dp scaled by screen density. For example, at density 2.0 the window becomes
	    // 2400 by 1260 pixels.
	    int dialogWidth   = (int) (1200 * rt); // 横幅の設定
	    int dialogHeight  = (int) (630 * rt);
	    ac.kakunin.getWindow().setLayout(dialogWidth,dialogHeight);
	    // The dialog is not cancelable, so it can only close through one of its buttons.
	    ac.kakunin.setCancelable(false);
	    // 情報を取得
        ac.item = (CoursListItem)(lv.getItemAtPosition(ac.curpos));
	    // ac.item has just been re-read from the list at ac.curpos, which the click handler set to
	    // the tapped row.
	    TextView tv1    = (TextView) ac.kakunin.findViewById(R.id.tv_syusyu_kakunin_cdkeis);
	    tv1.setText(Integer.toString(ac.item.cdkeis));
	    TextView tv2    = (TextView) ac.kakunin.findViewById(R.id.tv_syusyu_kakunin_nmsya1s);
	    tv2.setText(ac.item.nmsya1s);
	    TextView tv3    = (TextView) ac.kakunin.findViewById(R.id.tv_syusyu_kakunin_nmjyu1s);
	    tv3.setText(ac.item.nmjyu1s);
	    TextView tv4    = (TextView) ac.kakunin.findViewById(R.id.tv_syusyu_kakunin_nmjyu2s);
	    tv4.setText(ac.item.nmjyu2s);
	    TextView tv5    = (TextView) ac.kakunin.findViewById(R.id.tv_syusyu_kakunin_cdhinz);
	    tv5.setText(Integer.toString(ac.item.cdhinz));
	    TextView tv6    = (TextView) ac.kakunin.findViewById(R.id.tv_syusyu_kakunin_nmhinz);
	    tv6.setText(ac.item.nmhinz);
	    TextView tv7    = (TextView) ac.kakunin.findViewById(R.id.tv_syusyu_mft);
	    // マニフェスト
	    tgb_ari   = (ToggleButton) ac.kakunin.findViewById(R.id.tgb_syusyu_ari);
	    // The three toggles act as a radio group. Checking one unchecks and greys the others, and
	    // unchecking the only checked one re-checks it, so once a choice is made it can be moved
	    // but never cleared. The listeners refer to each other's fields, so all three are assigned
	    // before the switch below checks any of them.
	    tgb_ari.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	@Override
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					tgb_ari.setTextColor(Color.BLUE);
					tgb_nasi.setChecked(false);
					tgb_nasi.setTextColor(Color.GRAY);
					tgb_densi.setChecked(false);
					tgb_densi.setTextColor(Color.GRAY);
				} else {
					// When this toggle is unchecked because another was just checked, that other
					// one is already checked, so this line does nothing.
					if (!tgb_nasi.isChecked() && !tgb_densi.isChecked()) tgb_ari.setChecked(true);
				}
	    	}
	    });
	    tgb_nasi   = (ToggleButton) ac.kakunin.findViewById(R.id.tgb_syusyu_nasi);
	    tgb_nasi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	@Override
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			if (isChecked) {
    				tgb_nasi.setTextColor(Color.BLUE);
    				tgb_ari.setChecked(false);
    				tgb_ari.setTextColor(Color.GRAY);
    				tgb_densi.setChecked(false);
					tgb_densi.setTextColor(Color.GRAY);
    			} else {
    				if (!tgb_ari.isChecked() && !tgb_densi.isChecked()) tgb_nasi.setChecked(true);
    			}
	    	}
	    });
	    tgb_densi   = (ToggleButton) ac.kakunin.findViewById(R.id.tgb_syusyu_densi);
	    tgb_densi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	@Override
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			if (isChecked) {
    				tgb_densi.setTextColor(Color.BLUE);
    				tgb_ari.setChecked(false);
    				tgb_ari.setTextColor(Color.GRAY);
    				tgb_nasi.setChecked(false);
					tgb_nasi.setTextColor(Color.GRAY);
    			} else {
    				if (!tgb_ari.isChecked() && !tgb_nasi.isChecked()) tgb_densi.setChecked(true);
    			}
	    	}
	    });
        // Unless kbmanifesto is 2, the manifesto row is hidden and nothing gets checked, so the
        // saved manifesto value is 0.
        if (ac.item.kbmanifesto != 2) {
        	tv7.setVisibility(View.GONE);
        	tgb_ari.setVisibility(View.GONE);
        	tgb_nasi.setVisibility(View.GONE);
        	tgb_densi.setVisibility(View.GONE);
        } else {
        	// マニフェストの初期状態
        	switch (ac.item.manifesto) {
		    // manifesto 1, 2 and 3 preselect あり, なし and 電子. Any other value leaves all three
		    // unchecked, and OK or 休み then refuse to save until one is picked.
		    case 1:	// あり
		    	tgb_ari.setChecked(true);
		    	break;
		    case 2:	// なし
		    	tgb_nasi.setChecked(true);
		    	break;
		    case 3:	// 電子
		    	tgb_densi.setChecked(true);
		    	break;
	    	}
        }
	    // OK
	    Button bt  = (Button) ac.kakunin.findViewById(R.id.bt_syusyu_kakunin_ok);
	    bt.setOnClickListener(new View.OnClickListener() {
	    	@Override
			public void onClick(final View v) {
	    		// マニフェスト必須のとき、チェックチェック済みでない場合は登録できない
		    	if (ac.item.kbmanifesto == 2 && !tgb_ari.isChecked() && !tgb_nasi.isChecked() && !tgb_densi.isChecked()) {
		    		AlertDialog.Builder  alt = new AlertDialog.Builder(ac);
		    		alt.setTitle("エラー");
		    		alt.setMessage("マニフェストを選択してください");
		    		// OKボタン 押下時の処理無し
		    		alt.setPositiveButton("OK", null);
		    		alt.show();
		    	} else {
		    		v.setEnabled(false); // 二個目以降のボタンを無効にする
		    		YcomLog.Logw(ac, "コース表(通常)", "確認画面OK");
			    	// 別スレッドを作成
		      	    final Handler handler = new Handler();
		      	    // The tap time is taken here and passed to the database write.
		      	    final Date    date    = new Date();
		      	    // The radio behaviour leaves at most one toggle checked, which gives 0 for
		      	    // none, 1 for あり, 2 for なし and 3 for 電子.
		      	    int manifesto = 0;
		      	    if(tgb_ari.isChecked()) manifesto = 1;
		      	    if(tgb_nasi.isChecked()) manifesto = 2;
		      	    if(tgb_densi.isChecked()) manifesto = 3;
		      	    final int  fmanifesto = manifesto;
		      	    // The Handler was created on the main thread inside onClick, so every post
		      	    // below runs there in the order posted. The progress dialog is therefore shown
		      	    // before the final post dismisses it, while the database write itself runs on
		      	    // this worker thread.
		      	    new Thread(new Runnable() {
		      	      @Override
		      	      public void run() {
		      	    	handler.post(new Runnable() {
		      	          @Override
		      	          public void run() {
		      	        	  // ダイアログ表示
		      	        	  waitDialog = new ProgressDialog(ac);
		      	        	  // メッセージを設定
		      	        	  waitDialog.setMessage("収集量データ登録中です。しばらくお待ちください...");
		      	        	  // スタイル・スピナー
		      	        	  waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		      	        	  // キャンセルできるか？　できないにする
		      	        	  waitDialog.setCancelable(false);
		      	        	  // プログレスダイアログを表示
		      	        	  waitDialog.show();
		                  }
		                });
		      	      	DbWriter  dbw = new DbWriter(ac);
		      	      	// Rinji mode writes through Shushu_RINJ instead of Shushu. In both calls,
		      	      	// the only argument that differs from the 休み button is 0 here versus 1
		      	      	// there.
		      	      	if (P_RINJ) {
			      	    	if (!dbw.Shushu_RINJ(ac.item.id, date, -1, -1, "", 0, fmanifesto)) {
			      	    		handler.post(new Runnable() {
			                          @Override
			                          public void run() {
			                              Toast.makeText(ac, "正常に登録できませんでした。一度、メニューに戻り再度登録してください。", Toast.LENGTH_LONG).show();
			                          }
			                      });
			      	    	}
		      	      	} else {
			      	    	if (!dbw.Shushu(ac.item.id, date, -1, 0, fmanifesto, 0)) {
			      	    		handler.post(new Runnable() {
			                          @Override
			                          public void run() {
			                              Toast.makeText(ac, "正常に登録できませんでした。一度、メニューに戻り再度登録してください。", Toast.LENGTH_LONG).show();
			                          }
			                      });
			      	    	}
		      	      	}
		      	    	// This post runs whether or not the write succeeded, so the row is marked
		      	    	// as entered even after the failure toast.
		      	    	handler.post(new Runnable() {
		                    @Override
		                    public void run() {
	                      	    waitDialog.dismiss();
		                        // ダイアログを閉じる。
			                    ac.kakunin.dismiss();
		              	        ac.kakunin = null;
		        	            // 収集状況を変更
		        	            if (!ac.item.kbinput) {
	 	        	                // Only a row's first entry stamps a time, and a row already
	 	        	                // entered keeps its earlier time. Here the time is taken when
	 	        	                // this post runs, not the date passed to the write.
	 	        	                ac.item.time = new Date();
	 	        	            }
		        	            // kg set to -1 together with kbinput set to true marks the row as
		        	            // entered with no amount.
		        	            ac.item.kg       = -1;
		        	            ac.item.kbinput  = true;
		        	            ac.item.manifesto= fmanifesto;
	 	          	    	    DbWriter  dbw  = new DbWriter(ac);
	 	          	    	    // Saving through this dialog also clears the support flag, both in
	 	          	    	    // the database and on the row.
	 	          	    	    dbw.Support(ac.item.id, 0);
	 	          	    	    ac.item.support = 0;
		        	            ac.adapter1.notifyDataSetChanged();
		                    }
		                });
		      	      }
		      	    }).start();
		    	}
	        }
	    });
	    // 手入力
	    Button bt1  = (Button) ac.kakunin.findViewById(R.id.bt_syusyu_kakunin_input);
	    bt1.setOnClickListener(new View.OnClickListener() {
	    	@Override
			public void onClick(View v) {
	    		YcomLog.Logw(ac, "コース表(通常)", "確認画面収集入力");
		        // The dialog is closed first, then Syusyu(true) forces the full input screen
		        // whatever the row's flags are.
		        ac.kakunin.dismiss();
	            ac.kakunin = null;
				// 次の画面へ遷移
				Syusyu(true);
	        }
	    });
	    // 休み
	    Button bt2  = (Button) ac.kakunin.findViewById(R.id.bt_syusyu_kakunin_yasumi);
	    bt2.setOnClickListener(new View.OnClickListener() {
	    	@Override
			public void onClick(final View v) {
	    		// マニフェスト必須のとき、チェックチェック済みでない場合は登録できない
		    	if (ac.item.kbmanifesto == 2 && !tgb_ari.isChecked() && !tgb_nasi.isChecked() && !tgb_densi.isChecked()) {
		    		AlertDialog.Builder  alt = new AlertDialog.Builder(ac);
		    		alt.setTitle("エラー");
		    		alt.setMessage("マニフェストを選択してください");
		    		// OKボタン、クリック時の処理なし
		    		alt.setPositiveButton("OK", null);
		    		alt.show();
		    	} else {
		    		v.setEnabled(false); // 二個目以降のボタンを無効にする
		    		// Same flow as OK, except that the write gets 1 instead of 0 and the row is
		    		// also marked kbyasu.
		    		YcomLog.Logw(ac, "コース表(通常)", "確認画面休み");
			    	// 別スレッドを作成
		      	    final Handler handler = new Handler();
	        	    final Date    date    = new Date();
	        	    int manifesto = 0;
	        	    if(tgb_ari.isChecked()) manifesto = 1;
	        	    if(tgb_nasi.isChecked()) manifesto = 2;
	        	    if(tgb_densi.isChecked()) manifesto = 3;
	        	    final int  fmanifesto = manifesto;
		      	    new Thread(new Runnable() {
		      	      @Override
		      	      public void run() {
		      	    	handler.post(new Runnable() {
		        	          @Override
		        	          public void run() {
		        	        	  // ダイアログ表示
		        	        	  waitDialog = new ProgressDialog(ac);
		        	        	  // メッセージを設定
		        	        	  waitDialog.setMessage("収集量データ登録中です。しばらくお待ちください...");
		        	        	  // スタイル・スピナー
		        	        	  waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			      	        	  // キャンセルできるか？　できないにする
			      	        	  waitDialog.setCancelable(false);
		        	        	  // プログレスダイアログを表示
		        	        	  waitDialog.show();
		        	          }
		        	    });
		      	      	DbWriter  dbw = new DbWriter(ac);
		      	      	if (P_RINJ) {
			      	    	if (!dbw.Shushu_RINJ(ac.item.id, date, -1, -1, "", 1, fmanifesto)) {
			      	    		handler.post(new Runnable() {
			                          @Override
			                          public void run() {
			                              Toast.makeText(ac, "正常に登録できませんでした。一度、メニューに戻り再度登録してください。", Toast.LENGTH_LONG).show();
			                          }
			                      });
			      	    	}
		      	      	} else {
			      	    	if (!dbw.Shushu(ac.item.id, date, -1, 1, fmanifesto, 0)) {
			      	    		handler.post(new Runnable() {
			                          @Override
			                          public void run() {
			                              Toast.makeText(ac, "正常に登録できませんでした。一度、メニューに戻り再度登録してください。", Toast.LENGTH_LONG).show();
			                          }
			                      });
			      	    	}
		      	      	}
	        	        handler.post(new Runnable() {
	                      @Override
	                      public void run() {
                        	    waitDialog.dismiss();
			                    // ダイアログを閉じる。
			                    ac.kakunin.dismiss();
		                	    ac.kakunin = null;
		              	        // 収集状況を変更
		            	        if (!ac.item.kbinput) {
		            	        	// Unlike OK, the stamped time is the tap time, which is the
		            	        	// same date passed to the write.
		            	        	ac.item.time = date;
		         	            }
		            	        ac.item.kg       = -1;
	     	        	        ac.item.kbyasu   = true;
	     	        	        ac.item.kbinput  = true;
		        	            ac.item.manifesto= fmanifesto;
	 	          	    	    DbWriter  dbw  = new DbWriter(ac);
	 	          	    	    dbw.Support(ac.item.id, 0);
	 	          	    	    ac.item.support = 0;
		            	        ac.adapter1.notifyDataSetChanged();
			                }
		                });
			        }
			    }).start();
		    	}
	        }
	    });
	    // 取り消し
	    Button bt3  = (Button) ac.kakunin.findViewById(R.id.bt_syusyu_kakunin_cancel);
	    bt3.setOnClickListener(new View.OnClickListener() {
	    	@Override
			public void onClick(View v) {
	    		// 取り消し closes the dialog without writing anything.
	    		YcomLog.Logw(ac, "コース表(通常)", "確認画面戻る");
			    ac.kakunin.dismiss();
		        ac.kakunin = null;
	        }
        });
	    tgb_support = (ToggleButton) ac.kakunin.findViewById(R.id.tgb_syusyu_support);
        // The initial state is set before the listener is attached, so showing the dialog does not
        // write the support flag.
        tgb_support.setChecked(ac.item.support != 0);
        tgb_support.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	@Override
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each change writes 1 or 0 to both the database and the row right away, then
				// closes the dialog, so toggling support ends the confirmation without saving a
				// collection.
				if (isChecked) {
					DbWriter  dbw  = new DbWriter(ac);
					dbw.Support(ac.item.id, 1);
					ac.item.support = 1;
				} else {
					DbWriter  dbw  = new DbWriter(ac);
					dbw.Support(ac.item.id, 0);
					ac.item.support = 0;
				}
        	    ac.adapter1.notifyDataSetChanged();
	            // ダイアログを閉じる。
	            ac.kakunin.dismiss();
	            ac.kakunin = null;
	    	}
	    });
	    // ダイアログ表示
	    ac.kakunin.show();
    }
    
    // 収集状況の変更
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// 収集入力画面からの戻り処理
        if (requestCode == 0) {				// リクエストコードが0
            // Only a completed input screen updates the row. The fields are copied into ac.item,
            // which still points at the row that launched the screen.
            if (resultCode == Activity.RESULT_OK) {	// RESULT_OKだったら
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd　HH:mm:ss");
                // The date defaults to the current time, and a missing or unparseable time extra
                // keeps that default.
                Date date = new Date();
                String time = data.getStringExtra("time");
                if (time != null) {
                	try {
						date = sdf.parse(time);
					} catch (ParseException e) {
					}
                }
                // 新しい値を更新する。
            	ac.item.kbyasu    = data.getBooleanExtra ("yasumi", false);
        	    // A missing kg extra reads as -1, the same no-amount marker that Syusyu sends.
        	    ac.item.kg        = data.getDoubleExtra("kg", -1);
                // As in the dialog, the time is set only on the row's first entry.
                if (!ac.item.kbinput) {
                	ac.item.time      = date;
                }
        	    ac.item.kbinput   = true;
        	    ac.item.manifesto = data.getIntExtra("manifesto",0);
        	    ac.item.support   = data.getIntExtra("support",0);
        	    ac.item.m3        = data.getDoubleExtra("m3", -1);
        	    ac.item.nomani    = data.getStringExtra("nomani");
        	    ac.item.riyu1     = data.getIntExtra("riyu1",0);
    	    	ac.adapter1.notifyDataSetChanged();
            }
            // A cancelled input screen can still return data. In that case only its support value
            // is applied, and without data nothing changes.
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
	    	    ac.item.support   = data.getIntExtra("support",0);
	    		ac.adapter1.notifyDataSetChanged();
	    	}
        }
    }
}
