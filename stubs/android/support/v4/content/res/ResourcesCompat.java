// Stand-in for support-v4's ResourcesCompat (r7 lacks it): hands on to the framework.
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourcesCompat {
    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        // Needs API 21, unlike the real ResourcesCompat.
        return res.getDrawable(id, theme);
    }
}
