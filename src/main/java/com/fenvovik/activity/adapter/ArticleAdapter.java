/*
 * Binds each ArticleBean to an item_article row. Views are looked up only when a row is first
 * inflated and are kept in a ViewHolder tagged on it. Recycled rows reuse that holder and just get
 * new text. The list is held by reference, not copied.
 */
package com.fenvovik.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvovik.R;
import com.fenvovik.bean.ArticleBean;

import java.util.List;

/**
 * Home news list: each row shows an article's title and date.
 */
public class ArticleAdapter extends BaseAdapter {

	/**
	 * Used only to get the inflater when a new row is built.
	 */
	private Context context;
	private List<ArticleBean> mList;

	public ArticleAdapter(Context context, List<ArticleBean> mList) {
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
					R.layout.item_article, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Both views are set each time, so a recycled row does not keep an earlier article's title
		// or date.
		ArticleBean b = mList.get(position);
		viewHolder.tv_title.setText(b.getaTitle());
		viewHolder.tv_date.setText(b.getaDate());
		return convertView;
	}

	class ViewHolder {
		private TextView tv_title, tv_date;
	}
}
