/*
 * Shows CoursListItem rows read-only. It uses two layouts chosen by the isrinj preference, as the
 * first course adapter does, but has no memo or delete buttons. The preference is read once in the
 * constructor, so P_RINJ also fixes which holder type every recycled row carries as its tag.
 * getView fills the code, name, time and amount cells and picks a background by a fixed order of
 * item flags, with cours_select marking the current row. Nothing here casts the context, so any
 * Context can build it.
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
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class Cours2ListAdapter extends ArrayAdapter<CoursListItem> {
    private LayoutInflater mInflater;
    
    /**
     * Fixed after construction, so a changed isrinj preference only applies to a new adapter.
     */
    private boolean P_RINJ=false;

    /**
     * The resource id 0 is never used for inflation, because getView inflates its own layouts.
     */
    public Cours2ListAdapter(Context context, List<CoursListItem> objects) {
        super(context, 0, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            
            P_RINJ = prefs.getBoolean("isrinj", false);
    }
    
    /**
     * Every cell and the background are reset on each bind because the list recycles row views. A
     * null item returns the view without binding it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        ViewHolder_RJ vhrj = null;
        if(convertView == null){
           if(P_RINJ){
            // This layout adds nmshobn, ahyo and m3 cells, and its views are cached in
            // ViewHolder_RJ so later binds skip findViewById.
            convertView = mInflater.inflate(R.layout.rinji_cours2_item, null);
            TextView cdkeis = (TextView)convertView.findViewById(R.id.tv_courslv_cdkeis);
            TextView nmsya1s = (TextView)convertView.findViewById(R.id.tv_courslv_nmsya1s);
            TextView nmshobn = (TextView)convertView.findViewById(R.id.tv_courslv_nmshobn);
            TextView time = (TextView)convertView.findViewById(R.id.tv_courslv_time);
            TextView ahyo = (TextView)convertView.findViewById(R.id.tv_courslv_ahyou);
            TextView kg = (TextView)convertView.findViewById(R.id.tv_courslv_kg);
            TextView m3 = (TextView)convertView.findViewById(R.id.tv_courslv_m3);

            

            vhrj = new ViewHolder_RJ();
            vhrj.cdkeis = cdkeis;
            vhrj.nmsya1s = nmsya1s;
            vhrj.nmshobn = nmshobn;
            vhrj.time = time;
            vhrj.ahyo = ahyo;
            vhrj.kg = kg;
            vhrj.m3 = m3;


            convertView.setTag(vhrj);
           }else{
            // This layout has ryhin in place of nmshobn, ahyo and m3.
            convertView = mInflater.inflate(R.layout.cours2_item, null);
            TextView cdkeis = (TextView)convertView.findViewById(R.id.tv_courslv_cdkeis);
            TextView nmsya1s = (TextView)convertView.findViewById(R.id.tv_courslv_nmsya1s);
            TextView ryhin = (TextView)convertView.findViewById(R.id.tv_courslv_ryhin);
            TextView time = (TextView)convertView.findViewById(R.id.tv_courslv_time);
            TextView kg = (TextView)convertView.findViewById(R.id.tv_courslv_kg);
            
     
            vh = new ViewHolder();
            vh.cdkeis = cdkeis;
            vh.nmsya1s = nmsya1s;
            vh.ryhin = ryhin;
            vh.time = time;
            vh.kg = kg;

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
        if(item != null) {
            if(P_RINJ){
                // A cdkeis of 0 shows blank, and any other value shows its decimal digits.
                if(item.cdkeis==0){
                    vhrj.cdkeis.setText("");
                }else{
                    vhrj.cdkeis.setText(Integer.toString(item.cdkeis));
                }
                vhrj.nmsya1s.setText(item.nmsya1s);
                vhrj.nmshobn.setText(item.nmshobn);
                vhrj.ahyo.setText(item.ahyou);
                // Time and amounts show only for input rows with support 0. Otherwise all three
                // cells are cleared.
                if(item.kbinput && item.support==0){
                    // kk counts hours 1 to 24, so midnight shows "24:00" while 09:05 shows
                    // "09:05".
                    SimpleDateFormat sdf = new SimpleDateFormat("kk:mm");
                    vhrj.time.setText(sdf.format(item.time));
                    // A kg of -1 shows a marker instead of numbers: a horizontal bar (U+2015) when
                    // kbyasu is set, otherwise 完, with m3 left blank.
                    if(item.kg==-1){
                        vhrj.m3.setText(null);
                        if(item.kbyasu){
                            vhrj.kg.setText("\u2015");
                       }else{
                            vhrj.kg.setText("完");
                       }
                    }else{
                        // Groups digits and keeps up to two decimals with trailing zeros dropped.
                        // For example, 2500.25 gives "2,500.25" and 3.10 gives "3.1".
                        DecimalFormat f = new DecimalFormat("#,##0.##");
                        vhrj.kg.setText(f.format(item.kg));
                        vhrj.m3.setText(f.format(item.m3));
                    }
                    
                }else{
                    vhrj.time.setText(null);
                    vhrj.kg.setText(null);
                    vhrj.m3.setText(null);
                }
                // The first match wins: current, then kbstop, then support 1, then input, then
                // kbtuik 1, then the plain background.
                if(item.fgcur){
                    Drawable d = parent.getResources().getDrawable( R.drawable.cours_select);  
                    convertView.setBackgroundDrawable(d);
                }else if(item.kbstop){
                    Drawable d = parent.getResources().getDrawable( R.drawable.cours_stop_select);  
                    convertView.setBackgroundDrawable(d);
                }else if (item.support == 1) {
                    Drawable d = parent.getResources().getDrawable( R.drawable.cours_support);  
                    convertView.setBackgroundDrawable(d);
                }else if(item.kbinput){
                    Drawable d = parent.getResources().getDrawable( R.drawable.cours_kanryo);  
                    convertView.setBackgroundDrawable(d);
                }
                else if(item.kbtuik==1){
                    Drawable d = parent.getResources().getDrawable( R.drawable.cours_add);  
                    convertView.setBackgroundDrawable(d);
                }else {
                    Drawable d = parent.getResources().getDrawable( R.drawable.cours_not_select);  
                    convertView.setBackgroundDrawable(d);
                }
            }else{
            if(item.cdkeis==0){
                vh.cdkeis.setText("");
            }else{
                vh.cdkeis.setText(Integer.toString(item.cdkeis));
            }
            vh.nmsya1s.setText(item.nmsya1s);
            // Takes the first character of nmhinz, which must be non-null and non-empty, or
            // substring throws.
            vh.ryhin.setText(item.nmhinz.substring(0, 1));
            if(item.kbinput && item.support==0){
                SimpleDateFormat sdf = new SimpleDateFormat("kk:mm");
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
            // Same background order as the other layout.
            if(item.fgcur){
                Drawable d = parent.getResources().getDrawable( R.drawable.cours_select);  
                convertView.setBackgroundDrawable(d);
            }else if(item.kbstop){
                Drawable d = parent.getResources().getDrawable( R.drawable.cours_stop_select);  
                convertView.setBackgroundDrawable(d);
            }else if (item.support == 1) {
                Drawable d = parent.getResources().getDrawable( R.drawable.cours_support);  
                convertView.setBackgroundDrawable(d);
            }else if(item.kbinput){
                Drawable d = parent.getResources().getDrawable( R.drawable.cours_kanryo);  
                convertView.setBackgroundDrawable(d);
            }
            else if(item.kbtuik==1){
                Drawable d = parent.getResources().getDrawable( R.drawable.cours_add);  
                convertView.setBackgroundDrawable(d);
            }else {
                Drawable d = parent.getResources().getDrawable( R.drawable.cours_not_select);  
                convertView.setBackgroundDrawable(d);
            }
         }
       }
       return convertView;
    }
    
    /**
     * View cache for the layout used when P_RINJ is true.
     */
    static class ViewHolder_RJ {
        TextView cdkeis;
        TextView nmsya1s;
        TextView nmshobn;
        TextView time;
        TextView kg;
        TextView m3;
        TextView ahyo;

    }
    /**
     * View cache for the layout used when P_RINJ is false.
     */
    static class ViewHolder {
        TextView cdkeis;
        TextView nmsya1s;
        TextView ryhin;
        TextView time;
        TextView kg;
    }
}
