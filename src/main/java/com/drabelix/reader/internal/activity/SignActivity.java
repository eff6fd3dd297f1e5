package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APFragment;
import com.drabelix.reader.internal.fragment.AuthFragment;
import com.drabelix.reader.internal.fragment.ModifyUserInfoFragment;
import com.drabelix.reader.internal.fragment.SignInFragment;
import com.drabelix.reader.internal.fragment.SignUpFragment;

/**
 * 登录注册面板.
 */
public class SignActivity extends BaseActivity {

    /* members */
    private String currentTag;

    @Override
    protected final void startPageStats() {
    }

    @Override
    protected final void endPageStats() {
    }

    /* custom callbacks */
    public final void showFragment(String tag) {
        /* prepare */
        AuthFragment fragment = null;
        // currentTag is updated only for the three known tags; onKeyDown reads it to decide where
        // back leads.
        if ("tag_sign_in".equals(tag)) {
            currentTag = tag;
            fragment = new SignInFragment();
        } else if ("tag_sign_up".equals(tag)) {
            currentTag = tag;
            fragment = new SignUpFragment();
        } else if ("tag_modify_user_info".equals(tag)) {
            currentTag = tag;
            fragment = new ModifyUserInfoFragment();
        }

        /* process filled fragment */
        getSupportFragmentManager().beginTransaction().replace(ResourceUtil.getId(context, "container"), fragment).commit();
    }

    /* base override */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_sign"));

        /* determine for logged in to show different fragment */
        if ("todo_modify_user_info".equals(getIntent().getStringExtra("todo"))) {
            showFragment("tag_modify_user_info");
        } else {
            showFragment("tag_sign_in");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /* this is forward action result */
        Fragment fragment = getSupportFragmentManager().findFragmentById(ResourceUtil.getId(context, "container"));
        // The fragment is looked up by container id, so the result reaches the screen currently
        // shown, and only when that screen extends APFragment.
        if (null != fragment && fragment instanceof APFragment) {
            ((APFragment) fragment).handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back from sign-up returns to sign-in instead of leaving; from sign-in or user-info
            // the activity closes with RESULT_CANCELED. Both paths report the key as handled.
            if ("tag_sign_up".equals(currentTag)) {
                showFragment("tag_sign_in");
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
