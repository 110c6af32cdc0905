package net.renrira.smail.activity.setup;

public interface ProgressListener {
	/**
	 * Reports the total size and the amount downloaded so far.
	 */
	void onProgress(int totalSize, int hasDownloaded);
}
