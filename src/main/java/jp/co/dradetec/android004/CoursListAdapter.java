/*
 * Shows CoursListItem rows in a single layout with no view holder, looking up each cell with
 * findViewById on every bind. Time and kg appear only for input rows, and the background reflects
 * only the current, input and kbtuik flags.
 */
package jp.co.dradetec.android004;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

public class CoursListAdapter extends ArrayAdapter<CoursListItem> {
    private LayoutInflater mInflater;

    public CoursListAdapter(Context context, List<CoursListItem> objects) {
        super(context, 0, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, and every cell and the background are overwritten
        // below.
        if(convertView == null)
            convertView = mInflater.inflate(R.layout.cours_item, null);

        CoursListItem item = getItem(position);
        if(item != null) {
            TextView tb = (TextView)convertView.findViewById(R.id.tv_courslv_cdkeis);
            // Unlike the other course adapters, a cdkeis of 0 shows as "0".
            tb.setText(Integer.toString(item.cdkeis));
            TextView tb1 = (TextView)convertView.findViewById(R.id.tv_courslv_nmsya1s);
            tb1.setText(item.nmsya1s);
            if(item.kbinput){
                TextView tb2 = (TextView)convertView.findViewById(R.id.tv_courslv_time);
                SimpleDateFormat sdf = new SimpleDateFormat("kk:mm");
                tb2.setText(sdf.format(item.time));
                // The cast drops any fraction, and the format groups digits and pads to width 3.
                // For example, 1234.9 gives "1,234", 5 gives "  5" and -1 gives " -1".
                TextView tb3 = (TextView)convertView.findViewById(R.id.tv_courslv_kg);
                // %d needs an integral value
                tb3.setText(String.format("%1$,3d", (long) item.kg));
            }else{
                TextView tb2 = (TextView)convertView.findViewById(R.id.tv_courslv_time);
                tb2.setText(null);
                TextView tb3 = (TextView)convertView.findViewById(R.id.tv_courslv_kg);
                tb3.setText(null);
            }
            // The current row comes first, then input, then kbtuik 1. The kbstop and support flags
            // play no part here.
            if(item.fgcur){
                Drawable d = parent.getResources().getDrawable( R.drawable.cours_select);  
                convertView.setBackgroundDrawable(d);               
            }else{
              if(item.kbinput){
                Drawable d = parent.getResources().getDrawable( R.drawable.cours_kanryo);  
                convertView.setBackgroundDrawable(d);
              }else if(item.kbtuik==1){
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
}
