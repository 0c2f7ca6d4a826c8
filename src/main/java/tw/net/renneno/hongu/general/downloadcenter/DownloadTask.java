/*
 * Downloads one URL into a temporary file beside its target and renames it to the target once the
 * transfer completes. The network work runs on an AsyncTask background thread, and a
 * DownloadTaskListener hears about it on the UI thread. doInBackground calls download, which
 * checks connectivity and sends a GET carrying cookies. It skips a file that is already complete,
 * resumes a partial one with a Range request, checks free space, and then streams the body through
 * copy. Each write in ProgressReportingRandomAccessFile reaches onProgressUpdate through
 * publishProgress, where percent, size and speed are derived; onPostExecute then either renames
 * the file and reports success or reports the stored error.
 */
package tw.net.renneno.hongu.general.downloadcenter;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

import tw.net.renneno.hongu.general.downloadcenter.Utils.NetworkUtils;
import tw.net.renneno.hongu.general.downloadcenter.Utils.SpaceManager;
import tw.net.renneno.hongu.general.downloadcenter.error.FileAlreadyExistException;
import tw.net.renneno.hongu.general.downloadcenter.error.NoMemoryException;

/**
 * Download task class
 */
public class DownloadTask extends AsyncTask<Void, Long, String> {
    private static final boolean DEBUG = true;
    private static final String TEMP_SUFFIX = ".download";
    private static final String TAG = "DownloadTask";
    /**
     * Chunk size for each read in copy and for the BufferedInputStream wrapped around the
     * response.
     */
    private static final int BUFFER_SIZE = 1024 * 8;
    /**
     * Milliseconds that copy tolerates a measured speed of zero before aborting with
     * ConnectTimeoutException.
     */
    public static final int TIME_OUT = 30 * 1000;

    private Context context;
    private URL parsedUrl;
    private String url;
    private File file; /*completed file*/
    private File tempFile; /*file being downloaded*/
    private String absolutePath;
    /**
     * Exception caught in doInBackground; null means no failure, and onPostExecute hands it to
     * errorDownload.
     */
    private Throwable error = null;
    private DownloadTaskListener listener;
    /**
     * A fraction from 0 to 1, not a percentage, set in onProgressUpdate.
     */
    private float downloadPercent;
    private long totalTime;
    /**
     * Set by onCancelled; it excuses a short body in download and blocks the success path in
     * onPostExecute.
     */
    private boolean interrupt = false;
    /**
     * Bytes written in this run only; previousFileSize holds what an earlier run left in the temp
     * file.
     */
    private long downloadSize;
    private long previousFileSize;
    private long totalSize;
    /**
     * Integer bytes per millisecond for this run, also read by copy to detect a stall.
     */
    private long networkSpeed;
    /**
     * Captured in onPreExecute as the baseline for totalTime and networkSpeed.
     */
    private long previousTime;
    /**
     * Replaced when resuming, then closed and nulled by copy, so doInBackground checks for null
     * before closing it.
     */
    private AndroidHttpClient client;
    private HttpGet httpGet;
    private HttpResponse response;
    private RandomAccessFile outputStream;

    /**
     * The target name is the last segment of the URL's file part; for a URL ending in app.apk, the
     * task writes savePath/app.apk.download and later renames it to savePath/app.apk.
     */
    public DownloadTask(Context context, String url, String savePath, DownloadTaskListener listener) throws MalformedURLException {
        this.url = url;
        this.parsedUrl = new URL(url);
        this.listener = listener;
        String fileName = new File(this.parsedUrl.getFile()).getName();
        this.file = new File(savePath, fileName);
        this.tempFile = new File(savePath, fileName + TEMP_SUFFIX);
        this.context = context;
    }

    /**
     * Replaces the derived target with absolutePath and creates its parent directories; the temp
     * file is absolutePath plus the .download suffix.
     */
    public DownloadTask(Context context, String url, String savePath, String absolutePath, DownloadTaskListener listener) throws MalformedURLException {
        this(context, url, savePath, listener);
        this.absolutePath = absolutePath;
        this.file = new File(this.absolutePath);
        if (!this.file.getParentFile().exists())
            this.file.getParentFile().mkdirs();
        this.tempFile = new File(this.absolutePath + TEMP_SUFFIX);
    }

    public String getUrl() {
        return url;
    }

    public File getDownloadedFile() {
        return this.file;
    }

