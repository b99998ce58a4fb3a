/*
 * Builds one Persian month's grid in code each time its view is created. It works out the target
 * year and month from today and the "offset" argument, finds day 1's weekday column, and fills
 * week rows of seven cells. Cells outside the month stay blank. Each real day gets a tag, a click
 * listener and, for today, a highlight, and select moves a ring between cells while leaving
 * today's background alone.
 */
package com.prinovio.eslahiapps.calendar;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinovio.eslahiapps.ActivityMain;
import com.prinovio.eslahiapps.App;
import com.prinovio.eslahiapps.AppHelper;
import com.prinovio.eslahiapps.IntRange;
import com.prinovio.eslahiapps.R;

/**
 * One Persian month as a grid of six weeks, Saturday first. The "offset" argument counts months
 * back from this one, so -1 is the next month.
 */
public class MonthFragment extends Fragment {
    private int height;
    /**
     * The last cell passed to select; today's cell is told apart by its white text color.
     */
    private TextView selected;

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActivityMain activity = (ActivityMain) getActivity();
        AppHelper helper = AppHelper.getInstance();
        char[] digits = helper.getDigits(activity);
        // A height given through setHeight wins; otherwise the "height" argument, then
        // App.pagerHeight.
        if (height == 0) {
            height = getArguments().getInt("height", App.pagerHeight);
        }
        DataStore today = DateConverter.gregorianToPersian(new CalendarDate());
        // Counts months from year 0 so offsets can cross years: year 1403 month 12 with offset -1
        // gives 1403*12+11+1 = 16848, that is year 1404, month 1.
        int months = today.getYear() * 12 + today.getMonth() - 1 - getArguments().getInt("offset");
        int year = months / 12;
        int month = months % 12 + 1;

        // Calendar.DAY_OF_WEEK is 7 for Saturday and 1 for Sunday, so this is the Saturday-first column.
        int column = DateConverter.persianToGregorian(new DataStore(year, month, 1)).getDayOfWeek() % 7;
        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout week = null;
        for (int cell : new IntRange(0, 42)) {
            if (cell % 7 == 0) {
                week = new LinearLayout(activity);
                grid.addView(week, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height / 6));
            }
            TextView dayView = new TextView(activity);
            dayView.setGravity(Gravity.CENTER);
            week.addView(dayView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            // With day 1 in column 3, cells 0–2 give days -2..0, and cells past the month's length
            // give days too large. DataStore rejects both, so those cells stay blank, unclickable
            // and unstyled.
            int day = cell - column + 1;
            DataStore date;
            try {
                date = new DataStore(year, month, day);
            } catch (InvalidDayException e) {
                continue;
            }
            helper.applyFont(dayView);
            dayView.setText(helper.formatNumber(day, digits));
            // Year, month and day are concatenated with no separator; tests find cells by this
            // tag.
            dayView.setTag("" + year + month + day);
            DayClickListener listener = new DayClickListener(dayView.getText().toString(), date, activity, this);
            dayView.setOnClickListener(listener);
            dayView.setOnLongClickListener(listener);
            if (year == today.getYear() && month == today.getMonth() && day == today.getDay()) {
                // White text marks today; select checks that color so it does not ring over
                // today's background.
                dayView.setTextColor(Color.WHITE);
                dayView.setBackgroundResource(R.color.colorPrimary);
            } else {
                dayView.setTextColor(Color.BLACK);
            }
        }
        return grid;
    }

    /**
     * Rings the chosen day and clears the previous ring; today keeps its own background.
     */
    public void select(TextView dayView) {
        // Clears the previous ring unless that cell was today's, whose background must stay.
        if (selected != null && selected.getCurrentTextColor() != Color.WHITE) {
            selected.setBackgroundResource(0);
        }
        if (dayView.getCurrentTextColor() != Color.WHITE) {
            dayView.setBackgroundResource(R.drawable.ring);
        }
        selected = dayView;
    }
}
