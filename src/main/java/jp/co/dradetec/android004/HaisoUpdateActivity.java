/*
 * Screen for editing one haisya record: a left list of candidates loaded from a remote database
 * through Haiso, and a right list of haisyamei items that the user fills by dragging and can
 * reorder in sort mode. onCreate reads the record and its items from the Intent. Init builds the
 * time table, then Load fills srcitem and, only once, decitem; the two MyListView adapters then
 * wrap those same lists. The options menu changes mode, cdcour or ybvar1 and reloads only the left
 * list, while removals from the right list are queued in delms. Save checks the time spinners,
 * then writes the deletions, the haisya header and one haisyamei row per right-hand item as SQL
 * batches, returns the items and finishes.
 */
package jp.co.dradetec.android004;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All screen state lives in fields. srcitem and decitem are shared by reference with the list
 * adapters, so they are cleared and refilled in place and never replaced after binding.
 */
public class HaisoUpdateActivity extends Activity {


    /**
     * Middle panel between the two lists. It is hidden together with leftView whenever the right
     * list is in reorder mode.
     */
    private View centerv;
    private SQLiteDatabase db;
    /**
     * Comes from the Intent's "Sort" extra. When true the screen opens in reorder-only mode: Load
     * skips the left list, no drag source is bound, and the reorder menu toggle is hidden.
     */
    private Boolean sort = false;
    /**
     * Set on the first BACK key-down so that dispatchKeyEvent calls SeqSave at most once per
     * screen.
     */
    private Boolean backstop = false;
    private LinearLayout leftView;
    private LinearLayout rightView;
    /**
     * Car, driver and worker values from the Intent. When kbteiki is false, Save writes nocarz,
     * cdunten and cdsagyo into the haisya header, and it looks up the car's cdbusy by nocarz.
     */
    private String nocarz = "";
    private String unten = "";
    private String cdunten = "";
    private String sagyo = "";
    private String cdsagyo = "";
    /**
     * Start and end time labels from the Intent. onCreate matches them against the list_tm names
     * to preselect the two spinners.
     */
    private String tms = "";
    private String tme = "";
    /**
     * Work date as yyyy/MM/dd text. rdf parses it for the action bar title, and it is put into the
     * SQL as an escaped literal.
     */
    private String date = "";
    /**
     * Course rows from the Intent. They are replaced by a fresh query when the course menu entry
     * is picked, and each map holds cdcour, nmcour, cdbusy and nmyobi.
     */
    public ArrayList<HashMap<String, Object>> listCours;

    /**
     * Load picks its query by substring match on this value. A value that contains none of the
     * known keys, such as "支援定期" or "コース", falls to the course branch, which needs cdcour.
     */
    private String mode = "";
    private String nmcour = "";
    private String nmsya1s = "";
    private String cdcour = "";
    /**
     * Chooses Save's numbering path. True writes 00:00:00 times and recomputes nocour and noseq.
     * False uses the spinner times, each item's own nocour and its list index. True also exempts
     * the spinners from ErrorChk.
     */
    private Boolean kbteiki = false;
    /**
     * In Save this keeps nocour from the first course item and numbers noseq 0, 1, 2 across all
     * items instead of grouping. It also stops an emptied header from being deleted.
     */
    private Boolean iskobetu = false;
    /**
     * Header id of the record being edited. With 0, Save inserts a new haisya row using that
     * table's next auto_increment value.
     */
    private long haiso_id = 0;
    /**
     * rdf parses the incoming date, wtf formats it for the action bar title, and trk stamps
     * inserted and updated rows.
     */
    private SimpleDateFormat rdf = new SimpleDateFormat("yyyy/MM/dd");
    private SimpleDateFormat wtf = new SimpleDateFormat("yyyy年MM月dd日");
    private SimpleDateFormat trk = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private ArrayList<String> delhs = new ArrayList<String>();
    /**
     * Ids of haisyamei rows removed through del. Save deletes them all in one statement before it
     * writes the remaining items.
     */
    private ArrayList<String> delms = new ArrayList<String>();
    /**
     * Left candidate list, rebuilt by each Load call. The left adapter holds this same object.
     */
    private ArrayList<HaisoItemData> srcitem;
    /**
     * Right list of assigned items. It is loaded once from haisos and then edited in place by the
     * lists, and Save writes it in its current order.
     */
    private ArrayList<HaisoItemData> decitem;
    /**
     * Positions in srcitem of the items being dragged. DragPos sets them before DragDel runs.
     */
    private ArrayList<Integer> poss = new ArrayList<Integer>();
    /**
     * Items passed in the Intent. Load uses only their ids, to select the haisyamei rows shown on
     * the right.
     */
    private ArrayList<HaisoItemData> haisos;
    /**
     * Time choices built by Init and shared by both spinner adapters. Each entry maps name to its
     * label and m to a number, and -1 marks the blank first entry.
     */
    private ArrayList<HashMap<String, Object>> list_tm;
    /**
     * Both values come from the default shared preferences. P_IP goes to Haiso.Open, and P_CDBUSY
     * is concatenated into queries without quotes, so it must hold a number.
     */
    private String P_IP;
    private String P_CDBUSY;
    /**
     * True only when the stored password preference equals a fixed string. Non-admin users lose
     * the menu items for mode, reorder and save, and every right-hand item gets its add flag
     * turned off.
     */
    private boolean isAdmin = false;
    /**
     * Captured in onPrepareOptionsMenu. onOptionsItemSelected and filteryote look items up in it,
     * so they depend on the menu having been prepared first.
     */
    private Menu menu = null;
    /**
     * Current filter for the "その他" list. "全て" selects every myote row, an empty string selects
     * rows whose ybvar1 is empty or null, and any other value must match exactly.
     */
    private String ybvar1 = "全て";

