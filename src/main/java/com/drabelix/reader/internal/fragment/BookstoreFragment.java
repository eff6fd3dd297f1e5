/*
 * Builds the store tab's entry points once per view. bind looks up each named view, stores a ready
 * Intent as its tag and makes this fragment its click listener, so onClick only starts whatever
 * intent the tapped view carries. The three tables drive the rank, baidu and sougou entries; a new
 * entry needs a row there and the matching view id in fragment_bookstore.
 */
package com.drabelix.reader.internal.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APFragment;
import com.drabelix.reader.internal.activity.BookBaiDuChannelActivity;
import com.drabelix.reader.internal.activity.BookCategoryQiDianActivity;
import com.drabelix.reader.internal.activity.BookRankActivity;
import com.drabelix.reader.internal.activity.BookSearchActivity;
import com.drabelix.reader.internal.activity.BookSouGouChannelActivity;

/**
 * The main screen's store tab (TabHostActivity, tag "tag_bookstore"): entries to the search, the
 * server's ranked lists, the baidu and sougou channels and the qidian categories. Each entry view
 * holds the intent it starts.
 */
public class BookstoreFragment extends APFragment implements View.OnClickListener {
	/** The ranked lists the tab names: entry view, list id, title. */
	private static final String[][] RANKS = {
			{"text_rank_1", "1", "人气榜"}, {"text_rank_2", "2", "好评榜"},
			{"text_rank_3", "3", "新书榜"}, {"text_rank_4", "4", "完本榜"}};
	/** The channel entries: entry view, channel. */
	private static final String[][] BAIDU = {
			{"text_baidu_recommend", "channel_recommend"}, {"text_baidu_rank", "channel_rank"},
			{"text_baidu_category", "channel_category"}};
	/**
	 * Same shape as BAIDU; the sougou activity gets the channel in its "channel" extra.
	 */
	private static final String[][] SOUGOU = {
			{"text_sougou_new", "channel_new"}, {"text_sougou_recommend", "channel_recommend"},
			{"text_sougou_rank", "channel_rank"}, {"text_sougou_category", "channel_category"}};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_bookstore"), container, false);
		bind(view, "text_search", new Intent(getActivity(), BookSearchActivity.class));
		for (String[] rank : RANKS) {
			Intent intent = new Intent(getActivity(), BookRankActivity.class);
			// The title goes both into the extra and onto the entry's own text, so the label and
			// the opened list's title match.
			intent.putExtra("id", rank[1]);
			intent.putExtra("title", rank[2]);
			((TextView) bind(view, rank[0], intent)).setText(rank[2]);
		}
		for (String[] channel : BAIDU) {
			bind(view, channel[0], new Intent(getActivity(), BookBaiDuChannelActivity.class).putExtra("channel", channel[1]));
		}
		for (String[] channel : SOUGOU) {
			bind(view, channel[0], new Intent(getActivity(), BookSouGouChannelActivity.class).putExtra("channel", channel[1]));
		}
		bind(view, "text_qidian", new Intent(getActivity(), BookCategoryQiDianActivity.class));
		return view;
	}

	/**
	 * Returns the entry so a caller can also set its text, as the rank loop does.
	 */
	private View bind(View root, String name, Intent intent) {
		View entry = root.findViewById(ResourceUtil.getId(getActivity(), name));
		entry.setTag(intent);
		entry.setOnClickListener(this);
		return entry;
	}

	@Override
	public void onClick(View view) {
		// Every view with this listener got its intent in bind, so the tag here is always an
		// Intent.
		startActivity((Intent) view.getTag());
	}
}
