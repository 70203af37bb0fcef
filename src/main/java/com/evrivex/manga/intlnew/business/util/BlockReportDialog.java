/*
 * Shows a confirmation dialog that blocks a topic (type 1), blocks a user (type 2) or reports
 * content (any other type), then closes itself and the caller's dialog. The type picks the texts,
 * and the positive button runs the matching action. Block results come back through a
 * StringCallback and are posted to the main looper. There, "1" dismisses both dialogs and sends
 * event 1101 or 1102 with the position to eventHandler, and any other result shows a failure
 * toast. The static blockDialog field is shared state: the listeners read it only when clicked.
 */
package com.evrivex.manga.intlnew.business.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.usertools.social.StringCallback;
import com.evrivex.manga.intlnew.usertools.social.UserRelationManager;
import com.evrivex.manga.intlnew.usertools.report.ReportManager;

public class BlockReportDialog {

	/**
	 * Holds the dialog from the latest call, and each call overwrites it. Because the click
	 * listeners read this field at click time, a click dismisses whatever dialog it holds at that
	 * moment.
	 */
	private static Dialog blockDialog;

	@SuppressLint("InflateParams")
	public static void showBlockReportDialog(final Context context,
			final String chapterId, final String topicId, final String uId,
			final int type, final int position, final Dialog dialog,
			final ModuleEventHandler eventHandler) {
		// Inflated without a parent because the view becomes the content of the Dialog created at
		// the end of this method.
		View alertDialog = LayoutInflater.from(context).inflate(
				R.layout.alert_dialog, null);
		final TextView titleTextView = (TextView) alertDialog
				.findViewById(R.id.alertDialogTitle);
		TextView contentTextView = (TextView) alertDialog
				.findViewById(R.id.alertDialogcontent);
		final TextView negativeTextView = (TextView) alertDialog
				.findViewById(R.id.alertDialogNo);
		final TextView positiveTextView = (TextView) alertDialog
				.findViewById(R.id.alertDialogYes);

		// Only 1 and 2 have their own texts; every other value, including 0 or a negative number,
		// falls through to the report texts.
		if (type == 1) {
			titleTextView.setText(context.getResources().getString(
					R.string.block_post_title));
			contentTextView.setText(context.getResources().getString(
					R.string.block_post_content));
			negativeTextView.setText(context.getResources().getString(R.string.no));
			positiveTextView.setText(context.getResources().getString(
					R.string.dialogPositiveButton));
		} else if (type == 2) {
			titleTextView.setText(context.getResources().getString(
					R.string.block_user_title));
			contentTextView.setText(context.getResources().getString(
					R.string.block_user_content));
			negativeTextView.setText(context.getResources().getString(R.string.no));
			positiveTextView.setText(context.getResources().getString(
					R.string.dialogPositiveButton));
		} else {
			titleTextView.setText(context.getResources().getString(
					R.string.report_title));
			contentTextView.setText(context.getResources().getString(
					R.string.report_content));
			negativeTextView.setText(context.getResources().getString(R.string.no));
			positiveTextView.setText(context.getResources().getString(
					R.string.report_this));
		}

		// The negative button only closes dialogs: this one and the optional caller dialog, each
		// skipped when null.
		negativeTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (blockDialog != null)
					blockDialog.dismiss();
				if (dialog != null)
					dialog.dismiss();
			}
		});

		positiveTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (type == 1) {
					UserRelationManager.getInstance().blockTopic(context,
							topicId, new StringCallback() {

								@Override
								public void onResult(final String result) {
									// Posting to the context's main looper runs the dismissal, the
									// event and the toast on the UI thread, whichever thread
									// onResult is called on.
									Handler mainHandler = new Handler(
											context.getMainLooper());
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											// Only the exact string "1" counts as success; null or
											// any other result takes the failure branch, which
											// still closes both dialogs.
											if ("1".equals(result)) {
												if (blockDialog != null)
													blockDialog.dismiss();
												if (dialog != null)
													dialog.dismiss();
												// The event is raised only after both dialogs are
												// dismissed, carrying the position the caller passed
												// in.
												eventHandler
														.handleEvent(
																1101,
																position);
											} else {
												if (blockDialog != null)
													blockDialog.dismiss();
												if (dialog != null)
													dialog.dismiss();
												ToastUtils.showToastRes(
														context,
														R.string.blockFailed);
											}
										}
									});
								}

							});
				} else if (type == 2) {
					UserRelationManager.getInstance().blockUser(context, uId,
							new StringCallback() {
								@Override
								public void onResult(final String result) {
									Handler mainHandler = new Handler(
											context.getMainLooper());
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											if ("1".equals(result)) {
												if (blockDialog != null)
													blockDialog.dismiss();
												if (dialog != null)
													dialog.dismiss();
												// Same flow as the topic branch, but with event code
												// 1102.
												eventHandler
														.handleEvent(
																1102,
																position);
											} else {
												if (blockDialog != null)
													blockDialog.dismiss();
												if (dialog != null)
													dialog.dismiss();
												ToastUtils.showToastRes(
														context,
														R.string.blockFailed);
											}
										}
									});
								}
							});
				} else {
					// The report call is synchronous, and its boolean is read as network
					// availability. False leaves both dialogs open, and true shows the success
					// toast and closes them.
					boolean netConnectivity = ReportManager.getInstance()
							.reportContent(context, chapterId, topicId, uId);
					if (!netConnectivity) {
						ToastUtils.showToastRes(context,
								R.string.network_unavailabe);
					} else {
						ToastUtils.showToastRes(context,
								R.string.report_scuuess);
						if (blockDialog != null)
							blockDialog.dismiss();
						if (dialog != null)
							dialog.dismiss();
					}
				}
			}
		});
		// Assigned before show so that the listeners above, which read the field on click, find
		// this dialog. Touches outside it do not cancel it.
		blockDialog = new Dialog(context, R.style.dialog);
		blockDialog.setContentView(alertDialog);
		blockDialog.show();
		blockDialog.setCanceledOnTouchOutside(false);
	}

}
