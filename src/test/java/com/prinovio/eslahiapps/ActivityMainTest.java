/*
 * Robolectric test of ActivityMain's calendar screen. It checks today's cell and header texts, the
 * tab buttons and sharing, then pages to the next month, taps day 29 and swipes the header past
 * the month's end and back. Finally it presses reset. Expected strings come from the same
 * AppHelper calls the screen uses. The steps share one activity and the static App.selectedDate,
 * so their order matters.
 */
package com.prinovio.eslahiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.prinovio.eslahiapps.calendar.CalendarDate;
import com.prinovio.eslahiapps.calendar.DataStore;
import com.prinovio.eslahiapps.calendar.DateConverter;
import com.prinovio.eslahiapps.calendar.DayEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    private ActivityMain activity;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String day(int n) {
        // Formats n with the activity's digits so it compares equal to on-screen numbers.
        return AppHelper.getInstance().formatNumber(n, AppHelper.getInstance().getDigits(activity));
    }

    private void swipeHeader(float dx) {
        View header = activity.findViewById(R.id.llMainHeader);
        long t = SystemClock.uptimeMillis();
        // Down at x=300, then a move by dx with no up; only the horizontal distance differs
        // between calls.
        header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
        header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300 + dx, 10, 0));
        // Idling the main looper runs any work the swipe posted before assertions read the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void calendarScreenShowsTodayPagesTapsSwipesAndResets() {
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        CalendarDate now = new CalendarDate();
        DataStore today = DateConverter.gregorianToPersian(now);
        TextView todayView = (TextView) activity.getWindow().getDecorView()
                .findViewWithTag("" + today.getYear() + today.getMonth() + today.getDay());
        assertEquals(Color.WHITE, todayView.getCurrentTextColor());
        String[] parts = AppHelper.getInstance().getDateParts(now, AppHelper.getInstance().getDigits(activity));
        assertEquals(parts[0], text(R.id.txtPersianDayName));
        assertEquals(day(today.getDay()), text(R.id.txtPersianDay));
        assertEquals(parts[4], text(R.id.txtQamariDate));
        assertEquals(parts[5], text(R.id.txtGeorgianDate));
        DayEvent event = AppHelper.getInstance().getEvent(today);
        // When getEvent finds nothing, the info view must hold the fixed text used for a day
        // without an event.
        assertEquals(event == null ? "مناسبتی وجود ندارد" : event.getTitle(), text(R.id.calendar_info));

        activity.findViewById(R.id.btn_hadis).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hadis_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.calendar_info).getVisibility());
        assertEquals(AppHelper.getInstance().getDailyText(today).getHadis(), text(R.id.hadis_text));
        activity.findViewById(R.id.hadis_text).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(text(R.id.hadis_text),
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.btn_sokhan).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sokhanText).getVisibility());
        activity.findViewById(R.id.btn_pray).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.prayTab).getVisibility());
        // The imsak time must be two digits, a colon and two digits, all Persian digits.
        assertTrue(text(R.id.txtImsak), text(R.id.txtImsak).matches("[۰-۹]{2}:[۰-۹]{2}"));
        activity.findViewById(R.id.btn_day_activities).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.calendar_info).getVisibility());

        // One page lower is the next month, on the screen and in the page's own grid
        ViewPager pager = (ViewPager) activity.findViewById(R.id.calendar_pager);
        // Position 600 is the current month, as the reset step asserts, so 599 shows the next one.
        pager.setCurrentItem(599);
        shadowOf(Looper.getMainLooper()).idle();
        int year = today.getMonth() == 12 ? today.getYear() + 1 : today.getYear();
        // Month 12 wraps to 1 with the year bumped: month 12 of year Y gives month 1 of Y + 1.
        int month = today.getMonth() % 12 + 1;
        DataStore next = new DataStore(year, month, 1);
        assertEquals(next.getMonthName() + day(year), text(R.id.txtPersianMonth));
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 599);
        // Every Persian month has at least 29 days, so this cell exists in any month.
        TextView day29 = (TextView) page.getView().findViewWithTag("" + year + month + 29);

        day29.performClick();
        assertEquals(day(29), text(R.id.txtPersianDay));
        assertEquals(R.drawable.ring, shadowOf(day29.getBackground()).getCreatedFromResId());

        // Header swipes walk day by day across the month's end, turning the pager with them
        for (int swipes = 0; swipes < 3 && App.selectedDate.getMonth() == month; swipes++) {
            swipeHeader(250);
        }
        assertEquals(1, App.selectedDate.getDay());
        assertEquals(month % 12 + 1, App.selectedDate.getMonth());
        assertEquals(598, pager.getCurrentItem());
        assertEquals(day(1), text(R.id.txtPersianDay));
        swipeHeader(-200);
        assertEquals(599, pager.getCurrentItem());
        assertEquals(month, App.selectedDate.getMonth());
        // One backward swipe returns to the last day of that month, whose cell must be in the 599
        // page's grid.
        assertNotNull(page.getView().findViewWithTag("" + year + month + App.selectedDate.getDay()));

        activity.findViewById(R.id.reset_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, pager.getCurrentItem());
        assertEquals(day(today.getDay()), text(R.id.txtPersianDay));
        assertEquals(today.getDay(), App.selectedDate.getDay());
        assertEquals(View.GONE, activity.findViewById(R.id.reset_button).getVisibility());
    }
}
