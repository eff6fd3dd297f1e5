/*
 * Hosts the main screen: four tab fragments (bookshelf, bookstore, forum, user), switched by a
 * radio group of checkable tab views, with the current tab's tag kept in currentTag. switchTab is
 * the one place that moves the tab, notifies the old and new fragments and recolors the labels;
 * onCheckedChanged, onCreate and onNewIntent all go through it. Activity results and the back key
 * go to the current fragment first. On start the activity launches background services, asks the
 * server for a newer client and listens for a broadcast that shows or hides the bottom bar; on the
 * final back press it stops the phone-state service and queues unfinished book downloads.
 */
package com.drabelix.reader.internal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ExitUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APFragment;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.CheckableFrameLayout;
import com.lanlemex.widget.ExtRadioGroup;
import com.lanlemex.widget.FragmentTabs;
import com.baidu.mobads.production.BaiduXAdSDKContext;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.component.DownloadBooksService;
import com.drabelix.reader.internal.component.PhoneStateService;
import com.drabelix.reader.internal.component.UpdateBooksService;
import com.drabelix.reader.internal.component.UpgradeAPKService;
import com.drabelix.reader.internal.download.DownloadRecord;
import com.drabelix.reader.internal.download.DownloadStore;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.fragment.BookshelfFragment;
import com.drabelix.reader.internal.fragment.BookstoreFragment;
import com.drabelix.reader.internal.fragment.ForumFragment;
import com.drabelix.reader.internal.fragment.UserFragment;
import com.drabelix.reader.internal.json.request.ClientUpdateRequest;
import com.drabelix.reader.internal.json.response.ClientUpdateResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.drabelix.reader.internal.task.DownloadBookTask;

import java.util.ArrayList;
import java.util.List;

public class TabHostActivity extends BaseActivity implements ExtRadioGroup.OnCheckedChangeListener {

    /* members */
    private String currentTag;
    /**
     * Consulted on back after the current fragment declines. If exit() returns true the press is
     * consumed there; otherwise the activity shuts down.
     */
    private ExitUtil exitUtil;

    /* UI components */
    private FragmentTabs tabs;
    /**
     * Edge view at the bottom, hidden and shown together with tabGroup.
     */
    View bottomEdgeView;
    ExtRadioGroup tabGroup;
    private CheckableFrameLayout bookshelfTab;
    private CheckableFrameLayout bookstoreTab;
    private CheckableFrameLayout forumTab;
    private CheckableFrameLayout userTab;
    private TextView bookshelfText;
    private TextView bookstoreText;
    private TextView forumText;
    private TextView userText;

    private APPromptDialog updateDialog;

    /* channels or receivers */
    private BroadcastReceiver toggleReceiver = new ToggleTabReceiver(this);

    /* show or hide the bottom tab bar */
    static void updateTabBottomVisibility(TabHostActivity activity) {
        // Reads the flag from AppHolder on each call, so the broadcast needs to carry no data. The
        // tab group and its edge view are hidden or shown together.
        if (AppHolder.getInstance(activity.context).isTabBottomHidden()) {
            activity.tabGroup.setVisibility(View.GONE);
            activity.bottomEdgeView.setVisibility(View.GONE);
        } else {
            activity.tabGroup.setVisibility(View.VISIBLE);
            activity.bottomEdgeView.setVisibility(View.VISIBLE);
        }
    }

    static void startUpgradeService(TabHostActivity activity, String url) {
        // The download address travels as the "url" extra.
        Intent intent = new Intent(activity, UpgradeAPKService.class);
        intent.putExtra("url", url);
        activity.startService(intent);
    }

    private void switchTab(final String tag) {
        // Kept so the fragment being left can still be found and notified after currentTag
        // changes.
        String beforeTag = currentTag;
        // An unknown or null tag, which onCheckedChanged passes when no tab is checked, leaves
        // currentTag and the shown tab unchanged. onCreate's first call always passes a known tag,
        // so currentTag is non-null by the comparison below.
        if ("tag_bookshelf".equals(tag)) {
            currentTag = tag;
            bookshelfTab.setChecked(true);
            tabs.setCurrentTabByTag(tag);
        } else if ("tag_bookstore".equals(tag)) {
            currentTag = tag;
            bookstoreTab.setChecked(true);
            tabs.setCurrentTabByTag(tag);
        } else if ("tag_forum".equals(tag)) {
            currentTag = tag;
            forumTab.setChecked(true);
            tabs.setCurrentTabByTag(tag);
        } else if ("tag_user".equals(tag)) {
            currentTag = tag;
            userTab.setChecked(true);
            tabs.setCurrentTabByTag(tag);
        }

        /* process before&current return */
        if (!currentTag.equals(beforeTag)) {
            // The tab being left and the tab being entered both receive the new tag, and only when
            // the tab actually changed; reselecting the current tab notifies no fragment.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(beforeTag);
            if (null != fragment && fragment instanceof APFragment) {
                ((APFragment) fragment).handleTabChanged(currentTag);
            }

            fragment = getSupportFragmentManager().findFragmentByTag(currentTag);
            if (null != fragment && fragment instanceof APFragment) {
                ((APFragment) fragment).handleTabChanged(currentTag);
            }
        }

        /* reset */
        // Every label is reset to gray first, so only the current tab keeps the action bar color.
        bookshelfText.setTextColor(0xFF4D4D4D);
        bookstoreText.setTextColor(0xFF4D4D4D);
        forumText.setTextColor(0xFF4D4D4D);
        userText.setTextColor(0xFF4D4D4D);

        if ("tag_bookshelf".equals(currentTag)) {
            bookshelfText.setTextColor(getResources().getColor(ResourceUtil.getColorId(context, "bg_actionbar")));
        } else if ("tag_bookstore".equals(currentTag)) {
            bookstoreText.setTextColor(getResources().getColor(ResourceUtil.getColorId(context, "bg_actionbar")));
        } else if ("tag_forum".equals(currentTag)) {
            forumText.setTextColor(getResources().getColor(ResourceUtil.getColorId(context, "bg_actionbar")));
        } else if ("tag_user".equals(currentTag)) {
            userText.setTextColor(getResources().getColor(ResourceUtil.getColorId(context, "bg_actionbar")));
        }
    }