    public File getTempFile() {
        return this.tempFile;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public float getDownloadPercent() {
        return this.downloadPercent;
    }

    /**
     * Bytes on disk for this download: what this run wrote plus what was kept from the earlier
     * partial file.
     */
    public long getDownloadSize() {
        return this.downloadSize + this.previousFileSize;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public long getDownloadSpeed() {
        return this.networkSpeed;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public DownloadTaskListener getListener() {
        return this.listener;
    }

    /**
     * Executed before doInBackground()
     */
    @Override
    protected void onPreExecute() {
        previousTime = System.currentTimeMillis();
        if (this.listener != null)
            this.listener.preDownload(this);
    }

    @Override
    protected String doInBackground(Void... unused) {
        try {
            // download returns -1 only when copy gets a null stream or file; that case becomes an
            // IOException so it reaches the same catch.
            long result = download();
            if(result == -1) {
                throw new IOException("Download fail");
            }
            return "Success";

        } catch (NetworkErrorException | FileAlreadyExistException | NoMemoryException | IOException e) {
            this.error = e;
            // The message becomes the result, and onPostExecute treats anything other than Success
            // as a failure.
            return e.getMessage();

        } finally {
            // copy normally closes and nulls the client itself; this closes it when an exception
            // stops the work before copy runs.
            if (this.client != null) {
                this.client.close();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        // The two-value form comes only from download announcing the content length; a length of
        // -1 means the server sent none, and the listener is told at once through errorDownload.
        if (progress.length > 1) {
            totalSize = progress[1];
            if (totalSize == -1) {
                if (listener != null)
                    listener.errorDownload(DownloadTask.this, this.error);
            }

        } else {
            totalTime = System.currentTimeMillis() - previousTime;
            downloadSize = progress[0];
            // Covers the whole file on disk: with 4000 bytes from an earlier run, 1000 new bytes
            // and a total of 10000, this gives 0.1 + 0.4 = 0.5.
            downloadPercent = (float) downloadSize / (float) totalSize + (float) previousFileSize / (float) totalSize;
            // Covers this run only: 1000 bytes after 500 ms gives 2, and slow transfers round down
            // to 0, which starts copy's stall timer.
            networkSpeed = downloadSize / totalTime;
            if (this.listener != null)
                this.listener.updateProcess(this);
        }
    }

    /**
     * Executed after doInBackground()
     */
    @Override
    protected void onPostExecute(String result) {
        // Only the literal Success result, with no cancellation and no stored error, moves the
        // temp file to the final name.
        if ("Success".equalsIgnoreCase(result) && !interrupt && (error == null)) {
            if (tempFile.exists())
                try {
                    tempFile.renameTo(file);
                } catch (SecurityException | NullPointerException e) {
                    e.printStackTrace();
                }

            if (this.listener != null)
                this.listener.finishDownload(this);

        } else {
            if (this.error != null) Log.e(TAG, "Download failed: " + this.error.getMessage());
            if (this.listener != null)
                this.listener.errorDownload(this, this.error);
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // Read by the length check in download and by onPostExecute; copy itself polls
        // isCancelled.
        this.interrupt = true;
    }

    /***
     * Download
     */
    private long download() throws NetworkErrorException, IOException, FileAlreadyExistException, NoMemoryException {
        // The first GET only supplies the content length for the already-complete and free-space
        // checks; when a partial file exists, the request is sent again with a Range header on a
        // fresh client.
        if (!NetworkUtils.isNetworkAvailable(this.context)) {
            throw new NetworkErrorException("Network blocked.");
        }

        CookieManager cookieManager = CookieManager.getInstance();
        this.client = AndroidHttpClient.newInstance("DownloadTask");
        this.httpGet = new HttpGet(this.url);

        // The request carries the cookies the WebView CookieManager holds for the URL's first path
        // segment.
        httpGet.setHeader("Cookie", cookieManager.getCookie(getCookiePath(this.url)));

        this.response = this.client.execute(this.httpGet);
        this.totalSize = this.response.getEntity().getContentLength();

        // A final file whose length equals the announced size counts as complete; an unknown size
        // of -1 never matches.
        if (this.file.exists() && (this.totalSize == this.file.length())) {
            throw new FileAlreadyExistException("Output file already exists. Skipping download.");
        }

        if (this.tempFile.exists()) {
            previousFileSize = 0;
            RandomAccessFile outputStream;
            try {
                // Trim the partial file to a multiple of 16 bytes and resume from there
                outputStream = new RandomAccessFile(tempFile, "rw");
                long validSize = outputStream.length();
                validSize = validSize - validSize % 16;
                outputStream.setLength(validSize);
                outputStream.close();
                httpGet.addHeader("Range", "bytes=" + validSize + "-");
                // This runs after trimming, so the value equals validSize and the Range offset: a
                // 1000-byte partial file is cut to 992 and requested from byte 992.
                previousFileSize = this.tempFile.length();
            } catch (IOException e) {
                Log.v("newDownloadTask create", "tmp not create");
                // No Range header was added, so the whole body goes into a new partial file.
                tempFile.delete();
            }
            // Closing the first client releases its connection before the request is executed
            // again; only totalSize is kept from the first response.
            this.client.close();
            this.client = AndroidHttpClient.newInstance("DownloadTask");
            this.response = this.client.execute(this.httpGet);
        }

        double remainderSpace = SpaceManager.getManager(this.context).getRemainderSpace();

        // Only the missing bytes must fit: with a total of 10000 and 4000 already in the temp
        // file, 6000 bytes of free space are needed.
        if ((this.totalSize - this.tempFile.length()) > remainderSpace) {
            throw new NoMemoryException("SD card no memory.");
        }

        long size;
        // Wrapping the temp file makes every write publish the running byte count.
        this.outputStream = new ProgressReportingRandomAccessFile(tempFile, "rw");
        // Sends the (0, totalSize) pair.
        this.publishProgress(0L, this.totalSize);
        size = copy(response.getEntity().getContent(), this.outputStream);

        // A byte count that disagrees with the announced length is a failure, unless the length
        // was unknown or the task was stopped.
        if ((previousFileSize + size != this.totalSize) && (this.totalSize != -1) && !this.interrupt) {
            throw new IOException("Download incomplete: " + (previousFileSize + size) + " != " + this.totalSize);
        }

        // Returns this run's bytes, without previousFileSize.
        return size;
    }

    /**
     * Appends the stream to the end of the file and returns the number of bytes copied, or -1 when
     * either argument is null.
     */
    public long copy(InputStream is, RandomAccessFile os) throws IOException, NetworkErrorException {
        if ((is == null) || (os == null)) {
            return -1;
        }

        long count = 0;
        long startTime = -1;
        int n = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        BufferedInputStream bis = new BufferedInputStream(is, BUFFER_SIZE);
        try {
            os.seek(os.length());//append after the already downloaded part
            // Cancellation and the pool's interrupt are checked before each read; a stopped loop
            // returns normally with the partial count.
            while (!isCancelled() && !Thread.currentThread().isInterrupted() && (n = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                os.write(buffer, 0, n);
                count += n;
                // Connectivity is checked after every chunk, so losing the network aborts
                // mid-transfer with NetworkErrorException.
                if (!NetworkUtils.isNetworkAvailable(this.context)) {
                    throw new NetworkErrorException("Network blocked.");
                }
                // While the measured speed stays 0, the first chunk starts a timer and a later
                // chunk arriving more than TIME_OUT after it aborts; any nonzero speed clears the
                // timer.
                if (networkSpeed == 0) {
                    if (startTime > 0) {
                        if (System.currentTimeMillis() - startTime > TIME_OUT) {
                            throw new ConnectTimeoutException("connection time out.");
                        }
                    } else {
                        startTime = System.currentTimeMillis();
                    }
                } else {
                    startTime = -1;
                }
            }
        } finally {
            // Cleanup runs on success and on failure; the nulled client tells doInBackground not
            // to close it again.
            this.client.close();
            this.client = null;
            os.close();
            bis.close();
            is.close();
            // Cancellation is reported as a pause from the background thread, not as an error.
            if (isCancelled() && (this.listener != null))
                this.listener.pauseDownload(this);
        }
        return count;
    }

    /**
     * Private progress reporting {@link RandomAccessFile} file to used to report progress on write operations
     */
    private final class ProgressReportingRandomAccessFile extends RandomAccessFile {
        /**
         * Counts bytes written through this instance from 0, whatever the file already held.
         */
        private long progress = 0;

        public ProgressReportingRandomAccessFile(File file, String mode) throws FileNotFoundException {
            super(file, mode);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            super.write(buffer, offset, count);
            progress += count;
            // A single value takes the per-chunk branch of onProgressUpdate.
            publishProgress(progress);
        }
    }

    /**
     * Build the cookie path (protocol, host, port and first path segment) of the url
     */
    private String getCookiePath(String url) throws MalformedURLException {
        URL u = new URL(url);
        String protocol = u.getProtocol();
        String host = u.getHost();
        String uri = u.getPath();
        String[] arrUri = uri.split("/");
        int port = u.getPort();
        // A path of /app/files/a.apk splits into "", "app", "files" and "a.apk", so the first
        // segment is app and the result ends in /app/.
        String filePath = arrUri.length > 1 ? arrUri[1] : "";
        // getPort gives -1 when the URL has no explicit port, and the port is then left out.
        if (port == 0 || port == -1) {
            return protocol + "://" + host + "/" + filePath + "/";
        }
        return protocol + "://" + host + ":" + port + "/" + filePath + "/";
    }
}