    /**
     * Extras are read first, then Init builds list_tm and Load fills srcitem and decitem. Only
     * after that are the adapters and spinners bound, because they use those lists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_haisoupdate);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Server address, business code and the password preference that decides isAdmin.
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);
        P_IP = spref.getString("dbip", "");
        P_CDBUSY = spref.getString("cdbusy", "");
        String pass = spref.getString("haisyapassword", "");
        if (pass.equals("ADMIN_PASSWORD"))
            isAdmin = true;

        //最初に二画面表示を確認して受け渡されたデータを使用し構成する
        leftView = (LinearLayout) findViewById(R.id.leftview);
        centerv = this.findViewById(R.id.centerview);
        rightView = (LinearLayout) findViewById(R.id.rightview);

        Intent intent = getIntent();
        haiso_id = intent.getLongExtra("idh", 0);
        sort = intent.getBooleanExtra("Sort", false);
        nocarz = intent.getStringExtra("nocarz");
        unten = intent.getStringExtra("unten");
        cdunten = intent.getStringExtra("cdunten");
        sagyo = intent.getStringExtra("sagyo");
        cdsagyo = intent.getStringExtra("cdsagyo");
        tms = intent.getStringExtra("tms");
        tme = intent.getStringExtra("tme");
        date = intent.getStringExtra("date");
        mode = intent.getStringExtra("mode");
        nmcour = intent.getStringExtra("nmcour");
        nmsya1s = intent.getStringExtra("nmsya1s");
        kbteiki = intent.getBooleanExtra("kbteiki", false);
        iskobetu = intent.getBooleanExtra("iskobetu", false);
        cdcour = intent.getStringExtra("cdcour");
        // The items extra must be present, because its size is read directly here and Load reads
        // it again.
        haisos = (ArrayList<HaisoItemData>)intent.getSerializableExtra("items");
        int tms_idx = 0;
        int tme_idx = 0;
        // When items were passed, the first one's idh replaces the idh extra, so the header id
        // follows the items.
        if (haisos.size() > 0) {
            haiso_id = haisos.get(0).getIdh();
        }
        String Nmsya1s = intent.getStringExtra("NMSYA1S");
        // The header label keeps the NMSYA1S extra only when mode contains "支援定期"; otherwise it
        // reads "候補一覧". Load can overwrite the label later.
        if (!mode.contains("支援定期")) {
            Nmsya1s = "候補一覧";
        }
        listCours = (ArrayList<HashMap<String, Object>>)intent.getSerializableExtra("LISTCOURS");
        DBHelper helper = new DBHelper(this);
        db = helper.getWritableDatabase();

        // Init must run before the spinner setup below. Load must run before the adapters, because
        // it creates srcitem and decitem. On this first call the left adapter is not yet set, so
        // Load skips its notify.
        Init();
        Load();


        if (!sort) {

            // アクションバーにタイトルを表示させます。
            try {
                //ドラックモードの時のタイトル
                ActionBar actionBar = getActionBar();
                String smode = mode.replace("\u3000", "");
                actionBar.setTitle(smode + "（" + wtf.format(rdf.parse(date)) + "）");
            } catch (ParseException e) {
            }

            TextView tv = (TextView) findViewById(R.id.up_nmcours);
            tv.setText(Nmsya1s);

            //ここで配車用リストビューにデータを渡す
            MyListView lvl = (MyListView) findViewById(R.id.l_list);
            // The left list is a drag source over srcitem. lup_view and ldown_view are handed over
            // as its scroll-up and scroll-down views.
            HaisoItemAdapter adapter = new HaisoItemAdapter(this, srcitem);
            lvl.setAdapter(adapter);
            lvl.setScrollUp(findViewById(R.id.lup_view));
            lvl.setScrollDown(findViewById(R.id.ldown_view));
            lvl.setDragMod();
        }
        else {
            try {
                //順番の変更モードはタイトルを物理表示させる
                ActionBar actionBar = getActionBar();
                // Reorder-only mode gets a fixed "順序" title. There is no left list and no header
                // label update.
                actionBar.setTitle("順序（" + wtf.format(rdf.parse(date)) + "）");
            } catch (ParseException e) {
            }
        }

        //タイムスピナーをセット
        for(int i = 0 ; i < list_tm.size() ; i++)
        {
            // Finds the indices of the entries named tms and tme; a value with no match keeps
            // index 0, the blank entry. For example, tms "08:00" gives index 7. Because of the
            // else-if, an entry that matches tms is never also taken for tme, so equal tms and tme
            // leave tme on the blank entry.
            HashMap<String, Object> _h = list_tm.get(i);
            if (_h.get("name").equals(tms))
                tms_idx = i;
            else if (_h.get("name").equals(tme))
                tme_idx = i;
        }
        // Each spinner gets its own adapter over the same list_tm, and its selection index comes
        // from the loop above.
        SimpleAdapter ad = new SimpleAdapter(this, list_tm, R.layout.spinner, new String[]{"name"}, new int[]{android.R.id.text1});
        ad.setDropDownViewResource(R.layout.spinner_dropdown);
        Spinner sp = (Spinner)findViewById(R.id.sp_haiso_tms);
        sp.setAdapter(ad);
        sp.setSelection(tms_idx);

        SimpleAdapter ad1 = new SimpleAdapter(this, list_tm, R.layout.spinner, new String[]{"name"}, new int[]{android.R.id.text1});
        ad1.setDropDownViewResource(R.layout.spinner_dropdown);
        Spinner sp1 = (Spinner)findViewById(R.id.sp_haiso_tme);
        sp1.setAdapter(ad1);
        sp1.setSelection(tme_idx);


        // Row to scroll the right list to. It stays 0 unless a course name is shown and an item's
        // name matches nmsya1s.
        int pos = 0;

        //車番およびコース名をセット
        if (nmcour != null && !nmcour.isEmpty()) {
            TextView tv = (TextView)findViewById(R.id.tv_haiso_nocarh);
            tv.setText("コース名：");
            TextView tv1 = (TextView)findViewById(R.id.tv_haiso_nocar);
            tv1.setText(nmcour);
            TextView tv2 = (TextView)findViewById(R.id.tv_haiso_untenh);
            tv2.setVisibility(View.GONE);
            TextView tv3 = (TextView)findViewById(R.id.tv_haiso_unten);
            tv3.setVisibility(View.GONE);
            TextView tv4 = (TextView)findViewById(R.id.tv_haiso_sagyoh);
            tv4.setVisibility(View.GONE);
            TextView tv5 = (TextView)findViewById(R.id.tv_haiso_sagyo);
            tv5.setVisibility(View.GONE);

            // Takes the first decitem entry whose name equals nmsya1s.
            for(int i = 0 ; i < decitem.size() ; i++) {
                HaisoItemData item = decitem.get(i);
                if (item.getName().equals(nmsya1s)) {
                    pos = i;
                    break;
                }
            }
        }
        else {
            TextView tv = (TextView) findViewById(R.id.tv_haiso_nocar);
            tv.setText(nocarz);
            TextView tv1 = (TextView) findViewById(R.id.tv_haiso_unten);
            tv1.setText(unten);
            TextView tv2 = (TextView) findViewById(R.id.tv_haiso_sagyo);
            tv2.setText(sagyo);
        }

        //ここで配車済み用リストビューにデータを渡す
        MyListView lvr = (MyListView) findViewById(R.id.r_list);
        // The right list wraps decitem directly, so changes made by the list, by del and by Save
        // all go through this one object.
        HaisoItemAdapter adapter = new HaisoItemAdapter(this, decitem);
        lvr.setAdapter(adapter);
        lvr.setScrollUp(findViewById(R.id.rup_view));
        lvr.setScrollDown(findViewById(R.id.rdown_view));

        // Normal mode scrolls to pos. Sort mode hides the left and centre panels and switches the
        // right list to reordering.
        if (!sort) {
            //選択位置に移動
            lvr.setNormal(true);
            lvr.setSelectionFromTop(pos, 0);
        }
        else
        {
            leftView.setVisibility(View.GONE);
            centerv.setVisibility(View.GONE);
            lvr.setSortMod();
        }

    } // ここでリスト表示画面の処理を終了します。

    //指図書参照
    public void info(HaisoItemData item)
    {
        // Opens SijiActivity for the item's norinj, passed as a string with request code 0. No
        // result from it is handled in this class.
        Intent intent = new Intent(this, SijiActivity.class);
        intent.putExtra("norinj", String.valueOf(item.getNorinj()));
        startActivityForResult(intent, 0);
    }

    //数を減らすを行うと元のリストビューにデータを戻す
    public void del(HaisoItemData item)
    {
        //登録時に削除する配車詳細のIDを保存する
        delms.add(String.valueOf(item.getId()));
        //日付未定分・未配置のときは左のリストビューに戻す
        if (mode.contains("日付未定分") || mode.contains("未配置")) {
            // An item removed from the right list always has its id queued in delms, so Save
            // deletes that haisyamei row. In these two modes the item is also reset (add, chk, id
            // and idh cleared) and appended to srcitem. With id 0, Save inserts it as a new row if
            // it is dragged back.
            item.setAdd(false);
            item.setChk(false);
            item.setId(0);
            item.setIdh(0);
            srcitem.add(item);
            MyListView lvl = (MyListView) findViewById(R.id.l_list);
            HaisoItemAdapter iad = (HaisoItemAdapter) lvl.getAdapter();
            if (iad != null)
                iad.notifyDataSetChanged();
        }
    }

    /**
     * Stores the caller's list by reference, not a copy, so DragDel reads the positions as they
     * are when it runs.
     */
    public void DragPos(ArrayList<Integer>_poss)
    {
        poss = _poss;
    }

