/*
 * Downloads one inclusive byte range of a URL into a shared temporary file and reports the result
 * through a callback. The constructor fixes the range, chunk index, URL, target path and listener.
 * start() checks the URL and path, then hands the transfer to a background thread. That thread
 * sends an HTTP Range request and copies the body into savePath plus ".ac" only on a 206 reply,
 * starting at the chunk's own offset, so several downloaders can fill separate parts of one file.
 * A success passes the temp file path to the listener, and a failure passes null.
 */
package com.jalvaren.sdk.logic.download;

import android.text.TextUtils;

import com.jalvaren.sdk.utils.LogPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class ChunkDownloader {

    /**
     * Called from the chunk's background thread for a finished transfer, but on the caller's
     * thread when start() rejects its parameters.
     */
    public interface ChunkListener {
        void onChunkFinished(int index, boolean success, String savePath);
    }

    /**
     * Inclusive offsets; startOffset is also where writing begins in the temp file.
     */
    private int startOffset;
    private int endOffset;
    private int index;

    private int currentOffset;

    private String url = "";
    private String savePath = "";
    private ChunkListener listener;


    public ChunkDownloader(int startOffset, int endOffset, int index, String url, String savePath, ChunkListener listener) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.index = index;
        this.url = url;
        this.savePath = savePath;
        this.listener = listener;
        this.currentOffset = startOffset;
    }


    public void start() {
        // An empty URL or path fails the chunk at once, and no thread is started.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath)) {//判断参数
            if (listener != null) {
                listener.onChunkFinished(index, false, null);
            }
            return;
        }
        new Thread(new ChunkThread()).start();

    }

    /**
     * 启动下载线程下载一个分块
     */
    private class ChunkThread extends Thread {
        @Override
        public void run() {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            RandomAccessFile raf = null;
            try {
                URL urlInstance = new URL(url);
                connection = (HttpURLConnection) urlInstance.openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                // Offsets 0 and 99 give "bytes=0-99", a request for 100 bytes.
                connection.setRequestProperty("Range", "bytes=" + (ChunkDownloader.this.startOffset) + "-" + ChunkDownloader.this.endOffset);

                //下载下来如果是206 就 ok
                if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                    inputStream = connection.getInputStream();
                    // In "rwd" mode each write of file content goes synchronously to storage; this
                    // name matches the path later given to the listener.
                    raf = new RandomAccessFile(savePath + ".ac", "rwd");// randomAccessFile 随机流
                    //从开始值开始写入
                    raf.seek(ChunkDownloader.this.startOffset);
                    byte[] buffer = new byte[1024 * 1024];//1m字节缓冲区
                    int hasRead = 0;

                    //写入缓冲区到文件；
                    while ((hasRead = inputStream.read(buffer)) != -1) {
                        raf.write(buffer, 0, hasRead);
                    }
                    // 回调已经完成；
                    if (listener != null) {
                        LogPrinter.i("devtest", "run 线程" + ChunkDownloader.this.index + " 下载完毕了。");
                        listener.onChunkFinished(index, true, savePath + ".ac");
                    }
                } else if (listener != null) {
                    // A server that ignores the range (any reply but 206) fails the chunk.
                    listener.onChunkFinished(index, false, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                //发生了异常处理一下
                if (listener != null) {
                    // A malformed URL, the 3000 ms connect or read timeout, and write errors all
                    // end here as a failed chunk.
                    listener.onChunkFinished(index, false, null);
                }

            } finally {
                // Runs on every path, closing the file, then the stream, then the connection.
                try {
                    if (raf != null) {
                        raf.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (connection != null) {
                    connection.disconnect();
                }

            }
        }
    }
}
