/*
 * Hands out one shared executor, created lazily and again after the previous one fully terminates.
 */
package tw.net.renneno.hongu.general.downloadcenter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadTaskThreadPool {
    private static ThreadPoolExecutor threadPool;
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    public static ThreadPoolExecutor getThreadPool() {
        if (threadPool == null || threadPool.isTerminated()) {
            // The unbounded queue never fills, so the pool stays at its single core thread and
            // runs tasks one at a time.
            threadPool = new ThreadPoolExecutor(1, Integer.MAX_VALUE, Long.MAX_VALUE, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>());
        }
        return threadPool;
    }
}
