/*
 * Makes sure an empty file named "temp" exists in the app's internal files directory, creating it
 * on first call and ignoring any creation failure.
 */
package com.evrivex.manga.intlnew.business.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class TempFileCreator {

	public static void ensureTempFile(Context context) {
		File tempFile = new File(context.getFilesDir(), "temp");
		try {
			if (!tempFile.exists()) {
				tempFile.createNewFile();
			}
		} catch (IOException ex) {

		}
	}
}
