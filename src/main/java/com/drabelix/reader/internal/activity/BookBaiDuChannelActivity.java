/*
 * Shows one of three content lists in a single-tab FragmentTabs host, picked by the "channel"
 * intent extra: recommend, rank or category, each with a matching title and fragment. An extra
 * with any other value, or none at all, closes the screen right away. Page statistics from
 * BaseActivity are turned off by final empty overrides, and the up arrow finishes the screen.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.FragmentTabs;
import com.drabelix.reader.internal.fragment.CategoryFragment;
import com.drabelix.reader.internal.fragment.RankFragment;
import com.drabelix.reader.internal.fragment.RecommendFragment;

public class BookBaiDuChannelActivity extends BaseActivity implements
        APActionBar.OnActionBarListener {

    private APActionBar actionBar;
    private FragmentTabs tabs;
    private String channel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_book_baidu_channel"));
        Intent intent = getIntent();
        if (intent != null) {
            channel = intent.getStringExtra("channel");
        }

        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The title and the fragment are chosen by the same three channel strings, so both chains
        // must be kept in step.
        if ("channel_recommend".equals(channel)) {
            actionBar.setTitle("推荐");
        } else if ("channel_rank".equals(channel)) {
            actionBar.setTitle("排行");
        } else if ("channel_category".equals(channel)) {
            actionBar.setTitle("分类");
        } else {
            actionBar.setTitle("");
        }
        actionBar.setOnActionBarListener(this);

        tabs = (FragmentTabs) findViewById(ResourceUtil.getId(context, "fragment_tabs"));
        // setup must run before addTab; the fragment is placed in the container looked up by the
        // "fragment_tabcontent" id.
        tabs.setup(this, getSupportFragmentManager(), ResourceUtil.getId(context, "fragment_tabcontent"));
        if ("channel_recommend".equals(channel)) {
            tabs.addTab(channel, RecommendFragment.class, null);
        } else if ("channel_rank".equals(channel)) {
            tabs.addTab(channel, RankFragment.class, null);
        } else if ("channel_category".equals(channel)) {
            tabs.addTab(channel, CategoryFragment.class, null);
        } else {
            // The return stops setCurrentTabByTag from being called for a tag that was never
            // added.
            finish();
            return;
        }
        // The channel string doubles as the only tab's tag.
        tabs.setCurrentTabByTag(channel);
    }

    /**
     * Empty and final, so this screen records no page statistics and subclasses cannot turn them
     * back on.
     */
    @Override
    protected final void startPageStats() {

    }

    @Override
    protected final void endPageStats() {

    }

    @Override
    public void onResume(boolean fromRestore) {
    }

    @Override
    public void onAction(APActionBar actionBar, int actionItemId, View view) {

    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }
}
