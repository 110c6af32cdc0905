/*
 * Turns progress messages (what 1) from the download threads into updates of the service's shared
 * notification, id 18. Each message reads the percent from the downloader rather than msg.arg1,
 * and redraws the bar only when the percent rose past service.lastProgress. At 100 or more it
 * checks that the package file exists, verifies it against the checksum of the current file info,
 * and on success sets the notification so a tap opens the package installer.
 */
package net.renrira.smail.update;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;

import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.helper.FileVerifier;

/** handler for download updating */
class UpdateHandler extends Handler {
	final UpdateService service;
	UpdateHandler(UpdateService service) {
		this.service = service;
	}
	@Override
	public void handleMessage(Message msg) {
	    
		switch (msg.what) {
		case 1: {
			// With no notification the message is dropped and lastProgress is not advanced.
			if (UpdateService.progressNotification == null) {
				break;
			}
			int downloadPercent = service.downloader.getProgress();
			if (downloadPercent > service.lastProgress) {
				/* update the progress views only when progress increased */
				UpdateService.progressNotification.contentView.setProgressBar(R.id.updateProgressBar, 100, downloadPercent, false);
				UpdateService.progressNotification.contentView.setTextViewText(R.id.progressText, downloadPercent + "%");
			}
						
			// Every message at 100 or more runs this check and verification again, not only the
			// first one.
			if (downloadPercent >= 100) {
				/* updating has finished, let's validate the target file */
				service.notificationManager.notify(18, UpdateService.progressNotification);
				File packageFile = new File(UpdateService.currentFileInfo.apkFilePath);
				if (!packageFile.exists()) {
					UpdateService.progressNotification.contentView.setTextViewText(R.id.updateHint, "下载失败，请重新检查更新");				
				} else {
					UpdateService.progressNotification.contentView.setTextViewText(R.id.updateHint,  "下载完成，正在校验安装文件"); /* begin verification */
					service.notificationManager.notify(18, UpdateService.progressNotification);
					StringBuffer errorMessage = new StringBuffer();
					if (!FileVerifier.verify(service, 
							UpdateService.currentFileInfo.checksum, packageFile, errorMessage)) {
						/* verification failed */
						UpdateService.progressNotification.contentView.setTextViewText(R.id.updateHint, 
								errorMessage.toString());
					} else {
						UpdateService.progressNotification.contentView.setTextViewText(R.id.updateHint,  "更新完成，点击安装");
						try {
							final String apkPath = packageFile.getCanonicalPath();/* let's install */
							Intent installIntent = new Intent(Secmail.resolveAction("android.intent.action.VIEW"));
							installIntent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
							UpdateService.progressNotification.contentIntent = PendingIntent.getActivity(service, 0, installIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
							// FLAG_AUTO_CANCEL removes the notification once it is tapped.
							UpdateService.progressNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						} catch (IOException exception) {
							exception.printStackTrace();
						}
					}
				}
				service.notificationManager.notify(18, UpdateService.progressNotification);
			}
			/* refresh the notification */
			if (downloadPercent > service.lastProgress) {
				service.notificationManager.notify(18, UpdateService.progressNotification);
			}
			// Stored after the comparisons, so a repeated equal percent causes no redraw.
			service.lastProgress = downloadPercent;
		}
		default:
		}
		return;
	}
}
