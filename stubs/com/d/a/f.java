// Stand-in for the download manager's status listener (library not served); called on the main thread.
package com.d.a;

public interface f {
    void a(c request);

    void a(c request, int errorCode, String errorMessage);

    void a(c request, long totalBytes, long downloadedBytes, int progress);
}
