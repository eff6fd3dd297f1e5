package com.lanlemex.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows one fragment per tag in a container. A tab's fragment is made the first time its tab is
 * shown and added under its tag; the previous tab's fragment is detached. The switch is executed
 * at once, so findFragmentByTag finds the fragment right after setCurrentTabByTag.
 */
public class FragmentTabs extends View {

	private FragmentActivity activity;
	private FragmentManager fragmentManager;
	private int containerId;
	private Map<String, TabInfo> tabs = new HashMap<String, TabInfo>();
	private TabInfo currentTab;

	public FragmentTabs(Context context) {
		super(context);
		setVisibility(GONE);
	}

	public FragmentTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	/**
	 * A fragment restored under the tag (after the activity was recreated) is reused, detached
	 * until its tab is shown.
	 */
	public void addTab(String tag, Class<? extends Fragment> cls, Bundle args) {
		TabInfo info = new TabInfo(tag, cls, args);
		info.fragment = fragmentManager.findFragmentByTag(tag);
		if (null != info.fragment && !info.fragment.isDetached()) {
			fragmentManager.beginTransaction().detach(info.fragment).commit();
		}
		tabs.put(tag, info);
	}

	/**
	 * Unknown tags and the current tab change nothing.
	 */
	public void setCurrentTabByTag(String tag) {
		TabInfo newTab = tabs.get(tag);
		if (null == newTab || newTab == currentTab) {
			return;
		}
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (null != currentTab && null != currentTab.fragment) {
			ft.detach(currentTab.fragment);
		}
		if (null == newTab.fragment) {
			newTab.fragment = Fragment.instantiate(activity, newTab.cls.getName(), newTab.args);
			ft.add(containerId, newTab.fragment, newTab.tag);
		} else {
			ft.attach(newTab.fragment);
		}
		currentTab = newTab;
		ft.commit();
		fragmentManager.executePendingTransactions();
	}

	public void setup(FragmentActivity activity, FragmentManager fm, int containerId) {
		this.activity = activity;
		this.fragmentManager = fm;
		this.containerId = containerId;
	}

	static final class TabInfo {
		final String tag;
		final Class<? extends Fragment> cls;
		final Bundle args;
		Fragment fragment;

		TabInfo(String tag, Class<? extends Fragment> cls, Bundle args) {
			this.tag = tag;
			this.cls = cls;
			this.args = args;
		}
	}
}
