/*
 * Shows the detail side of a collection course list: onStart binds the host activity's list
 * adapter, marks a cursor row and copies that row's fields into detail text views through
 * SetSyosai. A row tap moves the cursor and refills the details. The register button goes one of
 * two ways: it starts SyusyuMainActivity with the row's fields as extras, read back in
 * onActivityResult, or it opens a confirmation dialog whose OK and 休み buttons write the record
 * through DbWriter on a worker thread and then update the row on the UI thread. The fragment and
 * the host share ac.item, ac.curpos, ac.adapter2 and ac.kakunin, and the handlers expect ac.item
 * to be the row at ac.curpos.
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
import android.util.DisplayMetrics;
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
 * コース表（詳細）画面用のフラグメントクラス
 */
public class CoursFragment2 extends Fragment {

	/**
	 * Host activity cast in onCreate; the fragment only works inside a CoursMainActivity, since
	 * any other host makes the cast throw ClassCastException.
	 */
	CoursMainActivity ac;

	/**
	 * Reassigned in onStart and again in each row click; Kakunin and the delete handler read rows
	 * through it.
	 */
	public ListView lv;
	/**
	 * These three toggles are looked up afresh each time Kakunin builds a dialog, and their
	 * listeners keep them mutually exclusive.
	 */
	private ToggleButton tgb_ari;
	private ToggleButton tgb_nasi;
	private ToggleButton tgb_densi;
	private ToggleButton tgb_support;

	/**
	 * Spinner shown while a worker thread writes; the OK and 休み handlers both store their dialog
	 * here and dismiss it later.
	 */
	private ProgressDialog waitDialog;

	/**
	 * Read once in onCreate, before onCreateView runs, so the layout choice, the detail fields and
	 * the DbWriter call all follow the same mode.
	 */
	private boolean P_RINJ = false;

