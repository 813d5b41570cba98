package com.dorrevik.widget;

import com.android.volley.Response;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Volley success listener that writes the response string to the file at path, replacing any
 * earlier content.
 */
final class FileWriteListener implements Response.Listener {
	final String path;
	final com.dorrevik.widget.AnimationCache.Callback callback = null;

	FileWriteListener(String path) {
		this.path = path;
	}

	@Override
	public final void onResponse(Object response) {
		String response_ = (String) response;
		String path_ = path;
		try {
			File file = new File(path_);
			// mkdirs also creates the target as a directory; it is removed
			// again before the file is created
			file.mkdirs();
			if (file.exists())
				file.delete();
			file.createNewFile();
			try (FileOutputStream stream = new FileOutputStream(file)) {
				// getBytes() uses the platform default charset, which is UTF-8 on Android.
				stream.write(response_.getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A partial file would pass for the cached one, so it goes and the next check
			// downloads again.
			new File(path_).delete();
		}
	}

	private void writeFile(String content) {
		String filePath = path;
		try {
			File file = new File(filePath);
			file.mkdirs();
			if (file.exists())
				file.delete();
			file.createNewFile();
			FileOutputStream fileoutputstream = new FileOutputStream(file);
			fileoutputstream.write(content.getBytes());
			fileoutputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
