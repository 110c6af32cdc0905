/*
 * Describes one download thread's slice of a file: the byte range it covers, how much of it is
 * finished, and the source URL. Each instance matches one row of download_info as DownloadDao
 * reads and writes it.
 */
package net.renrira.smail.update;

/**
 * 下载实体类
 */
public class DownloadInfo {
	private int threadId;// 线程ID
	private int startPos;// 开始点
	private int endPos;// 结束点
	/**
	 * Amount this thread has finished, stored in the compelete_size column.
	 */
	private int completeSize;// 完成度
	private String url;// 下载地址

	public DownloadInfo() {
	}

	/**
	 * Arguments follow the column order of download_info and of queryByUrl's select list.
	 */
	public DownloadInfo(int threadId, int startPos, int endPos,
                            int compeleteSize, String url) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.completeSize = compeleteSize;
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getThreadId() {
		return threadId;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public int getStartPos() {
		return startPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setCompleteSize(int completeSize) {
		this.completeSize = completeSize;
	}

	public int getCompleteSize() {
		return completeSize;
	}

	@Override
	public String toString() {
		// The URL is left out of this text.
		return "DownloadInfo [threadId=" + threadId + ", startPos="
				+ startPos + ", endPos=" + endPos + ", compeleteSize="
				+ completeSize + "]";
	}
}