    /* handle waiting download records */
    private void downloadPendingBooks() {
        // Runs on the last back press: each unfinished book download is marked requested and
        // saved, then the whole batch goes to DownloadBooksService in one intent.
        ArrayList<ShelfBook> bookList = new ArrayList<ShelfBook>();

        /* find download book records with no finish flag */
        DownloadStore store = AppHolder.getInstance(this).getTaskManager();
        // Every record of this type must be a DownloadBookTask, or the cast fails.
        List<DownloadRecord> records = store.getTasks("type_download_book");
        DownloadBookTask record;
        for (int i = 0; i < records.size(); i++) {
            record = (DownloadBookTask) records.get(i);
            if (!record.isFinished()) {
                /* request not finished download record */
                record.markRequested();
                // Records are marked requested and stored even when auto-download is off; in that
                // case no service is started for them.
                store.updateRecord(record);
                bookList.add(record.book);
            }
        }

        /* check book request size */
        if (bookList.size() > 0 && AppHelper.isAutoDownloadEnabled(this)) {
            // Started only when there is at least one book and auto-download is on; SplashActivity
            // stops this service on the next launch.
            Intent intent = new Intent(this, DownloadBooksService.class);
            intent.putParcelableArrayListExtra("book_list", bookList);
            startService(intent);
        }
    }

    @Override
    public void finish() {
        AppHolder.release();
        super.finish();
    }

    /* base override */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_tab_host"));

        exitUtil = ExitUtil.fromContext(this);

        tabs = (FragmentTabs) findViewById(ResourceUtil.getId(context, "fragment_tabs"));
        bottomEdgeView = findViewById(ResourceUtil.getId(context, "view_edge_effect_bottom"));
        tabGroup = (ExtRadioGroup) findViewById(ResourceUtil.getId(context, "tab_group"));
        bookshelfTab = (CheckableFrameLayout) findViewById(ResourceUtil.getId(context, "tab_bookshelf"));
        bookstoreTab = (CheckableFrameLayout) findViewById(ResourceUtil.getId(context, "tab_bookstore"));
        forumTab = (CheckableFrameLayout) findViewById(ResourceUtil.getId(context, "tab_forum"));
        userTab = (CheckableFrameLayout) findViewById(ResourceUtil.getId(context, "tab_user"));
        bookshelfText = (TextView) findViewById(ResourceUtil.getId(context, "text_bookshelf"));
        bookstoreText = (TextView) findViewById(ResourceUtil.getId(context, "text_bookstore"));
        forumText = (TextView) findViewById(ResourceUtil.getId(context, "text_forum"));
        userText = (TextView) findViewById(ResourceUtil.getId(context, "text_user"));

        // setup must come before addTab; each tab gets its own empty Bundle.
        tabs.setup(this, getSupportFragmentManager(), ResourceUtil.getId(context, "fragment_tabcontent"));
        Bundle args = new Bundle();
        tabs.addTab("tag_bookshelf", BookshelfFragment.class, args);
        args = new Bundle();
        tabs.addTab("tag_bookstore", BookstoreFragment.class, args);
        args = new Bundle();
        tabs.addTab("tag_forum", ForumFragment.class, args);
        args = new Bundle();
        tabs.addTab("tag_user", UserFragment.class, args);
        tabGroup.setOnCheckedChangeListener(this);

        /* show different tabs according to intent extras */
        String todo = getIntent().getStringExtra("todo");
        if ("todo_book_shelf".equals(todo) || "todo_start_bookshelf".equals(todo)) {
            switchTab("tag_bookshelf");
        } else {
            switchTab("tag_bookstore");
        }

        /* start service for record user information for statistics */
        startService(new Intent(this, PhoneStateService.class));

