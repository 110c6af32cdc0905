package net.renrira.smail.update;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.renrira.smail.helper.Logger;

/** 
 *  downloader for update package 
 */
public class FileDownloader {
	/**
	 * One shared downloader; it is only created when this is null, and release() clears it so the
	 * next getInstance builds a new one.
	 */
	static FileDownloader sInstance = null;
	private int fileSize;
	private List<DownloadInfo> blocks;
	private String url;
	String filePath;
	private int threadCount;
	Handler handler;
	Context context;
	final static private int STATE_IDLE = 1;
	final static private int STATE_DOWNLOADING = 2;
	final static private int STATE_PAUSED = 3;
	int state = STATE_IDLE;
	int downloadedSize = 0;
	int finishedThreads = 0;
	private boolean initialized = false;

	// method of Singleton patterm, to make sure only one instance
	public static FileDownloader getInstance(String url, String filePath, int threadCount, Context context, Handler handler) {
		// Later calls keep the url, path and thread count fixed by the first call; only the
		// handler is replaced.
		if (null == sInstance) {
			sInstance = new FileDownloader(url, filePath, threadCount, context, handler);
		}
		sInstance.setHandler(handler); // an existing instance gets the new handler
		return sInstance;
	}
	
	public FileDownloader(String url, String filePath, int threadCount, Context context, Handler handler) {
		this.url = url;
		this.filePath = filePath;
		this.threadCount = threadCount;
		this.handler = handler;
		this.context = context;
	}

	private void startThread(int threadId, int startPos, int endPos, int completSize, String url) {
		new DownloadThread(this, threadId, startPos, endPos, completSize, url).start();
	}

	/** get file size from http by url, and create the target file */
	private void prepareFile() {		
		HttpURLConnection conn = null;
		RandomAccessFile raf = null;
		try {
			URL u1 = new URL(this.url);
			conn = (HttpURLConnection) u1.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			fileSize = conn.getContentLength();
			File targetFile = new File(this.filePath);
			if(!targetFile.getParentFile().exists()){ /* make sure dest dir exist */
				Logger.info("secmail", "目标文件所在目录不存在，准备创建它！", new Object[0]);
				if(!targetFile.getParentFile().mkdirs()) {
					Logger.info("secmail", "创建目标文件所在目录失败！", new Object[0]);
				}
			}
			
			if(!targetFile.exists()){
				targetFile.createNewFile();
			}
			raf = new RandomAccessFile(targetFile, "rwd");
			raf.setLength(fileSize); // allocate the file at full size
		 } catch (Exception e) {
			e.printStackTrace();
			Logger.e("secmail", "下载器初始化失败：" + e);
			fileSize = 0;
		} finally {
			if (null != raf) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != conn) {
				conn.disconnect();
			}
		}		
		return;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public boolean isDownloading() {
		return state == STATE_DOWNLOADING;
	}

	public boolean isNewUrl(String url) {
		return DownloadDao.getInstance(context).isNewUrl(url);
	}

	/** synchronize block according to counters 
	 * this method may only be called once when update begins.
	 */
	public void loadBlocks() {
		if (initialized) {
			return;
		}
		// A new url has no saved blocks, so the file is created and split anew; otherwise the blocks
		// saved earlier are reloaded.
		if (isNewUrl(url)) {
			prepareFile(); /* first download, create a empty file */
			if (fileSize <= 0) {
				return;
			}
			// Integer division; the last block takes the remainder. Example: 1000 bytes over 3
			// threads gives 0-332, 333-665 and 666-999.
			int block = fileSize / threadCount;
			blocks = new ArrayList<DownloadInfo>();
			for (int threadId = 0; threadId < (threadCount - 1); threadId++) {
				int startPos = threadId * block;
				int endPos = (threadId + 1) * block - 1;
				DownloadInfo downloadInfo = null;
				downloadInfo = new DownloadInfo(threadId, startPos, endPos, 0, url);
				blocks.add(downloadInfo);
			}
			DownloadInfo downloadInfo = new DownloadInfo(threadCount - 1,
					(threadCount - 1) * block, fileSize - 1, 0, url);
			blocks.add(downloadInfo);
			DownloadDao.getInstance(context).insertDownloadInfos(blocks);
		} else {
			blocks = DownloadDao.getInstance(context).queryByUrl(url);
			int completedSize = 0;
			// The size is rebuilt from the saved block bounds, so no network call is needed on
			// resume.
			fileSize = 0;
			
			for (DownloadInfo block : blocks) {
				completedSize += block.getCompleteSize();
				fileSize += block.getEndPos() - block.getStartPos() + 1;
			}
			// Takes the same lock the download threads use when they add to downloadedSize.
			synchronized(this) {
				downloadedSize = completedSize;
			}
		}
		// Set once the blocks are ready, so a later call does not split the file again.
		initialized = true;
	}
	
	/** start a download thread for each block */
	public void startBlocks() {
		// Guards against a second set of threads writing the same ranges while a download runs.
		if (null == blocks || state == STATE_DOWNLOADING) {
			return;
		}
		if (state == STATE_PAUSED) {
			blocks = DownloadDao.getInstance(context).queryByUrl(url);
		}
		state = STATE_DOWNLOADING;
		finishedThreads = 0;
		for (DownloadInfo block : blocks) {
			startThread(block.getThreadId(), block.getStartPos(), block.getEndPos(), block.getCompleteSize(), block.getUrl());
		}
	}

	public void pause() {
		state = STATE_PAUSED;
	}
	
	public void delete(String url) {
		DownloadDao.getInstance(context).delete(url);
	}
	
	public void reset() {
		state = STATE_IDLE;
	}
	
	public int getProgress() {
		if (fileSize <= 0) {
			return 0;
		}
		// Multiplies in long so downloadedSize * 100 cannot overflow int on large files. Example:
		// 5,000,000 of 20,000,000 bytes gives 25.
		return (int) (downloadedSize * 100L / fileSize);
	}
	
	public boolean isFinished() {
		// Counts threads that left the read loop, including ones that broke out on pause.
		return finishedThreads == threadCount;
	}

	public void release() {
		sInstance = null;
	}
}
