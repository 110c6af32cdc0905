/*
 * Sets up the singleton downloader on a background thread, then on the UI thread shows the current
 * progress in the notification and starts downloading. doInBackground and onPostExecute only
 * delegate to initDownloader and showResult, so loadBlocks, which may open a network connection
 * and create the file, stays off the main thread.
 */
package net.renrira.smail.update;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import net.renrira.smail.R;
import net.renrira.smail.activity.setup.AppAboutActivity;
import net.renrira.smail.helper.Logger;

/** task to init downloader and start downloading */
class UpdateTask extends AsyncTask<Void, Void, Void> {
	final UpdateService service;
	UpdateTask(UpdateService service) {
		this.service = service;
	}
	
	protected Void initDownloader(Void ... avoid) {
		/* initialize downloader, load info of last updating record */
		try {
			// A thread count of 1 makes the whole file a single block; passing the service's
			// handler makes an existing instance report to it too.
			service.downloader = FileDownloader.getInstance(UpdateService.currentFileInfo.url, 
					UpdateService.currentFileInfo.apkFilePath, 1, service, service.updateHandler);
			service.downloader.loadBlocks();
		} catch (Exception e) {
			Logger.e("secmail", "UpdateService init downloader failed: " + e);
			// A null downloader makes showResult do nothing, so neither the notification nor the
			// download is touched.
			service.downloader = null;
		}
		return null;
	}
	
	protected void showResult(Void avoid) {
		if (null != service.downloader) {
			int downloadPercent = service.downloader.getProgress();
			UpdateService.progressNotification.contentView.setProgressBar(R.id.updateProgressBar, 100, downloadPercent, false);
			UpdateService.progressNotification.contentView.setTextViewText(R.id.progressText, downloadPercent + "%");
			if (downloadPercent < 100) {
				UpdateService.progressNotification.tickerText = "更新进度";
			}					
			/* tapping the notification opens the about screen with the file info */
			Intent refreshProgressIntent = new Intent(service,
					AppAboutActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("update_fileinfo", UpdateService.currentFileInfo);
			refreshProgressIntent.putExtras(bundle);
			PendingIntent refreshContentIntent = PendingIntent.getActivity(service,
					0, refreshProgressIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			UpdateService.progressNotification.contentIntent = refreshContentIntent;
			service.notificationManager.notify(18,
					UpdateService.progressNotification);
			// Called last, after the notification shows the starting percent, e.g. 40% for a
			// resumed file with 400 of 1000 bytes done.
			service.downloader.startBlocks(); /* let's begin downloading */
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		return initDownloader(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		showResult(result);
	}
}
