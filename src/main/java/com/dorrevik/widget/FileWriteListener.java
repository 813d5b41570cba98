package com.dorrevik.widget;

import com.android.volley.Response;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Volley success listener that writes the response string to the file at path, replacing any
 * earlier content.
 */
final class FileWriteListener implements Response.Listener<String> {
	final String path;
	final AnimationCache.Callback callback = null;

	FileWriteListener(String path) {
		this.path = path;
	}

	@Override
	public final void onResponse(String response) {
		try {
			File file = new File(path);
			// mkdirs also creates the target as a directory; it is removed
			// again before the file is created
			file.mkdirs();
			if (file.exists())
				file.delete();
			file.createNewFile();
			try (FileOutputStream stream = new FileOutputStream(file)) {
				// getBytes() uses the platform default charset, which is UTF-8 on Android.
				stream.write(response.getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A partial file would pass for the cached one, so it goes and the next check
			// downloads again.
			new File(path).delete();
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
