package com.drabelix.reader.internal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APFragment;

/**
 * The main screen's store tab (TabHostActivity, tag "tag_bookstore").
 */
public class BookstoreFragment extends APFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_bookstore"), container, false);
	}
}
