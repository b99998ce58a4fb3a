// Stand-in for support-v4's ContextCompat (r7 lacks it): hands on to the framework.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    public static Drawable getDrawable(Context context, int id) {
        // Needs API 21, unlike the real ContextCompat.
        return context.getDrawable(id);
    }
}
