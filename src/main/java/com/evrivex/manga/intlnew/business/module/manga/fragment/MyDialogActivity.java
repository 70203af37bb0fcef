/*
 * Screen for writing a comment on a book, opened with the book name and language as extras. Post
 * checks that the trimmed text isn't empty, disables the post button, shows a blocking loading
 * dialog and sends the comment through CommentApi. On success it sets result code 2 and closes
 * with a slide-down transition; on error it shows a toast and stays open.
 */
package com.evrivex.manga.intlnew.business.module.manga.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.input.LengthLimitWatcher;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.usertools.comment.CommentApi;
import com.evrivex.manga.intlnew.usertools.comment.CommentCallback;
import com.evrivex.manga.intlnew.usertools.common.to.CommentJsonTO;

public class MyDialogActivity extends Activity implements View.OnClickListener {
    private EditText commentEditText;
    private ImageView postBackButton;
    private TextView postButton;
    private Dialog loadingDialog = null;
    private String bookName;
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detailcomment_dialog);
        commentEditText = (EditText) findViewById(R.id.detailCommentDialogEditText);
        postBackButton = (ImageView) findViewById(R.id.detailCommentPostBack);
        postButton = (TextView) findViewById(R.id.detailCommentPostHttp);

        bookName = getIntent().getStringExtra("bookName");
        // The language extra is read under the key "lanuage", so callers must put it under that
        // exact key.
        language = getIntent().getStringExtra("lanuage");

        postBackButton.setOnClickListener(this);
        postButton.setOnClickListener(this);

        commentEditText.addTextChangedListener(new LengthLimitWatcher(this, commentEditText, ExtraKeys.DELAY_ONE_SECOND_MS));
    }

    /**
     * super is never called, so Activity's default key-down handling is skipped; the back image is
     * the close path this class handles.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.detailCommentPostBack:
                ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
                finishActivity();
                break;
            case R.id.detailCommentPostHttp:
                String comment = commentEditText.getText().toString().trim();
                // The text is trimmed first, so whitespace-only input counts as empty and shows a
                // toast without sending anything.
                if (TextUtils.isEmpty(comment)) {
                    ToastUtils.showLongToastRes(this, R.string.CommentNoEdit);
                } else {
                    // The button stays unclickable until a callback re-enables it, which blocks
                    // duplicate posts.
                    postButton.setClickable(false);
                    addComment(comment);
                }
                break;
            default:
                break;
        }
    }

    private void addComment(String comment) {
        loadingDialog = new Dialog(this, R.style.dialog);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.show();
        // The loading dialog can't be cancelled, so it stays up until a callback dismisses it.
        loadingDialog.setCancelable(false);

        CommentApi.getInstance().addComment(this, comment, bookName,language,commentCallback);
    }

    public void finishActivity() {
        finish();
        overridePendingTransition(R.anim.push_static, R.anim.push_bottom_out);
    }

    private CommentCallback commentCallback = new CommentCallback() {
        @Override
        public void onSuccess(CommentJsonTO resTO) {
            postButton.setClickable(true);
            loadingDialog.dismiss();
            Intent intent=new Intent();
            // Result code 2 with an empty intent tells the caller that a comment was posted.
            MyDialogActivity.this.setResult(2, intent);
            finishActivity();
        }

        @Override
        public void onError(Exception e) {
            // On error the button is re-enabled and the screen stays open, so the same text can be
            // sent again.
            postButton.setClickable(true);
            ToastUtils.showLongToastRes(MyDialogActivity.this, R.string.default_txt);
            loadingDialog.dismiss();
        }
    };
}
