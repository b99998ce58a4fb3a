// Stand-in for the support library v7 AppCompatActivity (not served): support-v4's
// FragmentActivity with the framework action bar behind setSupportActionBar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    public void setSupportActionBar(Toolbar toolbar) {
        // Uses the framework action bar, which needs API 21.
        setActionBar(toolbar);
    }
}
