/*
 * Checks a remote version file against the installed versionCode and, when the remote number is
 * higher, offers an update, downloads the APK under a progress dialog and hands it to the package
 * installer. The network work runs on two worker threads, in checkUpdate and downloadApk, which
 * never touch views; they post message codes to mHandler, which shows the dialogs and toast, moves
 * the bar and starts the install. apkUrl, apkFile, progress and cancelUpdate are shared between
 * those threads and the handler, so checkUpdate must set apkUrl before the notice dialog's button
 * leads to downloadApk.
 */
package com.sz122.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;

public class UpdateManager {
	/**
	 * Codes for msg.what; the worker threads send them empty and handleMessage switches on them.
	 */
	private static final int NEW_VERSION = 1;
	private static final int NO_NEW_VERSION = 2;
	private static final int DOWNLOAD = 3;
	private static final int DOWNLOAD_FINISH = 4;
	private Context mContext;
	private String apkUrl;
	private File apkFile;
	/**
	 * Percent from 0 to 100, written by the download thread and read by the handler on each
	 * DOWNLOAD message, so a message may show a newer value than when it was sent.
	 */
	private int progress;
	/**
	 * The download loop tests this before every read, so Cancel stops it after the current buffer
	 * and keeps DOWNLOAD_FINISH from being sent.
	 */
	private boolean cancelUpdate = false;
	private ProgressBar mProgress;
	private AlertDialog mDownloadDialog;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds UpdateManager, so all
	 * view work below runs there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NEW_VERSION:
				showNoticeDialog();
				break;
			case NO_NEW_VERSION:
				Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_SHORT).show();
				break;
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	// Reads the version file that the string url names on a worker thread:
	// <update><version>versionCode</version><url>APK address</url></update>.
	// An unreachable server or a bad file ends the check quietly.
	public void checkUpdate() {
		new Thread() {
			public void run() {
				try {
					InputStream is = new URL(mContext.getString(R.string.url)).openStream();
					Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
					is.close();
					// Only the first version and url elements count. For example, remote 2 against
					// installed 1 sends NEW_VERSION; an equal or lower number sends
					// NO_NEW_VERSION.
					int version = Integer.parseInt(doc.getElementsByTagName("version").item(0).getTextContent().trim());
					// Stored before the message is sent, so it is in place when the user later
					// starts the download.
					apkUrl = doc.getElementsByTagName("url").item(0).getTextContent().trim();
					int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
					mHandler.sendEmptyMessage(version > versionCode ? NEW_VERSION : NO_NEW_VERSION);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void showNoticeDialog() {
		new AlertDialog.Builder(mContext).setTitle(R.string.soft_update_title).setMessage(R.string.soft_update_info)
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog();
					}
				}).setNegativeButton(R.string.soft_update_later, null).show();
	}

	private void showDownloadDialog() {
		// A fresh layout is inflated each time, so mProgress always points at the bar in the
		// dialog just shown.
		View v = View.inflate(mContext, R.layout.updatemanager, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle(R.string.soft_updating).setView(v)
				.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancelUpdate = true;
					}
				}).show();
		// The dialog and mProgress exist before the thread starts, so the handler's first DOWNLOAD
		// message finds them.
		downloadApk();
	}

	// Saves the APK in the shared download folder, where the package installer can read it.
	private void downloadApk() {
		new Thread() {
			public void run() {
				try {
					File dir = new File(Environment.getExternalStorageDirectory(), "download");
					dir.mkdirs();
					// The name is the URL's last path segment, e.g. .../sz122.apk gives
					// download/sz122.apk; FileOutputStream overwrites any earlier file.
					apkFile = new File(dir, apkUrl.substring(apkUrl.lastIndexOf('/') + 1));
					URLConnection conn = new URL(apkUrl).openConnection();
					// Total size from the response header, used as the divisor for the percentage.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(apkFile);
					byte[] buf = new byte[1024];
					int count = 0;
					int numread;
					while (!cancelUpdate && (numread = is.read(buf)) > 0) {
						fos.write(buf, 0, numread);
						count += numread;
						// 100L makes the product long so count*100 cannot overflow int; 25000 of
						// 50000 bytes gives 50.
						progress = (int) (count * 100L / length);
						mHandler.sendEmptyMessage(DOWNLOAD);
					}
					fos.close();
					is.close();
					if (!cancelUpdate) {
						// Sent only after the stream is closed, so installApk reads a complete
						// file.
						mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void installApk() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		mContext.startActivity(i);
	}
}
