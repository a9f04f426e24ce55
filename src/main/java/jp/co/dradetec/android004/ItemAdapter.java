/*
 * Binds a list of ItemData rows to row_serch views, reusing each recycled row's child views
 * through a holder kept in the row's tag. Each bind shows the item's number and name and keeps the
 * checkbox and the item's selection flag in step both ways. A delete icon appears only for items
 * flagged as added, and tapping it removes that item from the adapter.
 */
package jp.co.dradetec.android004;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ItemAdapter extends ArrayAdapter<ItemData> {
	private LayoutInflater mInflater;
	/**
	 * Caches a row's child views so that recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		CheckBox chk;
		TextView tv_no;
		TextView tv_name;
		ImageView imgvleft;
		ImageView imgvright;
		ImageView imgvrdel;
	}
	public ItemAdapter(Context context, List<ItemData> objects) {
		// Resource id 0 is never used, because getView inflates each row itself instead of relying
		// on the superclass's default view.
		super(context, 0,objects);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		ViewHolder holder;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.row_serch,null);			
			holder = new ViewHolder();

			holder.chk = ((CheckBox)convertView.findViewById(R.id.checkBox1));
			holder.tv_no = ((TextView)convertView.findViewById(R.id.no));
			holder.tv_name = ((TextView)convertView.findViewById(R.id.name));
			holder.imgvleft = ((ImageView)convertView.findViewById(R.id.left));
			holder.imgvright = ((ImageView)convertView.findViewById(R.id.right));
			holder.imgvrdel = ((ImageView)convertView.findViewById(R.id.del));

			convertView.setTag(holder);			
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		final ItemData item = getItem(position);
		
		// A null item leaves a recycled row showing its previous contents.
		if (item != null) {

            // The listener is replaced before setChecked below, because on a recycled row the old
            // listener would run for the previous position and overwrite that item's flag; here
            // setChecked only writes this item's own value back to it.
            holder.chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
           		@Override
        		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        			ItemData sv = getItem(position);
        			sv.setChk(isChecked);                    
        		}
            });
            // getChk must not return null, since its value is unboxed here.
            holder.chk.setChecked(item.getChk());

            holder.tv_no.setText(item.getNo());
            holder.tv_name.setText(item.getName());

            holder.imgvleft.setImageResource(R.drawable.ic_none);
            holder.imgvright.setImageResource(R.drawable.ic_none);
            if (item.getAdd()){
                holder.imgvrdel.setVisibility(View.VISIBLE);
            }else{
                holder.imgvrdel.setVisibility(View.GONE);
            }
            holder.imgvrdel.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
        			ItemData sv = getItem(position);
        			// ArrayAdapter.remove takes the item out of the backing list and, by default,
        			// notifies the list view so it redraws.
        			remove(sv);
				}
			});

		}
		return convertView;
	}	

}