        /* determine for launch update books service */
        if (AppHelper.isAutoUpdateEnabled(this)) {
            Intent intent = new Intent(this, UpdateBooksService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        }

        /* request upgrade */
        ClientUpdateRequest upgradeRequest = new ClientUpdateRequest(this);
        // The request carries the installed version name and the device model; the reply comes
        // back through onAsyncTaskFinish under the name "upgrade".
        upgradeRequest.setVid(APUtil.getVersionName(this));
        upgradeRequest.setModel(Build.MODEL);
        SimpleJsonTask.from(this, "upgrade", this).configAndExecute(upgradeRequest, ClientUpdateResponse.class);

        /* register broadcast listener for toggling tab bars */
        IntentFilter filter = new IntentFilter("com.drabelix.action.broadcast_toggle_tab_bottom");
        // Registered here and unregistered in onDestroy; each broadcast re-reads the hide flag
        // through updateTabBottomVisibility.
        registerReceiver(toggleReceiver, filter);
    }

    @Override
    public void onAsyncTaskFinish(String name, Object response) {
        // A reply that arrives while the activity is finishing is dropped, so no dialog opens on a
        // closing window.
        if (!isFinishing()) {
            if ("upgrade".equals(name)) {
                ClientUpdateResponse upgradeResponse = (ClientUpdateResponse) response;
                if (null != upgradeResponse && "0".equals(upgradeResponse.getRet())) {
                    /* check update url */
                    final String url = upgradeResponse.getDownloadurl();
                    // Any difference between the installed and server version names triggers the
                    // prompt, not only a newer server version. For example, installed "1.2" with
                    // server "1.3" or "1.1" shows it, while equal names or an empty url do not.
                    if (!APUtil.getVersionName(this).equals(upgradeResponse.getVid()) && !TextUtils.isEmpty(url)) {
                        // The left button starts UpgradeAPKService with the url and dismisses the
                        // prompt; the right button only dismisses it.
                        updateDialog = APPromptDialog.Builder.from(this)
                                .setMsg(upgradeResponse.getDescription())
                                .setLeftButton("立即更新", new UpgradeConfirmListener(this, url))
                                .setRightButton("以后再说", new UpgradeCancelListener(this))
                                .create();

                        updateDialog.show();
                    }
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(ExtRadioGroup group, int checkedId) {
        // The checked tab is read back from the views rather than from checkedId, testing
        // bookshelf, bookstore, forum and user in that order. If none is checked, the tag stays
        // null and switchTab changes nothing but the label colors. Exceptions are logged instead
        // of escaping the listener.
        try {
            String tag = null;
            if (bookshelfTab.isChecked()) {
                tag = "tag_bookshelf";
            } else if (bookstoreTab.isChecked()) {
                tag = "tag_bookstore";
            } else if (forumTab.isChecked()) {
                tag = "tag_forum";
            } else if (userTab.isChecked()) {
                tag = "tag_user";
            }

            switchTab(tag);
        } catch (Exception e) {
            LogUtil.x(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /* this is forward action result */
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentTag);
        // Results go to the fragment of the current tab, found by its tag.
        if (null != fragment && fragment instanceof APFragment) {
            ((APFragment) fragment).handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is offered first to the current tab's fragment, then to exitUtil. Only when both
        // decline does the activity stop the phone-state service, queue pending downloads and
        // finish.
        boolean handled = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentTag);
            if (null != fragment && fragment instanceof APFragment) {
                handled = ((APFragment) fragment).handleBack();
            }

            // The assignment inside the condition stores the result of exit(), so a true result is
            // returned as handled without closing.
            if (!handled && !(handled = exitUtil.exit())) {
                handled = true;
                /* 停止手机状态监听后台服务 */
                stopService(new Intent(this, PhoneStateService.class));
                /* 启动书籍下载任务 */
                downloadPendingBooks();
                finish();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        // A failure in any step is logged and skips the later steps in the block, but
        // super.onDestroy still runs.
        try {
            unregisterReceiver(toggleReceiver);
            AppHolder.release();

            BaiduXAdSDKContext.exit();
        } catch (Exception e) {
            LogUtil.x(e);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (null != intent && "todo_start_bookshelf".equals(intent.getStringExtra("todo"))) {
            switchTab("tag_bookshelf");
        }
    }

    /* tab bar shown or hidden as AppHolder's flag says */
    static final class ToggleTabReceiver extends BroadcastReceiver {
        private final TabHostActivity activity;

        ToggleTabReceiver(TabHostActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are ignored; visibility comes from AppHolder.
            updateTabBottomVisibility(activity);
        }
    }

    static final class UpgradeConfirmListener extends APPromptDialog.OnDialogClickListener {
        private final TabHostActivity activity;
        private final String url;

        UpgradeConfirmListener(TabHostActivity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            // dialog is not declared in this class and is dismissed after the upgrade service
            // starts.
            startUpgradeService(activity, url);
            dialog.dismiss();
        }
    }

    static final class UpgradeCancelListener extends APPromptDialog.OnDialogClickListener {
        UpgradeCancelListener(TabHostActivity activity) {
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }
}
