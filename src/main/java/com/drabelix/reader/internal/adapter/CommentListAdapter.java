/*
 * Shows BookReviewInfo rows with the author's nickname, the creation time and the review text.
 * formatTime turns an all-digit epoch-seconds string into a readable date and passes any other
 * value through untouched.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.json.entity.BookReviewInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows of book reviews: the writer's nickname, the time and the text.
 */
public class CommentListAdapter extends BaseAdapter {
	private Context context;
	private List<BookReviewInfo> reviews;

	public CommentListAdapter(Context context, List<BookReviewInfo> reviews) {
		this.context = context;
		this.reviews = reviews;
	}

	@Override
	public int getCount() {
		return reviews.size();
	}

	@Override
	public Object getItem(int position) {
		return reviews.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					ResourceUtil.getLayoutId(context, "item_book_comment"), parent, false);
		}
		BookReviewInfo review = reviews.get(position);
		// A review with no author shows an empty nickname, since TextView treats null text as
		// empty.
		String nickname = review.getAuthor() != null ? review.getAuthor().getNickname() : null;
		((TextView) convertView.findViewById(ResourceUtil.getId(context, "text_nickname"))).setText(nickname);
		((TextView) convertView.findViewById(ResourceUtil.getId(context, "text_time"))).setText(formatTime(review.getCreatedtime()));
		((TextView) convertView.findViewById(ResourceUtil.getId(context, "text_content"))).setText(review.getText());
		return convertView;
	}

	/** Epoch seconds as "yyyy/MM/dd HH:mm"; anything else is shown as it is. */
	private static String formatTime(String seconds) {
		// Null, empty or non-digit input is returned as given; for example "abc" shows as "abc"
		// and null leaves the field empty.
		if (TextUtils.isEmpty(seconds) || !TextUtils.isDigitsOnly(seconds)) {
			return seconds;
		}
		// Seconds are multiplied by 1000 for Date's milliseconds; for example "1600000000" becomes
		// 1600000000000 ms. A digit string longer than a long can hold makes parseLong throw
		// NumberFormatException.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(Long.parseLong(seconds) * 1000L));
	}
}
