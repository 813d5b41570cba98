/*
 * Queues downloads of animation files and finds them again on disk, one file per URL. preloadAll
 * reads the stored message-type list and, for each entry with a non-empty animation URL whose file
 * is absent, queues a Volley StringRequest; FileWriteListener writes the body to the path and
 * ErrorIgnoreListener drops failures. Paths are built the same way everywhere, the external files
 * dir plus animDir plus md5Hex of the URL, so getCachedFile finds what preloading wrote.
 * getMsgTypeMap indexes the same stored list by type.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.toolbox.StringRequest;
import com.dorrevik.data.request.RequestDispatcher;
import com.dorrevik.data.to.CacheEntry;
import com.dorrevik.data.to.MsgTypeTo;
import com.dorrevik.util.PrefsUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps animation files under the app's external files dir in "/dorrevik/anim/", one file per URL,
 * named by the MD5 hex of that URL.
 */
public final class AnimationCache {
	/**
	 * Begins and ends with a slash because it is joined directly between the absolute dir path and
	 * the file name.
	 */
	private static String animDir = "/dorrevik/anim/";

	public static void preloadAll(Context context) {
		try {
			// The Gson TypeToken carries the full generic List type, which erasure would otherwise
			// lose when the stored value is read back.
			List<MsgTypeTo> msgTypes = (List<MsgTypeTo>) PrefsUtil
					.getObject(context,
							"dj_KEY_MSG_TYPES",
							new TypeToken<List<MsgTypeTo>>() {
							}.getType());
			if (msgTypes == null)
				return;
			for (MsgTypeTo msgType : msgTypes) {
				// Per-entry try, so one failing entry is skipped and the rest are still queued.
				try {
					String url = msgType.getAnimationUrl();
					if (TextUtils.isEmpty(url))
						continue;
					// getExternalFilesDir can return null when external storage is unavailable;
					// the resulting exception lands in the catch below and skips the entry.
					File extFile = context.getExternalFilesDir("");
					String path = extFile.getAbsolutePath() + animDir
							+ fileNameFor(url);
					// Only existence is checked, so any file already at the path counts as cached
					// and is never fetched again.
					if (!new File(path).exists()) {
						RequestDispatcher.add(
								context,
								new StringRequest(url, new FileWriteListener(path),
										new ErrorIgnoreListener()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void downloadIfMissing(Context context, MsgTypeTo msgType) {
		try {
			String url = msgType.getAnimationUrl();
			if (TextUtils.isEmpty(url))
				return;
			File extFile = context.getExternalFilesDir("");
			String path = extFile.getAbsolutePath() + animDir
					+ fileNameFor(url);
			if (!new File(path).exists()) {
				RequestDispatcher.add(
						context,
						new StringRequest(url, new FileWriteListener(path),
								new ErrorIgnoreListener()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The cached file is named after the MD5 of its URL.
	private static String fileNameFor(String url) {
		return md5Hex(url);
	}

	/**
	 * Keys are the type turned into a string; entries without an animation URL are left out, a
	 * repeated type keeps the last entry, and nothing stored gives an empty map.
	 */
	public static HashMap<String, MsgTypeTo> getMsgTypeMap(Context context) {
		HashMap<String, MsgTypeTo> msgTypeMap = new HashMap<String, MsgTypeTo>();
		List<MsgTypeTo> msgTypes = (List<MsgTypeTo>) PrefsUtil
				.getObject(context,
						"dj_KEY_MSG_TYPES",
						new TypeToken<List<MsgTypeTo>>() {
						}.getType());
		if (msgTypes == null)
			return msgTypeMap;
		for (MsgTypeTo msgType : msgTypes) {
			if (TextUtils.isEmpty(msgType.getAnimationUrl()))
				continue;
			msgTypeMap.put(msgType.getType() + "", msgType);
		}
		return msgTypeMap;
	}

	/**
	 * Returns an entry only when the file is already on disk; an empty URL or a missing file gives
	 * null.
	 */
	public static CacheEntry getCachedFile(
			Context context, String url) {
		if (TextUtils.isEmpty(url))
			return null;
		CacheEntry cacheEntry = new CacheEntry();
		cacheEntry.path = context.getExternalFilesDir("") + animDir
				+ fileNameFor(url);
		cacheEntry.type = 2;
		File cachedFile = new File(cacheEntry.path);
		if (!cachedFile.exists()) {
			return null;
		}
		return cacheEntry;
	}

	public interface Callback {
		void onDone();
	}

	/**
	 * Generates MD5 string for a given string.
	 * 
	 * @param s
	 *            input string to convert
	 * @return String MD5 string (32 hex chars, lowercase)
	 */
	private static String md5Hex(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(s.getBytes("UTF-8"));
			byte digest[] = md.digest();
			StringBuffer hexDigest = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Masking with 0xFF stops sign extension, and a single digit gets a leading zero
				// so 16 bytes always give 32 characters: byte -1 gives 255, "ff"; byte 10 gives
				// "a", written "0a".
				if (Integer.toHexString(0xFF & digest[i]).length() == 1) {
					hexDigest.append("0");
					hexDigest.append(Integer.toHexString(0xFF & digest[i]));
				} else {
					hexDigest.append(Integer.toHexString(0xFF & digest[i]));
				}
			}
			return hexDigest.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.i("dorrevik", "NoSuchAlgorithm" + "Exception caught!");
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
}
