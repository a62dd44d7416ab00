/*
 * Wraps one file in the app's private files directory, for writing a whole text and for getting
 * back a path to load it from.
 */
package com.lorvenix.plugins;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalFile {

	private File file;

	public LocalFile(Activity activity, String name) {
		file = new File(activity.getFilesDir(), name);
	}

	/**
	 * Truncates the file and rewrites it as UTF-8. An I/O failure is only logged, so callers get
	 * no error.
	 */
	public void writefile(String text) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("LocalFile", "Failed to write " + file, e);
		}
	}

	// The path without its leading "/", as callers load it as "file:///" + getPathFile()
	public String getPathFile() {
		// For "/data/x/ad.html" this returns "data/x/ad.html".
		return file.getAbsolutePath().substring(1);
	}
}
