/*
 * Offers two path helpers under shorter names: one forwards to StorageSpaceUtils.isAvailablePath,
 * the other to ChapterContentLoader.resolveRootDir.
 */
package com.evrivex.manga.intlnew.business.util;

import java.util.List;

public class PathUtil {

	public static boolean containsPath(String path, List<String> paths) {
		return StorageSpaceUtils.isAvailablePath(path, paths);
	}

	public static String getStoragePath(String rootDir) {
		return ChapterContentLoader.resolveRootDir(rootDir);
	}
}
