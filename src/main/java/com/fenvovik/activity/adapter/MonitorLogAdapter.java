/*
 * Renders EquipDetail monitoring log entries into monitorlog1_item rows. Each row shows a status
 * label chosen from iswarn, then voltage, resistance, limit, temperature and time. It holds the
 * caller's list rather than a copy, so updates to that list need notifyDataSetChanged.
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
import com.fenvovik.bean.EquipDetail;

import java.util.List;

public class MonitorLogAdapter extends BaseAdapter {

	private Context context;
	private List<EquipDetail> mList;

	public MonitorLogAdapter(Context context, List<EquipDetail> mList) {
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
		// The holder cached in the tag lets recycled rows skip the six view lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.monitorlog1_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.tv_warn = (TextView) convertView.findViewById(R.id.tv_warn);
			viewHolder.tv_voltage = (TextView) convertView.findViewById(R.id.tv_voltage);
			viewHolder.tv_resistance = (TextView) convertView
					.findViewById(R.id.tv_resistance);
			viewHolder.tv_range = (TextView) convertView
					.findViewById(R.id.tv_range);
			viewHolder.tv_time = (TextView) convertView
					.findViewById(R.id.tv_time);
			viewHolder.tv_tem = (TextView) convertView
					.findViewById(R.id.tv_tem);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// iswarn "1" and "2" both show red, with different labels. Any other value falls to the
		// green normal label. equals is called on the value itself, so a null iswarn throws.
		if (mList.get(position).getIswarn().equals("1")) {
			viewHolder.tv_warn.setText("报警");
			viewHolder.tv_warn.setTextColor(Color.parseColor("#ff0000"));
		} else if (mList.get(position).getIswarn().equals("2")) {
			viewHolder.tv_warn.setText("危险");
			viewHolder.tv_warn.setTextColor(Color.parseColor("#ff0000"));
		} else {
			viewHolder.tv_warn.setText("正常");
			viewHolder.tv_warn.setTextColor(Color.parseColor("#29b572"));
		}
		// Only voltage and temperature get a unit suffix, "V" and "℃". Resistance and limit are
		// shown bare.
		viewHolder.tv_voltage.setText("电压: " + mList.get(position).getDvoltage() + "V");
		viewHolder.tv_resistance.setText("电阻: "
				+ mList.get(position).getDresistance());
		viewHolder.tv_range.setText("极限值: " +
				mList.get(position).getDrange());
		viewHolder.tv_tem.setText("温度: " + mList.get(position).getDtem()
				+ "℃");
		// Every "T" in the time string becomes a space, so a date-time using a T separator reads
		// as date and time. A null time throws here.
		viewHolder.tv_time.setText(mList.get(position).getDtime().replace("T", " "));

		return convertView;
	}

	class ViewHolder {
		private TextView tv_warn, tv_voltage, tv_resistance, tv_range, tv_time,tv_tem;
	}
}
