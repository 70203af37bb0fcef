/*
 * Reads free bytes for a path through StatFs, and tests whether a path is both readable by StatFs
 * and present in a given mounted list.
 */
package com.evrivex.manga.intlnew.business.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.StatFs;

import java.util.List;

public class StorageSpaceUtils {

	
	@SuppressLint("NewApi")
	public static long getAvailableSpace(String path) {
		StatFs statFs;
		long blockSize, availableBlocks, availableSpace;
		try {
			// An unreadable path counts as zero free bytes.
			statFs = new StatFs(path);
		} catch (Exception e) {
			return 0;
		}
		if (Build.VERSION.SDK_INT < 18) {
			blockSize = statFs.getBlockSize();
			availableBlocks = statFs.getAvailableBlocks();
		} else {
			blockSize = statFs.getBlockSizeLong();
			availableBlocks = statFs.getAvailableBlocksLong();
		}
		// For example, 4096-byte blocks times 1000000 available blocks give 4096000000 bytes.
		availableSpace = blockSize * availableBlocks;
		return availableSpace;
	}

	public static boolean isAvailablePath(String path,
			List<String> mountedStoragePaths) {
		boolean isAvailablePath;
		try {
			new StatFs(path);
			isAvailablePath = true;
		} catch (Exception e) {
			isAvailablePath = false;
		}
		// Membership is an exact string match against the list.
		if (isAvailablePath)
			isAvailablePath = mountedStoragePaths.contains(path);
		return isAvailablePath;
	}

}