	/*
	 * 作成
	 * 
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// アクティビティ取得
		ac = (CoursMainActivity) getActivity();

		// 各種設定値を取得
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ac);

		// リンジ対応
		P_RINJ = preferences.getBoolean("isrinj", false);

	}

	/*
	 * ビューの作成
	 * 
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The two layouts must both supply the ids looked up in onStart and SetSyosai; only the
		// rinj branches also use tv_msg, bt_idou and tv_cours2_nmshobn.
		if (P_RINJ) {
			// リンジ対応版レイアウトに
			return inflater.inflate(R.layout.fragment_rinji_cours2, container,
					false);
		} else {
			// レイアウトを設定
			return inflater.inflate(R.layout.fragment_cours2, container, false);
		}
	}

	/*
	 * アクティビティ作成時
	 * 
	 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

	}

	/*
	 * 表示時
	 * 
	 * @see android.app.Fragment#onStart()
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onStart() {
		super.onStart();

		// Logged on each start, paired with the end entry in onStop.
		YcomLog.Logw(ac, "コース表(詳細)", "開始");

		// リストビューのインスタンスを取得
		lv = (ListView) ac.findViewById(R.id.lv_cours2);

		// 枠線設定
		Drawable b = getResources().getDrawable(R.drawable.cours_waku);
		// The drawable becomes the line between rows.
		lv.setDivider(b);

		// リストビューにアダプターをセット
		lv.setAdapter(ac.adapter2);

		// 前回表示位置にセット
		lv.setSelectionFromTop(ac.position, ac.y);

		// On an empty list there is no row at curpos, so the cursor flag and the detail fill are
		// skipped and ac.item keeps its earlier value.
		if (lv.getAdapter().getCount() > 0) {
			// カーソルの場所のリストアイテムを取得
			ac.item = (CoursListItem) lv.getItemAtPosition(ac.curpos);
			// fgcur marks the cursor row for the adapter; notifyDataSetChanged redraws the list so
			// the mark shows.
			ac.item.fgcur = true;
			ac.adapter2.notifyDataSetChanged();

			// サブ画面に選択したリストアイテムの詳細を表示
			SetSyosai(ac.item);
		}

		// ++++++++++++++++++++++++++++++++++++++++++++++++++
		// 押下時処理（リストのアイテムが押下された場合）
		// ++++++++++++++++++++++++++++++++++++++++++++++++++
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Keeps lv pointing at the list that fired the click.
				lv = (ListView) parent;

				// カーソルの場所のリストアイテムを取得
				ac.item = (CoursListItem) lv.getItemAtPosition(ac.curpos);
				// The old cursor row is unflagged before the new one is flagged, so only one row
				// carries fgcur at a time.
				ac.item.fgcur = false;

				// 押下されたリストアイテムを取得
				ac.item = (CoursListItem) lv.getItemAtPosition(position);
				ac.item.fgcur = true;
				ac.adapter2.notifyDataSetChanged();

				// 押下されたリストアイテムの詳細を画面に表示
				SetSyosai(ac.item);

				// カーソル位置を記憶
				ac.curpos = position;

				// The copy runs after ac.item and ac.curpos already point at the tapped row, so
				// CopyItem and the log both see the new selection.
				if (ac.copymode) {
					StringBuilder logstr = new StringBuilder();
					logstr.append("【コピー】　");
					logstr.append("契約先コード:")
							.append(ac.item.cdkeis)
							.append("-")
							.append(ac.item.nokeiya)
							.append(";");
					logstr.append("収集先名:").append(ac.item.nmsya1s).append(";");
					logstr.append("収集量報告:").append(ac.item.kbshus).append(";");
					logstr.append("追加区分:").append(ac.item.kbtuik).append(";");
					YcomLog.Logw(ac, "コース表(詳細)", logstr.toString());

					ac.CopyItem();
				}
			}
		});

		// --------------------------------------------------------------------------
		// 詳細画面Top登録ボタン設定
		// --------------------------------------------------------------------------
		// 詳細画面登録ボタンのインスタンスを取得
		Button bt = (Button) ac.findViewById(R.id.bt_cours2_input);
		// リストのアイテムが１件もなければボタンを無効
		if (lv.getAdapter().getCount() == 0)
			bt.setEnabled(false);

		// 登録ボタンを押下時
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				StringBuilder logstr = new StringBuilder();
				logstr.append("【入力】　");
				logstr.append("契約先コード:").append(ac.item.cdkeis).append("-").append(ac.item.nokeiya).append(";");
				logstr.append("収集先名:").append(ac.item.nmsya1s).append(";");
				logstr.append("収集量報告:").append(ac.item.kbshus).append(";");
				logstr.append("追加区分:").append(ac.item.kbtuik).append(";");
				YcomLog.Logw(ac, "コース表(詳細)", logstr.toString());

				// Rows with cdsybetu 2 or kbshus 2 go straight to the input screen; every other
				// row goes to the quick confirmation dialog first.
				if (ac.item.cdsybetu == 2 || ac.item.kbshus == 2) {

					YcomLog.Logw(ac, "コース表(詳細)", "収集入力");

					// 収集入力画面へ
					Syusyu();
				} else {

					YcomLog.Logw(ac, "コース表(詳細)", "確認画面");

					// ＯＫダイアログ入力画面へ
					Kakunin();
				}
			}
		});

		// ボタンのインスタンスを取得
		Button bt1 = (Button) ac.findViewById(R.id.bt_cours2_del);
		// リストのアイテムが１件もなければボタンを無効
		if (lv.getAdapter().getCount() == 0)
			bt1.setEnabled(false);

		// Only the rinj layout has the move button and message line; the button's label itself
		// holds the moving state.
		if (P_RINJ) {

			// メッセージ
			final TextView tv = (TextView) ac.findViewById(R.id.tv_msg);
			tv.setText("移動する場合は、移動ボタンをタップしてください。");

			final Button bt2 = (Button) ac.findViewById(R.id.bt_idou);

			// Restores the moving label when the screen starts again while a move is under way.
			if (ac.IsIdou()) {

				bt2.setText("移動中");
				tv.setText("移動中です。到着したら移動中ボタンをタップしてください。");
			}

			// 移動ボタンを押下時の処理
			bt2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Button bt = (Button) v;

					// The label text decides the direction: "移動" starts a move, any other label
					// ends it, and the label and message are switched before Idou records the
					// state.
					if (((String) bt.getText()).equals("移動")) {

						bt.setText("移動中");
						tv.setText("移動中です。到着したら移動中ボタンをタップしてください。");
						// 移動状態の更新
						try {
							ac.Idou(true);
						} catch (ParseException e) {
						}

					} else {

						bt.setText("移動");
						tv.setText("移動する場合は、移動ボタンをタップしてください。");
						// 移動状態の更新
						try {
							ac.Idou(false);
						} catch (ParseException e) {
						}
					}
				}
			});

		}

		// カーソル位置移動
		ac.PosLoad();

	}

	/*
	 * 終了時
	 * 
	 * @see android.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();

		YcomLog.Logw(ac, "コース表(詳細)", "終了");
	}

	// --------------------------------------------------------------------------
	// 共通処理
	// --------------------------------------------------------------------------

	// 詳細画面のTop登録ボタン処理（実処理）
	// -- 収集入力画面への遷移
	private void Syusyu() {

		// Saves the list position before leaving for the input screen.
		ac.PosSave();

		// コース一覧画面からインテントを生成
		Intent intent = new Intent(ac, SyusyuMainActivity.class);
		// cdkeis and cdhinz go as strings, while the other numbers keep their own types.
		intent.putExtra("cdkeis", Integer.toString(ac.item.cdkeis));
		intent.putExtra("nmsya1s", ac.item.nmsya1s);
		intent.putExtra("nmjyu1s", ac.item.nmjyu1s);
		intent.putExtra("nmjyu2s", ac.item.nmjyu2s);
		intent.putExtra("nmmemo", ac.item.nmmemo);
		intent.putExtra("cdhinz", Integer.toString(ac.item.cdhinz));
		intent.putExtra("nmhinz", ac.item.nmhinz);

		// Only a row with earlier input sends its recorded kg and m3; a row without input sends -1
		// for both.
		if (ac.item.kbinput) {
			intent.putExtra("kg", ac.item.kg);
			intent.putExtra("m3", ac.item.m3);
		} else {
			intent.putExtra("kg", -1);
			intent.putExtra("m3", -1);
		}

		// The boxed Long matches the Serializable overload of putExtra, not the long one.
		intent.putExtra("idcour", Long.valueOf(ac.item.id));

		intent.putExtra("kbmanifesto", ac.item.kbmanifesto);
		intent.putExtra("kbmsg", ac.item.kbmsg);

		intent.putExtra("manifesto", ac.item.manifesto);
		intent.putExtra("support", ac.item.support);
		intent.putExtra("nomani", ac.item.nomani);
		intent.putExtra("norinj", ac.item.noriji);

		intent.putExtra("kbsanp", ac.item.kbsanp);

		// The pattern holds a full-width space between date and time, and onActivityResult parses
		// with the same pattern, so both must change together. A missing time is sent as an empty
		// string.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd　HH:mm:ss");
		if (ac.item.time != null) {

			intent.putExtra("time", sdf.format(ac.item.time));
		} else {

			intent.putExtra("time", "");
		}

		intent.putExtra("cdsybetu", ac.item.cdsybetu);

		intent.putExtra("sumin", ac.item.sumin);
		intent.putExtra("sumax", ac.item.sumax);

		intent.putExtra("riyu1", ac.item.riyu1);
		intent.putExtra("riyu2", ac.item.riyu2);

		// 収集入力画面（SyusyuMainActivity）を起動する。
		startActivityForResult(intent, 0);
	}

	// 詳細画面のTop登録ボタン処理（実処理）
	// -- 確認画面表示
	private void Kakunin() {

		// Like Syusyu, saves the list position before the dialog takes over.
		ac.PosSave();

		// 確認ダイアログを生成する。
		ac.kakunin = new Dialog(ac);
		ac.kakunin.setContentView(R.layout.syusyu_dialog);

		// ダイアログにタイトルを設定
		ac.kakunin.setTitle("収集完了確認画面");

		// ダイアログに横幅を設定
		DisplayMetrics metrics = MyApplication.getMetrics(ac);
		float dip = metrics.density;
		// The size is in dp scaled by density; at density 2.0 the window is 2400 by 1260 pixels.
		ac.kakunin.getWindow().setLayout((int) (1200 * dip),
				(int) (630 * dip));

		// Back and outside taps can't close it, so only the buttons dismiss it and clear
		// ac.kakunin.
		ac.kakunin.setCancelable(false);

		// 説明1 -- 詳細画面項目の表示

		// 選択したアイテムを取得
		ac.item = (CoursListItem) lv.getItemAtPosition(ac.curpos);

		// The dialog shows the same row that the detail panel shows.
		TextView tv = (TextView) ac.kakunin.findViewById(R.id.tv_syusyu_kakunin_cdkeis);
		tv.setText(Integer.toString(ac.item.cdkeis));

		TextView tv1 = (TextView) ac.kakunin.findViewById(R.id.tv_syusyu_kakunin_nmsya1s);
		tv1.setText(ac.item.nmsya1s);

		TextView tv2 = (TextView) ac.kakunin.findViewById(R.id.tv_syusyu_kakunin_nmjyu1s);
		tv2.setText(ac.item.nmjyu1s);

		TextView tv3 = (TextView) ac.kakunin.findViewById(R.id.tv_syusyu_kakunin_nmjyu2s);
		tv3.setText(ac.item.nmjyu2s);

		TextView tv4 = (TextView) ac.kakunin.findViewById(R.id.tv_syusyu_kakunin_cdhinz);
		tv4.setText(Integer.toString(ac.item.cdhinz));

		TextView tv5 = (TextView) ac.kakunin.findViewById(R.id.tv_syusyu_kakunin_nmhinz);
		tv5.setText(ac.item.nmhinz);

		// マニフェスト
		TextView tv6 = (TextView) ac.kakunin.findViewById(R.id.tv_syusyu_mft);

		tgb_ari = (ToggleButton) ac.kakunin
				.findViewById(R.id.tgb_syusyu_ari);
		tgb_ari.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// Checking one toggle unchecks and greys the other two; their own listeners then
				// see false with a checked sibling and do nothing.
				if (isChecked) {
					tgb_ari.setTextColor(Color.BLUE);
					tgb_nasi.setChecked(false);
					tgb_nasi.setTextColor(Color.GRAY);
					tgb_densi.setChecked(false);
					tgb_densi.setTextColor(Color.GRAY);
					return;
				}

				// Unchecking the only checked toggle turns it back on. Example: ari checked, tap
				// ari, nasi and densi both off, so ari is checked again and one choice stays
				// selected.
				if (!tgb_nasi.isChecked()
						&& !tgb_densi.isChecked()) {
					tgb_ari.setChecked(true);
				}
			}
		});

		tgb_nasi = (ToggleButton) ac.kakunin
				.findViewById(R.id.tgb_syusyu_nasi);
		tgb_nasi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					tgb_nasi.setTextColor(Color.BLUE);
					tgb_ari.setChecked(false);
					tgb_ari.setTextColor(Color.GRAY);
					tgb_densi.setChecked(false);
					tgb_densi.setTextColor(Color.GRAY);
					return;
				}

				if (!tgb_ari.isChecked()
						&& !tgb_densi.isChecked()) {
					tgb_nasi.setChecked(true);
				}
			}
		});

		tgb_densi = (ToggleButton) ac.kakunin.findViewById(R.id.tgb_syusyu_densi);
		tgb_densi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					tgb_densi.setTextColor(Color.BLUE);
					tgb_ari.setChecked(false);
					tgb_ari.setTextColor(Color.GRAY);
					tgb_nasi.setChecked(false);
					tgb_nasi.setTextColor(Color.GRAY);
					return;
				}

				if (!tgb_ari.isChecked()
						&& !tgb_nasi.isChecked()) {
					tgb_densi.setChecked(true);
				}
			}
		});

		// The manifest choice is shown only when kbmanifesto is 2; otherwise it is hidden and the
		// OK and 休み checks skip it.
		if (ac.item.kbmanifesto != 2) {
			tv6.setVisibility(View.GONE);
			tgb_ari.setVisibility(View.GONE);
			tgb_nasi.setVisibility(View.GONE);
			tgb_densi.setVisibility(View.GONE);
		} else {

			// All three toggles are assigned before this switch, because setChecked fires
			// listeners that touch the other two. A manifesto value outside 1 to 3 leaves all
			// three off.
			switch (ac.item.manifesto) {
				case 1:
					tgb_ari.setChecked(true);
					break;
				case 2:
					tgb_nasi.setChecked(true);
					break;
				case 3:
					tgb_densi.setChecked(true);
					break;
			}
		}

		// OK 登録ボタンのインスタンスを取得
		Button bt = (Button) ac.kakunin
				.findViewById(R.id.bt_syusyu_kakunin_ok);

		// OK ボタンを押下時
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// With the choice visible, OK is refused until one toggle is on.
				if (ac.item.kbmanifesto == 2) {

					if (!tgb_ari.isChecked()
							&& !tgb_nasi.isChecked()
							&& !tgb_densi.isChecked()) {

						AlertDialog.Builder alt = new AlertDialog.Builder(ac);
						alt.setTitle("エラー");
						alt.setMessage("マニフェストを選択してください");
						alt.setPositiveButton("OK", null);
						alt.show();
						return;
					}
				}

				// ２重対応
				v.setEnabled(false);

				YcomLog.Logw(ac, "コース表(詳細)", "確認画面OK");

				// Made on the UI thread, so every post below runs there in order: spinner shown,
				// then any error toast, then cleanup.
				final Handler handler = new Handler();

				// 完了日時
				final Date date = new Date();

				// マニフェスト
				int m = 0;
				// The toggles are exclusive, so at most one sets m: 1 ari, 2 nasi, 3 densi, and 0
				// if none is on.
				if (tgb_ari.isChecked())
					m = 1;
				if (tgb_nasi.isChecked())
					m = 2;
				if (tgb_densi.isChecked())
					m = 3;
				final int manifesto = m;

				// データ登録スレッド
				Thread thread = (new Thread(
						new Runnable() {
							public void run() {

								// 収集量データ登録

								handler.post(new Runnable() {
									public void run() {
										waitDialog = new ProgressDialog(ac);
										waitDialog
												.setMessage("収集量データ登録中です。しばらくおまちください...");
										waitDialog
												.setProgressStyle(ProgressDialog.STYLE_SPINNER);
										waitDialog.setCancelable(false);
										waitDialog.show();
									}
								});

								// The write runs on the worker thread; a false return only adds a
								// toast, and the cleanup below runs either way.
								DbWriter dbw = new DbWriter(ac);

								if (P_RINJ) {

									// The rinj call and the plain call take the same manifest
									// value; the argument 0 here is 1 in the 休み handler.
									if (!dbw.Shushu_RINJ(ac.item.id, date, -1,
											-1, "", 0, manifesto)) {

										// トーストで表示
										handler.post(new Runnable() {
											public void run() {

												// トーストで表示
												Toast toastError = Toast.makeText(ac, "正常に登録できませんでした。一度、メニューに戻り再度登録してください。",Toast.LENGTH_LONG);
												toastError.show();
											}
										});
									}
								} else {

									if (!dbw.Shushu(ac.item.id, date, -1, 0, manifesto, 0)) {

										// トーストで表示
										handler.post(new Runnable() {
											public void run() {

												// トーストで表示
												Toast toastError = Toast.makeText(ac, "正常に登録できませんでした。一度、メニューに戻り再度登録してください。",Toast.LENGTH_LONG);
												toastError.show();
											}
										});
									}
								}

								// 待機ダイアログクローズ
								handler.post(new Runnable() {
									public void run() {

										// The show post was queued before this one, so waitDialog
										// is already set when it is dismissed.
										waitDialog.dismiss();

										// ダイアログを消す。
										ac.kakunin.dismiss();
										ac.kakunin = null;

										// The completion time is stamped only on a row's first
										// input, so an earlier time stays.
										if (!ac.item.kbinput) {
											ac.item.time = new Date();
										}
										ac.item.kg = -1;
										ac.item.kbinput = true;

										// マニフェスト
										ac.item.manifesto = manifesto;

										// フラチェ 初期化
										DbWriter w = new DbWriter(ac);
										// The support flag is cleared both in the database and on
										// the row so the list and the table agree.
										w.Support(ac.item.id, 0);
										ac.item.support = 0;

										ac.adapter2.notifyDataSetChanged();

									}
								});

							}
						}));
				thread.start();

			}
		});

		// 収集入力ボタンのインスタンスを取得
		Button bt1 = (Button) ac.kakunin
				.findViewById(R.id.bt_syusyu_kakunin_input);

		// 収集入力画面へ ボタンを押下時
		bt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				YcomLog.Logw(ac, "コース表(詳細)", "確認画面収集入力");

				// ダイアログを消す。
				ac.kakunin.dismiss();
				ac.kakunin = null;

				// 収集入力画面へ
				Syusyu();
			}
		});

		// 休みボタンのインスタンスを取得
		Button bt2 = (Button) ac.kakunin
				.findViewById(R.id.bt_syusyu_kakunin_yasumi);

		// 収集量 ゼロ（休み） ボタンを押下時
		bt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Same manifest check as OK.
				if (ac.item.kbmanifesto == 2) {

					if (!tgb_ari.isChecked()
							&& !tgb_nasi.isChecked()
							&& !tgb_densi.isChecked()) {

						AlertDialog.Builder alt = new AlertDialog.Builder(ac);
						alt.setTitle("エラー");
						alt.setMessage("マニフェストを選択してください");
						alt.setPositiveButton("OK", null);
						alt.show();
						return;
					}
				}

				// ２重対応
				v.setEnabled(false);

				YcomLog.Logw(ac, "コース表(詳細)", "確認画面休み");

				final Handler handler = new Handler();

				// 完了日時
				final Date date = new Date();

				// マニフェスト
				int m = 0;
				if (tgb_ari.isChecked())
					m = 1;
				if (tgb_nasi.isChecked())
					m = 2;
				if (tgb_densi.isChecked())
					m = 3;
				final int manifesto = m;

				// データ登録スレッド
				Thread thread = (new Thread(
						new Runnable() {
							public void run() {

								// 収集量データ登録

								handler.post(new Runnable() {
									public void run() {
										waitDialog = new ProgressDialog(ac);
										waitDialog
												.setMessage("収集量データ登録中です。しばらくおまちください...");
										waitDialog
												.setProgressStyle(ProgressDialog.STYLE_SPINNER);
										waitDialog.setCancelable(false);
										waitDialog.show();
									}
								});

								DbWriter dbw = new DbWriter(ac);

								if (P_RINJ) {
									// Same call as OK but with 1 in the argument where OK passes
									// 0.
									if (!dbw.Shushu_RINJ(ac.item.id, date, -1,
											-1, "", 1, manifesto)) {

										// トーストで表示
										handler.post(new Runnable() {
											public void run() {

												// トーストで表示
												Toast toastError = Toast.makeText(ac, "正常に登録できませんでした。一度、メニューに戻り再度登録してください。",Toast.LENGTH_LONG);
												toastError.show();
											}
										});
									}
								} else {

									if (!dbw.Shushu(ac.item.id, date, -1, 1, manifesto, 0)) {

										// トーストで表示
										handler.post(new Runnable() {
											public void run() {

												// トーストで表示
												Toast toastError = Toast.makeText(ac, "正常に登録できませんでした。一度、メニューに戻り再度登録してください。",Toast.LENGTH_LONG);
												toastError.show();
											}
										});
									}
								}

								// 待機ダイアログクローズ
								handler.post(new Runnable() {
									public void run() {

										waitDialog.dismiss();

										// ダイアログを消す。
										ac.kakunin.dismiss();
										ac.kakunin = null;

										if (!ac.item.kbinput) {
											// Unlike OK, which stamps the time when cleanup runs,
											// this uses the time captured at the tap.
											ac.item.time = date;
										}
										ac.item.kg = -1;
										// kbyasu marks the row as a rest day; the OK path does not
										// set it.
										ac.item.kbyasu = true;
										ac.item.kbinput = true;

										// マニフェスト
										ac.item.manifesto = manifesto;

										// フラチェ 初期化
										DbWriter w = new DbWriter(ac);
										w.Support(ac.item.id, 0);
										ac.item.support = 0;

										ac.adapter2.notifyDataSetChanged();

									}
								});
							}
						}));
				thread.start();
			}
		});

		// キャンセルボタンのインスタンスを取得
		Button bt3 = (Button) ac.kakunin
				.findViewById(R.id.bt_syusyu_kakunin_cancel);
		// キャンセルボタンを押下時
		bt3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// ダイアログを消す。
				ac.kakunin.dismiss();
				// Clearing ac.kakunin after dismiss matches every other close path of this dialog.
				ac.kakunin = null;
			}
		});

		tgb_support = (ToggleButton) ac.kakunin
				.findViewById(R.id.tgb_syusyu_support);

		// 今テーブルにFがついていればTにする。
		tgb_support.setChecked(ac.item.support != 0);
		tgb_support.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// Tにした場合。
				if (isChecked) {

					// Each change writes the flag to the database at once (1 on, 0 off), mirrors
					// it on the row, redraws and closes the dialog.
					DbWriter w = new DbWriter(ac);
					w.Support(ac.item.id, 1);
					ac.item.support = 1;
				} else {

					DbWriter w = new DbWriter(ac);
					w.Support(ac.item.id, 0);
					ac.item.support = 0;
				}
				ac.adapter2.notifyDataSetChanged();

				// ダイアログを消す。
				ac.kakunin.dismiss();
				ac.kakunin = null;

			}
		});

		// Shown only after every view and listener is wired.
		ac.kakunin.show();
	}

	// ------------------------------------------------------------
	// 共通処理
	// ------------------------------------------------------------

	/**
	 * カーソルの場所のリストアイテムのデータを詳細にセット。 リストアイテムを選択時は、都度呼び出し、同じ処理を実施する。
	 * 
	 * @param item
	 *            対応するリストアイテム
	 */

