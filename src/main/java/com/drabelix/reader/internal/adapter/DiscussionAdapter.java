/*
 * Shows forum threads or replies, one DiscussionInfo per row, and reports taps on the portrait or
 * author name to an OnItemBlockClickListener with block id 1. Each bind resets the portrait to a
 * default icon before any Picasso load, hides the title when it is empty, and formats the
 * epoch-seconds time with formatTime.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.json.entity.DiscussionInfo;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows of forum threads or replies: portrait, author, time, the title when there is one, and the
 * text. A tap on the portrait or the author's name is reported as block 1.
 */
public class DiscussionAdapter extends BaseAdapter {
	private Context context;
	private List<DiscussionInfo> items;
	/**
	 * May stay null; taps are then ignored, because the click handler checks it when the tap
	 * happens.
	 */
	private OnItemBlockClickListener listener;

	public DiscussionAdapter(Context context, List<DiscussionInfo> items) {
		this.context = context;
		this.items = items;
	}

	public void setOnItemBlockClickListener(OnItemBlockClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					ResourceUtil.getLayoutId(context, "item_list_discussion"), parent, false);
		}
		DiscussionInfo info = items.get(position);
		ImageView portrait = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "image_portrait"));
		TextView author = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_author"));
		TextView time = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_time"));
		TextView title = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_title"));
		TextView text = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_content"));

		// Both stay null when the item has no author, which leaves the default portrait and an
		// empty name.
		String image = null;
		String name = null;
		if (info.getAuthor() != null) {
			image = info.getAuthor().getImage();
			name = info.getAuthor().getNickname();
		}
		// Reset first so a recycled row shows the default icon rather than the previous row's
		// portrait when this item has no image.
		portrait.setImageResource(ResourceUtil.getDrawableId(context, "icon_man"));
		if (!TextUtils.isEmpty(image)) {
			Picasso.with(context).load(image).noPlaceholder().into(portrait);
		}
		author.setText(name);
		time.setText(formatTime(info.getCreatedtime()));
		title.setText(info.getTitle());
		// Hidden when the item has no title, so a reply without a title takes up no space.
		title.setVisibility(TextUtils.isEmpty(info.getTitle()) ? View.GONE : View.VISIBLE);
		text.setText(info.getText());

		// A new listener is made on each bind, capturing this row's position, so a recycled view
		// reports the row it now shows.
		View.OnClickListener authorClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemBlockClick(parent, v, position, 1);
				}
			}
		};
		portrait.setOnClickListener(authorClick);
		author.setOnClickListener(authorClick);
		return convertView;
	}

	/**
	 * Any failure, including null or non-digit input, yields "", unlike
	 * CommentListAdapter.formatTime, which returns the input. For example "1600000000" is read as
	 * seconds and multiplied by 1000 to get milliseconds.
	 */
	static String formatTime(String seconds) {
		try {
			return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(Long.parseLong(seconds) * 1000));
		} catch (Exception e) {
			return "";
		}
	}
}
