/*
 * Binds CoursListItem rows into a list owned by CoursMainActivity, whose curpos field marks the
 * current row and whose DispMemo and DelCours methods the row buttons call. A boolean preference
 * read once in the constructor picks one of two row layouts and the matching holder class for the
 * adapter's whole life. getView inflates or recycles a row, fills its text cells and wires a memo
 * button that moves the current-row mark and shows the memo. It also wires a delete button for
 * some added rows and picks a background by a fixed order of item flags. The click handlers keep
 * the items' fgcur flags and main.curpos in step.
 */
package jp.co.dradetec.android004;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class Cours1ListAdapter extends ArrayAdapter<CoursListItem> {
    /**
     * Created once from the context, and every new row is inflated through it.
     */
    private LayoutInflater mInflater;
    
    /**
     * Read only in the constructor, so it stays fixed for this adapter, and a changed isrinj
     * preference takes effect only in a new adapter. It decides both the layout inflated and the
     * holder type stored as the row tag.
     */
    private boolean P_RINJ=false;
    
    /**
     * The host activity. The click handlers read and write its curpos and call its DispMemo and
     * DelCours.
     */
    private CoursMainActivity main =null;

    /**
     * The context must be a CoursMainActivity, as the cast throws ClassCastException otherwise.
     * The resource id 0 passed to super is never used for inflation, because getView inflates its
     * own layouts.
     */
    public Cours1ListAdapter(Context context, List<CoursListItem> objects) {
        super(context, 0, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.main=(CoursMainActivity )context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        P_RINJ = prefs.getBoolean("isrinj", false);
    }
    
    /**
     * Returns a row view for position, reusing convertView when the list hands one back. Because
     * P_RINJ never changes, a recycled view's tag always holds the holder type the current branch
     * casts to. Every cell and the background are set on each bind, since a recycled row still
     * shows the previous item's values. A null item returns the view without binding it.
     */
    @Override
   public View getView(final int position, View convertView, final ViewGroup parent) {
       ViewHolder vh = null;
       ViewHolder_RJ vhrj = null;
       
       // The listeners capture the position at bind time. Each change calls
       // notifyDataSetChanged, which rebinds the rows and so keeps the captured positions current.

      if (convertView == null ) {
           if(P_RINJ){
            // Inflated with no parent, so the row is not attached here and the list view attaches
            // the returned view.
            convertView = mInflater.inflate(R.layout.rinji_cours1_item, null);
               
               TextView cdkeis = (TextView)convertView.findViewById(R.id.tv_courslv_cdkeis);
               TextView nmsya1s = (TextView)convertView.findViewById(R.id.tv_courslv_nmsya1s);
               TextView nmshobn = (TextView)convertView.findViewById(R.id.tv_courslv_nmshobn);
               TextView time = (TextView)convertView.findViewById(R.id.tv_courslv_time);
               TextView ahyo = (TextView)convertView.findViewById(R.id.tv_courslv_ahyou);
               TextView kg = (TextView)convertView.findViewById(R.id.tv_courslv_kg);
               TextView m3 = (TextView)convertView.findViewById(R.id.tv_courslv_m3);
               
               ImageView memo= (ImageView)convertView.findViewById(R.id.imgv_memo);
               ImageView delete= (ImageView)convertView.findViewById(R.id.imgv_delete);
               

               // Caching the views in the tag lets recycled rows skip findViewById. This layout
               // has nmshobn, ahyo and m3 cells that the other one lacks.
               vhrj = new ViewHolder_RJ();
               vhrj.cdkeis = cdkeis;
               vhrj.nmsya1s = nmsya1s;
               vhrj.nmshobn = nmshobn;
               vhrj.time = time;
               vhrj.ahyo = ahyo;
               vhrj.kg = kg;
               vhrj.m3 = m3;
               vhrj.memo = memo;
               vhrj.delete = delete;

               convertView.setTag(vhrj);
          }else{
            // This layout shows ryhin in place of nmshobn, ahyo and m3, and its views are cached
            // in ViewHolder.
            convertView = mInflater.inflate(R.layout.cours1_item, null);
            
            TextView cdkeis = (TextView)convertView.findViewById(R.id.tv_courslv_cdkeis);
            TextView nmsya1s = (TextView)convertView.findViewById(R.id.tv_courslv_nmsya1s);
            TextView ryhin = (TextView)convertView.findViewById(R.id.tv_courslv_ryhin);
            TextView time = (TextView)convertView.findViewById(R.id.tv_courslv_time);
            TextView kg = (TextView)convertView.findViewById(R.id.tv_courslv_kg);
            ImageView memo= (ImageView)convertView.findViewById(R.id.imgv_memo);
            ImageView delete= (ImageView)convertView.findViewById(R.id.imgv_delete);
            

            vh = new ViewHolder();
            vh.cdkeis = cdkeis;
            vh.nmsya1s = nmsya1s;
            vh.ryhin = ryhin;
            vh.time = time;
            vh.kg = kg;
            vh.memo = memo;
            vh.delete = delete;

            convertView.setTag(vh);
          }
       }else{
           if(P_RINJ){
               vhrj=(ViewHolder_RJ)convertView.getTag();
           }else{
               vh=(ViewHolder)convertView.getTag();
           }
       }


        CoursListItem item = getItem(position);
        if (item != null) {
            if(P_RINJ){
                // A cdkeis of 0 shows as a blank cell. Any other value, such as 12, shows as "12".
                if(item.cdkeis==0){
                    vhrj.cdkeis.setText("");
                }else{
                    vhrj.cdkeis.setText(Integer.toString(item.cdkeis));
                }
                vhrj.nmsya1s.setText(item.nmsya1s);
                vhrj.nmshobn.setText(item.nmshobn);
                vhrj.ahyo.setText(item.ahyou);
                // Time and amounts appear only for input rows with support 0. A support row or a
                // row without input clears all three cells, so text from a recycled row does not
                // linger.
                if(item.kbinput && item.support==0){
                    // HH gives hours 00 to 23, so a time at midnight shows "00:00", where the kk
                    // pattern in the other two adapters would show "24:00".
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    vhrj.time.setText(sdf.format(item.time));
                    // A kg of -1 is shown as a marker instead of a number. m3 is cleared, and kg
                    // shows a horizontal bar (U+2015) when kbyasu is set, otherwise the character
                    // 完.
                    if(item.kg==-1){
                        vhrj.m3.setText(null);
                        if(item.kbyasu){
                            vhrj.kg.setText("\u2015");
                       }else{
                            vhrj.kg.setText("完");
                       }
                    }else{
                        // Groups digits and keeps up to two decimals with no trailing zeros. For
                        // example, 1234.5 gives "1,234.5", 1234.567 gives "1,234.57" and 1000
                        // gives "1,000". The separators follow the default locale.
                        DecimalFormat f = new DecimalFormat("#,##0.##");
                        vhrj.m3.setText(f.format(item.m3));
                        vhrj.kg.setText(f.format(item.kg));
                    }
                }else{
                    vhrj.time.setText(null);
                    vhrj.m3.setText(null);
                    vhrj.kg.setText(null);
                }
                
                // The memo icon's tag records whether the item has a non-empty memo, and the click
                // handler reads it back instead of the item. A null or empty nmmemo gives false
                // and the blank icon.
                if(item.nmmemo!=null && !item.nmmemo.isEmpty()){
                    vhrj.memo.setTag(Boolean.valueOf(true));
                    vhrj.memo.setImageResource(R.drawable.note);
                }else{
                    vhrj.memo.setTag(Boolean.valueOf(false));
                    vhrj.memo.setImageResource(R.drawable.none);
                }
                vhrj.memo.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // A click on a row without a memo does nothing.
                        boolean ismemo=((Boolean) v.getTag()).booleanValue();
                        if(ismemo){
                            // The old current row is cleared before the new one is set, so when
                            // both are the same row the flag ends true. main.curpos must be a
                            // valid index here, or getItem throws.
                            CoursListItem item =        getItem(main.curpos);
                            item.fgcur = false;
                            item            = getItem(position);
                            item.fgcur = true;
                            main.curpos=position;
                            // Redraws the rows so that the old and the new current row both change
                            // background before the memo is shown.
                            notifyDataSetChanged();
                            main.DispMemo(item.nmmemo);
                        }
                    }
                });
                // Delete is visible only for rows with kbtuik 1 that have no input yet. Visibility
                // is set in both cases because views are recycled.
                if(item.kbtuik==1 && !item.kbinput){
                    vhrj.delete.setVisibility(View.VISIBLE);
                }else{
                    vhrj.delete.setVisibility(View.GONE);
                }
                vhrj.delete.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        // Removing this row shifts every later row up by one. A current row after it
                        // therefore has its index decremented first, so curpos still points at the
                        // same item. A current last row passes curpos to the row before it.
                        if(main.curpos>position || (main.curpos==getCount()-1 && main.curpos>0)){
                            main.curpos--;
                        }
                        // getCount in the condition above is read before the removal, so it still
                        // counts this row. Example with five rows: curpos 3 and row 1 deleted
                        // gives 2, and curpos 4 and row 4 deleted gives 3. With a single row,
                        // curpos 0 stays 0.
                        CoursListItem item =        getItem(position);
                        // The activity receives the item while it is still in the adapter. Only
                        // then is the item removed and the rows redrawn.
                        main.DelCours(item);
                          remove(item);
                          notifyDataSetChanged();
                    }
                });

                // The first match wins: current, then kbstop, then support 1, then input, then
                // kbtuik 1, else the plain drawable. A current row that also has input therefore
                // shows the current background.
                if (item.fgcur) {
                    Drawable d = parent.getResources().getDrawable( R.drawable.cours_select_all);  
                    convertView.setBackgroundDrawable(d);
                }else if(item.kbstop){
                    Drawable d = parent.getResources().getDrawable( R.drawable.cours_stop_select);  
                    convertView.setBackgroundDrawable(d);
                }else if (item.support == 1) {
                    Drawable d = parent.getResources().getDrawable( R.drawable.cours_support);  
                    convertView.setBackgroundDrawable(d);
                }else if (item.kbinput) {
                    Drawable d = parent.getResources().getDrawable( R.drawable.cours_kanryo);  
                    convertView.setBackgroundDrawable(d);
                } else if(item.kbtuik==1){
                    Drawable d = parent.getResources().getDrawable( R.drawable.cours_add);  
                    convertView.setBackgroundDrawable(d);
                }else{
                    Drawable d = parent.getResources().getDrawable( R.drawable.cours_not_select);  
                    convertView.setBackgroundDrawable(d);
                }

            }else{
                // Same binding as the branch above, for the layout without nmshobn, ahyo and m3.
                if(item.cdkeis==0){
                    vh.cdkeis.setText("");
                }else{
                    vh.cdkeis.setText(Integer.toString(item.cdkeis));
                }
                vh.nmsya1s.setText(item.nmsya1s);
                // Shows only the first character of nmhinz, so nmhinz must be non-null and hold at
                // least one character, or substring throws.
                vh.ryhin.setText(item.nmhinz.substring(0, 1));
                if(item.kbinput && item.support==0){
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    vh.time.setText(sdf.format(item.time));
                    if(item.kg==-1){
                        if(item.kbyasu){
                            vh.kg.setText("\u2015");
                       }else{
                            vh.kg.setText("完");
                       }
                    }else{
                        DecimalFormat f = new DecimalFormat("#,##0.##");
                        vh.kg.setText(f.format(item.kg));
                    }
                    
                }else{
                    vh.time.setText(null);
                    vh.kg.setText(null);
                }
                
                if(item.nmmemo!=null && !item.nmmemo.isEmpty()){
                    vh.memo.setTag(Boolean.valueOf(true));
                    vh.memo.setImageResource(R.drawable.note);
                }else{
                    vh.memo.setTag(Boolean.valueOf(false));
                    vh.memo.setImageResource(R.drawable.none);
                }
                // The memo and delete handlers here match those of the other layout, including the
                // curpos adjustment on delete.
                vh.memo.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        boolean ismemo=((Boolean) v.getTag()).booleanValue();
                        if(ismemo){
                            CoursListItem item =        getItem(main.curpos);
                            item.fgcur = false;
                            item            = getItem(position);
                            item.fgcur = true;
                            main.curpos=position;
                            notifyDataSetChanged();
                            main.DispMemo(item.nmmemo);
                            
                          }
                    }
                });
                if(item.kbtuik==1 && !item.kbinput){
                    vh.delete.setVisibility(View.VISIBLE);
                }else{
                    vh.delete.setVisibility(View.GONE);
                }
                vh.delete.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        if(main.curpos>position || (main.curpos==getCount()-1 && main.curpos>0)){
                            main.curpos--;
                        }
                        CoursListItem item =        getItem(position);
                        main.DelCours(item);
                          remove(item);
                          notifyDataSetChanged();
                    }
                });

                // Uses the same background order as the other layout.
                if (item.fgcur) {
                    Drawable d = parent.getResources().getDrawable( R.drawable.cours_select_all);  
                    convertView.setBackgroundDrawable(d);
                }else if(item.kbstop){
                    Drawable d = parent.getResources().getDrawable( R.drawable.cours_stop_select);  
                    convertView.setBackgroundDrawable(d);
                }else if (item.support == 1) {
                    Drawable d = parent.getResources().getDrawable( R.drawable.cours_support);  
                    convertView.setBackgroundDrawable(d);
                }else if (item.kbinput) {
                    Drawable d = parent.getResources().getDrawable( R.drawable.cours_kanryo);  
                    convertView.setBackgroundDrawable(d);
               } else if(item.kbtuik==1){
                    Drawable d = parent.getResources().getDrawable( R.drawable.cours_add);  
                    convertView.setBackgroundDrawable(d);
                }else{
                    Drawable d = parent.getResources().getDrawable( R.drawable.cours_not_select);  
                    convertView.setBackgroundDrawable(d);
                }
            }
        }
        return convertView;
    }
    
    /**
     * Holds the views of the layout used when P_RINJ is true, so each view is looked up once per
     * inflated row.
     */
    static class ViewHolder_RJ {
        TextView cdkeis;
        TextView nmsya1s;
        TextView nmshobn;
        TextView time;
        TextView kg;
        TextView m3;
        TextView ahyo;
        

        ImageView memo;
        ImageView delete;
        
    }
    /**
     * Holds the views of the layout used when P_RINJ is false.
     */
    static class ViewHolder {
        TextView cdkeis;
        TextView nmsya1s;
        TextView ryhin;
        TextView time;
        TextView kg;
        

        ImageView memo;
        ImageView delete;
        
    }
}
