/*
 * Lists Classify names in pop_item rows, each showing only the name. A null list is treated as
 * empty by getCount.
 */
package com.fenvovik.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvovik.R;
import com.fenvovik.bean.Classify;

import java.util.List;

/**
 * 历史记录
 */
public class PopupWindowAdapter extends BaseAdapter {

	private Context context;
	public LayoutInflater layoutInflater;
	private List<Classify> classifyList;

	public PopupWindowAdapter(Context context, List<Classify> classifyList) {
		this.context = context;
		this.classifyList = classifyList;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return classifyList != null ? classifyList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return classifyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart and callers should use the
		// position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();

			// The row is inflated with no parent, so the root's layout parameters from pop_item
			// are not applied against the list.
			convertView = layoutInflater.inflate(R.layout.pop_item, null);
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.historical_text2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Classify classify = classifyList.get(position);

		holder.tv_name.setText(classify.getName());

		return convertView;
	}

	class ViewHolder {
		private TextView tv_name;
	}
}
