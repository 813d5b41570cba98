/*
 * Shows an AlertDialog with the file's title and its size in a short readable form. On the
 * positive button a request for the URL goes to the system DownloadManager, which downloads in the
 * background and saves into the public Downloads folder; the negative button just closes the
 * dialog.
 */
package com.dorrevik.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;
import android.webkit.URLUtil;

import com.dorrevik.util.R;

/**
 * Asks whether to download a message's file, showing its title and size; on yes the system's
 * download manager saves it to the Downloads folder.
 */
public final class FileDownloadDialog {
    public static void show(final Activity activity, final String url, final String title, long size) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(Formatter.formatShortFileSize(activity, size))
                .setPositiveButton(R.string.file_download_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setTitle(title);
                        // The notification shows while the download runs and stays after it
                        // completes, so the user can open the file from it.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // The file name is guessed from the URL alone, with no content disposition
                        // or MIME type given, so the saved name depends only on the URL's path.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, null, null));
                        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                    }
                })
                .setNegativeButton(R.string.file_download_cancel, null)
                .show();
    }
}
