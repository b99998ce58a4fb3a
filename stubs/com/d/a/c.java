// Stand-in for the download manager's request (library not served): a source Uri fetched into a destination file.
package com.d.a;

import android.net.Uri;

public class c implements Comparable<c> {

    public enum a {LOW, NORMAL, HIGH}

    final Uri source;
    Uri destination;
    a priority = a.NORMAL;
    com.d.a.a retryPolicy = new com.d.a.a();
    String context;
    f listener;
    int id;
    volatile boolean cancelled;

    public c(Uri source) {
        this.source = source;
    }

    public c a(Uri destination) {
        this.destination = destination;
        return this;
    }

    public c a(a priority) {
        this.priority = priority;
        return this;
    }

    public c a(com.d.a.a retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public c a(String context) {
        this.context = context;
        return this;
    }

    public c a(f listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public int compareTo(c other) {
        // higher priority first, then in the order added
        int byPriority = other.priority.ordinal() - priority.ordinal();
        return byPriority != 0 ? byPriority : id - other.id;
    }
}
