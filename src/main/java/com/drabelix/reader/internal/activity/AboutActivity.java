/*
 * Shows the about screen: the app version, a list of service groups that each offer to copy their
 * text to the clipboard, a site link opened in WebActivity, and a row that asks the server for a
 * newer client. Taps are handled by small static listener classes that hold the activity and call
 * its static helpers, so each action flows from listener to helper to a dialog or a request. The
 * version check runs as an async JSON task whose result comes back through
 * AboutUpdateCheckListener to onUpdateChecked, which may show an update prompt that starts
 * UpgradeAPKService. The update and copy prompts share one dialog field, and each new prompt
 * replaces the reference.
 */
package com.drabelix.reader.internal.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.task.APAsyncTask.OnAsyncTaskListener;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APPromptDialog;
import com.drabelix.reader.internal.component.UpgradeAPKService;
import com.drabelix.reader.internal.json.request.ClientUpdateRequest;
import com.drabelix.reader.internal.json.response.ClientUpdateResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.drabelix.reader.internal.util.LinkTextBuilder;

public class AboutActivity extends BaseActivity implements APActionBar.OnActionBarListener {
    /**
     * Holds whichever prompt was shown last, the update prompt or the copy prompt; the static
     * helpers write it, while the listeners close prompts through the dialog reference of their
     * own base class.
     */
    APPromptDialog dialog;
    private APActionBar actionBar;
    private TextView versionText;
    private TextView qqText;
    private LinearLayout checkUpdateLayout;
    /**
     * Its displayed text doubles as the address that AboutHostClickListener opens, so the layout
     * text must be a usable URL.
     */
    TextView hostText;//网站查看,

    @Override
    public void onAction(APActionBar actionBar, int actionItemId, View view) {
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are resolved by name through ResourceUtil, so every name used here
        // must match a resource name.
        setContentView(ResourceUtil.getLayoutId(context, "activity_about"));

        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("关于");
        actionBar.setOnActionBarListener(this);

        versionText = (TextView) findViewById(ResourceUtil.getId(context, "text_version"));
        qqText = (TextView) findViewById(ResourceUtil.getId(context, "text_qq"));
        hostText = (TextView) findViewById(ResourceUtil.getId(context, "text_host"));
        checkUpdateLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_check_new_version"));

        versionText.setText("版本:　v" + APUtil.getVersionName(this));
        // setFlags replaces the paint's whole flag set with underline alone, rather than adding
        // underline to the flags already set.
        qqText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Must run after qqText is looked up, since it fills that view with the clickable group
        // list.
        setupServiceLinks();

        // Same underline treatment as the service-group text.
        hostText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        hostText.setOnClickListener(new AboutHostClickListener(this));

        checkUpdateLayout.setOnClickListener(new AboutCheckVersionClickListener(this));
    }

