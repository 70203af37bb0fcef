/*
 * Runs an in-app update flow. start launches a worker thread that opens a connection to the
 * download URL only to read its content length, formats that as megabytes and posts message 3, so
 * the handler shows a confirm dialog with the version name and size. Confirming shows a progress
 * dialog and starts a second worker that streams the file to the default storage path, posting
 * message 1 after each chunk and message 2 at end of stream to open the installer. The handler is
 * the only route from the workers to the UI, and the fields progress, totalSize, apkPath and
 * cancelled are shared between the threads and the handler.
 */
package com.evrivex.manga.intlnew.activity.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.activity.DialogWindowHelper;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

public class AppUpdater {

    //下载中提示框  
    private Dialog progressDialog;

    //提示是否下载框  
    private Dialog confirmDialog;

    //下载提示百分比  
    private TextView percentText;

    //下载进度条  
    private ProgressBar progressBar;

    private Context context;

    private String versionName;

    //下载文件的路径  
    private String apkPath;

    //下载路径  
    private String downloadUrl;

    //总文件大小  
    private String totalSize;

    //下载的进度  
    private int progress;

    /**
     * Set by the cancel button on the UI thread and checked by the download loop only after a
     * chunk has been written, so the loop stops at the next chunk; nothing resets it.
     */
    private boolean cancelled = false;

    /**
     * Holds whichever worker was started last, since both start methods overwrite it; nothing else
     * in this class reads it.
     */
    private Thread downloadThread;

    private Handler handler;

