/*
 * Hosts a single fragment tab for the channel given in the "channel" extra. The title is picked
 * from the channel value, and "channel_sub_category" uses the "cname" extra as its title. The
 * channel, cname and cid values are passed on as fragment arguments. "channel_category" loads
 * SouGouCategoryFragment and every other value loads ChannelBookFragment; the tab's tag is the
 * channel string.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.FragmentTabs;
import com.drabelix.reader.internal.fragment.SouGouCategoryFragment;
import com.drabelix.reader.internal.fragment.ChannelBookFragment;

public class BookSouGouChannelActivity extends BaseActivity implements APActionBar.OnActionBarListener {
    private FragmentTabs tabs;
    private APActionBar actionBar;
    private String channel;
    private String channelName;
    private String categoryId;

    /**
     * Both stats hooks have empty bodies that never call super, so whatever BaseActivity does in
     * them does not run for this screen.
     */
    @Override
    protected final void startPageStats() {
    }

    @Override
    protected final void endPageStats() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_book_baidu_channel"));
        Intent intent = getIntent();
        if(intent != null) {
            channel = intent.getStringExtra("channel");
            channelName = intent.getStringExtra("cname");
            categoryId = intent.getStringExtra("cid");
        }

        // The action bar is set up even without an intent. A missing or unknown channel gives an
        // empty title.
        actionBar = (APActionBar)findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        if("channel_new".equals(channel)) {
            actionBar.setTitle("更新");
        } else if("channel_recommend".equals(channel)) {
            actionBar.setTitle("推荐");
        } else if("channel_rank".equals(channel)) {
            actionBar.setTitle("排行");
        } else if("channel_category".equals(channel)) {
            actionBar.setTitle("分类");
        } else if("channel_sub_category".equals(channel)) {
            actionBar.setTitle(channelName);
        } else {
            actionBar.setTitle("");
        }

        actionBar.setOnActionBarListener(this);
        tabs = (FragmentTabs)findViewById(ResourceUtil.getId(context, "fragment_tabs"));
        tabs.setup(this, getSupportFragmentManager(), ResourceUtil.getId(context, "fragment_tabcontent"));
        Bundle args = new Bundle();
        args.putString("channel", channel);
        args.putString("cname", channelName);
        args.putString("cid",categoryId);
        // The fragment class is chosen from the same channel value that picked the title.
        if("channel_category".equals(channel)) {
            tabs.addTab(channel, SouGouCategoryFragment.class, args);
        } else {
            tabs.addTab(channel, ChannelBookFragment.class, args);
        }

        // The tab was added under the channel string as its tag, so selecting by that same string
        // shows it. This also holds when the channel is null.
        tabs.setCurrentTabByTag(channel);
    }

    /**
     * Empty, because all content comes from the fragment added in onCreate.
     */
    @Override
    public void onResume(boolean init) {
    }

    @Override
    public void onActionUp(APActionBar bar) {
        finish();
    }

    @Override
    public void onAction(APActionBar bar, int position, View view) {
    }
}
