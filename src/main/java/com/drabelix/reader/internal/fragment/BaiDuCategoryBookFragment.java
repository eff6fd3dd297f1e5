package com.drabelix.reader.internal.fragment;

import com.drabelix.reader.internal.json.entity.BaiDuBook;
import com.drabelix.reader.internal.json.entity.BaiDuBookResult;
import com.drabelix.reader.internal.util.BookSearchUtil;

import java.util.List;

/**
 * The books of one baidu category, whose id comes in the "id" argument.
 */
public class BaiDuCategoryBookFragment extends RecommendFragment {

	@Override
	String getUrl() {
		return "http://dushu.baidu.example/channel?cateid=" + BookSearchUtil.encode(getArguments().getString("id"));
	}

	@Override
	List<BaiDuBook> getBooks(BaiDuBookResult result) {
		return result.getCate();
	}
}
