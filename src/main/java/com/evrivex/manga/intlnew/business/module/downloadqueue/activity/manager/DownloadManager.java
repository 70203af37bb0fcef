/*
 * Runs chapter downloads on a pool of three worker threads, with one runnable per queued chapter,
 * tracked by the chapter's id in two synchronized maps that hold its Future and its task. Each
 * task checks the network and the storage root, creates the chapter's folder under the download
 * base, then fetches every page URL in order from the saved progress, decodes it and writes it as
 * a JPEG named by page index. After each page it writes counts to the database and, if a Handler
 * is set, posts the chapter object to it. At the last page it settles a status from the fallback
 * count and may queue the chapter once more. Cancelling marks the task stopped and interrupts its
 * thread, and the loops check that flag between steps.
 */
package com.evrivex.manga.intlnew.business.module.downloadqueue.activity.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadChapterDao;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;
import com.evrivex.manga.intlnew.business.util.ChapterContentLoader;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.FileUtils;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.StorageHelper;
import com.evrivex.manga.intlnew.business.util.StorageSpaceUtils;
import com.evrivex.manga.intlnew.business.util.WebViewUtils;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadManager {
	
	/**
	 * A fixed pool of three threads, so at most three chapters download at once; later submissions
	 * wait in the executor's queue.
	 */
	private ExecutorService executor;
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Future> futures = Collections.synchronizedMap(new HashMap<Integer, Future>());
	@SuppressLint("UseSparseArrays")
	private Map<Integer, DownloadManager.DownloadTask> tasks = Collections.synchronizedMap(new HashMap<Integer, DownloadManager.DownloadTask>());
	/**
	 * Receives every progress and removal message; while it is null, progress goes only to the
	 * database.
	 */
	private Handler handler;
	private static DownloadManager instance;
	private static final Object lock = new Object();
	
	private DownloadManager(){
		this.executor = Executors.newFixedThreadPool(3);
	};
	
	public static DownloadManager getInstance(){
		if(instance == null){
			synchronized(lock){
				instance = new DownloadManager();
			}
			return instance;
		}
		return instance;
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	
	public void startDownload(Context context, DownloadChapterDao downloadRepository, AddedToDownloadTO addedTo){
		this.startDownload(context, downloadRepository, addedTo, false);
	} // end method startDownload
	
	/**
	 * isContinue becomes the task's resume flag: true starts from the stored downloadedNumber and
	 * totalNumber, false starts from page zero.
	 */
	public void startDownload(Context context, DownloadChapterDao downloadRepository, AddedToDownloadTO addedTo, boolean isContinue){
		DownloadManager.DownloadTask task = new DownloadManager.DownloadTask(context, downloadRepository, addedTo, isContinue);
		Future future = this.executor.submit(task);
		futures.put(addedTo.getId(), future);
		tasks.put(addedTo.getId(), task);
	} // end method startDownload
	
	/**
	 * cancel(true) interrupts the worker, so a sleep in run returns or breaks, and stop clears the
	 * flag that the loops check next. Either map may already lack the id if the task finished.
	 */
	public void cancelDownload(AddedToDownloadTO addedTo){
		Integer seq = addedTo.getId();
		Future future = futures.get(seq);
		if(future != null){
			future.cancel(true);
			futures.remove(seq);
		}
		DownloadManager.DownloadTask task = tasks.get(seq);
		if(task != null){
			task.stop(addedTo);
			tasks.remove(seq);
		}
	} // end method cancelDownload

	// download async task
	private class DownloadTask implements Runnable{
		/**
		 * Set true in the constructor and cleared by stop, by the last page, or by an unavailable
		 * root; run, downloadPage and readStream return once it is false.
		 */
		private boolean running = false;
		private Context context;
		private DownloadChapterDao downloadRepository;
		private AddedToDownloadTO item;
		private String localDir;
		private boolean resume;
		/**
		 * A result flag shared by getImageByte, saveBitmap and downloadPage. After a failed fetch
		 * it stays false until a later save sets it true again.
		 */
		private boolean succeeded = true;
		private int successCount = 0;
		/**
		 * Counts pages that were replaced by the fallback picture after their retries ran out;
		 * updateProgress compares it against the page count.
		 */
		private int totalCount = 0;
		private StorageHelper storage;
		
		public DownloadTask(Context context, DownloadChapterDao downloadRepository, AddedToDownloadTO item, boolean resume){
			running = true;
			this.context = context;
			// The task's own connection: the DAO closes its database after each call, which would
			// close it under the screen or another task sharing the same helper.
			this.downloadRepository = new DownloadChapterDao(new MangaDatabase(context, null));
			this.item = item;
			this.resume = resume;
			storage = new StorageHelper(context);
		}
		
		public void stop(AddedToDownloadTO item){
			this.running = false;
		}
		
		/**
		 * progress is the number of pages handled, index + 1. Below the page count it only stores
		 * counts. At the page count the task leaves both maps, and its status depends on
		 * totalCount. Example with 40 pages: thirty is 12 and five is 2. With 13 fallbacks and a
		 * stored download count of 0, the count becomes 1, status "0" is stored and the chapter is
		 * resubmitted. If a later pass again ends with 13 fallbacks, the count becomes 2 and
		 * status "2". Three fallbacks on that pass give "3", and two or fewer always give "3".
		 */
		public void updateProgress(AddedToDownloadTO addedTo, int progress) {
			int downloadCount = 0;
			if(progress == addedTo.getMangaContent().size()){
				futures.remove(addedTo.getId());
				tasks.remove(addedTo.getId());
				running = false;
				int thirtyPercentage = (int)(addedTo.getMangaContent().size() * 0.3);
				int fivePercentage = (int)(addedTo.getMangaContent().size() * 0.05);
				if(totalCount > thirtyPercentage){
					if(downloadRepository.getDownloadCount(addedTo.getId()) == 0){
						downloadCount = 1;
						downloadRepository.updateDownloadCount(addedTo.getId(), 1);
						addedTo.setDownloadCount(1);
						downloadRepository.updateProgress(addedTo.getId(), progress, "0", totalCount, successCount);
						addedTo.setStatus("0");
						addedTo.setDownloadedNumber(progress);
						addedTo.setTotalNumber(totalCount);
						addedTo.setSuccessNumber(successCount);
						addedTo.setDownloadCount(1);
						// Resubmitted without the continue flag, so run starts at page 0 with
						// totalCount reset; pages already saved are skipped by the file check
						// unless they are 200x200.
						DownloadManager.getInstance().startDownload(context, downloadRepository, addedTo);
					} else {
						downloadCount = 2;
						downloadRepository.updateDownloadCount(addedTo.getId(), 2);
						downloadRepository.updateProgress(addedTo.getId(), progress, "2", totalCount, successCount);
					} // end if
				} else if(totalCount > fivePercentage){
					if(downloadRepository.getDownloadCount(addedTo.getId()) == 0){
						downloadCount = 1;
						downloadRepository.updateDownloadCount(addedTo.getId(), 1);
						addedTo.setDownloadCount(1);
						downloadRepository.updateProgress(addedTo.getId(), progress, "0", totalCount, successCount);
						addedTo.setStatus("0");
						addedTo.setDownloadedNumber(progress);
						addedTo.setTotalNumber(totalCount);
						addedTo.setSuccessNumber(successCount);
						addedTo.setDownloadCount(1);
						DownloadManager.getInstance().startDownload(context, downloadRepository, addedTo);
					} else {
						downloadRepository.updateProgress(addedTo.getId(), progress, "3", totalCount, successCount);
					} // end if
				} else {
					downloadRepository.updateProgress(addedTo.getId(), progress, "3", totalCount, successCount);
				} // end if
			} else {
				downloadRepository.updateCounts(addedTo.getId(), progress, totalCount, successCount);
			} // end if
			// downloadCount stays 0 unless the last page set it to 1 or 2, so the receiver can
			// tell a restart from a final state.
			if(handler != null){
				addedTo.setDownloadedNumber(progress);
				addedTo.setTotalNumber(totalCount);
				addedTo.setSuccessNumber(successCount);
				addedTo.setDownloadCount(downloadCount);
				Message message = handler.obtainMessage();
				message.obj = addedTo;
				message.sendToTarget();
			} // end if
		} // end method updateProgress

		// drop the task when its root dir is no longer an available storage path
		private void verifyRootDir(AddedToDownloadTO addedTo){
			String rootDir = addedTo.getRootDir();
			if(rootDir == null || "".equals(rootDir)){
				return;
			}
			if(!StorageSpaceUtils.isAvailablePath(rootDir, storage.getStoragePaths())){
				downloadRepository.deleteById(addedTo.getId());
				futures.remove(addedTo.getId());
				tasks.remove(addedTo.getId());
				running = false;
				if(handler != null){
					Message message = handler.obtainMessage();
					message.arg1 = -1;
					message.obj = addedTo;
					message.sendToTarget();
				} // end if
			} // end if
		}
		
		// create the directory by the specified book and the chapter
		private boolean prepareDir(){
			String preferredRoot = ChapterContentLoader.resolveRootPath(item.getRootDir());
			String baseDir = preferredRoot + "/EvriVex/download";
			localDir = preferredRoot + "/EvriVex/download/" + item.getResource() + "/" + item.getBookName() + "/" + item.getChapterID();
			File dir = new File(localDir);
			boolean result = isWithin(baseDir, dir);
			if(result && !dir.exists()){
				result = dir.mkdirs();
			} // end if
			// Reached when the raw book name leads outside the base or mkdirs fails; the path is
			// then built again with FileUtils.sanitizeName applied to the book name.
			if(!result){
				localDir = preferredRoot + "/EvriVex/download/" + item.getResource() + "/" + FileUtils.sanitizeName(item.getBookName()) + "/" + item.getChapterID();
				dir = new File(localDir);
				result = isWithin(baseDir, dir);
				if(result && !dir.exists()){
					result = dir.mkdirs();
				} // end if
			} // end if
			return result;
		} // end method prepareDir

		// whether the directory lies below the download base directory
		private boolean isWithin(String baseDir, File dir){
			try {
				String base = new File(baseDir).getCanonicalPath();
				String target = dir.getCanonicalPath();
				return target.startsWith(base + File.separator);
			} catch (IOException e) {
				return false;
			} // end try/catch
		} // end method isWithin

		@Override
		public void run() {
			// Returns without any status change when offline or already stopped.
			if(!this.isNetworkAvailable(context) || !running){
				return;
			}
			AddedToDownloadTO addedTo = this.item;
			this.verifyRootDir(addedTo);
			if(!running){
				return;
			}
			if(!this.prepareDir()){
				return;
			} // end if
			// A fresh start resets the fallback count and begins at page 0 but keeps the stored
			// success number.
			totalCount = 0;
			int progress = 0;
			if(resume){
				successCount = item.getSuccessNumber();
				progress = item.getDownloadedNumber();
				totalCount = item.getTotalNumber();
			} else {
				successCount = item.getSuccessNumber();
				progress = 0;
			} // end if
			// Status "1" is stored before the first page is fetched.
			addedTo.setStatus("1");
			downloadRepository.update(addedTo);
			DecimalFormat df4 = new DecimalFormat("#0000"); 
			// Counts attempts at the current page, starting at 1 for the first try; it is reset
			// after a success or a fallback.
			int retryTimes = 1;
			// download pictures
			for(int index = progress; index < addedTo.getMangaContent().size(); index++){
				this.verifyRootDir(addedTo);
				if(!isNetworkAvailable(context)){
					return;
				}
				if(!running){
					return;
				}
				String downFile = (String) addedTo.getMangaContent().get(index);
				// An empty URL counts as handled without a file or a success.
				if(downFile == null || "".equals(downFile)){
					this.updateProgress(addedTo, index + 1);
					continue;
				} // end if
				// get the real file
				String[] newDownFiles = WebViewUtils.normalizeImageUrl(downFile.substring(downFile.lastIndexOf("/") + 1, downFile.length())).split("\\.");
				// The page file is named by its index padded to four digits, keeping only the
				// URL's extension: index 7 with "abc.png" gives "0007.png". A last URL segment
				// without a dot gives a name without extension.
				newDownFiles[0] = df4.format(index);
				String imagePath = newDownFiles.length > 1 ? newDownFiles[0] + "." + newDownFiles[1] : newDownFiles[0];
				// exist the same file cached
				File file = new File(localDir, imagePath);
				// A file that is already saved counts as handled but does not add to successCount.
				if(file.exists()){
					BitmapFactory.Options initOptions= ImageLoaderHelper.decodeBounds(file.getAbsolutePath());
					int imageHeight = initOptions.outHeight;
					int imageWidth = initOptions.outWidth;
					if((imageWidth == 200) && (imageHeight == 200)) {
						// a cached 200x200 image is downloaded again
					} else {
						this.updateProgress(addedTo, index + 1);
						continue;
					} // end if
				} // end if
				boolean flag = this.downloadPage(downFile, imagePath, index, addedTo);
				// sleep for 500 milliseconds before retry
				try {  
					// An interrupt from cancelDownload ends the task here.
					Thread.sleep(500);
				} catch (InterruptedException e) {  
                    return;
                } // end try/catch
				this.verifyRootDir(addedTo);
				// retry 2 times with interval time of 1500 milliseconds
				if(!flag && running && isNetworkAvailable(context)){
					for(int i = 0; i < 2; i++){
						if(!isNetworkAvailable(context)){
							return;
						}
						try {  
							Thread.sleep(1500);
						} catch (InterruptedException e) {  
	                        break;
	                    } // end try/catch
						flag = this.downloadPage(downFile, imagePath, index, addedTo);
						if(flag){
							retryTimes = 1;
							break;
						} // end if
						retryTimes++;
						if(retryTimes == 3){
							ImageLoaderHelper.saveFallbackPicture(context, imagePath, localDir);
							totalCount += 1;
							this.updateProgress(addedTo, index + 1);
							retryTimes = 1;
							break;
						} // end if
					} // end inner for
				} // end if
			} // end outer for
			
		} // end method run

		/**
		 * Returns true only when the page was fetched and saved, which also adds to successCount
		 * and records progress index + 1. A decode failure returns false without touching
		 * succeeded. If the fetch failed while offline, index rather than index + 1 is stored, so
		 * a resume fetches this page again.
		 */
		private boolean downloadPage(String path, String imagePath, final int index, final AddedToDownloadTO addedTo) {
			boolean result = false;
			if(!running){
				return result;
			}
			byte[] imageByte = this.getImageByte(path);
			if(imageByte != null){
				Bitmap bitmap = ImageLoaderHelper.decodeBytes(imageByte);
				if(bitmap == null){
					return false;
				}
				this.saveBitmap(bitmap, localDir, imagePath);
			} else {
				succeeded = false;
			} // end if
			if(succeeded || !isNetworkAvailable(context)){
				if(succeeded){
					succeeded = true;
					successCount += 1;
					this.updateProgress(addedTo, index + 1);
					result = true;
				} else {
					if(!isNetworkAvailable(context)){
						downloadRepository.updateCounts(item.getId(), index, totalCount, successCount);
					} else {
						result = succeeded;
					} // end if
				} // end if
			} // end if
			return result;
		} // end method downloadPage
		
		
		/**
		 * Returns null when the declared length is below 50, which includes -1 when no length is
		 * sent, when the status is not 200, or on any exception; only an exception clears
		 * succeeded here. The finally block closes the stream and disconnects after readStream has
		 * copied the body.
		 */
		private byte[] getImageByte(String a_picurl)   
		{   
		    URL picurl = null;
		    InputStream in = null;   
		    HttpURLConnection connection = null ;  
		    try   
		    {   
		     picurl = new URL(a_picurl);   
		     connection = (HttpURLConnection) picurl.openConnection();   
		     DeviceInfo.applyHeaders(context, connection);
		     connection.setConnectTimeout(30000) ;  
		     connection.setReadTimeout(30000) ;  
		     connection.setRequestMethod("GET");   
		     int len = connection.getContentLength();
		     if(len < 50){
		     	return null;
		     } // end if
		     in = connection.getInputStream();   
			 if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)   
			 {   
			   return readStream(in, len);
			 } // end if
		    } catch(Exception e) {
		    	 succeeded = false;
		    } finally{
		    	if(in != null){
		    		try {
		    			in.close();
		    		} catch(Exception e){  
					    
					} // end try/catch
		    	} // end if
		    	if(connection != null){
		    		connection.disconnect();
		    	} // end if
		    } // end try/catch/finally
			return null;
		} // end method getImageByte
		
		/**
		 * Reads 2048-byte chunks and shrinks the buffer when fewer than 2048 bytes remain by the
		 * declared length. Example with total 5000: after 4096 bytes, 904 remain, so the next
		 * buffer holds 904. It returns null if the task stops mid-read or a read throws.
		 */
		private byte[] readStream(InputStream inputStream, int total)  
		{       
		    byte[] data = null;
		    
		    int len = 0;  
		    int count = 0;
		    ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
		    byte[] buff = new byte[2048];
		    try {
			    while((len = inputStream.read(buff)) != -1)   
			    {   
			    	verifyRootDir(item);
			    	if(!running){
			    		return data;
			    	} // end if
			    	count +=len;
			    	outStream.write(buff, 0, len);
			    	if((total - count) < 2048){
			    		buff = new byte[total-count];
			    	} // end if
			    } // end while 
			    data = outStream.toByteArray();// convert
			    return data;
		    } catch(Exception ex){
		    	ex.printStackTrace();
		    	return data;
		    } finally{
		    	try {
		    		if(outStream != null){
		    			outStream.close();
		    		} // end if
				} catch (Exception e) {  
				    
				} // end try/catch 
			} // end try/catch/finally
		} // end method readStream 
		
		
		/**
		 * Writes a JPEG at quality 80 and sets succeeded true only after the flush. A bitmap with
		 * fewer than 50 pixels is rejected. The bitmap is recycled in every case, so callers must
		 * not use it afterwards.
		 */
		private void saveBitmap(Bitmap mBitmap, String dir, String fileName) {
			BufferedOutputStream    bos = null;
	        try 
	        {
	        	
	        	File file = new File(dir, fileName);
	        	bos= new BufferedOutputStream(new FileOutputStream(file));
                if(mBitmap == null){
                	succeeded = false;
                } else {
                	if(mBitmap.getHeight() * mBitmap.getWidth() < 50){
                		succeeded = false;
                		return;
                	} // end if
                	mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                	bos.flush();
                	succeeded = true;
                } // end if
	        } catch (Exception e) {  
	        	succeeded = false;
	            e.printStackTrace();  
	        } finally  {
	        	if(bos != null) {
	        		try  {
	        			bos.close();
	        		} catch (Exception End_ex)  {

	        		} // end try/catch
	        	} // end if
		        if(mBitmap != null){
		        	mBitmap.recycle();
		        } // end if
			} // end try/catch/finally
		} // end method saveBitmap
		
		/**
		 * Checked before each page, after a failed download and before each retry.
		 */
		public boolean isNetworkAvailable(Context context){
			return NetworkChecker.isNetworkAvailable(context);
		} // end method isNetworkAvailable
			
	}
	
	
	
}
