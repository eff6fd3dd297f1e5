package com.drabelix.reader.internal.fragment;

import android.content.Intent;

import com.drabelix.reader.internal.activity.BookSouGouChannelActivity;
import com.drabelix.reader.internal.json.entity.BaiDuBookCateItem;

/**
 * The sougou categories (channel_category). A pick opens the category's book list
 * (channel_sub_category with its name and id).
 */
public class CategoryFragment3 extends CategoryFragment {

	@Override
	String getUrl() {
		return "http://book.sogou.example/category";
	}

	@Override
	Intent getCategoryIntent(BaiDuBookCateItem category) {
		Intent intent = new Intent(getActivity(), BookSouGouChannelActivity.class);
		intent.putExtra("channel", "channel_sub_category");
		intent.putExtra("cname", category.getCatename());
		intent.putExtra("cid", category.getCateid());
		return intent;
	}
}
