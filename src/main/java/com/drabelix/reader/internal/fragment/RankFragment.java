/*
 * Reuses RecommendFragment's loading and list, but shows the rank list taken from the same channel
 * reply.
 */
package com.drabelix.reader.internal.fragment;

import com.drabelix.reader.internal.json.entity.BaiDuBook;
import com.drabelix.reader.internal.json.entity.BaiDuBookResult;

import java.util.List;

/**
 * The baidu channel's ranked books (channel_rank).
 */
public class RankFragment extends RecommendFragment {

	@Override
	List<BaiDuBook> getBooks(BaiDuBookResult result) {
		return result.getRank();
	}
}
