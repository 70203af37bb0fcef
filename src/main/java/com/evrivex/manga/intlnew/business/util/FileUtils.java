/*
 * Builds paths for the app's stored files and avatar images, creates files together with their
 * folders, deletes files or whole folder trees, and turns names into usable file names. The
 * various delete and prepare entry points all end in the same few methods.
 */
package com.evrivex.manga.intlnew.business.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	/** A stored file of the app: files/{folder}/{name}.txt. */
	public static File getFile(Context context, String folder, String name) {
		// E.g. folder "source" and name "source" give files/source/source.txt inside the app's
		// files folder.
		return new File(context.getFilesDir(), folder + "/" + name + ".txt");
	}

	/** Makes the directory that will hold the given file. */
	public static void ensureDirectory(String filePath) {
		File parent = new File(filePath).getParentFile();
		// getParentFile is null for a bare file name, which has no folder to make.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	/** Creates the file and its directory if they do not exist yet. */
	public static void createFile(String filePath) {
		ensureDirectory(filePath);
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				// An IOException is dropped, so a caller learns of a failure only by checking
				// whether the file exists.
				file.createNewFile();
			} catch (IOException e) {
			}
		}
	}

	public static void prepareFile(String filePath) {
		createFile(filePath);
	}

	/** Deletes a file, or a directory with everything in it. */
	public static void deleteRecursive(String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		deleteRecursive(new File(path));
	}

	private static void deleteRecursive(File file) {
		// listFiles is null for a plain file or a missing path, so those are deleted directly; a
		// folder's children go first because File.delete does not remove a folder that still has
		// entries.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}

	public static void delete(String path) {
		deleteRecursive(path);
	}

	public static void deleteDir(String path) {
		deleteRecursive(path);
	}

	public static void deleteFile(String path) {
		deleteRecursive(path);
	}

	/** A new file for the user's avatar; the previous one is deleted by the caller. */
	public static File getAvatarFile(Context context) {
		// The current time in the name gives each call a new file name.
		return getAvatarFile(context, "avatar_" + System.currentTimeMillis());
	}

	public static File getAvatarFile(Context context, String name) {
		File dir = new File(context.getFilesDir(), "avatar");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, sanitizeFileName(name) + ".jpg");
	}

	/** Replaces the characters a file name cannot hold with "_". */
	public static String sanitizeFileName(String name) {
		if (name == null) {
			return "";
		}
		// Backslash, slash, colon, asterisk, question mark, double quote, angle brackets, pipe and
		// control characters become "_", then outer spaces are trimmed, e.g. "A/B: C?" gives "A_B_
		// C_".
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
	}

	public static String sanitizeName(String name) {
		return sanitizeFileName(name);
	}
}
