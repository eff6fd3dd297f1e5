/*
 * Binds users into item_list_user rows, each with a portrait, nickname, signature and a follow
 * button. setLocalUid picks the row whose follow button is hidden. setOnItemBlockClickListener
 * receives follow taps as block 1 with the row's position. Both setters only store a value, so a
 * change shows once the list redraws.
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
import com.drabelix.reader.internal.json.response.UserListResponse;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Rows of users with a follow button (block 1), which the signed-in user's own row does not show.
 */
public class UserListAdapter extends BaseAdapter {
	private Context context;
	private List<UserListResponse.UserInfo> users;
	/**
	 * Null until set; with null no uid equals it, so every row shows the follow button.
	 */
	private String localUid;
	/**
	 * Read when the button is tapped, not when the row is bound, so it may be set after rows are
	 * shown.
	 */
	private OnItemBlockClickListener listener;

	public UserListAdapter(Context context, List<UserListResponse.UserInfo> users) {
		this.context = context;
		this.users = users;
	}

	public void setLocalUid(String localUid) {
		this.localUid = localUid;
	}

	public void setOnItemBlockClickListener(OnItemBlockClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public UserListResponse.UserInfo getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					ResourceUtil.getLayoutId(context, "item_list_user"), parent, false);
		}
		UserListResponse.UserInfo user = users.get(position);
		ImageView portrait = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "image_portrait"));
		TextView name = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_username"));
		TextView sign = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_sign"));
		TextView follow = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_view_follow"));

		// The default icon is set first on every bind, so a recycled row never keeps another
		// user's portrait. With noPlaceholder the icon stays visible until Picasso finishes
		// loading.
		portrait.setImageResource(ResourceUtil.getDrawableId(context, "icon_man"));
		if (!TextUtils.isEmpty(user.getImage())) {
			Picasso.with(context).load(user.getImage()).noPlaceholder().into(portrait);
		}
		name.setText(user.getNickname());
		// An empty or null signature falls back to the user_sign_default string.
		sign.setText(TextUtils.isEmpty(user.getPersonalizedsignature())
				? context.getString(ResourceUtil.getStringId(context, "user_sign_default"))
				: user.getPersonalizedsignature());
		// The uid is checked for null first, so a user without a uid always gets a follow button.
		if (user.getUid() != null && user.getUid().equals(localUid)) {
			follow.setVisibility(View.GONE);
		} else {
			follow.setVisibility(View.VISIBLE);
			follow.setText(context.getString(ResourceUtil.getStringId(context,
					"1".equals(user.getIsattention()) ? "str_is_attention" : "str_add_attention")));
			// A new click listener is set on each bind to capture this position, so a recycled
			// button reports its current row, not the one it was first made for.
			follow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onItemBlockClick(parent, v, position, 1);
					}
				}
			});
		}
		return convertView;
	}
}
