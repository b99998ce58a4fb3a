// Stand-in for ThinDownloadManager (com.thin.downloadmanager, not served): a pool of threads that downloads requests over HTTP.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 8;
    public static final int STATUS_NOT_FOUND = 64;

    private final ThreadPoolExecutor executor;
    private final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> statuses = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ThinDownloadManager(int threadCount) {
        executor = new ThreadPoolExecutor(threadCount, threadCount, 0, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(), r -> {
                    Thread t = new Thread(r, "download");
                    t.setDaemon(true);
                    return t;
                });
    }

    /**
     * Queues the request and returns its id.
     */
    public int add(DownloadRequest request) {
        request.id = nextId.getAndIncrement();
        requests.put(request.id, request);
        statuses.put(request.id, STATUS_PENDING);
        executor.execute(new Job(request));
        return request.id;
    }

    /**
     * Cancels every queued and running download; their listeners are not called.
     */
    public void cancelAll() {
        for (DownloadRequest request : requests.values()) {
            request.cancelled = true;
        }
        executor.getQueue().clear();
        requests.clear();
        statuses.clear();
    }

    /**
     * Status of the download with this id; STATUS_NOT_FOUND once it has ended or was never added.
     */
    public int query(int id) {
        Integer status = statuses.get(id);
        return status == null ? STATUS_NOT_FOUND : status;
    }

    private class Job implements Runnable, Comparable<Job> {
        final DownloadRequest request;

        Job(DownloadRequest request) {
            this.request = request;
        }

        @Override
        public int compareTo(Job other) {
            return request.compareTo(other.request);
        }

        @Override
        public void run() {
            if (request.cancelled) {
                return;
            }
            statuses.put(request.id, STATUS_RUNNING);
            File file = new File(request.destination.getPath());
            while (true) {
                try {
                    download(file);
                    end();
                    if (!request.cancelled) {
                        post(() -> request.listener.onDownloadComplete(request));
                    }
                    return;
                } catch (HttpError e) {
                    // The listener gets the raw HTTP status as errorCode here, and 0 for other I/O
                    // failures, whereas ThinDownloadManager reports its own DownloadManager.ERROR_
                    // constants.
                    fail(file, e.code, e.getMessage());
                    return;
                } catch (IOException e) {
                    file.delete();
                    if (request.cancelled || !request.retryPolicy.retry()) {
                        fail(file, 0, e.toString());
                        return;
                    }
                }
            }
        }

        private void download(File file) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.source.toString()).openConnection();
            connection.setConnectTimeout(request.retryPolicy.timeoutMs);
            connection.setReadTimeout(request.retryPolicy.timeoutMs);
            try {
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new HttpError(code, connection.getResponseMessage());
                }
                final long total = connection.getContentLengthLong();
                long done = 0;
                int lastProgress = -1;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (request.cancelled) {
                            throw new IOException("cancelled");
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        final long downloaded = done;
                        final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            post(() -> request.listener.onProgress(request, total, downloaded, progress));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private void fail(File file, final int code, final String message) {
            file.delete();
            end();
            if (!request.cancelled) {
                post(() -> request.listener.onDownloadFailed(request, code, message));
            }
        }

        private void end() {
            requests.remove(request.id);
            statuses.remove(request.id);
        }

        private void post(Runnable r) {
            if (request.listener != null) {
                mainHandler.post(r);
            }
        }
    }

    private static class HttpError extends IOException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
