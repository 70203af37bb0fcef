/*
 * Uploads one file as a multipart/form-data POST on whatever thread runs it. It shows byte
 * progress in a text view and an image view on the UI thread, and reports the outcome to a
 * CommunityCallback. run calls upload, which returns the server's response body, "0" for any
 * failure, or "stop" when cancel was called mid-stream. run turns "0" into onFailure, fires no
 * callback for "stop", and passes any other result to onSuccess as the title. cancel sets a flag
 * from another thread, and upload polls it between 1024-byte chunks. On every exit, upload removes
 * its task ID from the CommunityHandler singleton.
 */
package com.evrivex.manga.intlnew.usertools.upload;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.usertools.account.HttpJson;
import com.evrivex.manga.intlnew.usertools.common.to.CommunityJsonTO;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class FileUploader implements Runnable {
	private String url;
	private File file;
	private CommunityCallback listener;
	private Activity activity;
	/**
	 * The byte count that progress is measured against; for example, 512 bytes sent of 2048 shows
	 * 25%.
	 */
	private double fileSize;
	private TextView progressText;
	private ImageView progressView;
	private Integer taskId;

	
	private boolean cancelled = false;

	public FileUploader(final Activity activity, String url, File file, CommunityCallback listener, double fileSize, TextView progressText, ImageView progressView, Integer taskId) {
		this.activity = activity;
		this.url = url;
		this.file = file;
		this.listener = listener;
		this.fileSize = fileSize;
		this.progressText = progressText;
		this.progressView = progressView;
		this.taskId = taskId;
	}
	
	private void updateProgress(final int progress) {
		// Without an activity no progress is drawn, but the upload itself carries on.
		if(activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Division is in double, so 512 / 2048.0 * 100 gives 25. A fileSize of
						// zero gives Infinity, which the int cast turns into Integer.MAX_VALUE, so
						// the progress overlay is cleared straight away.
						int pro = (int)(progress/fileSize*100);
						if(pro >= 100) {
							progressView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
							progressText.setText("");
						}else {
							progressView.setBackgroundColor(activity.getResources().getColor(R.color.community_img));
							progressText.setText(pro + "%");
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}
	
	public void cancel(){
		// Only sets the flag; upload notices it at its next chunk, and everything after that runs
		// through upload's finally block.
		cancelled = true;
	}

	@Override
	public void run() {
		try {
			String result = upload(file, url);
			// "0" stands for every failure in upload and is rethrown so that it reaches onFailure;
			// a server body that is exactly "0" is treated the same way.
			if("0".equals(result)) {
				throw new Exception();
			}else if(!"stop".equals(result)){
				if(listener != null) {
					CommunityJsonTO to = new CommunityJsonTO();
					to.setTitle(result);
					listener.onSuccess(to);
				}
			}
		} catch (Exception e) {
			if(listener != null) {
				listener.onFailure(e);
			}
		}
	}
	
	public String upload(File file, String urlServer) {
        String result = "0";
        // A fresh random boundary per request keeps it from occurring inside the file bytes by
        // chance.
        String BOUNDARY = UUID.randomUUID().toString();// 边界标识
        String PREFIX = "--";
        String LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data";
        // 内容类型
        DataOutputStream dos = null;
        FileInputStream fis = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            // 请求的路径
            URL url = new URL(urlServer);
            // 创建连接
            conn = (HttpURLConnection) url.openConnection();
            // 连接超时
            conn.setReadTimeout(60 * 1000);
            conn.setConnectTimeout(60 * 1000);// 设置超时
            conn.setDoInput(true); // 可以获取服务器数据
            conn.setDoOutput(true); // 可以向服务器发送数据
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "utf-8"); // 设置编码
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary="
                    + BOUNDARY);
            // With a null file no request body is written and result stays "0", so run reports a
            // failure.
            if (file != null) {

                OutputStream outputSteam = conn.getOutputStream();
                dos = new DataOutputStream(outputSteam);
                StringBuffer sb = new StringBuffer();
                sb.append(PREFIX);// 分界线
                sb.append(BOUNDARY);
                sb.append(LINE_END);

                sb.append("Content-Disposition: form-data; " + "name=\"file\"; "
                        + "filename=\"" + file.getName() + "\"" + LINE_END);
                sb.append("Content-Type: application/octet-stream; charset=utf-8"
                        + LINE_END);
                sb.append(LINE_END);

				dos.write(sb.toString().getBytes());
				fis = new FileInputStream(file);
				byte[] buffer = new byte[1024]; // 缓冲区大小 1024

				int len = 0;
				int total = 0;
				while ((len = fis.read(buffer)) != -1) {
					// Checked after each read and before the write, so a cancel takes effect
					// within one 1024-byte chunk; the early return still runs finally.
					if(cancelled) {
						return "stop";
					}
					dos.write(buffer, 0, len);
					total += len;
					// total counts only file bytes, not the multipart header, and each chunk posts
					// its own runnable to the UI thread.
					updateProgress(total);
				}

				// A CRLF ends the file part, then "--boundary--" closes the multipart body.
				dos.write(LINE_END.getBytes());
                byte[] endData = (PREFIX + BOUNDARY + PREFIX + LINE_END)
                        .getBytes();
                dos.write(endData); // 最后的结束标记

                	
                dos.flush();
                // Only status 200 reads the body as the result; any other code, or any exception
                // above, yields "0".
                if (conn.getResponseCode() == 200) { // 服务端处理成功
                    is = conn.getInputStream();
                    result = HttpJson.readStream(is);
                } else {
                    result = "0";// 服务端处理失败
                }
            }
        } catch (Exception ex) {
            result = "0";// 网络请求失败
        } finally {
            try {
                if (fis != null) {
					fis.close();
				}
            } catch (IOException e) {
            }
            try {
                if (dos != null) {
					dos.close();
				}
            } catch (IOException e) {
            }
            try {
                if (is != null) {
					is.close();
				}
            } catch (IOException e) {
            }
            if (conn != null) {
            	conn.disconnect();
            }
            
            // Runs on success, failure and cancel alike, so the handler stops tracking this task
            // once upload returns.
            CommunityHandler.getInstance().removeUploadTask(taskId);
        }
        return result;
    }
}