    public AppUpdater(Context context, String versionName, String downloadUrl) {
        this.context = context;
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
        // A Handler built without a Looper binds to the constructing thread's Looper, so the
        // constructor must run on a thread with one (normally the main thread), because
        // handleMessage touches views and starts activities.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // All messages are sent empty, so any data they need travels through the fields
                // rather than the message.
                switch (msg.what) {
                    //更新进度条  
                    case 1:
                        // The progress bar and percent text are assigned in showDownloadDialog
                        // before the download thread starts, so this case never runs before they
                        // exist.
                        progressBar.setProgress(progress);
                        percentText.setText(progress + "%");
                        break;
                    //安装APK  
                    case 2:
                        installApk();
                        break;
                    //显示对话框  
                    case 3:
                        showConfirmDialog();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Only starts the size check; the confirm dialog appears later, once the worker posts message
     * 3, and never appears if that request throws.
     */
    public void start() {
        startSizeCheck();
    }

    //显示新版本提示框  
    private void showConfirmDialog() {
        View confirmView = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
        TextView title = (TextView) confirmView.findViewById(R.id.alertDialogTitle);
        TextView content = (TextView) confirmView.findViewById(R.id.alertDialogcontent);
        TextView cancle = (TextView) confirmView.findViewById(R.id.alertDialogNo);
        TextView confirm = (TextView) confirmView.findViewById(R.id.alertDialogYes);
        title.setText(this.context.getString(R.string.software_update));
        cancle.setText(this.context.getString(R.string.dialogNegativeButton));
        confirm.setText(this.context.getString(R.string.software_update_positive_button));

        // For example, versionName "2.1" and totalSize "3.50MB" give "2.1 (" + the R.string.total
        // label + ":3.50MB)".
        content.setText(this.versionName + " (" + this.context.getString(R.string.total) + ":" + this.totalSize + ")");
        cancle.setOnClickListener(clickListener);
        confirm.setOnClickListener(clickListener);
        // A new Dialog is made on every call, so confirmDialog always refers to the one the click
        // listener dismisses.
        confirmDialog = new Dialog(this.context, R.style.dialog);
        confirmDialog.setContentView(confirmView);
        confirmDialog.show();
        //设置相应的背景 
        DialogWindowHelper dialogWindowHelper = new DialogWindowHelper();
        dialogWindowHelper.dimBackground(confirmDialog);
        confirmDialog.setCanceledOnTouchOutside(false);
    }

    //显示下载对话框  
    private void showDownloadDialog() {
        View progressView = LayoutInflater.from(context).inflate(R.layout.upgraded_version_download_alert_dialog, null);
        // These must be assigned before startDownload below, because the first progress message
        // reads them.
        percentText = (TextView) progressView.findViewById(R.id.upgraded_version_download_percent);
        progressBar = (ProgressBar) progressView.findViewById(R.id.upgraded_version_download_progress);
        TextView cancleButton = (TextView) progressView.findViewById(R.id.upgraded_version_cancle);
        cancleButton.setOnClickListener(clickListener);
        progressDialog = new Dialog(context, R.style.dialog);
        progressDialog.setContentView(progressView);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);

        DialogWindowHelper dialogWindowHelper = new DialogWindowHelper();
        dialogWindowHelper.dimBackground(progressDialog);
        // The download starts only after the progress dialog is shown, so the worker can dismiss
        // it when the stream ends.
        startDownload();
    }

    //检查下载包大小  
    private void startSizeCheck() {
        downloadThread = new Thread(sizeTask);
        downloadThread.start();
    }

    //开始下载APK  
    public void startDownload() {
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    //获取文件大小  
    private Runnable sizeTask = new Runnable() {
        @Override
        public void run() {
            URL url;
            try {
                url = new URL(downloadUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.connect();
                // Only a length of exactly 0 gets the fixed "0MB" text; every other value goes
                // through the division below.
                int length = con.getContentLength();
                DecimalFormat df = new DecimalFormat("#.00");
                if (length == 0) {
                    totalSize = "0MB";
                } else {
                    // For example, 3670016 bytes / 1024 / 1024 = 3.5, giving "3.50MB"; the "#.00"
                    // pattern keeps two decimals and drops a leading zero, so 524288 bytes gives
                    // ".50MB".
                    totalSize = df.format((double) length / 1024 / 1024) + "MB";
                }
                // Reached only on success; on either exception the stack trace is printed and no
                // dialog is shown.
                handler.sendEmptyMessage(3);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    //下载APK文件  
    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            URL url;
            InputStream is = null;
            FileOutputStream os = null;
            try {
                url = new URL(downloadUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.connect();
                // Used below as the divisor for the percentage.
                int length = con.getContentLength();
                is = con.getInputStream();
                // mkdir creates only the last directory level, so its parent must already exist.
                File file = new File(BaseApplication.getInstance().getDefaultStoragePath());
                if (!file.exists()) {
                    file.mkdir();
                }
                // The file name is fixed, so each download overwrites the previous file;
                // installApk later reads apkPath on the UI thread.
                apkPath = file + "/EvriVex.apk";
                File apkFile = new File(apkPath);
                os = new FileOutputStream(apkFile);
                int count = 0;
                byte[] buffer = new byte[1024];
                int read;
                while (true) {
                    read = is.read(buffer);
                    count += read;
                    // The float cast avoids integer division. For example, count 1024000 of length
                    // 2048000 gives 0.5 * 100 = 50.
                    progress = (int) (((float) count / length) * 100);
                    //更新进度  
                    handler.sendEmptyMessage(1);
                    // InputStream.read returns -1 at end of stream; a progress message is already
                    // posted for that pass before this check, and this branch then triggers the
                    // install.
                    if (read <= 0) {
                        progressDialog.dismiss();
                        //下载完毕后，开始安装  
                        handler.sendEmptyMessage(2);
                        break;
                    }
                    os.write(buffer, 0, read);
                    // 用户取消时不安装
                    if (cancelled) {
                        break;
                    }
                }
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } finally {
                // Runs however the loop ends (end of stream, cancel or a swallowed exception), and
                // errors while closing are ignored.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    };

    /**
     * One listener serves both dialogs and picks the action by the clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.alertDialogNo:
                    confirmDialog.dismiss();
                    break;
                case R.id.alertDialogYes:
                    confirmDialog.dismiss();
                    // The download dialog starts the download thread itself, so confirming is the
                    // only path to a download.
                    showDownloadDialog();
                    break;
                case R.id.upgraded_version_cancle:
                    progressDialog.dismiss();
                    // The worker sees the flag only after its current chunk is written.
                    cancelled = true;
                    break;
                default:
                    break;
            }
        }
    };

    private void installApk() {
        File apkFile = new File(apkPath);
        // apkPath is always set before message 2 is posted, so it is non-null here; a missing file
        // ends the call silently.
        if (!apkFile.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file:///" + apkFile.toString()), "application/vnd.android.package-archive");
        context.startActivity(i);
    }
}
