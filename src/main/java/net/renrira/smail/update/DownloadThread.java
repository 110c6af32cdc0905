/*
 * Downloads one byte range of the update file over HTTP and writes it into the shared target file
 * at the matching offset. The request starts at startPos plus the bytes this block already has, so
 * a resumed block continues where it stopped. After each buffer it adds to the downloader's shared
 * total, saves the block's progress through DownloadDao and posts a message with what 1 to the
 * downloader's handler. The loop ends at end of stream or once the downloader's state reads
 * paused, then saves progress once more and counts the thread as finished.
 */
package net.renrira.smail.update;

import android.os.Message;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import net.renrira.smail.helper.Logger;

import org.apache.commons.io.IOUtils;

/** download thread for package */
public class DownloadThread extends Thread {
	private int threadId;
	private int startPos;
	private int endPos;
	private int compeleteSize;
	private String url;
	final FileDownloader downloader;
	
	public DownloadThread(FileDownloader downloader, int threadId, int startPos, int endPos, int compeleteSize, String url) {
		this.downloader = downloader;
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.compeleteSize = compeleteSize;
		this.url = url;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		RandomAccessFile raf = null;
		try {
			URL u1 = new URL(this.url);
			conn = (HttpURLConnection) u1.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			// Example: startPos 0, endPos 999 and compeleteSize 200 give "bytes=200-999", so the
			// server sends only the rest of the block.
			conn.setRequestProperty("Range", "bytes="
					+ (startPos + compeleteSize) + "-" + endPos);
			
			raf = new RandomAccessFile(downloader.filePath, "rwd");
			// The seek matches the Range start, so each received byte lands at its own place in
			// the file; "rwd" mode writes content to storage on each write.
			raf.seek(startPos + compeleteSize);
			
			final int buff_size = 512 * 1024;
			InputStream is = conn.getInputStream();
			byte[] buffer = new byte[buff_size];
			int length = -1;
			while ((length = is.read(buffer)) != -1) {
				raf.write(buffer, 0, length);
				compeleteSize += length;
				// Locks on this thread's downloader, which release() leaves in place.
				synchronized(downloader) {
					/* several threads add to the shared counter, so it is synchronized */
					downloader.downloadedSize += length;
				}
				DownloadDao.getInstance(downloader.context).updateCompleteSize(threadId, compeleteSize, url);
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = this.url;
				// arg1 carries the total across all threads, not this block's count.
				msg.arg1 = downloader.downloadedSize;
				downloader.handler.sendMessage(msg); /* progress refreshed */
				// Pause is checked only after a buffer has been written and saved, so the current
				// read still completes before the loop stops.
				if (downloader.state == 3) { /* paused */
					break;
				}
			}
			DownloadDao.getInstance(downloader.context).updateCompleteSize(threadId, compeleteSize, url); /* store progress */
			// Under the same lock as downloadedSize, as several threads add to it.
			synchronized(downloader) {
				downloader.finishedThreads++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("secmail", "error on downloading update package:" + e);
		} finally {
			if (null != raf) {
				// Closed in finally so the file is released even when the connection or a write
				// throws.
				IOUtils.closeQuietly(raf);
			}
		}
	}
}
