// Stand-in for ThinDownloadManager's request (com.thin.downloadmanager, not served): a source Uri fetched into a destination file.
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest implements Comparable<DownloadRequest> {

    public enum Priority {LOW, NORMAL, HIGH}

    final Uri source;
    Uri destination;
    Priority priority = Priority.NORMAL;
    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
    Object context;
    DownloadStatusListenerV1 listener;
    int id;
    volatile boolean cancelled;

    /**
     * Accepts any Uri, even null, unlike ThinDownloadManager's DownloadRequest, which throws for a
     * null Uri or one whose scheme is not http or https.
     */
    public DownloadRequest(Uri source) {
        this.source = source;
    }

    public DownloadRequest setDestinationURI(Uri destination) {
        this.destination = destination;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDownloadContext(Object context) {
        this.context = context;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public int compareTo(DownloadRequest other) {
        // higher priority first, then in the order added
        int byPriority = other.priority.ordinal() - priority.ordinal();
        return byPriority != 0 ? byPriority : id - other.id;
    }
}