    /**
     * Single-item variant. It removes the srcitem entry at the first stored position, so poss must
     * hold at least one valid index, and the item argument plays no part in the lookup. In other
     * modes srcitem is left unchanged.
     */
    public void DragDel(HaisoItemData item)
    {
        if (mode.contains("日付未定分") || mode.contains("未配置")) {
            srcitem.remove(srcitem.get(poss.get(0))); //原保留中のアイテムを削除
            MyListView lvl = (MyListView) findViewById(R.id.l_list);
            HaisoItemAdapter iad = (HaisoItemAdapter) lvl.getAdapter();
            if (iad != null)
                iad.notifyDataSetChanged();
        }
    }


    /**
     * Items are collected by position first and removed together afterwards; removing them one at
     * a time would shift the later positions. Example: poss [1, 3] on a five-item list removes the
     * second and fourth items.
     */
    public void DragDel(ArrayList<HaisoItemData>items)
    {
        //ここで左保留リストからアイテムを削除する
        if (mode.contains("日付未定分") || mode.contains("未配置")) {
            ArrayList<HaisoItemData> dels = new ArrayList<HaisoItemData>();
            for (int pos : poss) {
                dels.add(srcitem.get(pos));
            }
            srcitem.removeAll(dels); //原保留中のアイテムを削除
            MyListView lvl = (MyListView) findViewById(R.id.l_list);
            HaisoItemAdapter iad = (HaisoItemAdapter) lvl.getAdapter();
            if (iad != null)
                iad.notifyDataSetChanged();
        }
    }

    /*
     * onCreateOptionsMenu
     * オプションメニューを表示させるには
     * onCreateOptionsMenuをオーバーライドする
     * */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // オプションメニューを表示させる
        MenuInflater inflater = getMenuInflater();
        // Reorder mode (sort) hides the reorder toggle, since the screen has no drag mode to go
        // back to.
        inflater.inflate(R.menu.activity_haisoupdate_main, menu);

        // 順番変更ボタンを除去する。
        if (sort) {
            MenuItem item = menu.findItem(R.id.cours_serch_sort);
            item.setVisible(false);
        }

