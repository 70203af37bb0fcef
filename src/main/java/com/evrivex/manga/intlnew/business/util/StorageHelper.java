/*
 * Lists storage root paths and formats their free space for display. The path source depends on
 * the SDK level. Before Ice Cream Sandwich it is the primary external storage when mounted. From
 * KitKat it is getExternalFilesDirs. In between, it is StorageManager's getVolumePaths, reached by
 * reflection in the constructor and filtered by a write probe and a block count.
 * getFreeStorageText combines StorageSpaceUtils.getAvailableSpace with formatSize.
 */
package com.evrivex.manga.intlnew.business.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.evrivex.manga.intlnew.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StorageHelper {

	private Context context;
	/**
	 * Stays null when the context is null or the lookup fails.
	 */
	private Method volumePathsMethod;
	private StorageManager storageManager;

	public StorageHelper(Context context) {
		this.context = context;
		if (this.context != null){
			storageManager = (StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE);
			try {
				// getVolumePaths is not part of StorageManager's public API, so it is looked up by
				// name.
				volumePathsMethod = storageManager.getClass().getMethod(
						"getVolumePaths");
			} catch (NoSuchMethodException e) {
			}
		}
	}

	/**
	 * Returns null when the reflective call fails.
	 */
	public String[] getVolumePaths() {
		String[] volumePaths = null;
		try {
			volumePaths = (String[]) volumePathsMethod.invoke(storageManager);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return volumePaths;
	}

	@SuppressLint("NewApi")
	public List<String> getStoragePaths() {
		List<String> storagePaths = new ArrayList<String>();
		File[] storageFiles = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				storagePaths.add(Environment.getExternalStorageDirectory()
						.getPath());
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// One app-specific directory per volume; unavailable volumes come back as null entries
			// and are skipped.
			storageFiles = context.getExternalFilesDirs(null);
			for (File storageFile : storageFiles) {
				if (storageFile != null)
					storagePaths.add(storageFile.getAbsolutePath());
			}
		} else {
			if (getVolumePaths() != null) {
				for (String storagePath : getVolumePaths()) {
					String testPath = storagePath + "/EvriVex";
					File testFile = new File(testPath);
					// skip volumes where a directory cannot be created
					if (!testFile.exists()) {
						if (!testFile.mkdirs())
							continue;
						testFile.delete();
					}
					try {
						StatFs statFs = new StatFs(storagePath);
						long availableBlock;
						// Total block count, not free blocks: only volumes reporting zero blocks
						// are dropped. A StatFs failure skips the volume silently.
						if (Build.VERSION.SDK_INT < 18)
							availableBlock = statFs.getBlockCount();
						else
							availableBlock = statFs.getBlockCountLong();
						if (availableBlock != 0) {
							storagePaths.add(storagePath);
						}
					} catch (Exception e) {
					}
				}
			}
		}
		return storagePaths;
	}

	@SuppressLint("NewApi")
	public String getFreeStorageText(String storagePath) {
		String storagePathText = null;
		String spaceText = StorageHelper.this.formatSize(StorageSpaceUtils
				.getAvailableSpace(storagePath));
		storagePathText = context.getString(R.string.free_storage, spaceText);
		return storagePathText;
	}

	/** The free space of a storage path, shown after its folder name. */
	public String getDirSuffix(String storagePath) {
		return " (" + getFreeStorageText(storagePath) + ")";
	}

	/**
	 * Binary thresholds with two decimals. For example, 1536 gives "1.50KB", 512 gives "512.00B"
	 * and 5368709120 gives "5.00GB".
	 */
	private String formatSize(long size) {
		DecimalFormat formatter = new DecimalFormat("#.00");
		if (size == 0)
			return "0B";
		else if (size < 1024)
			return formatter.format((double) size) + "B";
		else if (size < 1048576)
			return formatter.format(size / 1024.0) + "KB";
		else if (size < 1073741824)
			return formatter.format(size / 1048576.0) + "MB";
		else
			return formatter.format(size / 1073741824.0) + "GB";

	}

}
