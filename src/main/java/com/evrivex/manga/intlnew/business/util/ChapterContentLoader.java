/*
 * Finds, lists and deletes the page files of downloaded chapters. Every lookup starts from a
 * storage root chosen by resolveRootDir, and chapterDirs turns that root into the two folder paths
 * a chapter may sit in. loadContents tries those folders on every known storage in turn, while the
 * delete methods only touch the chapter's own root.
 */
package com.evrivex.manga.intlnew.business.util;

import android.content.Context;
import android.text.TextUtils;

import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloaded chapters: pages are kept in {root}/EvriVex/download/{source}/{book}/{chapterId}, as
 * DownloadManager writes them (with the sanitized book name when the plain one is unusable).
 */
public class ChapterContentLoader {

	/** The chapter's storage root, or the current storage when the chapter has none. */
	public static String resolveRootDir(String rootDir) {
		if (!TextUtils.isEmpty(rootDir)) {
			return rootDir;
		}
		// Falls back first to the saved storage choice, then to the app's default path when
		// nothing valid was stored.
		String stored = BaseApplication.getInstance().getValidStoredValue();
		return TextUtils.isEmpty(stored) ? BaseApplication.getInstance().getDefaultStoragePath() : stored;
	}

	public static String resolveRootPath(String rootDir) {
		return resolveRootDir(rootDir);
	}

	public static String getChapterDir(String rootDir) {
		return resolveRootDir(rootDir);
	}

	public static String getContentPath(String rootDir) {
		return resolveRootDir(rootDir);
	}

	private static File[] chapterDirs(String root, String source, String bookName, String chapterId) {
		// Both candidates share the source folder and differ only in the book folder; when the
		// name holds no character sanitizeName replaces, the two paths are equal and the same
		// folder is simply visited twice.
		String base = root + "/EvriVex/download/" + source + "/";
		return new File[] { new File(base + bookName + "/" + chapterId),
				new File(base + FileUtils.sanitizeName(bookName) + "/" + chapterId) };
	}

	/**
	 * Paths of the downloaded pages of a chapter in page order, looked up on every storage; null
	 * when the chapter has no pages on this device.
	 */
	public static List<String> loadContents(Context context, String source, String bookName, String chapterId) {
		Set<String> roots = new LinkedHashSet<String>();
		// The current storage goes in first so it is searched first; the LinkedHashSet keeps that
		// order and drops it if getStoragePaths lists it again.
		roots.add(resolveRootDir(null));
		roots.addAll(new StorageHelper(context).getStoragePaths());
		for (String root : roots) {
			for (File dir : chapterDirs(root, source, bookName, chapterId)) {
				// listFiles gives null for a folder that does not exist, so a missing candidate is
				// skipped just like an empty one.
				File[] pages = dir.listFiles();
				if (pages == null || pages.length == 0) {
					continue;
				}
				// File compares by path, so pages come back in the lexical order of their file
				// names.
				Arrays.sort(pages);
				List<String> contents = new ArrayList<String>();
				for (File page : pages) {
					// Subfolders are left out; a folder holding only subfolders yields an empty
					// list and the search moves on to the next candidate.
					if (page.isFile()) {
						contents.add(page.getAbsolutePath());
					}
				}
				if (!contents.isEmpty()) {
					return contents;
				}
			}
		}
		return null;
	}

	/** Deletes the downloaded pages of the chapter. */
	public static void removeChapterFiles(AddedToDownloadTO chapter) {
		// Unlike loadContents, only the chapter's own root (or the current one when it has none)
		// is used, and both book-folder forms are removed there.
		for (File dir : chapterDirs(resolveRootDir(chapter.getRootDir()), chapter.getResource(),
				chapter.getBookName(), chapter.getChapterID())) {
			FileUtils.deleteRecursive(dir.getPath());
		}
	}

	public static void deleteChapterFiles(AddedToDownloadTO chapter) {
		removeChapterFiles(chapter);
	}

	public static void deleteChapterDir(AddedToDownloadTO chapter) {
		removeChapterFiles(chapter);
	}
}
