/*
 * Provides an on-screen numeric keypad that types into whichever EditText of the host activity the
 * label tv_selecter_name currently names. onStart wires each key: digit and point keys call
 * SendText, and the clear, backspace and enter keys call SendCmd with 0, 1 and 2. Both methods
 * pick the target by testing fixed substrings of that label in order. On ShobnMainActivity, a
 * label containing the activity's nmtani plus "入力" instead edits the "kg" entry of the adapter row
 * at position and then calls Zansu. A key whose label matches no branch changes nothing.
 */
package jp.co.dradetec.android004;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.HashMap;

public class NumFragment extends Fragment{

    // テキストビュー
    private TextView select_name;
    // アクティビティ
    private Activity ac;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself, and a view that already has a parent cannot be added again.
        View v = inflater.inflate(R.layout.fragment_num, container,false);
        return v;
    }


    /**
     * Buttons are found through the activity. This works because onStart runs after the view from
     * onCreateView has joined the activity's hierarchy. Listeners are set again on every start,
     * and each call replaces the previous listener.
     */
    @Override
    public void onStart() {
        super.onStart();

        // アクティビティ取得
        ac = getActivity();

        // 入力する項目名テキストビュー
        select_name = (TextView)ac.findViewById(R.id.tv_selecter_name);

        // 数字ボタン処理(0-9)
        Button btNum1 = (Button)ac.findViewById(R.id.bt_num1);
        // Each digit key appends its own character through SendText, which decides the target
        // field at click time from the label.
        btNum1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendText("1");
            }
        });
        Button btNum2 = (Button)ac.findViewById(R.id.bt_num2);
        btNum2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SendText("2");
            }
        });
        Button btNum3 = (Button)ac.findViewById(R.id.bt_num3);
        btNum3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendText("3");
            }
        });
        Button btNum4 = (Button)ac.findViewById(R.id.bt_num4);
        btNum4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendText("4");
            }
        });
        Button btNum5 = (Button)ac.findViewById(R.id.bt_num5);
        btNum5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendText("5");
            }
        });
        Button btNum6 = (Button)ac.findViewById(R.id.bt_num6);
        btNum6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendText("6");
            }
        });
        Button btNum7 = (Button)ac.findViewById(R.id.bt_num7);
        btNum7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendText("7");
            }
        });
        Button btNum8 = (Button)ac.findViewById(R.id.bt_num8);
        btNum8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendText("8");
            }
        });
        Button btNum9 = (Button)ac.findViewById(R.id.bt_num9);
        btNum9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendText("9");
            }
        });
        Button btNum0 = (Button)ac.findViewById(R.id.bt_num0);
        btNum0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendText("0");
            }
        });

        // 小数ボタン処理
        Button btPir = (Button)ac.findViewById(R.id.bt_pir);
        // The label is read when the key is clicked, so a point is dropped whenever the meter
        // field is the target; for other fields, SendText still limits a value to one point.
        btPir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // メーター値入力では小数点を受け付けない
                if(select_name.getText().toString().contains("メーター値入力") == false) {
                    SendText(".");
                }
            }
        });

        // クリアボタン処理
        Button btCls = (Button)ac.findViewById(R.id.bt_cls);
        btCls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Command 0 empties the current value.
                SendCmd(0);
            }
        });
        // 1文字消去
        Button btBs = (Button)ac.findViewById(R.id.bt_bs);
        btBs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Command 1 removes the last character of the current value.
                SendCmd(1);
            }
        });

        // 決定ボタン
        Button btEnt = (Button)ac.findViewById(R.id.bt_ent);
        btEnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Command 2 confirms and reformats the value. The label reset below then detaches
                // the keypad from the confirmed field, because the prompt text contains none of
                // the fixed labels.
                SendCmd(2);
                // 項目名表示を初期状態に戻す
                select_name.setText("入力する項目をタッチしてください");
            }
        });
    }


    /**
     * Appends num_text to the value of the field named by the label. Branches are tried in order
     * and the first substring match wins, so "収集量(㎥)" must stay ahead of the broader "収集量(" test;
     * several labels share ed_syusyu_kg. A point is added only while the value has none: "12.5"
     * plus "." stays "12.5", while "12" plus "." gives "12.".
     */
    private void SendText(String num_text){

        EditText ed = null;
        String tmpnum;

        String name = select_name.getText().toString();

        if(name.contains("メーター値入力")){
            ed = (EditText)ac.findViewById(R.id.ed_meter);
        }
        else if(name.contains("収集量(㎥)")){
            ed = (EditText)ac.findViewById(R.id.ed_syusyu_m3);
        }
        else if(name.contains("収集量入力")){
            ed = (EditText)ac.findViewById(R.id.ed_syusyu_kg);
        }
        else if(name.contains("出来高量入力")){
            ed = (EditText)ac.findViewById(R.id.ed_syusyu_kg);
        }
        else if(name.contains("収集量(")){
            ed = (EditText)ac.findViewById(R.id.ed_syusyu_kg);
        }
        else if(name.contains("マニフェスト№")){
            ed = (EditText)ac.findViewById(R.id.ed_syusyu_nomani);
        }
        else if(name.contains("処理量入力")){
            ed = (EditText)ac.findViewById(R.id.ed_shobn_syori);
        }
        else if(name.contains("補給量入力")){
            ed = (EditText)ac.findViewById(R.id.ed_kyuyu_kyuyuryou);
        }
        else if(name.contains("積み置き入力")){
            ed = (EditText)ac.findViewById(R.id.ed_kiko_tumioki);
        }
        else if(name.contains("数量入力")){
            ed = (EditText)ac.findViewById(R.id.ed_sumitu);
        }
        else if(name.contains("金額入力")){
            // The class is compared with getClass rather than instanceof, so only exactly
            // RyoSyuMainActivity gets ed_ryosyu_kin; any other host, subclasses included, uses
            // ed_kin.
            if(ac.getClass() == RyoSyuMainActivity.class){
                ed = (EditText)ac.findViewById(R.id.ed_ryosyu_kin);
            }
            else{
                ed = (EditText)ac.findViewById(R.id.ed_kin);
            }
        }
        // 処理当番画面の単位ごとの入力項目
        else if(ac.getClass() == ShobnMainActivity.class && name.contains(((ShobnMainActivity)ac).nmtani+"入力"))
        {
            // Reached only when no fixed label matched. The value lives in the "kg" entry of the
            // adapter row at position rather than in an EditText, so ed stays null and the method
            // returns after updating the row.
            ShobnMainActivity _ac = (ShobnMainActivity)ac;
            // コンテナの内容を取得
            HashMap<String, Object> h = (HashMap<String, Object>)_ac.adapter.getItem(_ac.position);

            // The row is expected to already hold a "kg" entry; an empty string counts as no
            // value.
            tmpnum = h.get("kg").toString();

            if(tmpnum.contains(".")){
                // 小数点は一つだけにする
                if(num_text.contains(".") == false) {
                    tmpnum = tmpnum + num_text;
                }
            }
            else{
                // A point on an empty value starts "0.", so the value stays a number.
                if(tmpnum.length() == 0 && num_text.equals(".")) {
                    tmpnum = "0";
                }
                tmpnum = tmpnum + num_text;
            }

            h.put("kg", (tmpnum));
            // Grouped with at most two decimals: the raw "1234.567" shows as "1,234.57", while the
            // row keeps the unformatted digits that later keys append to.
            DecimalFormat f = new DecimalFormat("#,##0.##");

            // 数値入力用テキストに数値表示する
            if(_ac.IsSendEdit()){
                // kg_ed is refreshed only when IsSendEdit returns true; the row is updated either
                // way.
                _ac.kg_ed.setText(f.format(Double.valueOf(tmpnum)));
            }

            // 残数再計算
            _ac.Zansu();

            // Zansu is called after each change to the row, so it sees the new "kg" value.
            return;
        }

        if(ed != null){
            // The field's current text is the base, including separators left by an earlier 決定.
            // "1,234" plus "5" gives "1,2345", and the next 決定 strips the commas and shows
            // "12,345".
            tmpnum = ed.getText().toString();
            if (tmpnum.contains(".")) {
                // 小数点は一つだけにする
                if (num_text.contains(".") == false) {
                    tmpnum = tmpnum + num_text;
                }
            } else {
                // A point on an empty field starts "0.", so the field stays a number.
                if (tmpnum.length() == 0 && num_text.equals(".")) {
                    tmpnum = "0";
                }
                tmpnum = tmpnum + num_text;
            }
            ed.setText(tmpnum);
        }
    }

    /**
     * Applies cmd to the field chosen exactly as in SendText: 0 clears, 1 deletes the last
     * character and 2 confirms. Any other value changes nothing, apart from the Zansu call on the
     * ShobnMainActivity path.
     */
    private void SendCmd(int cmd){

        EditText ed = null;
        String tmpnum;

        String name = select_name.getText().toString();

        if(name.contains("メーター値入力")){
            ed = (EditText)ac.findViewById(R.id.ed_meter);
        }
        else if(name.contains("収集量(㎥)")){
            ed = (EditText)ac.findViewById(R.id.ed_syusyu_m3);
        }
        else if(name.contains("収集量入力")){
            ed = (EditText)ac.findViewById(R.id.ed_syusyu_kg);
        }
        else if(name.contains("出来高量入力")){
            ed = (EditText)ac.findViewById(R.id.ed_syusyu_kg);
        }
        else if(name.contains("収集量(")){
            ed = (EditText)ac.findViewById(R.id.ed_syusyu_kg);
        }
        else if(name.contains("マニフェスト№")){
            ed = (EditText)ac.findViewById(R.id.ed_syusyu_nomani);
        }
        else if(name.contains("処理量入力")){
            ed = (EditText)ac.findViewById(R.id.ed_shobn_syori);
        }
        else if(name.contains("補給量入力")){
            ed = (EditText)ac.findViewById(R.id.ed_kyuyu_kyuyuryou);
        }
        else if(name.contains("積み置き入力")){
            ed = (EditText)ac.findViewById(R.id.ed_kiko_tumioki);
        }
        else if(name.contains("積み置き入力")){
            ed = (EditText)ac.findViewById(R.id.ed_kiko_tumioki);
        }
        else if(name.contains("数量入力")){
            ed = (EditText)ac.findViewById(R.id.ed_sumitu);
        }
        else if(name.contains("金額入力")){
            if(ac.getClass() == RyoSyuMainActivity.class){
                ed = (EditText)ac.findViewById(R.id.ed_ryosyu_kin);
            }
            else{
                ed = (EditText)ac.findViewById(R.id.ed_kin);
            }
        }
        // 処理当番画面の単位ごとの入力項目
        else if(ac.getClass() == ShobnMainActivity.class && name.contains(((ShobnMainActivity)ac).nmtani+"入力"))
        {
            ShobnMainActivity _ac = (ShobnMainActivity)ac;
            DecimalFormat f = new DecimalFormat("#,##0.##");
            // コンテナの内容を取得
            HashMap<String, Object> h = (HashMap<String, Object>)_ac.adapter.getItem(_ac.position);
            tmpnum = h.get("kg").toString();

            if(cmd == 0) {
                // 全消去
                h.put("kg", "");

                // 数値入力用テキストに数値表示する
                if(_ac.IsSendEdit()){
                    _ac.kg_ed.setText("");
                }
            }
            else if(cmd == 1) {
                // １文字消去
                if (tmpnum.length() > 0) {

                    // Backspace removes one character from the raw string. For example "12.5"
                    // becomes "12.", which Double.valueOf parses as 12.0 and the format shows as
                    // "12".
                    h.put("kg", tmpnum.substring(0, tmpnum.length() - 1));

                    // 数値入力用テキストに数値表示する
                    if(_ac.IsSendEdit()){
                        String rest = tmpnum.substring(0, tmpnum.length() - 1);
                        // An empty remainder is shown as empty text, because Double.valueOf throws
                        // on an empty string.
                        if (rest.length() > 0) {
                            _ac.kg_ed.setText(f.format(Double.valueOf(rest)));
                        } else {
                            _ac.kg_ed.setText("");
                        }
                    }

                }
            }
            else if(cmd == 2){
                // 決定
                if (tmpnum.length() > 0) {
                    // Confirming stores the same raw string back and only refreshes the formatted
                    // display; an empty value is left untouched.
                    h.put("kg", (tmpnum));

                    // 数値入力用テキストに数値表示する
                    if(_ac.IsSendEdit()){
                        _ac.kg_ed.setText(f.format(Double.valueOf(tmpnum)));
                    }
                }
            }

            // 残数再計算
            _ac.Zansu();

            return;
        }

        if(ed != null){
            // Trimmed so that surrounding spaces neither take a backspace nor reach the number
            // parser.
            tmpnum = ed.getText().toString().trim();

            if(cmd == 0) {
                // 全消去
                ed.setText("");
            }
            else if(cmd == 1) {
                // １文字消去
                if (tmpnum.length() > 0) {
                    ed.setText(tmpnum.substring(0, tmpnum.length() - 1));
                }
            }
            else if(cmd == 2){
                // 決定
                ed.setHint("タッチしてください");

                // Confirming an empty field only sets the hint. Gravity, the background Drawable
                // held in the view's tag, and the text change only when there is a value.
                if (tmpnum.length() > 0) {
                    // 文字の表示を中央寄せにする
                    ed.setGravity(Gravity.CENTER_HORIZONTAL);
                    // タグに保存してある背景を戻す
                    ed.setBackgroundDrawable((Drawable)ed.getTag());

                    DecimalFormat f = new DecimalFormat("#,##0.##");
                    // The manifest number is kept verbatim, so leading zeros and non-numeric text
                    // survive; every other field is parsed and regrouped, which turns "007" into
                    // "7".
                    if(name.contains("マニフェスト№")) {
                        ed.setText(tmpnum);
                    } else {
                        // Grouped, with up to two decimals: "1234.5" shows as "1,234.5". Separators
                        // already in the field, from an earlier 決定, are dropped before parsing.
                        ed.setText(f.format(Double.valueOf(tmpnum.replace(",", ""))));
                    }
                }
            }
        }
    }
}
