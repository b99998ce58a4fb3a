/*
 * Handles taps on one day cell. A click shows the date in ActivityMain, has MonthFragment mark the
 * tapped TextView, and stores the date in App.selectedDate. A long press only shows a toast.
 */
package com.prinovio.eslahiapps.calendar;

import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prinovio.eslahiapps.ActivityMain;
import com.prinovio.eslahiapps.App;
import com.prinovio.eslahiapps.AppHelper;

public class DayClickListener implements View.OnClickListener, View.OnLongClickListener {

    private final String label;
    private final ActivityMain activity;
    private final AppHelper helper;
    private final DataStore date;
    private MonthFragment selector;

    public DayClickListener(String label, DataStore date, ActivityMain activity, MonthFragment selector) {
        this.label = label;
        this.date = date;
        this.activity = activity;
        this.helper = activity.appHelper;
        this.selector = selector;
    }

    @Override
    public void onClick(View v) {
        activity.showDate(date);
        // The listener must be attached to a TextView, or this cast throws ClassCastException.
        selector.select((TextView) v);
        App.selectedDate = date;
    }

    @Override
    public boolean onLongClick(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Toast.makeText(v.getContext(), "امکان یادداشت گذاری در نسخه بعدی فراهم خواهد شد", Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
            }
        }
        // Returning false leaves the long press unconsumed, so Android still calls onClick when
        // the finger lifts.
        return false;
    }
}
