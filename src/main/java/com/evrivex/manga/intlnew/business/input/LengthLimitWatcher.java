/*
 * TextWatcher that keeps an EditText at most maxLength characters, cutting before a partial
 * bracketed token such as an emoji code. It shows an over-length message as a toast or in an
 * optional error TextView. Under the limit, it turns the text into emoji spans when the changed
 * part contains emoji codes. It can also enable a button only while the text is non-empty. All the
 * work happens in onTextChanged.
 */
package com.evrivex.manga.intlnew.business.input;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.util.TextFadeHelper;
import com.evrivex.manga.intlnew.business.util.ToastUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LengthLimitWatcher implements TextWatcher {

	private Context context;
	private EditText editText;
	private int maxLength, length;
	private TextView button;
	private boolean updateButton;
	private TextView errorView;

	private String lastText = "";

	public LengthLimitWatcher(Context context, EditText editText, int maxLength) {
		this.context = context;
		this.editText = editText;
		this.maxLength = maxLength;
	}
	
	public LengthLimitWatcher(Context context, EditText editText, int maxLength, TextView button, boolean updateButton) {
		this.context = context;
		this.editText = editText;
		this.maxLength = maxLength;
		this.updateButton = updateButton;
		this.button = button;
	}
	
	public LengthLimitWatcher(Context context, EditText editText, int maxLength, TextView errorView) {
		this.context = context;
		this.editText = editText;
		this.maxLength = maxLength;
		this.errorView = errorView;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		StringBuffer sb = new StringBuffer(s);
		// The setText calls below re-enter this method; comparing with lastText ends that loop
		// once the content stops changing, for example after the emoji span pass.
		if (!lastText.equals(sb.toString())) {
			int selStart = editText.getSelectionStart();
			lastText = sb.toString();
			
			if(button!= null && updateButton){
				updateButtonState(sb.toString(), button);
			}
			
			length = sb.toString().length();
			if (length > maxLength) {
				String textFinal = sb.toString().substring(0, maxLength);
				// These are the last five characters kept, so maxLength must be at least 5 or this
				// substring throws.
				String matchText = textFinal.substring(maxLength-5, maxLength);
				Pattern p = Pattern.compile("\\[[^\\]]+\\]");
				Matcher m = p.matcher(matchText);
				if(m.matches()){ //exactly match
					editText.setText(textFinal);
					editText.setSelection(textFinal.length());
				}else{// not match
					// Example: maxLength 10 and "abcdefg[smile]" give "abcdefg[sm" and a last five
					// of "fg[sm". idx is 2, so the text is cut to 10-(5-2)=7 characters,
					// "abcdefg".
					int idx = matchText.indexOf("[");
					if(idx >= 0){
						textFinal = sb.toString().substring(0, maxLength-(5 - idx));
						editText.setText(textFinal);
						editText.setSelection(textFinal.length());
					}else{
						editText.setText(textFinal);
						editText.setSelection(textFinal.length());
					}
				}
				if(errorView == null){
					ToastUtils.showLongToast(context, context.getString(R.string.biginput, maxLength));
				}else{
					errorView.setText(context.getString(R.string.biginput, maxLength));
					TextFadeHelper.flashText(context, errorView);
				}
			} else {
				// This is the text from the start of the change onward. Only when it holds an
				// emoji code is the whole text turned into spans, and the cursor is then put back
				// where it was before.
				String ins = sb.toString().substring(start);
				if (EmojiManager.getInstance().containsEmoji(context, ins.toString())) {
					SpannableString emojiText =  EmojiManager.getInstance().toSpannable(context, sb.toString());
					editText.setText(emojiText);
					editText.setSelection(selStart);
				}
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}
	
	public void updateButtonState(String content, TextView button) {
		if (TextUtils.isEmpty(content)) {
			button.setBackgroundResource(R.drawable.button_shape_noborder_grey_normal);
			button.setClickable(false);
			button.setEnabled(false);
		} else {
			button.setBackgroundResource(R.drawable.button_shape_noborder_orange);
			button.setClickable(true);
			button.setEnabled(true);
		}
	}

}
