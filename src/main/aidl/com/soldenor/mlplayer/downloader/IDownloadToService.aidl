package com.soldenor.mlplayer.downloader;

import com.soldenor.mlplayer.downloader.Downloader;
import com.soldenor.mlplayer.downloader.IDownloadCallback;

/**
 * Binder interface of CMDownloadService.
 */
interface IDownloadToService {
    Downloader findDownloader(String url);
    Downloader findDownloaderWithMD5(String url, String md5);
    void startDownload(String url, IDownloadCallback cb);
    void resumeDownload(String url, IDownloadCallback cb);
}
