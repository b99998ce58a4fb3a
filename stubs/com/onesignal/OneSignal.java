// Stand-in for the OneSignal push SDK (a push service, not rebuilt): initialising does nothing.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        /**
         * Registers nothing for push, unlike the SDK.
         */
        public void init() {
        }
    }
}