        return true;
    }

    /**
     * Runs before each display of the menu and saves it for later lookups. Non-admin users lose
     * the mode, reorder and save items. For admins the yote submenu shows only in mode "その他", and
     * filteryote queries its entries again on every preparation.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.menu = menu;
        if (!isAdmin) {
            MenuItem mi = menu.findItem(R.id.haiso_menu_card);
            mi.setVisible(false);
            MenuItem mi2 = menu.findItem(R.id.cours_serch_sort);
            mi2.setVisible(false);
            MenuItem mi3 = menu.findItem(R.id.cours_serch_ok);
            mi3.setVisible(false);
        }
        else {
            if (mode.equals("その他"))
                filteryote(true);
            else
                filteryote(false);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The card entries set mode, clear cdcour, retitle the action bar and reload the left
        // list. decitem is not reloaded, so assignments made so far survive a mode change.
        switch (item.getItemId()){

            case R.id.haiso_menu_card_1: {
                // Hides the yote submenu, which only applies to mode "その他".
                filteryote(false);
                MenuItem mitem = menu.findItem(R.id.haiso_menu_card);
                mitem.setTitle("日付未定分");
                mode = "日付未定分";
                cdcour = "";
                try {
                    ActionBar actionBar = getActionBar();
                    String smod = mode.replace("\u3000", "");
                    actionBar.setTitle(smod + "（" + wtf.format(rdf.parse(date)) + "）");
                } catch (ParseException e) {
                }
                Load();
                break;
            }
            case R.id.haiso_menu_card_2:{
                filteryote(false);
                MenuItem mitem = menu.findItem(R.id.haiso_menu_card);
                mitem.setTitle("未配置");
                mode = "未配置";
                cdcour = "";
                try {
                    ActionBar actionBar = getActionBar();
                    String smod = mode.replace("\u3000", "");
                    actionBar.setTitle(smod + "（" + wtf.format(rdf.parse(date)) + "）");
                } catch (ParseException e) {
                }
                Load();
                break;
            }
            case R.id.haiso_menu_card_3:{
                filteryote(false);
                MenuItem mitem = menu.findItem(R.id.haiso_menu_card);
                mitem.setTitle("支　援");
                mode = "支　援";
                cdcour = "";
                try {
                    ActionBar actionBar = getActionBar();
                    String smod = mode.replace("\u3000", "");
                    actionBar.setTitle(smod + "（" + wtf.format(rdf.parse(date)) + "）");
                } catch (ParseException e) {
                }
                Load();
                break;
            }
            case R.id.haiso_menu_card_4: {
                filteryote(false);
                final MenuItem mitem = menu.findItem(R.id.haiso_menu_card);
                //コースチェンジ
                listCours = new ArrayList<HashMap<String, Object>>();
                // Lists active courses of P_CDBUSY ordered by cdyobi, mapping cdyobi 1 to 7 to
                // weekday characters as nmyobi. A cdyobi outside 1–7 gives a null nmyobi.
                String cmd = "select *,case when cdyobi=1 then '月' when cdyobi=2 then '火' when cdyobi=3 then '水' when cdyobi=4 then '木' when cdyobi=5 then '金' when cdyobi=6 then '土' when cdyobi=7 then '日' end as nmyobi from mcour where kbdel=0 and cdbusy="+P_CDBUSY+" order by cdyobi";
                Haiso.Open(P_IP);
                JSONObject json = Haiso.getJson(cmd);
                // With no reply, no dialog opens and mode stays as it was, but listCours has
                // already been replaced with an empty list.
                if (json == null)
                    break;
                // A JSON error stops the fill and keeps the courses read up to that point.
                try {
                    JSONArray items = json.getJSONArray("Rows");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject cour = (JSONObject) items.get(i);
                        HashMap<String, Object> h = new HashMap<String, Object>();
                        h.put("cdcour", cour.getString("cdcour"));
                        h.put("nmcour", cour.getString("nmcour"));
                        h.put("cdbusy", cour.getString("cdbusy"));
                        h.put("nmyobi", cour.getString("nmyobi"));
                        listCours.add(h);
                    }
                } catch (JSONException e) {
                }
                // The dialog cannot be cancelled with BACK, is sized 1200 by 700 and sits 20
                // pixels below the top. It closes only through a course pick or the close button.
                final Dialog serch2 = new Dialog(HaisoUpdateActivity.this);
                serch2.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); //カスタムタイトルを使用
                serch2.setContentView(R.layout.cours_kensaku_dialog); //Viewの設定
                serch2.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.cours_kensaku_title_dialog1); // カスタムタイトル
                serch2.setCancelable(false); //戻るボタンを無効化
                serch2.getWindow().setLayout(1200, 700);

                SimpleAdapter adapter = new SimpleAdapter(this, listCours, R.layout.cours_kensaku_row, new String[]{"nmcour", "nmyobi"}, new int[]{R.id.tv_cour_item1, R.id.tv_cour_item2});
                ListView lv = (ListView) serch2.findViewById(R.id.listView1);
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ListView listView = (ListView) parent;

                        // Picking a course sets cdcour and mode "コース". That mode falls to Load's
                        // course branch, so the left list fills with that course's mcourjun rows
                        // before the dialog closes.
                        HashMap<String, Object> item = (HashMap) listView.getItemAtPosition(position);

                        //オプションメニューの内容を変える
                        mitem.setTitle(item.get("nmcour").toString());
                        cdcour = item.get("cdcour").toString();
                        mode = "コース";
                        try {
                            ActionBar actionBar = getActionBar();
                            String smod = mode.replace("\u3000","");
                            actionBar.setTitle(smod + "（" + wtf.format(rdf.parse(date)) + "）");
                        } catch (ParseException e) {
                        }
                        //コースIDを取得しもう一度データなどを取得しなおす
                        Load();
                        //ダイヤログを消す
                        serch2.dismiss();
                    }
                });
                Button bt = (Button) serch2.findViewById(R.id.button2);
                bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 「閉じる」ボタンの処理
                        serch2.dismiss();
                    }
                });
                WindowManager.LayoutParams wmlp = serch2.getWindow().getAttributes();
                wmlp.gravity = Gravity.TOP;
                wmlp.y = 20;
                serch2.getWindow().setAttributes(wmlp);
                serch2.show();
                break;
            }
            case R.id.haiso_menu_card_5:{
                // Rebuilds the yote submenu from the distinct ybvar1 values and shows it. The
                // current ybvar1 filter is kept.
                filteryote(true);
                MenuItem mitem = menu.findItem(R.id.haiso_menu_card);
                mitem.setTitle("その他");
                mode = "その他";
                cdcour = "";
                try {
                    ActionBar actionBar = getActionBar();
                    String smod = mode.replace("\u3000","");
                    actionBar.setTitle(smod + "（" + wtf.format(rdf.parse(date)) + "）");
                } catch (ParseException e) {
                }
                Load();
                break;
            }
            // filteryote gives the id 5001 to every submenu entry, so the entry's title is the
            // filter value. Picking "全て" lists every myote row.
            case 5001: {
                ybvar1 = item.getTitle().toString();
                MenuItem mitem = menu.findItem(R.id.haiso_menu_yote);
                mitem.setTitle("その他(" + ybvar1 + ")");
                Load();
                break;
            }
            // The toggle reads the item's current title. "順序変更" enters reorder mode, hiding the
            // left and centre panels and making the right list sortable; any other title goes back
            // to drag mode.
            case R.id.cours_serch_sort:{
                MyListView llv = (MyListView) findViewById(R.id.l_list);
                MyListView rlv = (MyListView) findViewById(R.id.r_list);
                if (!item.getTitle().equals("順序変更")) {
                    YcomLog.Logw(this, "コース表(支援・特収)", "順序変更終了");
                    leftView.setVisibility(View.VISIBLE);
                    centerv.setVisibility(View.VISIBLE);
                    item.setTitle("順序変更");
                    llv.setDragMod();
                    rlv.setNormal(true);
                } else {
                    YcomLog.Logw(this, "コース表(支援・特収)", "順序変更開始");
                    leftView.setVisibility(View.GONE);
                    centerv.setVisibility(View.GONE);
                    item.setTitle("順序変更完了");
                    llv.setNormal(false);
                    rlv.setSortMod();
                }
                break;
            }
            // Save finishes the activity only on success. After a failed check or write the screen
            // stays open.
            case R.id.cours_serch_ok:{
                //この部分でDBを更新する
                YcomLog.Logw(this, "コース表(支援・特収)", "登録開始");
                Save();
                YcomLog.Logw(this, "コース表(支援・特収)", "登録終了");
                break;
            }
            // Returns RESULT_OK without saving. Save instead returns RESULT_CANCELED with the
            // items.
            case R.id.cours_serch_main:{
                //Main画面に戻る
                setResult(RESULT_OK);
                finish();
                break;
            }
            default:
        }
        return true;
    }

    /**
     * Refills the left list from the query that mode selects (skipped in sort mode) and refreshes
     * the left adapter. On the first call only, it loads the right list from haisos, then closes
     * Haiso. Query failures leave a list partly or wholly empty without any message.
     */
    private void Load() {

        Haiso.Open(P_IP);
        //一覧処理
        if (!sort) {

            // Clearing rather than replacing keeps the list object that the left adapter already
            // wraps.
            if (srcitem != null)
                srcitem.clear();
            else
                srcitem = new ArrayList<HaisoItemData>();
            String cmd = "";
            if (mode.contains("未配置")) {
                //未配置の配車を取得する
                //または配車されていて配車されていない数が存在するものを表示する
                cmd = "select * from ";
                // Requests with kbhais 0 or null, dysagy equal to date, no dykeis/dykeie range,
                // business P_CDBUSY and at least one rinjmei row whose cdhinz is not 99. hais
                // counts the joined haisyamei rows, because "expr or null" yields null, and is not
                // counted, whenever s1.norinj is null.
                cmd += "(select m.*,s1.id,s1.IDHAISYA,s1.TMSAGYS,s1.TMSAGYE,s1.CDCOUR,s1.NOCOUR,s1.NOSEQ,s1.CDYOTE,s1.NMYOTE,count(s1.norinj is not null or null) as hais ";
                cmd += "from rinj m left join haisyamei s1 on m.norinj=s1.norinj ";
                cmd += "where (m.kbhais is null or m.kbhais=0) and dysagy='" + sqlText(date) + "' and m.dykeis is null and m.dykeie is null and m.cdjbsy="+P_CDBUSY+" and (select count(*) from rinjmei s2 where s2.norinj=m.norinj and s2.cdhinz!=99)>0 group by m.norinj) t order by tmsagy,norinj";
                TextView tv = (TextView) findViewById(R.id.up_nmcours);
                tv.setText("候補一覧");

                JSONObject json = Haiso.getJson(cmd);
                try {
                    if (json == null)
                        throw new JSONException("no reply");
                    JSONArray items = json.getJSONArray("Rows");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = (JSONObject) items.get(i);
                        // One entry per unassigned unit: max starts at sudais (1 when it is null
                        // or empty) and hais is subtracted. Example: sudais 3 and hais 1 give two
                        // identical entries, while hais at or above sudais gives none.
                        int max = 1;
                        if (!item.isNull("sudais"))
                            if (!item.getString("sudais").isEmpty())
                                max = item.getInt("sudais");
                        max -= item.getInt("hais");
                        for(int n = 0 ; n < max ; n++) {
                            HaisoItemData data = new HaisoItemData();
                            data.setNo(item.getString("norinj"));
                            data.setName(item.getString("tmsagy") + "\n" + item.getString("nmirai"));
                            data.setNorinj(item.getLong("norinj"));
                            srcitem.add(data);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (mode.contains("日付未定分")) {
                //日付の期間内のものを取得する
                cmd = "select *,count(s1.norinj is not null or null) as hais from rinj m left join haisyamei s1 on m.norinj=s1.norinj where (m.kbhais is null or m.kbhais=0) and '"+sqlText(date)+"' between m.dykeis and m.dykeie and cdjbsy="+P_CDBUSY+" and (select count(*) from rinjmei where norinj=m.norinj and cdhinz!=99)>0 group by m.norinj";
                TextView tv = (TextView) findViewById(R.id.up_nmcours);
                tv.setText("候補一覧");
                JSONObject json = Haiso.getJson(cmd);
                try {
                    if (json == null)
                        throw new JSONException("no reply");
                    JSONArray items = json.getJSONArray("Rows");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = (JSONObject) items.get(i);
                        int max = 1;
                        if (!item.isNull("sudais"))
                            if (!item.getString("sudais").isEmpty())
                                max = item.getInt("sudais");
                        max -= item.getInt("hais");
                        for(int n = 0 ; n < max ; n++) {
                            HaisoItemData data = new HaisoItemData();
                            data.setNo(item.getString("norinj"));
                            data.setName(item.getString("tmsagy") + "\n" + item.getString("nmirai"));
                            data.setNorinj(item.getLong("norinj"));
                            srcitem.add(data);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (mode.contains("支　援")) {
                //作業日の配車済みのものを取得する
                cmd = "select * from rinj m left join haisyamei s1 on m.norinj=s1.norinj where dysagy='" + sqlText(date) + "' and s1.norinj is not null and cdjbsy="+P_CDBUSY;
                TextView tv = (TextView) findViewById(R.id.up_nmcours);
                tv.setText("候補一覧");
                JSONObject json = Haiso.getJson(cmd);
                try {
                    if (json == null)
                        throw new JSONException("no reply");
                    JSONArray items = json.getJSONArray("Rows");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = (JSONObject) items.get(i);
                        HaisoItemData data = new HaisoItemData();
                        data.setNo(item.getString("norinj"));
                        data.setName(item.getString("tmsagy") + "\n" + item.getString("nmirai"));
                        data.setNorinj(item.getLong("norinj"));
                        srcitem.add(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            else if (mode.contains("その他")) {
                //その他の予定を取得する
                if (ybvar1.equals("全て"))
                    cmd = "select * from myote";
                else if (ybvar1.isEmpty())
                    cmd = "select * from myote where ybvar1='' or ybvar1 is null";
                else
                    cmd = "select * from myote where ybvar1='"+sqlText(ybvar1)+"'";
                TextView tv = (TextView) findViewById(R.id.up_nmcours);
                tv.setText("候補一覧");
                JSONObject json = Haiso.getJson(cmd);
                try {
                    if (json == null)
                        throw new JSONException("no reply");
                    JSONArray items = json.getJSONArray("Rows");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = (JSONObject) items.get(i);
                        HaisoItemData data = new HaisoItemData();
                        // Yote entries carry cdyote, nmyote and their colours, and no norinj, so
                        // Save writes their norinj field from the item as it stands.
                        data.setNo(item.getString("cdyote"));
                        data.setName(item.getString("nmyote"));
                        data.setCdyote(item.getInt("cdyote"));
                        data.setNmyote(item.getString("nmyote"));
                        data.setBColor(item.getString("bcolor"));
                        data.setFColor(item.getString("fcolor"));
                        srcitem.add(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            else {
                //コースを取得する
                if (!cdcour.isEmpty()) {
                    // Runs only with a non-empty cdcour. The first mcour row supplies the header
                    // label, so an unknown cdcour throws on items.get(0) and leaves srcitem empty.
                    try {
                        JSONObject json = Haiso.getJson("select * from mcour where cdcour='" + sqlText(cdcour) + "'");
                        if (json == null)
                            throw new JSONException("no reply");
                        JSONArray items = json.getJSONArray("Rows");
                        TextView tv = (TextView) findViewById(R.id.up_nmcours);
                        tv.setText(((JSONObject) items.get(0)).getString("nmcour"));

                        json = Haiso.getJson("select * from mcourjun where cdcour='" + sqlText(cdcour) + "'");
                        if (json == null)
                            throw new JSONException("no reply");
                        items = json.getJSONArray("Rows");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = (JSONObject) items.get(i);
                            HaisoItemData data = new HaisoItemData();
                            data.setNo(item.getString("cdkeis"));
                            data.setName(item.getString("nmsya1s"));
                            data.setCdcour(item.getInt("cdcour"));
                            // Course rows are scaled by 100, so nocour 3 becomes 300. The
                            // right-hand query joins back with m.nocour/100, and Save treats a
                            // multiple of 100 as a course row.
                            data.setNocour(item.getInt("nocour")*100);
                            data.setDrag(true);
                            srcitem.add(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        //左のリストビューを更新する
        MyListView lvl = (MyListView) findViewById(R.id.l_list);
        // The adapter is null on the first call from onCreate, so nothing is notified then.
        HaisoItemAdapter iad = (HaisoItemAdapter) lvl.getAdapter();
        if (iad != null)
            iad.notifyDataSetChanged();

        //右側の配車したデータをロードする
        if (decitem == null) {
            decitem = new ArrayList<HaisoItemData>();
            if (haisos.size() > 0) {
                ArrayList<String> haisyaid = new ArrayList<String>();
                for (HaisoItemData haiso : haisos) {
                    haisyaid.add(String.valueOf(haiso.getId()));
                }
                // Selects the haisyamei rows whose ids come from haisos, together with their
                // request, course-order and yote rows, ordered by nocour and then noseq. The ids
                // are numbers, so they are joined without quotes.
                String sql = "select * from haisyamei m left join rinj s1 on m.norinj=s1.norinj left join mcourjun s2 on m.cdcour=s2.cdcour and m.nocour/100=s2.nocour left join myote s3 on m.cdyote=s3.cdyote where m.id in(" + TextUtils.join(",", haisyaid) + ") order by m.nocour,m.noseq";
                try {
                    JSONObject obj = Haiso.getJson(sql);
                    if (obj == null)
                        throw new JSONException("no reply");
                    JSONArray items = obj.getJSONArray("Rows");
                    for(int i = 0 ; i < items.length() ; i++) {
                        JSONObject item = (JSONObject) items.get(i);
                        HaisoItemData hitem = new HaisoItemData();
                        // The row kind is checked in order: a request (norinj > 0), then a course
                        // (cdcour > 0), then a yote (cdyote > 0). A row that matches none is still
                        // added, as an empty item.
                        if (item.getLong("norinj") > 0) {
                            hitem.setNo(item.getString("norinj"));
                            hitem.setCdcour(item.getInt("cdcour"));
                            hitem.setNocour(item.getInt("nocour"));
                            hitem.setName(item.getString("tmsagy") + "\n" + item.getString("nmirai"));
                            hitem.setNorinj(item.getLong("norinj"));
                            hitem.setId(item.getLong("id"));
                            hitem.setIdh(item.getLong("idhaisya"));
                            hitem.setAdd(true);
                        }
                        else if (item.getLong("cdcour") > 0) {
                            hitem.setNo(item.getString("cdkeis"));
                            hitem.setName(item.getString("nmsya1s"));
                            hitem.setCdcour(item.getInt("cdcour"));
                            hitem.setNocour(item.getInt("nocour"));
                            hitem.setId(item.getLong("id"));
                            hitem.setIdh(item.getLong("idhaisya"));
                            // In kbteiki mode course rows get add false, and Save's grouping uses
                            // that flag to start a new nocour.
                            if (kbteiki)
                                hitem.setAdd(false);
                            else
                                hitem.setAdd(true);
                        }
                        else if (item.getInt("cdyote") > 0) {
                            hitem.setCdcour(item.getInt("cdcour"));
                            hitem.setNocour(item.getInt("nocour"));
                            hitem.setNo(item.getString("cdyote"));
                            hitem.setName(item.getString("nmyote"));
                            hitem.setCdyote(item.getInt("cdyote"));
                            hitem.setNmyote(item.getString("nmyote"));
                            hitem.setBColor(item.getString("bcolor"));
                            hitem.setFColor(item.getString("fcolor"));
                            hitem.setId(item.getLong("id"));
                            hitem.setIdh(item.getLong("idhaisya"));
                            hitem.setAdd(true);
                        }
                        // Non-admin users get add false on every row, whatever its kind.
                        if (!isAdmin)
                            hitem.setAdd(false);
                        decitem.add(hitem);
                    }
                }
                catch (JSONException e) {
                }
            }
        }
        // Closed on every path, including sort mode, where only the right list can be loaded.
        Haiso.Close();
    }

    /**
     * Builds list_tm with 31 entries: a blank entry with m -1, half-hour labels from 05:00 to
     * 19:00, and a final "深夜". m starts at 10 and rises by 45 per entry, so 05:00 is 10, 05:30 is
     * 55, 19:00 is 1270 and 深夜 is 1315.
     */
    private void Init() {
        //タイムスピナーを作成
        list_tm = new ArrayList<HashMap<String, Object>>();

        // The blank entry is index 0, where the spinners fall back when nothing matches, and its m
        // of -1 is what ErrorChk rejects.
        HashMap<String, Object> h = new HashMap<String, Object>();
        h.put("name", "");
        h.put("m", -1);
        list_tm.add(h);

        HashMap<String, Object> h1 = new HashMap<String, Object>();
        h1.put("name", "05:00");
        h1.put("m", 10);
        list_tm.add(h1);

        HashMap<String, Object> h2 = new HashMap<String, Object>();
        h2.put("name", "05:30");
        h2.put("m", 55);
        list_tm.add(h2);

        HashMap<String, Object> h3 = new HashMap<String, Object>();
        h3.put("name", "06:00");
        h3.put("m", 100);
        list_tm.add(h3);

        HashMap<String, Object> h4 = new HashMap<String, Object>();
        h4.put("name", "06:30");
        h4.put("m", 145);
        list_tm.add(h4);

        HashMap<String, Object> h5 = new HashMap<String, Object>();
        h5.put("name", "07:00");
        h5.put("m", 190);
        list_tm.add(h5);

        HashMap<String, Object> h6 = new HashMap<String, Object>();
        h6.put("name", "07:30");
        h6.put("m", 235);
        list_tm.add(h6);

        HashMap<String, Object> h7 = new HashMap<String, Object>();
        h7.put("name", "08:00");
        h7.put("m", 280);
        list_tm.add(h7);

        HashMap<String, Object> h8 = new HashMap<String, Object>();
        h8.put("name", "08:30");
        h8.put("m", 325);
        list_tm.add(h8);

        HashMap<String, Object> h9 = new HashMap<String, Object>();
        h9.put("name", "09:00");
        h9.put("m", 370);
        list_tm.add(h9);

        HashMap<String, Object> h10 = new HashMap<String, Object>();
        h10.put("name", "09:30");
        h10.put("m", 415);
        list_tm.add(h10);

        HashMap<String, Object> h11 = new HashMap<String, Object>();
        h11.put("name", "10:00");
        h11.put("m", 460);
        list_tm.add(h11);

        HashMap<String, Object> h12 = new HashMap<String, Object>();
        h12.put("name", "10:30");
        h12.put("m", 505);
        list_tm.add(h12);

        HashMap<String, Object> h13 = new HashMap<String, Object>();
        h13.put("name", "11:00");
        h13.put("m", 550);
        list_tm.add(h13);

        HashMap<String, Object> h14 = new HashMap<String, Object>();
        h14.put("name", "11:30");
        h14.put("m", 595);
        list_tm.add(h14);

        HashMap<String, Object> h15 = new HashMap<String, Object>();
        h15.put("name", "12:00");
        h15.put("m", 640);
        list_tm.add(h15);

        HashMap<String, Object> h16 = new HashMap<String, Object>();
        h16.put("name", "12:30");
        h16.put("m", 685);
        list_tm.add(h16);

        HashMap<String, Object> h17 = new HashMap<String, Object>();
        h17.put("name", "13:00");
        h17.put("m", 730);
        list_tm.add(h17);

        HashMap<String, Object> h18 = new HashMap<String, Object>();
        h18.put("name", "13:30");
        h18.put("m", 775);
        list_tm.add(h18);

        HashMap<String, Object> h19 = new HashMap<String, Object>();
        h19.put("name", "14:00");
        h19.put("m", 820);
        list_tm.add(h19);

        HashMap<String, Object> h20 = new HashMap<String, Object>();
        h20.put("name", "14:30");
        h20.put("m", 865);
        list_tm.add(h20);

        HashMap<String, Object> h21 = new HashMap<String, Object>();
        h21.put("name", "15:00");
        h21.put("m", 910);
        list_tm.add(h21);

        HashMap<String, Object> h22 = new HashMap<String, Object>();
        h22.put("name", "15:30");
        h22.put("m", 955);
        list_tm.add(h22);

        HashMap<String, Object> h23 = new HashMap<String, Object>();
        h23.put("name", "16:00");
        h23.put("m", 1000);
        list_tm.add(h23);

        HashMap<String, Object> h24 = new HashMap<String, Object>();
        h24.put("name", "16:30");
        h24.put("m", 1045);
        list_tm.add(h24);

        HashMap<String, Object> h25 = new HashMap<String, Object>();
        h25.put("name", "17:00");
        h25.put("m", 1090);
        list_tm.add(h25);

        HashMap<String, Object> h26 = new HashMap<String, Object>();
        h26.put("name", "17:30");
        h26.put("m", 1135);
        list_tm.add(h26);

        HashMap<String, Object> h27 = new HashMap<String, Object>();
        h27.put("name", "18:00");
        h27.put("m", 1180);
        list_tm.add(h27);

        HashMap<String, Object> h28 = new HashMap<String, Object>();
        h28.put("name", "18:30");
        h28.put("m", 1225);
        list_tm.add(h28);

        HashMap<String, Object> h29 = new HashMap<String, Object>();
        h29.put("name", "19:00");
        h29.put("m", 1270);
        list_tm.add(h29);

        HashMap<String, Object> h30 = new HashMap<String, Object>();
        // Save turns 深夜 into a 19:00 start or a 20:00 end.
        h30.put("name", "深夜");
        h30.put("m", 1315);
        list_tm.add(h30);

    }

    private void SeqSave()
    {}

    /**
     * Escapes text for a single-quoted SQL literal by doubling backslashes and then quotes, so
     * it's becomes it''s. String.valueOf turns null into the text "null".
     */
    private static String sqlText(String s)
    {
        return String.valueOf(s).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Shows or hides the yote submenu. Before showing it, the submenu is cleared so repeated calls
     * do not duplicate entries, then "全て" and one entry per distinct ybvar1 are added, all with id
     * 5001. A failed query leaves only "全て". menu must already be set.
     */
    private void filteryote(boolean fg)
    {
        MenuItem item = menu.findItem(R.id.haiso_menu_yote);
        if (fg) {
            SubMenu sub = item.getSubMenu();
            sub.clear();      // ここで子要素をリセット。これをしないと重複するので。
            sub.add(0, 5001, 0, "全て");    // ここで子要素を追加
            Haiso.Open(P_IP);
            try {
                JSONObject json = Haiso.getJson("select ybvar1 from myote group by ybvar1;");
                if (json == null)
                    throw new JSONException("no reply");
                JSONArray items = json.getJSONArray("Rows");
                for(int i = 0 ; i < items.length() ; i++) {
                    JSONObject obj = (JSONObject)items.get(i);
                    sub.add(0, 5001, 0, obj.getString("ybvar1"));
                }
            }
            catch (JSONException e) {
            }
            Haiso.Close();
        }
        item.setVisible(fg);
    }

    /**
     * Returns true, after showing an alert, when either spinner is on the blank entry and kbteiki
     * is false. Both checks share one message, so the alert appears only once.
     */
    private Boolean ErrorChk() {
        Boolean ret = false;
        String msg = "";
        Spinner sp_tms = (Spinner)findViewById(R.id.sp_haiso_tms);
        HashMap<String, Object> tms = (HashMap<String, Object>)sp_tms.getSelectedItem();
        // The m values are stored as Integer, so equals(-1) compares against a boxed -1.
        if (tms.get("m").equals(-1) && !kbteiki) {
            msg = "作業時間を選択してください";
            ret = true;
        }

        Spinner sp_tme = (Spinner)findViewById(R.id.sp_haiso_tme);
        HashMap<String, Object> tme = (HashMap<String, Object>)sp_tme.getSelectedItem();
        if (tme.get("m").equals(-1) && !kbteiki) {
            msg = "作業時間を選択してください";
            ret = true;
        }

        if (ret){
            AlertDialog.Builder alt = new AlertDialog.Builder(this);
            alt.setTitle("エラー");
            alt.setMessage(msg);
            alt.setPositiveButton("OK", null);
            alt.show();
        }
        return ret;
    }


    /**
     * Writes the right list only after ErrorChk passes. Queued deletions go first, then the header
     * and every item, each item's statements sent in its own batch. Any failure shows an alert and
     * returns with the screen open; success sets the result and finishes.
     */
    private void Save() {

        if (!ErrorChk()) {
            Spinner sp_tms = (Spinner) findViewById(R.id.sp_haiso_tms);
            HashMap<String, Object> tms = (HashMap<String, Object>) sp_tms.getSelectedItem();
            Spinner sp_tme = (Spinner) findViewById(R.id.sp_haiso_tme);
            HashMap<String, Object> tme = (HashMap<String, Object>) sp_tme.getSelectedItem();
            //深夜は最後の時間枠（19:00～20:00）
            String stms = tms.get("name").equals("深夜") ? "19:00" : tms.get("name").toString();
            String stme = tme.get("name").equals("深夜") ? "20:00" : tme.get("name").toString();

            Haiso.Open(P_IP);

            // Reads haisya's next auto_increment as the id for a new header. It is used only when
            // haiso_id is 0.
            JSONObject obj = Haiso.getJson("select auto_increment from information_schema.TABLES where table_name='haisya';");

            try {
                if (obj == null)
                    throw new JSONException("no reply");
                JSONArray items = obj.getJSONArray("Rows");
                String idh = ((JSONObject) items.get(0)).getString("auto_increment");

                String carbusy = "";
                // Without kbteiki, the header's carbusy comes from mcar by nocarz. An unknown car
                // returns no row, so get(0) throws and the save stops before anything is written.
                if (!kbteiki) {
                    obj = Haiso.getJson("select cdbusy from mcar where nocarz='" + sqlText(nocarz) + "'");
                    if (obj == null)
                        throw new JSONException("no reply");
                    items = obj.getJSONArray("Rows");
                    carbusy = ((JSONObject) items.get(0)).getString("cdbusy");
                }
                //ここで配車したデータを登録します
                int seq = 0;
                StringBuilder sb = new StringBuilder();

                //不必要なIDの削除を行います
                if (delms.size() > 0) {
                    // Ids queued by del are deleted first, in a single statement.
                    sb.append("delete from haisyamei where ");
                    sb.append("id in(").append(TextUtils.join(",", delms)).append(");");
                }
                //合計が零の時配車が不必要なので配車本データを削除する
                if (decitem.size() == 0 && haiso_id > 0 && !iskobetu) {
                    // The header is deleted only when the list is empty, an existing header is
                    // being edited and iskobetu is false. The subquery adds a last condition: no
                    // haisyamei row may still point to it.
                    sb.append("delete from haisya where ");
                    sb.append("id=").append(haiso_id).append(" and ");
                    sb.append("(select count(*) from haisyamei where idhaisya=").append(haiso_id).append(")=0;");
                }
                // Deletions are sent before any insert. A failed send becomes a JSONException
                // carrying Haiso.errmsg, which the catch reports.
                if (sb.length() > 0) {
                    boolean ret = Haiso.setSQL(sb.toString());
                    if (!ret) {
                        //通信エラー
                        throw new JSONException(Haiso.errmsg);
                    }
                    sb.setLength(0);
                }

                //ここで配車処理を行う
                int cdcour = 0;
                // The local cdcour shadows the field and starts from the first item with cdcour >
                // 0. nocour is taken from that item only when iskobetu; otherwise it starts at 0,
                // so the first new group becomes 1.
                int nocour = 0;
                int noseq = 0;
                for (HaisoItemData item : decitem) {
                    if (item.getCdcour() <= 0)
                        continue;
                    cdcour = item.getCdcour();
                    if (iskobetu)
                        nocour = item.getNocour();
                    break;
                }
                // In kbteiki mode sv_add holds the previous item's add flag. Consecutive items
                // that both have add set share one nocour group, with rising noseq.
                boolean sv_add = false;
                for (HaisoItemData item : decitem) {
                    // The header is written once, together with the first item. kbteiki headers
                    // get fixed zero fields and no car; other headers get the car, driver, worker
                    // and carbusy.
                    if (seq == 0) {
                        if (kbteiki) {
                            //定期のものは未配車のものになる前提
                            if (haiso_id == 0) {
                                sb.append("insert into haisya value(");
                                sb.append(idh).append(",");
                                sb.append(P_CDBUSY).append(",");
                                sb.append("'").append(sqlText(date)).append("',");
                                // The fourth value is 1 for kbteiki headers and 0 in the other
                                // insert, which matches the kbteik=0 that the update further down
                                // sets.
                                sb.append("1").append(",");
                                sb.append(0).append(",");
                                sb.append(0).append(",");
                                sb.append(0).append(",");
                                sb.append(0).append(",");
                                sb.append("'").append(trk.format(new Date())).append("',");
                                sb.append("null").append(",");
                                sb.append("0,0,0,0,0,0,null,null,null,null,null,null);");
                                item.setIdh(Long.valueOf(idh));
                            } else {
                                sb.append("update haisya set ");
                                sb.append("cdbusy=").append(P_CDBUSY).append(",");
                                sb.append("dysagy='").append(sqlText(date)).append("',");
                                sb.append("dyhenk='").append(trk.format(new Date())).append("' ");
                                sb.append("where id=").append(haiso_id).append(";");
                            }

                        } else {
                            if (haiso_id == 0) {
                                //配車本データ挿入処理
                                sb.append("insert into haisya value(");
                                sb.append(idh).append(",");
                                sb.append(P_CDBUSY).append(",");
                                sb.append("'").append(sqlText(date)).append("',");
                                sb.append("0").append(",");
                                sb.append("'").append(sqlText(nocarz)).append("',");
                                sb.append("'").append(sqlText(cdunten)).append("',");
                                sb.append("'").append(sqlText(cdsagyo)).append("',");
                                sb.append("'").append(sqlText(carbusy)).append("',");
                                sb.append("'").append(trk.format(new Date())).append("',");
                                sb.append("null").append(",");
                                sb.append("0,0,0,0,0,0,null,null,null,null,null,null);");
                                item.setIdh(Long.valueOf(idh));
                            } else {
                                //更新です
                                sb.append("update haisya set ");
                                sb.append("cdbusy=").append(P_CDBUSY).append(",");
                                sb.append("dysagy='").append(sqlText(date)).append("',");
                                sb.append("kbteik=").append(0).append(",");
                                sb.append("nocarz='").append(sqlText(nocarz)).append("',");
                                sb.append("cduntn='").append(sqlText(cdunten)).append("',");
                                sb.append("cdsagy='").append(sqlText(cdsagyo)).append("',");
                                sb.append("carbusy='").append(sqlText(carbusy)).append("',");
                                sb.append("dyhenk='").append(trk.format(new Date())).append("' ");
                                sb.append("where id=").append(haiso_id).append(";");
                            }
                        }
                    }
                    // Each item reads haisyamei's next auto_increment as its id. Because the batch
                    // is sent at the end of every iteration, the next read comes after this item's
                    // insert has gone out.
                    JSONObject obj1 = Haiso.getJson("select auto_increment from information_schema.TABLES where table_name='haisyamei';");
                    if (obj1 == null)
                        throw new JSONException("no reply");
                    JSONArray items1 = obj1.getJSONArray("Rows");
                    String id = ((JSONObject) items1.get(0)).getString("auto_increment");

                    // Items with id 0, new ones or ones returned by del, are inserted; all others
                    // are updated in place.
                    if (item.getId() == 0) {
                        if (kbteiki) {
                            sb.append("insert into haisyamei values(");
                            sb.append(id).append(",");
                            if (haiso_id == 0) {
                                sb.append(idh).append(",");
                                item.setIdh(Long.valueOf(idh));
                            } else {
                                sb.append(haiso_id).append(",");
                                item.setIdh(haiso_id);
                            }
                            sb.append("'").append("00:00:00").append("',");//TMSAGYS
                            sb.append("'").append("00:00:00").append("',");//TMSAGYE
                            // kbteiki path: an item with its own cdcour or nocour writes that
                            // value and makes it current for the following items. Otherwise the
                            // running values are used.
                            if (item.getCdcour() > 0) {
                                sb.append(item.getCdcour()).append(",");
                                cdcour = item.getCdcour();
                            } else {
                                sb.append(cdcour).append(",");
                            }
                            if (item.getNocour() > 0) {
                                sb.append(item.getNocour()).append(",");
                                nocour = item.getNocour();
                            } else {
                                // Grouping rule: without iskobetu, a new nocour starts unless both
                                // the previous item and this one have add set. Example, with
                                // nocour 300 and add flags true, true, false on items that have no
                                // nocour: the first gets 301/0, the second 301/1 and the third
                                // 302/0.
                                if (!iskobetu) {
                                    if (sv_add == false || item.getAdd() == false) {
                                        nocour++;
                                        noseq = 0;
                                    }
                                }
                                sb.append(nocour).append(",");
                            }
                            if (iskobetu) {
                                // iskobetu numbers noseq 0, 1, 2 across all items and never resets
                                // it.
                                sb.append(noseq).append(",");
                                noseq++;
                            } else {
                                if (sv_add && item.getAdd()) {
                                    noseq++;
                                } else {
                                    noseq = 0;
                                }
                                sb.append(noseq).append(",");
                            }
                            sb.append(item.getNorinj()).append(",");
                            sb.append(item.getCdyote()).append(",");
                            sb.append("'").append(sqlText(item.getNmyote())).append("',");

                            sb.append("'").append(trk.format(new Date())).append("',");
                            sb.append("null,");//DYHENK
                            sb.append("0,0,0,0,0,0,null,null,null,null,null,null);");
                            item.setId(Long.valueOf(id));
                            sv_add = item.getAdd();
                        } else {
                            sb.append("insert into haisyamei values(");
                            sb.append(id).append(",");
                            if (haiso_id == 0) {
                                sb.append(idh).append(",");
                                item.setIdh(Long.valueOf(idh));
                            } else {
                                sb.append(haiso_id).append(",");
                                item.setIdh(haiso_id);
                            }
                            // Non-kbteiki rows all get the spinner times and the item's own cdcour
                            // and nocour. noseq is seq, the item's position in decitem.
                            sb.append("'").append(stms + ":00").append("',");
                            sb.append("'").append(stme + ":00").append("',");
                            sb.append(item.getCdcour()).append(",");
                            sb.append(item.getNocour()).append(",");
                            sb.append(seq).append(",");
                            sb.append(item.getNorinj()).append(",");
                            sb.append(item.getCdyote()).append(",");
                            sb.append("'").append(sqlText(item.getNmyote())).append("',");

                            sb.append("'").append(trk.format(new Date())).append("',");
                            sb.append("null,");//DYHENK
                            sb.append("0,0,0,0,0,0,null,null,null,null,null,null);");

                            item.setId(Long.valueOf(id));
                        }
                    } else {

                        if (kbteiki) {
                            // An existing kbteiki row whose nocour is a multiple of 100, such as
                            // 300, is a course row and is not rewritten; it only becomes the
                            // current course for the rows after it. Other rows are renumbered with
                            // the same grouping rule as inserts.
                            if (item.getNocour() % 100 == 0) {
                                cdcour = item.getCdcour();
                                nocour = item.getNocour();
                            } else {
                                if (!iskobetu) {
                                    if (sv_add == false || item.getAdd() == false) {
                                        nocour++;
                                        noseq = 0;
                                    }
                                }
                                sb.append("update haisyamei set ");
                                sb.append("nocour=").append(nocour).append(",");

                                if (iskobetu) {
                                    //分離セル
                                    sb.append("noseq=").append(noseq).append(",");
                                    noseq++;
                                } else {
                                    //特収
                                    if (sv_add && item.getAdd()) {
                                        noseq++;
                                        sb.append("noseq=").append(noseq).append(",");
                                    } else {
                                        // The group has ended here, and noseq was already reset to
                                        // 0 just above, so it is written unchanged.
                                        sb.append("noseq=").append(noseq).append(",");
                                    }
                                }
                                sb.append("dyhenk='").append(trk.format(new Date())).append("' ");
                                // Both id and idhaisya must match, so a row is updated only under
                                // the header it belongs to.
                                sb.append("where id=").append(item.getId()).append(" and idhaisya=").append(item.getIdh()).append(";");
                            }
                            sv_add = item.getAdd();
                        } else {
                            // Non-kbteiki updates rewrite every field from the item and the
                            // spinners, with noseq set to the list position.
                            sb.append("update haisyamei set ");
                            sb.append("tmsagys='").append(stms + ":00").append("',");
                            sb.append("tmsagye='").append(stme + ":00").append("',");
                            sb.append("cdcour=").append(item.getCdcour()).append(",");
                            sb.append("nocour=").append(item.getNocour()).append(",");
                            sb.append("noseq=").append(seq).append(",");
                            sb.append("norinj=").append(item.getNorinj()).append(",");
                            sb.append("cdyote=").append(item.getCdyote()).append(",");
                            sb.append("nmyote='").append(sqlText(item.getNmyote())).append("',");
                            sb.append("dyhenk='").append(trk.format(new Date())).append("' ");
                            sb.append("where id=").append(item.getId()).append(" and idhaisya=").append(item.getIdh()).append(";");
                        }
                    }
                    // seq counts every item, including course rows that write nothing.
                    seq++;
                    // Each item's statements are sent at once. Items written earlier stay written
                    // if a later one fails.
                    if (sb.length() > 0) {
                        boolean ret = Haiso.setSQL(sb.toString());
                        if (!ret) {
                            //通信エラー
                            throw new JSONException(Haiso.errmsg);
                        }
                        sb.setLength(0);
                    }
                }

                //結果を返す
                Intent intent = new Intent();
                // Returns the times and the items, whose id and idh are now filled in, with
                // RESULT_CANCELED.
                intent.putExtra("tms", stms);
                intent.putExtra("tme", stme);
                intent.putExtra("items", decitem);
                setResult(RESULT_CANCELED, intent);

            } catch (JSONException e) {
                //登録エラー
                Haiso.Close();
                // On any error the connection is closed and an alert shown. The method returns
                // before setResult and finish, so the screen stays open for another try.
                AlertDialog.Builder alt = new AlertDialog.Builder(this);
                alt.setTitle("エラー");
                alt.setMessage("正常に登録できませんでした。一度、メニューに戻り再度登録してください。");
                alt.setPositiveButton("OK", null);
                alt.show();
                return;
            }

            // Reached only when every batch succeeded.
            Haiso.Close();
            finish();
        }

    }

    /**
     * On the first BACK key-down SeqSave runs, and backstop stops any later runs. The event is
     * always passed on to the default handling, so BACK is not consumed here.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if ((e.getAction() == KeyEvent.ACTION_DOWN) && (e.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            if (!backstop) {
                backstop = true;
                SeqSave();
            }
        }
        return super.dispatchKeyEvent(e);
    }

}
