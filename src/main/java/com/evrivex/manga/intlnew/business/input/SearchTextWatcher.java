/*
 * TextWatcher for a search EditText. Once text is present it shows a clear icon and sets the
 * "clear" tag, hiding the progress bar and the optional TextView. When the text becomes empty it
 * removes the icon and shows the TextView again. clearIconHidden makes these view changes happen
 * only on the switch between empty and non-empty.
 */
package com.evrivex.manga.intlnew.business.input;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;

public class SearchTextWatcher implements TextWatcher {
	
	private EditText editText;
	private Context context;
	/**
	 * Starts true, so the first non-empty text adds the icon.
	 */
	private boolean clearIconHidden = true;
	private boolean handled = false;
	private ProgressBar progressBar;
	
	private TextView textView;

	public SearchTextWatcher(Context context, EditText editText) {
		this.context = context;
		this.editText = editText;
	}
	
	public SearchTextWatcher(Context context, EditText editText, ProgressBar progressBar) {
		this.context = context;
		this.editText = editText;
		this.progressBar = progressBar;
	}
	
	public SearchTextWatcher(Context context, EditText editText, ProgressBar progressBar, TextView textView) {
		this.context = context;
		this.editText = editText;
		this.progressBar = progressBar;
		this.textView = textView;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		handled = false;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// handled is false only between beforeTextChanged and this point, or after
		// setHandled(false); each path below ends by setting it true.
		handled = false;
		if(TextUtils.isEmpty(s)){
			if(!clearIconHidden){
				editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				if(textView != null){
					textView.setVisibility(View.VISIBLE);
				}
				clearIconHidden = true;
			}
			handled = true;
		} else {
			if(clearIconHidden){
				editText.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.txt_search_clear), null);
				if(progressBar != null){
					progressBar.setVisibility(View.GONE);
				}
				// The tag stays after the text empties, and ClearTouchListener also requires
				// non-empty text.
				editText.setTag("clear");
				if(textView != null){
					textView.setVisibility(View.GONE);
				}
				clearIconHidden = false;
			}
			handled = true;
		}
	}
	
	public void setHandled(boolean handled) {
		this.handled = handled;
	}

	public boolean isHandled() {
		return handled;
	}

}
