package com.jalvaren.sdk.logic.download;

import android.text.TextUtils;

import com.jalvaren.sdk.utils.LogPrinter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * As AC core service, it is responsible for creating ac download files and call back the notify,
 */
public class DownloadTask {

    private final static int THREAD_COUNT = 6;//线程数量；

    private String url;

    private String savePath;

    private DownloadListener listener;

    private int pendingThreads;

    // Set by the first failed chunk, so the last chunk to finish does not rename a partial file.
    private boolean chunkFailed;

    /**
     * Shared by every DownloadTask, so each start() overwrites it. It only feeds the elapsed time
     * in the finish log.
     */
    private static long startTime = 0;

    private int threadCount = THREAD_COUNT; // 默认的下载线程就是 6 ；

    public DownloadTask(String url, String savePath, DownloadListener listener) {
        this.url = url;
        this.savePath = savePath;
        this.listener = listener;
    }

    public void start() {
        startTime = new Date().getTime();
        // An empty url or savePath is reported as failed at once, on the caller's thread.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath)) {
            if (listener != null) listener.onDownloadFailed(url);
            return;
        }
        // The length probe and chunk dispatch both hit the network, so they run off the caller's
        // thread.
        new Thread(new SegmentScheduler()).start();
    }


    public interface DownloadListener {
        void onDownloadFinished(String url);

        void onDownloadFailed(String url);
    }

    /**
     * 文件分段调度器， 控制着线程的启动；
     */
    private class SegmentScheduler implements ChunkDownloader.ChunkListener, Runnable {

        @Override
        public void run() {
            // A length of -1 (probe failed, non-200 reply, or no Content-Length) or 0 ends the
            // download as failed. Lengths 1 to 6 use a single chunk so that no segment is
            // zero bytes long.
            int length = fetchContentLength(url);
            if (length <= THREAD_COUNT) {
                if (length > 0) {
                    threadCount = 1;
                } else {
                    if (listener != null) listener.onDownloadFailed(url);
                    return;
                }
            }

            RandomAccessFile raf = null;
            try {
                // The temp file savePath + ".ac" is sized to the full length up front so each
                // chunk can write at its own offset. It is renamed once all chunks succeed.
                raf = new RandomAccessFile(savePath + ".ac", "rw");
                // 1、指定临时文件  .ac 文件长度
                raf.setLength(length);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (raf != null) raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 算出每个线程下载的区间；
            int segmentLength = length / threadCount;
            pendingThreads = threadCount;
            for (int i = 0; i < threadCount; i++) {
                int start = i * segmentLength;
                int end = (i + 1) * segmentLength - 1;
                // 最后一个线程， 下载线程要改变； 对于 range  end的 end 应该是 actuall content- length -1 ,即 length -1  ,方便更好的适应 所有的服务器
                if (i == threadCount - 1) {
                    end = length - 1;
                }
                new ChunkDownloader(start, end, i, url, savePath, this).start();
            }
        }

        /**
         * Returns -1 on any exception or non-200 reply. Connect and read each time out after 3 s.
         */
        private int fetchContentLength(String urlString) {
            int result = -1;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                connection.connect();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    result = connection.getContentLength();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

        @Override
        public void onChunkFinished(int index, boolean success, String savePath) {
            // Locks the class object, so chunk callbacks from all tasks are serialised.
            synchronized (DownloadTask.class) {
                pendingThreads--;
                if (!success) {
                    chunkFailed = true;
                    if (listener != null) {
                        LogPrinter.i("devtest", index + " thread end fail");
                        // Every failed chunk calls onDownloadFailed, so one task can report
                        // failure more than once.
                        listener.onDownloadFailed(url);
                    }
                } else {
                    // After a failed chunk the temp file is incomplete: it is neither renamed nor
                    // reported as finished.
                    if (pendingThreads == 0 && !chunkFailed) {
                        // 重命名文件,去掉.ac 后缀
                        final File f = new File(savePath);
                        if (f.exists()) {
                            // savePath here is the temp path sent by the chunk. Cutting at the
                            // last ".ac" gives back the final path passed to start.
                            int lastIndex = f.getAbsolutePath().lastIndexOf(".ac");
                            if (lastIndex > -1) {
                                String subPathName = f.getAbsolutePath().substring(0, lastIndex);
                                f.renameTo(new File(subPathName));
                            }
                        }

                        if (listener != null) {
                            listener.onDownloadFinished(url);
                        }
                        //下载完毕
                        LogPrinter.i("devtest", "runningThreadCount: all thread download finish" +
                                " !  consuming : " + (new Date().getTime() - startTime) + " ms\u3002");
                    }
                }
            }
        }
    }
}
