/*
 * Lets a signed-in user write a review for one book, whose id comes from the "book_id" extra, and
 * posts it to the server as an async JSON request. A submit tap checks sign-in and non-empty text,
 * sends the request with the activity itself as listener, and sets a submitting flag that blocks
 * further taps until onAsyncTaskFinish runs. The screen finishes with RESULT_OK only when the
 * server returns ret "0"; back and up always finish with RESULT_CANCELED.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.AddBookReviewRequest;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;

/**
 * 发表对某本书的评论
 */
public class AddCommentForBookActivity extends BaseActivity implements View.OnClickListener, APActionBar.OnActionBarListener {
    private APActionBar actionBar;
    private EditText contentInput;
    private Button submitButton;
    /**
     * True from send until the reply arrives; while it is set, submit taps are ignored so the
     * review is not posted twice.
     */
    private boolean submitting;
    private String bookId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_add_comment_for_book"));

        // getStringExtra yields null when the caller omits the extra, and that value is sent as
        // the book id as-is.
        bookId = getIntent().getStringExtra("book_id");

        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("发表评论");
        actionBar.setOnActionBarListener(this);

        contentInput = (EditText) findViewById(ResourceUtil.getId(context, "editor_content"));

        submitButton = (Button) findViewById(ResourceUtil.getId(context, "btn_submit"));
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onAction(APActionBar actionBar, int actionItemId, View view) {
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        cancelAndFinish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // cancelAndFinish always returns true, so the back key never falls through to the
            // default handling below.
            handle = cancelAndFinish();
        }

        if (!handle) {
            handle = super.onKeyDown(keyCode, event);
        }
        return handle;
    }

    private boolean cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (submitButton == v && !submitting) {
            // Users who are not signed in go to SignActivity and nothing is posted; they must tap
            // submit again after signing in.
            if (!AppHelper.isSignedIn(this)) {
                Intent intent = new Intent(AddCommentForBookActivity.this, SignActivity.class);
                startActivity(intent);
            } else {
                String subject = contentInput.getText().toString();
                // Only a zero-length entry is rejected; text made only of spaces is still sent.
                if (TextUtils.isEmpty(subject)) {
                    APUtil.toast(this, "请输入评论内容", Toast.LENGTH_SHORT);
                    return;
                }

                AddBookReviewRequest request = new AddBookReviewRequest(this);
                request.setBookid(bookId);
                request.setUid(UserInfo.readFromLocal(this).getUid());
                request.setText(subject);

                // The activity is passed as the task listener, so the reply arrives in
                // onAsyncTaskFinish below.
                SimpleJsonTask.from(this, null, this).configAndExecute(
                        request, JsonResponse.class);

                // Set after the task is started; onAsyncTaskFinish clears it together with the
                // progress dialog.
                submitting = true;
                showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
            }
        }
    }

    @Override
    public void onAsyncTaskFinish(String key, Object result) {
        // A reply that arrives after the screen started finishing is ignored.
        if (!isFinishing()) {
            JsonResponse resp = (JsonResponse) result;
            dismissProgressDialog();
            submitting = false;
            if (resp != null) {
                if ("0".equals(resp.getRet())) {
                    setResult(RESULT_OK);
                    APUtil.toast(this, "发表评论成功", Toast.LENGTH_SHORT);
                    finish();
                } else {
                    // A failed reply without a message falls back to a generic unknown-error
                    // toast, while a null reply is reported as a network error.
                    String msg = resp.getMsg();
                    if (TextUtils.isEmpty(msg)) {
                        msg = "未知错误";
                    }
                    APUtil.toast(this, msg, Toast.LENGTH_SHORT);
                }
            } else {
                APUtil.toast(this, "网络错误", Toast.LENGTH_SHORT);
            }
        }
    }
}
