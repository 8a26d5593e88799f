package com.jalvaren.sdk.logic.download;

import android.text.TextUtils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one DownloadTask per URL while it runs. The entry is added on start and removed when the
 * task reports finish or failure.
 */
public final class DownloadManager implements DownloadTask.DownloadListener {

    private ConcurrentHashMap<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    private static DownloadManager instance = null;

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    private DownloadManager() {
    }

    /**
     * Does nothing if the URL is already running or a file already exists at savePath. An empty
     * savePath never counts as existing. Synchronized so two callers cannot both pass the check
     * for the same URL.
     */
    public synchronized void startDownload(String url, String savePath) {
        if (isDownloading(url))
            return;
        else if (fileExists(savePath))
            return;
        DownloadTask task = new DownloadTask(url, savePath, this);
        tasks.put(url, task);
        task.start();
    }

    public boolean isDownloading(String url) {
        return tasks.keySet().contains(url);
    }

    private boolean fileExists(String path) {
        return TextUtils.isEmpty(path) ? false : new File(path).exists();
    }

    @Override
    public void onDownloadFinished(String url) {
        tasks.remove(url);
    }

    @Override
    public void onDownloadFailed(String url) {
        tasks.remove(url);
    }
}
