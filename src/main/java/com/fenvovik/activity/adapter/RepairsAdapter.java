/*
 * Binds each RepairsBean to an item_repairs row, finding the three text views once per inflated
 * row and keeping them in a ViewHolder tagged on it. The state view combines two fields, while
 * title and date are copied straight across. The list is held by reference.
 */
package com.fenvovik.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvovik.R;
import com.fenvovik.bean.RepairsBean;
import com.fenvovik.util.StringUtils;

import java.util.List;

/**
 * A member's repairs: title, state (with the evaluation state when there is one) and date.
 */
public class RepairsAdapter extends BaseAdapter {

	private Context context;
	private List<RepairsBean> mList;

	public RepairsAdapter(Context context, List<RepairsBean> mList) {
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
					R.layout.item_repairs, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
			viewHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Example: a state of 已完成 with an order of 未评价 shows "已完成 未评价"; with an empty order, only
		// "已完成" is shown. Both branches set the state view, so a recycled row never keeps an
		// earlier suffix.
		RepairsBean b = mList.get(position);
		viewHolder.tv_title.setText(b.getrTitle());
		// The evaluation state, such as 未评价, follows the state when the repair has one.
		if (StringUtils.isEmpty(b.getrOrder()))
			viewHolder.tv_state.setText(b.getrState());
		else
			viewHolder.tv_state.setText(b.getrState() + " " + b.getrOrder());
		viewHolder.tv_date.setText(b.getrDate());
		return convertView;
	}

	class ViewHolder {
		private TextView tv_title, tv_state, tv_date;
	}
}