    private void setupServiceLinks() {
        // The string resource holds group names separated by plain commas; each piece becomes its
        // own link.
        String qqServGroups = getString(ResourceUtil.getStringId(context, "qq_service"));// ,分割
        // split drops trailing empty pieces, so "A,B," yields two groups, but an empty middle
        // piece as in "A,,B" stays in the array and becomes an empty link.
        String[] servGroups = qqServGroups.split(",");
        if (servGroups != null && servGroups.length > 0) {
            LinkTextBuilder builder = LinkTextBuilder.create();

            for (int i = 0; i < servGroups.length; i++) {
                builder.append(servGroups[i]).setClickListener(new AboutQqGroupClickListener(this, servGroups[i]));
                // The separator is appended as its own piece with no listener attached, so "A,B"
                // renders as "A, B" where only A and B open the copy prompt.
                if (i < servGroups.length - 1) {
                    builder.append(", ");
                }
            }

            SpannableString ss = builder.build();
            qqText.setText(ss);
            // LinkMovementMethod passes taps on the link spans to their click handlers; without it
            // the text shows but taps do nothing.
            qqText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    // 版本检查结果: 有新版本且有下载地址时弹框提示更新
    static void onUpdateChecked(AboutActivity activity, ClientUpdateResponse response) {
        // Dismissed first on every path, because checkNewVersion showed it before the request
        // started.
        activity.dismissProgressDialog();
        if (response != null) {
            // Only ret "0" counts as a successful reply; any other value reports the server's
            // message.
            if ("0".equals(response.getRet())) {
                String downloadUrl = response.getDownloadurl();
                // Versions are compared by exact string equality, not by order: with "1.2"
                // installed, a reply vid of "1.2" gives the up-to-date toast, while "1.3" or any
                // other differing text with a non-empty download URL opens the prompt. A differing
                // vid with no URL also ends in the up-to-date toast.
                if (!APUtil.getVersionName(activity.context).equals(response.getVid()) && !TextUtils.isEmpty(downloadUrl)) {
                    activity.dialog = APPromptDialog.Builder.from(activity.context).setMsg(response.getDescription())
                            .setLeftButton("立即更新", new AboutUpdateNowListener(activity, downloadUrl))
                            .setRightButton("以后再说", new AboutUpdateLaterListener(activity)).create();
                    activity.dialog.show();
                } else {
                    APUtil.toast(activity.context, "已经是最新版本", Toast.LENGTH_SHORT);
                }
            } else {
                // Falls back to the generic network-error string when the failed reply carries no
                // message.
                String msg = response.getMsg();
                if (TextUtils.isEmpty(msg)) {
                    msg = activity.getString(ResourceUtil.getStringId(activity.context, "net_error"));
                }
                APUtil.toast(activity.context, msg, Toast.LENGTH_SHORT);
            }
        } else {
            // A null result is reported as a network error.
            APUtil.toast(activity.context, activity.getString(ResourceUtil.getStringId(activity.context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Asks before copying; the text is carried by AboutCopyConfirmListener and written only if the
     * user confirms.
     */
    static void showCopyDialog(AboutActivity activity, String text) {
        activity.dialog = APPromptDialog.Builder.from(activity).setMsg("是否复制到粘贴板?")
                .setLeftButton("确定", new AboutCopyConfirmListener(activity, text))
                .setRightButton("取消", new AboutCopyCancelListener(activity))
                .create();
        activity.dialog.show();
    }

    static void checkNewVersion(AboutActivity activity) {
        // Shown before the task starts; within this class only onUpdateChecked closes it.
        activity.showProgressDialog(activity.getString(ResourceUtil.getStringId(activity.context, "net_loading")));
        ClientUpdateRequest request = new ClientUpdateRequest(activity.context);
        // Sends the installed version name, the same value onUpdateChecked later compares with the
        // reply's vid.
        request.setVid(APUtil.getVersionName(activity.context));
        request.setModel(Build.MODEL);
        // The reply is parsed into ClientUpdateResponse and delivered to AboutUpdateCheckListener,
        // which forwards it to onUpdateChecked.
        SimpleJsonTask.from(activity.context, "", new AboutUpdateCheckListener(activity))
                .configAndExecute(request, ClientUpdateResponse.class);
    }

    /**
     * The text-package ClipboardManager's setText replaces the clipboard contents with plain text.
     */
    static void copyToClipboard(AboutActivity activity, String text) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
    }

    static void startUpgradeService(AboutActivity activity, String url) {
        Intent intent = new Intent(activity.context, UpgradeAPKService.class);
        // The download URL goes to UpgradeAPKService under the "url" extra; as a started service
        // it can keep running after this screen closes.
        intent.putExtra("url", url);
        activity.startService(intent);
    }

    /**
     * Opens the site named by the link text in the in-app browser.
     */
    static class AboutHostClickListener implements View.OnClickListener {
        private final AboutActivity activity;

        AboutHostClickListener(AboutActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, WebActivity.class);
            // The label's current text is passed as-is under the "url" extra, so changing the
            // label changes the page opened.
            intent.putExtra("url", activity.hostText.getText().toString());
            activity.startActivity(intent);
        }
    }

    static class AboutCheckVersionClickListener implements View.OnClickListener {
        private final AboutActivity activity;

        AboutCheckVersionClickListener(AboutActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            checkNewVersion(activity);
        }
    }

    /**
     * Each instance is bound to one group name from setupServiceLinks, so a tap offers to copy
     * only that group's text.
     */
    static class AboutQqGroupClickListener implements View.OnClickListener {
        private final AboutActivity activity;
        private final String group;

        AboutQqGroupClickListener(AboutActivity activity, String group) {
            this.activity = activity;
            this.group = group;
        }

        @Override
        public void onClick(View v) {
            showCopyDialog(activity, group);
        }
    }

    static class AboutUpdateCheckListener implements OnAsyncTaskListener {
        private final AboutActivity activity;

        AboutUpdateCheckListener(AboutActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAsyncTaskFinish(String name, Object result) {
            // Drops the reply if the activity is already finishing, so no toast or prompt is
            // raised on a closing screen.
            if (!activity.isFinishing()) {
                onUpdateChecked(activity, (ClientUpdateResponse) result);
            }
        }
    }

    /**
     * Dismisses the prompt, then starts the download service with the URL captured when the prompt
     * was built.
     */
    static class AboutUpdateNowListener extends APPromptDialog.OnDialogClickListener {
        private final AboutActivity activity;
        private final String url;

        AboutUpdateNowListener(AboutActivity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            // In this static class `dialog` resolves to the listener base class's own reference,
            // not the activity's field, since there is no outer instance.
            dialog.dismiss();
            startUpgradeService(activity, url);
        }
    }

    static class AboutUpdateLaterListener extends APPromptDialog.OnDialogClickListener {
        AboutUpdateLaterListener(AboutActivity activity) {
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }

    /**
     * Captures the text when the prompt is built, so the copied value is the group that was tapped
     * even if later prompts replace the activity's dialog field.
     */
    static class AboutCopyConfirmListener extends APPromptDialog.OnDialogClickListener {
        private final AboutActivity activity;
        private final String text;

        AboutCopyConfirmListener(AboutActivity activity, String text) {
            this.activity = activity;
            this.text = text;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            copyToClipboard(activity, text);
        }
    }

    /** Closes the copy prompt like the update prompt. */
    static class AboutCopyCancelListener extends AboutUpdateLaterListener {
        AboutCopyCancelListener(AboutActivity activity) {
            super(activity);
        }
    }
}
