/*
 * Binds each ServerBean to an item_servers row, with views looked up once per inflated row and
 * kept in a ViewHolder tagged on it. The getters come from RepairsBean, which ServerBean extends.
 * The list is held by reference and not copied.
 */
package com.fenvovik.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvovik.R;
import com.fenvovik.bean.ServerBean;

import java.util.List;

/**
 * Staff service list: each repair's title, state and date.
 */
public class ServersAdapter extends BaseAdapter {

	private Context context;
	private List<ServerBean> mList;

	public ServersAdapter(Context context, List<ServerBean> mList) {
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
					R.layout.item_servers, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
			viewHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ServerBean b = mList.get(position);
		viewHolder.tv_title.setText(b.getrTitle());
		// Only rState is shown here; rOrder, which RepairsAdapter appends, is left out of this
		// list.
		viewHolder.tv_state.setText(b.getrState());
		viewHolder.tv_date.setText(b.getrDate());
		return convertView;
	}

	class ViewHolder {
		private TextView tv_title, tv_state, tv_date;
	}
}
