/*
 * Gives CategoryFragment the categories parsed from a JSON reply and the intent that opens a
 * category's book list. fetchCategories turns each entry into a BaiDuBookCateItem.
 * getCategoryIntent passes the chosen item's name and id to BookSouGouChannelActivity.
 */
package com.drabelix.reader.internal.fragment;

import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.activity.BookSouGouChannelActivity;
import com.drabelix.reader.internal.json.entity.BaiDuBookCateItem;
import com.drabelix.reader.internal.util.BookSearchUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The sougou categories (channel_category). A pick opens the category's book list
 * (channel_sub_category with its name and id).
 */
public class SouGouCategoryFragment extends CategoryFragment {

	/** The sougou reply lists {cid, cname} under "category". */
	@Override
	List<BaiDuBookCateItem> fetchCategories() {
		JsonObject reply = BookSearchUtil.fetch("http://book.sogou.example/category", TypeToken.get(JsonObject.class));
		// A null reply, or one without the "category" key, gives null; each entry is read as an
		// object with string cid and cname fields.
		if (reply == null || !reply.has("category")) {
			return null;
		}
		List<BaiDuBookCateItem> categories = new ArrayList<BaiDuBookCateItem>();
		for (JsonElement element : reply.getAsJsonArray("category")) {
			JsonObject category = element.getAsJsonObject();
			categories.add(new BaiDuBookCateItem().setCateid(category.get("cid").getAsString())
					.setCatename(category.get("cname").getAsString()));
		}
		return categories;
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
