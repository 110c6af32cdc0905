package net.renrira.smail.download;

/**
 * Follows a download: told of the bytes as they arrive, and asked whether to stop.
 */
public interface DownloadListener {
    boolean isCancelled();

    void onProgress(int bytes);
}
