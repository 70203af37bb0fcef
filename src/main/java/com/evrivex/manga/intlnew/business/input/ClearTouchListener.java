/*
 * Touch listener for an EditText that treats an ACTION_UP in the right-hand icon strip as a tap on
 * the icon and acts on the field's tag. With "clear" it empties non-empty text; with "prompt" it
 * replays the stored message as a toast or in the optional TextView. Only the clear path consumes
 * the event; every other path returns false, so the EditText still handles the event.
 */
package com.evrivex.manga.intlnew.business.input;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrivex.manga.intlnew.business.util.TextFadeHelper;
import com.evrivex.manga.intlnew.business.util.ToastUtils;

public class ClearTouchListener implements View.OnTouchListener {

	private Context context;
	private EditText text;
	private String prompt;
	private TextView view;

	public ClearTouchListener(Context context, EditText text, String prompt, TextView view) {
		this.context = context;
		this.text = text;
		this.prompt = prompt;
		this.view = view;
	}
	
	public ClearTouchListener(Context context, EditText text, String prompt) {
		this.context = context;
		this.text = text;
		this.prompt = prompt;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			int eventX = (int) event.getX();

			// The last 38 pixels of the view count as the icon area. A null tag matches neither
			// "clear" nor "prompt".
			if (eventX > (v.getWidth() - 38) && !TextUtils.isEmpty(text.getText()) && "clear".equals(text.getTag())) {
				text.setText("");
				// The emptied field handles this touch with input type 0, and its original type is
				// put back right after.
				int inType = text.getInputType();
				text.setInputType(0);
				text.onTouchEvent(event);
				text.setInputType(inType);
				return true;
			}

			if (eventX > (v.getWidth() - 38) && "prompt".equals(text.getTag()) && !TextUtils.isEmpty(prompt)) {
				// This is null when the listener is built with the three-argument constructor.
				if(view == null){
					ToastUtils.showVerificationToast(context, prompt);
				}else{
					view.setText(prompt);
					TextFadeHelper.flashText(context, view);
				}
			}
			break;
		}
		return false;
	}

}
