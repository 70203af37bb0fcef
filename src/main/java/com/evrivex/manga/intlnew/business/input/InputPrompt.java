/*
 * Shows a validation result as an EditText's right-hand drawable. An empty prompt means valid,
 * giving the OK icon, or no icon when the field is empty. A non-empty prompt shows the warning
 * icon plus the message as a toast or in the given TextView. The "prompt" tag set here is what
 * lets ClearTouchListener replay the message when the icon is tapped.
 */
package com.evrivex.manga.intlnew.business.input;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.util.TextFadeHelper;
import com.evrivex.manga.intlnew.business.util.ToastUtils;

public class InputPrompt {
	
	public static void showPrompt(Context context, EditText editText, String prompt) {
		showPrompt(context, editText, prompt, null);
	}
	
	public static void showPrompt(Context context, EditText editText, String prompt, TextView promptView) {
		if (TextUtils.isEmpty(prompt)) {
			// When the field is empty, the tag is left unchanged.
			if (TextUtils.isEmpty(editText.getText())) {
				editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			} else {
				editText.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.txt_ok), null);
				editText.setTag("prompt_ok");
			}
		} else {
			editText.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.txt_prompt), null);
			if(promptView==null){
				ToastUtils.showVerificationToast(context, prompt);
			}else{
				promptView.setText(prompt);
				TextFadeHelper.flashText(context, promptView);
			}
			editText.setTag("prompt");
		}
	}
}
