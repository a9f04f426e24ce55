/*
 * Binds HaisoItemData items to recycled row_haiso rows through a view holder and sends row actions
 * back to the owning HaisoUpdateActivity. The checkbox writes its state into the item, the delete
 * icon, shown only for items flagged as added, calls the activity's del and then removes the item
 * from the adapter, and the info icon, enabled only when getNorinj is positive, calls the
 * activity's info. isEnabled decides from the item's fields which rows can be selected.
 */
package jp.co.dradetec.android004;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class HaisoItemAdapter extends ArrayAdapter<HaisoItemData> {

	private LayoutInflater mInflater;
	private HaisoUpdateActivity ac;

	static class ViewHolder {
		CheckBox chk;
		TextView tv_no;
		TextView tv_name;
		ImageView imgvleft;
		ImageView imgvright;
		ImageView imgvrdel;
		ImageView info;
	}

	public HaisoItemAdapter(Context context, List<HaisoItemData> objects) {
		super(context, 0, objects);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The cast requires the adapter to be built with a HaisoUpdateActivity as its context.
		ac = (HaisoUpdateActivity)context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A null convertView needs a newly inflated row whose child views are looked up once and
		// cached in its tag; a recycled row reuses that cached holder.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_haiso, null);

			holder = new ViewHolder();
			holder.chk = (CheckBox)convertView.findViewById(R.id.checkBox1);
			holder.tv_no = (TextView)convertView.findViewById(R.id.no);
			holder.tv_name = (TextView)convertView.findViewById(R.id.name);
			holder.imgvleft = (ImageView)convertView.findViewById(R.id.left);
			holder.imgvright = (ImageView)convertView.findViewById(R.id.right);
			holder.imgvrdel = (ImageView)convertView.findViewById(R.id.del);
			holder.info = (ImageView)convertView.findViewById(R.id.siji);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		HaisoItemData item = getItem(position);
		if( item != null ) {
			// The listener for this position is attached before setChecked, so the change
			// setChecked fires writes this item's own state back to it rather than to the row the
			// recycled view showed before.
			holder.chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Each listener looks up the item by its captured position when the event
					// fires.
					HaisoItemData item = getItem(position);
					item.setChk( isChecked );
				}
			});
			holder.chk.setChecked(item.getChk());

			holder.tv_no.setText(item.getNo());
			holder.tv_name.setText(item.getName());

			// Both side icons are reset on every bind so a recycled row keeps no image from an
			// earlier item.
			holder.imgvleft.setImageResource( R.drawable.ic_none );
			holder.imgvright.setImageResource( R.drawable.ic_none );

			if( item.getAdd() ) {
				holder.imgvrdel.setVisibility(View.VISIBLE);
			} else {
				holder.imgvrdel.setVisibility(View.GONE);
			}

			holder.imgvrdel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HaisoItemData item = getItem(position);
					// The activity is told first, then the item leaves the adapter's list, which
					// refreshes the rows.
					ac.del(item);
					HaisoItemAdapter.this.remove(item);
				}
			});

			if( item.getNorinj() > 0  ) {
				holder.info.setImageResource(R.drawable.siji);
				holder.info.setEnabled(true);
			} else {
				holder.info.setImageResource(R.drawable.none);
				holder.info.setEnabled(false);
			}

			holder.info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HaisoItemData item = getItem(position);
					ac.info(item);
				}
			});
		}

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {

		HaisoItemData item = getItem(position);

		// A row is selectable if any one condition holds; for example getNocour 205 gives 205 %
		// 100 = 5, which is nonzero and enables the row, while 300 gives 0 and leaves the decision
		// to the other fields.
		Boolean focusable = item.getDrag() ||
				(item.getCdyote() != 0) ||
				(item.getNorinj() != 0) || (item.getNocour() % 100 != 0);

		return focusable;

	}
}
