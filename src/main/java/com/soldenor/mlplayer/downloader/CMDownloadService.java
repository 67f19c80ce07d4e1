package com.soldenor.mlplayer.downloader;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.soldenor.mlplayer.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Downloads files into FileUtils.getAppUpdateDir() for CMDownload clients, one thread per URL,
 * and keeps each download's state in its Downloader row. Events go to the callback given with the
 * last start or resume of that URL, on the main thread. Downloads still running when the service
 * is destroyed stop as paused.
 */
public class CMDownloadService extends Service {
    private static final String TAG = "CMDownloadService";
    private static final int START = 0, PROGRESS = 1, PAUSE = 2, FAIL = 3, SUCCESS = 4, DOWNING = 5;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The Downloader last handed out or started for each URL, guarded by itself. Clients in this
     * process get the object itself, so the one they hold is the one that downloads.
     */
    private final HashMap<String, Downloader> mDownloads = new HashMap<String, Downloader>();
    /** URLs downloading now; guarded by mDownloads. */
    private final HashSet<String> mRunning = new HashSet<String>();
    private volatile boolean mStopped = false;

    private final IDownloadToService.Stub mBinder = new IDownloadToService.Stub() {
        @Override
        public Downloader findDownloader(String url) {
            return find(url, null);
        }

        @Override
        public Downloader findDownloaderWithMD5(String url, String md5) {
            return find(url, md5);
        }

        @Override
        public void startDownload(String url, IDownloadCallback cb) {
            start(url, cb, false);
        }

        @Override
        public void resumeDownload(String url, IDownloadCallback cb) {
            start(url, cb, true);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mStopped = true;
        super.onDestroy();
    }

    /**
     * A running download is returned as it is; otherwise the row is read as
     * Downloader.getOrCreateFromDB leaves it.
     */
    private Downloader find(String url, String md5) {
        synchronized (mDownloads) {
            if (mRunning.contains(url))
                return mDownloads.get(url);
            Downloader d = Downloader.getOrCreateFromDB(url, md5);
            if (d != null)
                mDownloads.put(url, d);
            return d;
        }
    }

    /**
     * A resume continues from the bytes already in the file; a start begins again. Asking for a
     * URL that is already downloading only reports onDowning.
     */
    private void start(String url, IDownloadCallback cb, final boolean resume) {
        Downloader known;
        synchronized (mDownloads) {
            known = mDownloads.get(url);
            if (mRunning.contains(url)) {
                known.listener = cb;
                report(known, DOWNING, 0, null);
                return;
            }
            if (known == null)
                known = Downloader.getOrCreateFromDB(url, null);
            if (known == null)
                return;
            known.listener = cb;
            known.status = Downloader.STATE_DOWNING;
            mDownloads.put(url, known);
            mRunning.add(url);
        }
        final Downloader d = known;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(d, resume);
            }
        }, TAG).start();
    }

    private void download(Downloader d, boolean resume) {
        int event = FAIL;
        long done = 0;
        File file = null;
        HttpURLConnection conn = null;
        try {
            if (d.filename == null)
                nameFromUrl(d);
            file = new File(FileUtils.getAppUpdateDir(), d.filename + "." + d.suffix);
            long from = resume && file.exists() ? file.length() : 0;
            conn = (HttpURLConnection) new URL(d.downUrl).openConnection();
            if (from > 0)
                conn.setRequestProperty("Range", "bytes=" + from + "-");
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK)
                from = 0;
            else if (code != HttpURLConnection.HTTP_PARTIAL)
                throw new IOException("HTTP " + code + " for " + d.downUrl);
            long length = conn.getContentLength();
            done = from;
            d.currSize = from;
            d.totalSize = length < 0 ? 0 : from + length;
            Downloader.update(d);
            report(d, START, 0, null);

            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file, from > 0);
            try {
                byte[] buf = new byte[8192];
                long begin = System.currentTimeMillis(), last = begin;
                int n;
                while (!mStopped && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // Counted here, as a client's Downloader.refresh may reload the fields.
                    done += n;
                    d.currSize = done;
                    long now = System.currentTimeMillis();
                    if (now - last >= 500) {
                        last = now;
                        long speed = (done - from) * 1000 / Math.max(1, now - begin);
                        report(d, PROGRESS, speed, null);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            event = mStopped ? PAUSE : SUCCESS;
        } catch (IOException e) {
            Log.w(TAG, "download failed: " + d.downUrl, e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        d.currSize = done;
        if (event == SUCCESS)
            d.totalSize = done;
        d.status = event == SUCCESS ? Downloader.STATE_COMPLETE
                : event == PAUSE ? Downloader.STATE_PAUSE : Downloader.STATE_FAIL;
        Downloader.update(d);
        synchronized (mDownloads) {
            mRunning.remove(d.downUrl);
        }
        report(d, event, 0, file == null ? null : file.getAbsolutePath());
    }

    /**
     * The last path segment of the URL, split at its last dot: ".../we.apk" is "we" and "apk".
     * The service downloads app packages, so a name without a dot gets "apk".
     */
    private static void nameFromUrl(Downloader d) {
        String name = Uri.parse(d.downUrl).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = String.valueOf(d.id);
        int dot = name.lastIndexOf('.');
        d.filename = dot > 0 ? name.substring(0, dot) : name;
        d.suffix = dot > 0 ? name.substring(dot + 1) : "apk";
    }

    /**
     * Posts the event to the download's callback on the main thread. speed (bytes per second) is
     * read for PROGRESS, path for SUCCESS.
     */
    private void report(final Downloader d, final int event, final long speed, final String path) {
        final IDownloadCallback cb = d.listener;
        if (cb == null)
            return;
        final int id = d.id;
        final long curr = d.currSize, total = d.totalSize;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (event) {
                    case START:
                        cb.onStart(id);
                        break;
                    case PROGRESS:
                        int percent = total > 0 ? (int) (curr * 100 / total) : 0;
                        cb.onProgress(id, percent, speed, curr, total);
                        break;
                    case PAUSE:
                        cb.onPause(id);
                        break;
                    case FAIL:
                        cb.onFail(id);
                        break;
                    case SUCCESS:
                        cb.onSuccess(id, path);
                        break;
                    case DOWNING:
                        cb.onDowning(id);
                        break;
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, "callback failed", e);
                }
            }
        });
    }
}
