// Stand-in for the download manager's retry policy (library not served): connection timeout and retry count.
package com.d.a;

public class a {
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
