// Stand-in for ThinDownloadManager's retry policy (com.thin.downloadmanager, not served): connection timeout and retry count.
package com.thin.downloadmanager;

public class DefaultRetryPolicy {
    int timeoutMs = 5000;
    int retries = 1;
    float backoffMultiplier = 1f;

    /**
     * Counts one retry and widens the timeout; false once no retries are left.
     */
    boolean retry() {
        if (retries <= 0) {
            return false;
        }
        retries--;
        timeoutMs += (int) (timeoutMs * backoffMultiplier);
        return true;
    }
}
