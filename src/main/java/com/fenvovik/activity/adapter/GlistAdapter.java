/*
 * Renders EquipDetailNew parameters into equip_item rows, one row per element. It keeps the
 * caller's list reference rather than a copy, so the caller edits that list and calls
 * notifyDataSetChanged to refresh.
 */
package com.fenvovik.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvovik.R;
import com.fenvovik.bean.EquipDetailNew;
import com.fenvovik.util.StringUtils;

import java.util.List;

/**
 * 新版设备详情--设备列表
 */
public class GlistAdapter extends BaseAdapter {

	private Context context;
	private List<EquipDetailNew> mList;

	public GlistAdapter(Context context, List<EquipDetailNew> mList) {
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
		// Recycled rows reuse the holder stored in the tag, so the row's views are looked up only
		// once.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.equip_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.im_tips = (ImageView) convertView
					.findViewById(R.id.im_tips);
			viewHolder.pname = (TextView) convertView.findViewById(R.id.pname);
			viewHolder.pvalue = (TextView) convertView.findViewById(
					R.id.pvalue);
			viewHolder.pmin = (TextView) convertView
					.findViewById(R.id.pmin);
			viewHolder.pmax = (TextView) convertView
					.findViewById(R.id.pmax);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		EquipDetailNew edn = mList.get(position);
		// The warning icon shows only for pwarn "1" or "2". Any other value, or an empty one,
		// hides it. Both branches set visibility because a recycled row may carry the other state.
		if (StringUtils.isEmpty(edn.getPwarn())
				|| (!edn.getPwarn().equals("1") && !edn.getPwarn().equals("2")))
			viewHolder.im_tips.setVisibility(View.GONE);
		else
			viewHolder.im_tips.setVisibility(View.VISIBLE);
		viewHolder.pname.setText(edn.getPname());
		// The unit is appended without a space. For example, pvalue "3.2" with punit "V" gives
		// "3.2V", and a null unit is appended as the text null.
		viewHolder.pvalue.setText(edn.getPvalue() +
				edn.getPunit());
		viewHolder.pmax.setText(edn.getPmax() +
				edn.getPunit());
		viewHolder.pmin.setText(edn.getPmin() +
				edn.getPunit());
		return convertView;
	}

	class ViewHolder {
		private ImageView im_tips;
		private TextView pname, pvalue, pmax, pmin;
	}
}
