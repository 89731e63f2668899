/*
 * Binds each EquipList to an item_equip row through a ViewHolder tagged on the row; views are
 * inflated and looked up only when no recycled row is given. The name is shown as is, and the
 * number and place get fixed label prefixes. The warning code chooses both the word and the text
 * colour of the last view.
 */
package com.fenvovik.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvovik.R;
import com.fenvovik.bean.EquipList;

import java.util.List;

/**
 * The member's devices: name, number, place and the warning state as a coloured word.
 */
public class EquiplistAdapter extends BaseAdapter {

	private Context context;
	private List<EquipList> mList;

	public EquiplistAdapter(Context context, List<EquipList> mList) {
		this.context = context;
		this.mList = mList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_equip, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
			viewHolder.tv_place = (TextView) convertView.findViewById(R.id.tv_place);
			viewHolder.tv_warn = (TextView) convertView.findViewById(R.id.tv_warn);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every view, including the warning colour, is set on each call, because a recycled row
		// would otherwise keep the text or colour of the device it showed before.
		EquipList el = mList.get(position);
		viewHolder.tv_name.setText(el.getDname());
		// Example: a did of "17" is shown as "编号: 17".
		viewHolder.tv_number.setText("编号: " + el.getDid());
		viewHolder.tv_place.setText("地点: " + el.getDaddress());
		// "1" is 报警 in red, "2" is 危险 in dark red, anything else is 正常 in green.
		if (el.getIswarn().equals("1")) {
			viewHolder.tv_warn.setText("报警");
			viewHolder.tv_warn.setTextColor(Color.parseColor("#ff0000"));
		} else if (el.getIswarn().equals("2")) {
			viewHolder.tv_warn.setText("危险");
			viewHolder.tv_warn.setTextColor(Color.parseColor("#b00000"));
		} else {
			// Any code other than "1" and "2", such as "0", ends up here.
			viewHolder.tv_warn.setText("正常");
			viewHolder.tv_warn.setTextColor(Color.parseColor("#29b572"));
		}
		return convertView;
	}

	class ViewHolder {
		private TextView tv_name, tv_number, tv_place, tv_warn;
	}
}
