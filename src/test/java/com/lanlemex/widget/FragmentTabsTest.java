package com.lanlemex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentTabsTest {

	public static class TabFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return new TextView(getActivity());
		}
	}

	@Test
	public void checkingATabShowsItsFragmentFoundByTag() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		FrameLayout container = new FrameLayout(activity);
		container.setId(View.generateViewId());
		final FragmentTabs tabs = new FragmentTabs(activity);
		final ExtRadioGroup group = new ExtRadioGroup(activity);
		final CheckableFrameLayout shelfTab = new CheckableFrameLayout(activity);
		shelfTab.setId(View.generateViewId());
		final CheckableFrameLayout storeTab = new CheckableFrameLayout(activity);
		storeTab.setId(View.generateViewId());
		LinearLayout nested = new LinearLayout(activity);
		nested.addView(storeTab);
		group.addView(shelfTab);
		group.addView(nested);
		root.addView(tabs);
		root.addView(container);
		root.addView(group);
		activity.setContentView(root);

		final FragmentManager fm = activity.getSupportFragmentManager();
		tabs.setup(activity, fm, container.getId());
		Bundle args = new Bundle();
		args.putString("name", "shelf");
		tabs.addTab("tag_shelf", TabFragment.class, args);
		tabs.addTab("tag_store", TabFragment.class, null);

		final List<String> events = new ArrayList<String>();
		group.setOnCheckedChangeListener(new ExtRadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(ExtRadioGroup g, int checkedId) {
				assertSame(group, g);
				String tag = shelfTab.isChecked() ? "tag_shelf" : storeTab.isChecked() ? "tag_store" : null;
				assertEquals(checkedId == shelfTab.getId() ? "tag_shelf" : "tag_store", tag);
				events.add(tag);
				tabs.setCurrentTabByTag(tag);
				// found at once, as the host looks it up right after switching
				assertNotNull(fm.findFragmentByTag(tag));
			}
		});

		shelfTab.setChecked(true);
		Fragment shelf = fm.findFragmentByTag("tag_shelf");
		assertEquals("shelf", shelf.getArguments().getString("name"));
		assertSame(container, shelf.getView().getParent());

		storeTab.performClick();
		assertFalse(shelfTab.isChecked());
		assertTrue(shelf.isDetached());
		Fragment store = fm.findFragmentByTag("tag_store");
		assertSame(container, store.getView().getParent());
		assertEquals(1, container.getChildCount());

		// already checked: no second report
		storeTab.performClick();
		storeTab.setChecked(true);
		assertEquals(2, events.size());

		shelfTab.performClick();
		assertFalse(storeTab.isChecked());
		assertFalse(shelf.isDetached());
		assertSame(shelf, fm.findFragmentByTag("tag_shelf"));
		assertEquals("[tag_shelf, tag_store, tag_shelf]", events.toString());
	}
}
