package com.soldenor.mlplayer.downloader;

/**
 * Events of one download, sent by CMDownloadService to the client that started it.
 */
interface IDownloadCallback {
    void onStart(int id);
    void onProgress(int id, int progress, long speed, long completedSize, long totalSize);
    void onPause(int id);
    void onCancel(int id);
    void onFail(int id);
    void onSuccess(int id, String filePath);
    void onDowning(int id);
}
