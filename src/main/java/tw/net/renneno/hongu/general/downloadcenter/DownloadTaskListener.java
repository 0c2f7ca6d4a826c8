/*
 * Callbacks a download task makes to its owner when it starts, progresses, is paused by
 * cancellation, finishes or fails.
 */
package tw.net.renneno.hongu.general.downloadcenter;

import android.os.AsyncTask;

/**
 * Download task listener
 */
public interface DownloadTaskListener<T extends AsyncTask> {
    void preDownload(T downloadTask);
    void pauseDownload(T downloadTask);
    void updateProcess(T downloadTask);
    void finishDownload(T downloadTask);
    void errorDownload(T downloadTask, Throwable error);
}
