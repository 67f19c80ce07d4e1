/*
 * Runs a loopback server on a free port, with one accept thread and one thread per request. Each
 * request carries the original URL, percent-encoded, as its path. serve decodes it and either
 * streams the cached file or fetches from the network. A full 200 answer is written to a
 * per-thread temporary file while it is sent, then renamed to the MD5-named cache file, after
 * which trim deletes the least recently used files beyond the limit. getProxyUrl updates a cached
 * file's timestamp, so recently played files are the last to go.
 */
package com.soldenor.mlplayer.utils.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local caching HTTP proxy for streamed media. getProxyUrl hands the player a URL on
 * 127.0.0.1; the proxy fetches the original, passes it on and keeps a copy in the cache
 * directory. A URL cached whole is then served from the file, ranges included. Only the newest
 * maxCacheFilesCount files are kept.
 */
public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";
    /**
     * Captures the start offset of a header of the form bytes=N-; any end value after the dash is
     * not read, so the range runs to the end.
     */
    private static final Pattern RANGE = Pattern.compile("(?i)^range:\\s*bytes=(\\d+)-");

    private final File mCacheDir;
    private final int mMaxFiles;
    private final ServerSocket mServer;

    private HttpProxyCacheServer(File cacheDir, int maxFiles) throws IOException {
        mCacheDir = cacheDir;
        mMaxFiles = maxFiles;
        mCacheDir.mkdirs();
        mServer = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops until the socket is closed; a failed accept is logged and the loop tries
                // again.
                while (!mServer.isClosed()) {
                    try {
                        final Socket socket = mServer.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, TAG + " request").start();
                    } catch (IOException e) {
                        Log.w(TAG, "accept failed", e);
                    }
                }
            }
        }, TAG);
        // A daemon thread does not keep the process alive on its own.
        accept.setDaemon(true);
        accept.start();
    }

    /** A local file URL once url is cached whole, otherwise the proxy's URL for it. */
    public String getProxyUrl(String url) {
        File file = cacheFile(url);
        if (file.exists()) {
            // Updating the time marks the file as recently used, which is the order trim sorts by.
            file.setLastModified(System.currentTimeMillis());
            return Uri.fromFile(file).toString();
        }
        try {
            // The whole encoded URL becomes the single path segment, so serve can recover it after
            // the leading slash.
            return "http://127.0.0.1:" + mServer.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            // If encoding fails, the player gets the original URL and does not go through the
            // proxy.
            return url;
        }
    }

    private File cacheFile(String url) {
        try {
            StringBuilder name = new StringBuilder();
            // The name is the hex MD5 of the URL, so each URL maps to one file name whatever
            // characters it holds.
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8")))
                name.append(String.format("%02x", b & 0xff));
            return new File(mCacheDir, name.toString());
        } catch (Exception e) {
            return new File(mCacheDir, String.valueOf(url.hashCode()));
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String requestLine = reader.readLine();
            long rangeStart = -1;
            // Reads headers up to the blank line that ends them; only Range is used, and the last
            // match wins.
            for (String line = reader.readLine(); line != null && line.length() > 0; line = reader.readLine()) {
                Matcher m = RANGE.matcher(line);
                if (m.find())
                    rangeStart = Long.parseLong(m.group(1));
            }
            if (requestLine == null || requestLine.split(" ").length < 2)
                return;
            // The second token of the request line is the path; dropping the slash and decoding it
            // reverses the encoding done in getProxyUrl.
            String url = URLDecoder.decode(requestLine.split(" ")[1].substring(1), "UTF-8");
            OutputStream out = socket.getOutputStream();
            File file = cacheFile(url);
            if (file.exists()) {
                serveFile(file, url, rangeStart, out);
            } else {
                fetch(url, rangeStart, file, out);
            }
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "request failed", e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void serveFile(File file, String url, long rangeStart, OutputStream out) throws IOException {
        long length = file.length();
        // A start that is negative or past the end of the file is treated as 0.
        long start = rangeStart < 0 || rangeStart >= length ? 0 : rangeStart;
        String type = URLConnection.guessContentTypeFromName(Uri.parse(url).getPath());
        // Any Range header gives 206 with Content-Range: for a 1000-byte file and bytes=400-, 600
        // bytes are sent, with range 400-999/1000.
        StringBuilder head = new StringBuilder(rangeStart < 0 ? "HTTP/1.1 200 OK\r\n" : "HTTP/1.1 206 Partial Content\r\n");
        head.append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append("\r\n");
        head.append("Accept-Ranges: bytes\r\nContent-Length: ").append(length - start).append("\r\n");
        if (rangeStart >= 0)
            head.append(String.format(Locale.US, "Content-Range: bytes %d-%d/%d\r\n", start, length - 1, length));
        // Connection: close matches serve, which closes the socket after each answer.
        out.write(head.append("Connection: close\r\n\r\n").toString().getBytes("UTF-8"));
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(start);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } finally {
            in.close();
        }
    }

    /**
     * Passes the original on. A whole (not ranged) answer is also written to a temporary file,
     * which becomes the cache file once complete.
     */
    private void fetch(String url, long rangeStart, File file, OutputStream out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The range is passed upstream as asked; the answer to a ranged request is only relayed,
        // never cached.
        if (rangeStart >= 0)
            conn.setRequestProperty("Range", "bytes=" + rangeStart + "-");
        int code = conn.getResponseCode();
        StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + conn.getResponseMessage() + "\r\n");
        // Only these headers are copied, giving the player the upstream type, length and range.
        for (String name : new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
            if (conn.getHeaderField(name) != null)
                head.append(name).append(": ").append(conn.getHeaderField(name)).append("\r\n");
        }
        out.write(head.append("Connection: close\r\n\r\n").toString().getBytes("UTF-8"));
        // Error answers carry their body in the error stream; a null stream is treated below as an
        // empty body.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        // Only a 200 answer holds the whole resource, so only it is cached; the thread id keeps
        // two downloads of the same URL from sharing a temporary file.
        File temp = code == 200 ? new File(mCacheDir, file.getName() + "." + Thread.currentThread().getId() + ".download") : null;
        OutputStream copy;
        try {
            copy = temp == null ? null : new FileOutputStream(temp);
        } catch (IOException e) {
            if (in != null)
                in.close();
            conn.disconnect();
            throw e;
        }
        // Stays false when the copy loop throws, for example when the player closes the socket
        // mid-stream.
        boolean complete = false;
        try {
            byte[] buffer = new byte[8192];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                if (copy != null)
                    copy.write(buffer, 0, n);
                out.write(buffer, 0, n);
            }
            complete = true;
        } finally {
            if (in != null)
                in.close();
            conn.disconnect();
            if (copy != null) {
                copy.close();
                long expected = conn.getContentLength();
                // The temporary file becomes the cache entry only if the loop completed and, when
                // a Content-Length was sent, its size matches; otherwise the partial file is
                // deleted.
                if (complete && (expected < 0 || expected == temp.length()) && temp.renameTo(file)) {
                    trim();
                } else {
                    temp.delete();
                }
            }
        }
    }

    /** Deletes the oldest cache files past the limit. */
    private synchronized void trim() {
        // Synchronized, so two downloads finishing together do not trim the directory at the same
        // time.
        File[] files = mCacheDir.listFiles();
        if (files == null)
            return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Sorts newest first by last-modified time, so the files past the limit are the
                // oldest.
                return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
            }
        });
        int kept = 0;
        for (File f : files) {
            // .download files are neither counted nor deleted, so downloads in progress survive;
            // with a limit of 3, the fourth-newest cache file and all older ones are deleted.
            if (!f.getName().endsWith(".download") && ++kept > mMaxFiles)
                f.delete();
        }
    }

    public static final class Builder {
        private final File mCacheDir;
        /**
         * Without maxCacheFilesCount the number of cached files is unbounded.
         */
        private int mMaxFiles = Integer.MAX_VALUE;

        public Builder(Context context) {
            // Cache files go under video-cache in the app's cache directory, which the system may
            // clear when storage is low.
            mCacheDir = new File(context.getApplicationContext().getCacheDir(), "video-cache");
        }

        public Builder maxCacheFilesCount(int count) {
            mMaxFiles = count;
            return this;
        }

        public HttpProxyCacheServer build() {
            try {
                return new HttpProxyCacheServer(mCacheDir, mMaxFiles);
            } catch (IOException e) {
                // A failure to bind the socket becomes an unchecked exception, so build declares
                // no IOException.
                throw new IllegalStateException("The proxy cannot listen on 127.0.0.1", e);
            }
        }
    }
}
