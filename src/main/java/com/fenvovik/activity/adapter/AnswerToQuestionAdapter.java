/*
 * Binds each AnswerToQuestion to an item_answer_reply row. A new row gets its three text views
 * found once and stored in a ViewHolder set as the row's tag. A recycled row takes its holder back
 * from the tag, so getView only reassigns text. The list passed in is used directly, not copied.
 */
package com.fenvovik.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvovik.R;
import com.fenvovik.bean.AnswerToQuestion;

import java.util.List;

/**
 * Replies under a question: content, replier and date.
 */
public class AnswerToQuestionAdapter extends BaseAdapter {

	private Context context;
	private List<AnswerToQuestion> mList;

	public AnswerToQuestionAdapter(Context context, List<AnswerToQuestion> mList) {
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
		// The row id is the position itself.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_answer_reply, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			viewHolder.tv_replier = (TextView) convertView.findViewById(R.id.tv_replier);
			viewHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// All three texts are rewritten on every call, since a recycled row still carries the
		// previous row's text.
		AnswerToQuestion b = mList.get(position);
		viewHolder.tv_content.setText(b.gettContent());
		viewHolder.tv_replier.setText(b.gettReplyer());
		viewHolder.tv_date.setText(b.gettDate());
		return convertView;
	}

	class ViewHolder {
		private TextView tv_content, tv_replier, tv_date;
	}
}
