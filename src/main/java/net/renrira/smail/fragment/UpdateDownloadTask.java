/*
 * Prepares an update download off the main thread and hands the downloader to
 * UpdateDownloadDialogFragment. doInBackground builds a FileDownloader from the URL, target path
 * and thread count and calls loadBlocks. The UI step then pushes its progress to the dialog and
 * stores it as the fragment's downloader. It calls startBlocks only if the fragment's downloading
 * flag is still set.
 */
package net.renrira.smail.fragment;

import android.os.AsyncTask;

import net.renrira.smail.update.FileDownloader;

/**
 * 更新文件下载
 * 
 */
class UpdateDownloadTask extends AsyncTask<String, Void, Void> {
		FileDownloader updateTask = null;
		String downloadUrl = null;

		UpdateDownloadTask(UpdateDownloadDialogFragment inFragment) {
			this.fragment = inFragment;
		}

		final UpdateDownloadDialogFragment fragment;

		protected Void download(String... params) {
			downloadUrl = params[0];
			String updateFilePath = params[1];
			// params[2] must be a decimal thread count, or parseInt throws.
			int threadNum = Integer.parseInt(params[2]);
			if (updateTask == null) {
				updateTask = FileDownloader.getInstance(downloadUrl,
						updateFilePath, threadNum, fragment.getActivity(),
						fragment.progressHandler);
			}
			updateTask.loadBlocks();
			return null;
		}

		protected void onDownloadFinished(Void result) {
			fragment.updateProgress(updateTask.getProgress());
			fragment.downloader = updateTask;
			// A download stopped while loading is handed over but not started.
			if (fragment.downloading) {
				fragment.downloader.startBlocks();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			return download(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onDownloadFinished(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}
