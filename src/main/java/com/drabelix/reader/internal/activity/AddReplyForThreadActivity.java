/*
 * Lets a signed-in user post a reply to the discussion thread named by the "thread_id" extra. An
 * action-bar item opens SelectBookShelfActivity for a result, and the returned books are appended
 * to the reply text one line each. Submitting checks sign-in and non-empty text, sends the request
 * with the activity as listener, and blocks repeat taps through the submitting flag until
 * onAsyncTaskFinish runs. The result is RESULT_OK only when the server answers ret "0"; back and
 * up finish with RESULT_CANCELED.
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

import com.lanlemex.model.APMenu;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.AddDiscussCommentRequest;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;

import java.util.ArrayList;

public class AddReplyForThreadActivity extends BaseActivity implements View.OnClickListener, APActionBar.OnActionBarListener {
    private APActionBar actionBar;

    /**
     * Ties the shelf picker's result back to onActivityResult; results for any other request code
     * are ignored there.
     */
    private static final int REQUEST_SELECT_BOOK = 10001;// 请求选择书架

    private EditText contentInput;
    private Button submitButton;
    /**
     * Guards against double posting between sending the reply and getting the server's answer.
     */
    private boolean submitting;
    private String threadId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_add_reply_for_thread"));

        threadId = getIntent().getStringExtra("thread_id");

        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("我要回复");
        actionBar.setOnActionBarListener(this);

        APMenu apMenu = new APMenu();
        // Item id 1014 is what onAction checks to open the shelf picker, so both places must use
        // the same id.
        apMenu.add(1014, -1, "拷贝书架").showAsText();
        actionBar.setMenu(apMenu);

        contentInput = (EditText) findViewById(ResourceUtil.getId(context, "editor_content"));

        submitButton = (Button) findViewById(ResourceUtil.getId(context, "btn_submit"));
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_SELECT_BOOK == requestCode) {
            if (RESULT_OK == resultCode && data != null) {
                // The picked books are read from the "book_list" extra; a cancelled pick, a
                // missing list or an empty list leaves the text unchanged.
                ArrayList<ShelfBook> shelfList = data.getParcelableArrayListExtra("book_list");
                if (shelfList != null) {
                    if (shelfList.size() > 0) {
                        String content = contentInput.getText().toString();
                        StringBuilder sb = new StringBuilder();
                        // Book lines are appended straight after the existing text with no
                        // separator: text "Hi" plus book A by X and book B without an author
                        // becomes "Hi《A》作者:X\n《B》\n".
                        sb.append(content);
                        for (ShelfBook book : shelfList) {
                            sb.append("《").append(book.getTitle()).append("》");
                            if (!TextUtils.isEmpty(book.getAuthor())) {
                                sb.append("作者:" + book.getAuthor());
                            }
                            sb.append("\n");
                        }
                        content = sb.toString();
                        contentInput.setText(content);
                    }
                }
            }
        }
    }

    @Override
    public void onAction(APActionBar actionBar, int actionItemId, View view) {
        // Only the shelf item is handled; other action ids do nothing.
        if (actionItemId == 1014) {
            Intent intent = new Intent(this, SelectBookShelfActivity.class);
            startActivityForResult(intent, REQUEST_SELECT_BOOK);
        }
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        cancelAndFinish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // cancelAndFinish always returns true, so the back key is consumed here and never
            // reaches the default handling.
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
            // Users who are not signed in go to SignActivity without posting; they must tap submit
            // again afterwards.
            if (!AppHelper.isSignedIn(this)) {
                Intent intent = new Intent(AddReplyForThreadActivity.this, SignActivity.class);
                startActivity(intent);
            } else {
                String text = contentInput.getText().toString();
                // Only zero-length text is rejected; replies made only of spaces are sent.
                if (TextUtils.isEmpty(text)) {
                    APUtil.toast(this, "请输入回复内容", Toast.LENGTH_SHORT);
                    return;
                }

                AddDiscussCommentRequest request = new AddDiscussCommentRequest(this);
                request.setUid(UserInfo.readFromLocal(this).getUid());
                // The thread id from the intent is sent as-is, null if the caller omitted the
                // extra.
                request.setDisscussid(threadId);
                request.setText(text);

                // The activity is the task listener, so the reply lands in onAsyncTaskFinish.
                SimpleJsonTask.from(this, null, this).configAndExecute(
                        request, JsonResponse.class);

                // Set only once the request is started; the empty-text return above leaves it
                // false so the user can fix the input and retry.
                submitting = true;
                showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
            }
        }
    }

    @Override
    public void onAsyncTaskFinish(String key, Object result) {
        // Replies arriving while the screen is finishing are dropped.
        if (!isFinishing()) {
            JsonResponse resp = (JsonResponse) result;
            dismissProgressDialog();
            submitting = false;
            if (resp != null) {
                if ("0".equals(resp.getRet())) {
                    setResult(RESULT_OK);
                    APUtil.toast(this, "回复成功", Toast.LENGTH_SHORT);
                    finish();
                } else {
                    // A failed reply with no message shows a generic unknown-error toast; a null
                    // reply shows a network-error toast.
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