	void SetSyosai(CoursListItem item) {

		// ---------------------------------------------------------------
		// 詳細画面に反映
		// ---------------------------------------------------------------
		// 画面の契約先コードのテーブルを取得し値をセット
		TextView tb = (TextView) ac.findViewById(R.id.tv_cours2_cdkeis);
		// A contract code of 0 is shown as blank, not as "0".
		if (item.cdkeis == 0) {
			tb.setText("");
		} else {
			tb.setText(Integer.toString(item.cdkeis));
		}

		// テーブルを取得し値をセット -- 収集先名
		TextView tb1 = (TextView) ac.findViewById(R.id.tv_cours2_nmsya1s);
		tb1.setText(item.nmsya1s);

		// テーブルを取得し値をセット -- リンジ対応時のみ
		if (P_RINJ) {
			TextView tb2 = (TextView) ac.findViewById(R.id.tv_cours2_nmshobn);
			tb2.setText(item.nmshobn);
		}

		// テーブルを取得し値をセット -- 住所1
		TextView tb2 = (TextView) ac.findViewById(R.id.tv_cours2_jyusyo1);
		tb2.setText(item.nmjyu1s);

		// テーブルを取得し値をセット -- 住所2
		TextView tb3 = (TextView) ac.findViewById(R.id.tv_cours2_jyusyo2);
		tb3.setText(item.nmjyu2s);

		// テーブルを取得し値をセット -- 品種
		TextView tb4 = (TextView) ac.findViewById(R.id.tv_cours2_cdhin);
		tb4.setText(Integer.toString(item.cdhinz));

		// テーブルを取得し値をセット -- 品種名
		TextView tb5 = (TextView) ac.findViewById(R.id.tv_cours2_nmhin);
		tb5.setText(item.nmhinz);

		// テーブルを取得し値をセット -- 作業
		TextView tb6 = (TextView) ac.findViewById(R.id.tv_cours2_sagyou);
		tb6.setText(item.nmsagy);

		// 詳細画面のメモ欄
		tb = (TextView) ac.findViewById(R.id.tv_cours_memo);
		tb.setText(item.nmmemo);

		// A stopped row (kbstop) cannot be registered.
		Button bt = (Button) ac.findViewById(R.id.bt_cours2_input);
		if (item.kbstop)
			bt.setEnabled(false);
		else
			bt.setEnabled(true);

		bt = (Button) ac.findViewById(R.id.bt_cours2_del);
		// Delete is allowed only for an added row (kbtuik 1) that is not stopped and has no input
		// yet; once a row is registered, delete is off.
		if (item.kbstop) {
			bt.setEnabled(false);

		} else if (item.kbtuik == 1 && !item.kbinput) {

			bt.setEnabled(true);

		} else {
			bt.setEnabled(false);
		}
		// The listener is replaced on every call, and it works on ac.item and ac.curpos, not on
		// the item passed in.
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					// コース削除
					ac.DelCours(ac.item);

					// After removal, curpos points at the row that followed. If no row is left
					// there, the lookup or the fgcur write throws, and the catch below hands
					// curpos to the row before, clears the details and disables both buttons.
					ac.adapter2.remove(ac.item);

					// カーソルの場所のリストアイテムを取得
					ac.item = (CoursListItem) lv.getItemAtPosition(ac.curpos);
					ac.item.fgcur = true;
					ac.adapter2.notifyDataSetChanged();

					// サブ画面に選択したリストアイテムの詳細を表示
					SetSyosai(ac.item);
				} catch (Exception e) {
					// Example: three rows with the cursor on row 2; after the delete two remain,
					// the lookup at 2 fails, and curpos becomes 1. At 0 it stays 0.
					if (ac.curpos > 0) ac.curpos--;

					TextView tb = (TextView) ac.findViewById(R.id.tv_cours2_cdkeis);
					tb.setText("");
					TextView tb1 = (TextView) ac.findViewById(R.id.tv_cours2_nmsya1s);
					tb1.setText("");
					if (P_RINJ) {

						TextView tb2 = (TextView) ac.findViewById(R.id.tv_cours2_nmshobn);
						tb2.setText("");
					}

					TextView tb2 = (TextView) ac
							.findViewById(R.id.tv_cours2_jyusyo1);
					tb2.setText("");
					TextView tb3 = (TextView) ac
							.findViewById(R.id.tv_cours2_jyusyo2);
					tb3.setText("");
					TextView tb4 = (TextView) ac.findViewById(R.id.tv_cours2_cdhin);
					tb4.setText("");
					TextView tb5 = (TextView) ac.findViewById(R.id.tv_cours2_nmhin);
					tb5.setText("");
					TextView tb6 = (TextView) ac
							.findViewById(R.id.tv_cours2_sagyou);
					tb6.setText("");
					tb = (TextView) ac.findViewById(R.id.tv_cours_memo);
					tb.setText("");

					Button bt = (Button) ac.findViewById(R.id.bt_cours2_input);
					bt.setEnabled(false);

					Button bt1 = (Button) ac.findViewById(R.id.bt_cours2_del);
					bt1.setEnabled(false);
				}
			}
		});

	}

	// --------------------------------------------------------------------------
	// 入力画面からの戻り
	// --------------------------------------------------------------------------

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 何のActivityの処理が終わったのかの判定
		switch (requestCode) {
		// 収集入力画面からの戻りの場合
		case 0:

			// 収集入力画面の入力結果を反映
			if (resultCode == Activity.RESULT_OK) {
				// Only a result for request code 0, the one Syusyu sends, is read.
				Boolean yasumi = false;

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd　HH:mm:ss");
				Date date = new Date();

				yasumi = data.getBooleanExtra("yasumi", false);

				// A missing kg or m3 extra becomes -1, the same value Syusyu sends for a row
				// without input.
				double kg = data.getDoubleExtra("kg", -1);

				String time = data.getStringExtra("time");

				// The time is parsed with the same pattern Syusyu formats with; if it is missing
				// or fails to parse, the current time set above is used.
				if (time != null) {
					try {
						date = sdf.parse(time);
					} catch (ParseException e) {
					}
				}

				ac.item.kbyasu = yasumi;
				// 反映
				ac.item.kg = kg;
				// As in the dialog paths, the first input fixes the time and later edits keep it.
				if (!ac.item.kbinput)
					ac.item.time = date;
				ac.item.kbinput = true;

				// マニフェスト
				ac.item.manifesto = data.getIntExtra("manifesto", 0);

				// サポートフラチェ
				ac.item.support = data.getIntExtra("support", 0);

				ac.item.m3 = data.getDoubleExtra("m3", -1);

				// マニフェスト番号
				ac.item.nomani = data.getStringExtra("nomani");

				// 収集未収理由
				ac.item.riyu1 = data.getIntExtra("riyu1", 0);

				ac.adapter2.notifyDataSetChanged();
			}

			// A cancelled input screen can still return data, and only its support flag is copied
			// to the row.
			if (resultCode == Activity.RESULT_CANCELED) {

				if (data != null) {

					// サポートフラチェ
					ac.item.support = data.getIntExtra("support", 0);

					ac.adapter2.notifyDataSetChanged();
				}
			}
		}
	}
}
