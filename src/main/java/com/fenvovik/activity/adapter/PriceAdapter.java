/*
 * Binds each PriceBean to an item_price row. The three text views are looked up once when a row is
 * inflated and kept in a ViewHolder stored as the row's tag; recycled rows reuse it. The list
 * given to the constructor is used as is, not copied.
 */
package com.fenvovik.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvovik.R;
import com.fenvovik.bean.PriceBean;

import java.util.List;

/**
 * Quotes on a repair: the quoting member, the price and the date.
 */
public class PriceAdapter extends BaseAdapter {

	/**
	 * Used only to inflate new rows.
	 */
	private Context context;
	private List<PriceBean> mList;

	public PriceAdapter(Context context, List<PriceBean> mList) {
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
					R.layout.item_price, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.tv_member = (TextView) convertView.findViewById(R.id.tv_member);
			viewHolder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			viewHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Member, price and date are written as received: the price string gets no formatting or
		// currency sign here, and every view is reset so recycled rows hold no stale text.
		PriceBean b = mList.get(position);
		viewHolder.tv_member.setText(b.getpMember());
		viewHolder.tv_price.setText(b.getpPrice());
		viewHolder.tv_date.setText(b.getpDate());
		return convertView;
	}

	class ViewHolder {
		private TextView tv_member, tv_price, tv_date;
	}
}
