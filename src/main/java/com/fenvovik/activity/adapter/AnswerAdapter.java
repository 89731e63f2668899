/*
 * Adapts a list of AnswerBean to item_answer rows. The first time a row is built, its four views
 * are looked up once and kept in a ViewHolder tagged on the row. Recycled rows take that holder
 * back, so each getView only rebinds text and starts an image load. The list is kept, not copied,
 * so changes made by its owner show after notifyDataSetChanged.
 */
package com.fenvovik.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvovik.R;
import com.fenvovik.bean.AnswerBean;
import com.fenvovik.control.glidetransform.GlideCircleTransform;
import com.fenvovik.util.StringUtils;

import java.util.List;

/**
 * Q&A list: each question's title, asker, date and the asker's round head image.
 */
public class AnswerAdapter extends BaseAdapter {

	private Context context;
	private List<AnswerBean> mList;

	public AnswerAdapter(Context context, List<AnswerBean> mList) {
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
		// Ids are simply positions, so they follow the list order and are not stable when items
		// move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_answer, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.tv_asker = (TextView) convertView.findViewById(R.id.tv_asker);
			viewHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every field is set on each call, because a recycled row still shows the values of the
		// row it held before. This includes the head image: a new Glide load into the same view
		// replaces the earlier one.
		AnswerBean b = mList.get(position);
		viewHolder.tv_title.setText(b.getaTitle());
		// The asker view is filled from the aReplyer field.
		viewHolder.tv_asker.setText(b.getaReplyer());
		viewHolder.tv_date.setText(b.getaDate());
		// Without a head image URL the default avatar is shown.
		if (StringUtils.isEmpty(b.getaReplyerHead()))
			Glide.with(context).load(R.mipmap.manin)
					.bitmapTransform(new GlideCircleTransform(context)).into(viewHolder.iv_head);
		else
			Glide.with(context).load(b.getaReplyerHead())
					.bitmapTransform(new GlideCircleTransform(context)).into(viewHolder.iv_head);
		return convertView;
	}

	class ViewHolder {
		private ImageView iv_head;
		private TextView tv_title, tv_asker, tv_date;
	}
}
