/*
 * Builds the bottom-anchored menu in code rather than from a layout: three centred TextView rows
 * added in the order copy, report, cancel. The report row passes this dialog itself to
 * BlockReportDialog together with the stored type, id and email, which is how the report flow can
 * close it.
 */
package com.evrivex.manga.intlnew.business.util;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;

/**
 * Long-press menu of a comment, reply or post: copy its text, or report it. The report goes
 * through BlockReportDialog with the content type (e.g. "CU" for a community post, "CER" for a
 * comment reply), the content id and the author's email; this menu closes once the report is
 * sent.
 */
public class ItemActionDialog extends Dialog {

	private final String content;
	private final String id;
	private final String email;
	private final String type;
	/**
	 * Vertical container that addRow appends to; it is created before the first addRow call, which
	 * depends on it.
	 */
	private final LinearLayout rows;

	public ItemActionDialog(Context context, String content, String id, String email, String type) {
		super(context, R.style.dialog);
		this.content = content;
		this.id = id;
		this.email = email;
		this.type = type;
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		rows.setBackgroundColor(0xffffffff);
		addRow("Copy", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copy();
			}
		});
		addRow(context.getString(R.string.report_title), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BlockReportDialog.showBlockReportDialog(getContext(), ItemActionDialog.this.type, ItemActionDialog.this.id,
						ItemActionDialog.this.email, 0, 0, ItemActionDialog.this, null);
			}
		});
		addRow(context.getString(R.string.dialogNegativeButton), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(rows);
		Window window = getWindow();
		// The window is made full width and anchored to the bottom, and this is skipped when
		// getWindow returns null.
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	private void copy() {
		ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// A null content is copied as an empty string; the clip carries no label.
		clipboard.setPrimaryClip(ClipData.newPlainText(null, content == null ? "" : content));
		ToastUtils.showToastRes(getContext(), R.string.prompt_copied);
		dismiss();
	}

	private void addRow(String text, View.OnClickListener listener) {
		// 14 dp in pixels, e.g. 28 px at density 2.0; the cast drops any fraction.
		int padding = (int) (14 * getContext().getResources().getDisplayMetrics().density);
		TextView row = new TextView(getContext());
		row.setText(text);
		row.setGravity(Gravity.CENTER);
		// setTextSize with one argument takes scaled pixels.
		row.setTextSize(16);
		row.setPadding(padding, padding, padding, padding);
		row.setOnClickListener(listener);
		rows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
