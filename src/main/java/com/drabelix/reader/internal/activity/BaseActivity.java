/*
 * Sets up the shared context field and logs each onCreate, onPause and onResume with the
 * subclass's simple name. Page statistics start in onResume and end in onPause through the
 * overridable startPageStats and endPageStats, so a subclass can override both to opt out.
 */
package com.drabelix.reader.internal.activity;

import android.content.Context;
import android.os.Bundle;

import com.lanlemex.util.LogUtil;
import com.lanlemex.widget.APActivity;
import com.drabelix.reader.internal.util.PageStats;

public class BaseActivity extends APActivity {
    protected Context context;

    protected void startPageStats() {
        PageStats.getInstance().onPageStart(this, this);
    }

    protected void endPageStats() {
        PageStats.getInstance().onPageEnd(this, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so subclasses may use context only once their call to
        // super.onCreate has returned.
        context = this;
        LogUtil.i(getClass().getSimpleName() + " onCreate");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.i(getClass().getSimpleName() + " onPause");
        endPageStats();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.i(getClass().getSimpleName() + " onResume");
        startPageStats();
    }
}
