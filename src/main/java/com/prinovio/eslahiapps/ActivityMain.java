/*
 * Drives the main calendar screen: a month pager with ring highlighting on the selected day, a
 * header that steps one day per horizontal drag, and a text area that switches among event, hadis,
 * sokhan and pray tabs, all refreshed from one selected date. onCreate binds views, then
 * initialize sets fonts, sizes and the pager, then setListeners wires the pager, header and
 * buttons; each step relies on fields filled by the one before. The selected day lives both in the
 * shared App.selectedDate, a Persian DataStore, and in the year and month fields, which the page
 * handler, advanceDay, retreatDay and resetToToday keep in step. updateDisplay is where texts,
 * events and rings are repainted for a date. Several feature buttons go through checkAccess, which
 * reads a stored purchase flag and otherwise offers an in-app purchase through IabHelper.
 */
package com.prinovio.eslahiapps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.billing.IabHelper;
import com.billing.IabResult;
import com.billing.Purchase;
import com.prinovio.eslahiapps.calendar.CalendarDate;
import com.prinovio.eslahiapps.calendar.DailyText;
import com.prinovio.eslahiapps.calendar.DataStore;
import com.prinovio.eslahiapps.calendar.DateConverter;
import com.prinovio.eslahiapps.calendar.DayEvent;
import com.prinovio.eslahiapps.calendar.InvalidDayException;
import com.prinovio.eslahiapps.calendar.InvalidMonthException;
import com.prinovio.eslahiapps.calendar.MonthFragment;

public class ActivityMain extends FragmentActivity {

    /**
     * Shared helper used for fonts, digit sets, date parts, events and daily texts throughout the
     * screen.
     */
    public AppHelper appHelper = AppHelper.getInstance();
    /**
     * Set to this activity in onCreate; listeners pass it to shareText and getTypeface.
     */
    public Context context;
    private TextView calendarInfo;
    private TextView hadisText;
    private TextView sokhanText;
    private Button resetButton;
    private ImageView menuButton;
    private Button hadisButton;
    private Button sokhanButton;
    private Button dayActivitiesButton;
    private TextView cityNameText;
    private TextView persianDayNameText;
    private TextView persianMonthText;
    private TextView qamariDateText;
    private TextView georgianDateText;
    private TextView persianDayText;
    private Button prayButton;
    private LinearLayout prayTab;
    private ImageView backLeftImage;

    private ImageView converterImage;
    private ImageView stopWatchImage;
    private LinearLayout headerLayout;
    RelativeLayout dateChangerLayout;
    RelativeLayout weatherLayout;
    RelativeLayout compassLayout;
    RelativeLayout alarmLayout;
    RelativeLayout noteLayout;
    private ImageView dateChangerImage;
    private ImageView weatherImage;
    private ImageView compassImage;
    private ImageView alarmImage;
    private ImageView noteImage;
    private ImageView settingImage;

    /**
     * Created in initialize; updateDisplay hands it each new date and refreshes it.
     */
    private HolidayRepository eventStore;
    /**
     * Gregorian date last passed to updateDisplay.
     */
    private CalendarDate selectedDate;
    private ViewPager calendarPager;
    private FragmentStatePagerAdapter pagerAdapter;
    /**
     * Pager index of the month shown last. It is compared with each newly selected page to tell
     * direction, and it starts at 600, the page with offset zero.
     */
    private int centerPage = 600;
    /**
     * Persian year and month of the shown page. onPageSelected steps them, and the day-stepping
     * and reset methods re-sync them from App.selectedDate.
     */
    private int year;
    private int month;
    /**
     * Header drag origin. It moves to the finger position after each step, so one long drag can
     * step several days.
     */
    private float touchDownX;
    private float touchX;
    /**
     * purchased caches the preference read in checkAccess. billingReady records what setupBilling
     * returned, so setup is not started again while it is true.
     */
    boolean purchased = false;
    boolean billingReady = false;
    /**
     * Both are assigned in setupBilling. billingHelper stays null until then and is disposed in
     * onDestroy.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener;
    IabHelper billingHelper;
    /**
     * Sent with the purchase request and compared with the returned developer payload before the
     * purchase flag is stored.
     */
    private String payload = "payload-string";

    /**
     * Repaints the screen for a Gregorian date. It first walks day tags 1 to 31 of
     * App.selectedDate's month, giving the ring drawable to the cell whose tag equals that day and
     * clearing the others. The ring therefore follows App.selectedDate as it stands when called,
     * not currentDate.
     */
    private void updateDisplay(CalendarDate currentDate) {

        for (int i = 1; i < 32; i++) {
            String tag = null;
            try {
                // Tags are year, month and day concatenated with no separator; for example 1402,
                // 7, 5 gives "140275".
                tag = "" + App.selectedDate.getYear() + App.selectedDate.getMonth() + i;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Days past the month's end match no view. The null lookup then fails inside this
                // try and is only printed.
                TextView tag_tv = (TextView) getWindow().getDecorView().findViewWithTag(tag);
                if (("" + App.selectedDate.getYear() + App.selectedDate.getMonth() + App.selectedDate.getDay()).equals(tag)) {

                    // Cells whose text is white keep their background in both branches.
                    if (tag_tv.getCurrentTextColor() != Color.WHITE)
                        tag_tv.setBackgroundResource(R.drawable.ring);
                } else {
                    if (tag_tv.getCurrentTextColor() != Color.WHITE)
                        tag_tv.setBackgroundResource(0);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        selectedDate = currentDate;
        char[] numbersChar = appHelper.getDigits(this);
        appHelper.applyFont(calendarInfo);
        StringBuilder infoText = new StringBuilder();
        // Today hides the reset button and gets a label prefix; any other date shows the button.
        if (isToday(currentDate)) {
            infoText.append("امروز:\n");
            resetButton.setVisibility(View.GONE);
        } else {
            resetButton.setVisibility(View.VISIBLE);
        }

        infoText.append(appHelper.getDateParts(currentDate, numbersChar));
        calendarInfo.setText(infoText.toString());

        // Events and daily texts are keyed by Persian date, so the Gregorian input is converted
        // back first. The event title, or a fixed placeholder when there is none, replaces the
        // text set on calendarInfo just above.
        DayEvent event = appHelper.getEvent(DateConverter.gregorianToPersian(currentDate));

        if (event != null)
            calendarInfo.setText(event.getTitle());
        else
            calendarInfo.setText("مناسبتی وجود ندارد");

        // Parts are used by index: 0 day name, 1 day number, 2 and 3 joined for the month, 4
        // qamari, 5 georgian, so the helper must return at least six entries.
        String[] dateParts = appHelper.getDateParts(currentDate, numbersChar);
        persianDayNameText.setText(dateParts[0]);
        persianMonthText.setText(dateParts[2] + dateParts[3]);
        qamariDateText.setText(dateParts[4]);
        georgianDateText.setText(dateParts[5]);
        showPersianDay(dateParts[1]);

        // Without a daily text for the date, both tabs show "---" instead of keeping the previous
        // day's text.
        DailyText sokhan = appHelper.getDailyText(DateConverter.gregorianToPersian(currentDate));
        if (sokhan != null) {
            hadisText.setText(sokhan.getHadis());
            sokhanText.setText(sokhan.getSokhan());
        } else {
            hadisText.setText("---");
            sokhanText.setText("---");
        }
        // The repository receives the month minus one, then refreshes with the full date.
        eventStore.setDate(
                currentDate.getYear(),
                currentDate.getMonth() - 1, currentDate.getDay());
        eventStore.refresh(currentDate);

    }


    /**
     * Formats the day number with the digit set from getDigits before showing it.
     */
    private void showPersianDay(String singleDay) {
        char[] numbersChar = appHelper.getDigits(this);
        persianDayText.setText(AppHelper.getInstance().formatNumber(singleDay, numbersChar));
    }

    /**
     * Builds an adapter of month fragments. Each one gets the pager height through a setter and
     * through its arguments, and App.pagerHeight is updated on every getItem call.
     */
    private PagerAdapter createPagerAdapter(final int height) {
        pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                App.pagerHeight = height;
                MonthFragment monthview = new MonthFragment();
                monthview.setHeight(height);
                Bundle args = new Bundle();
                // Offset is relative to the center page: page 601 gets 1 and page 599 gets -1.
                int currentPage = i - 600;
                args.putInt("offset", currentPage);
                args.putInt("height", height);
                monthview.setArguments(args);
                return monthview;
            }

            @Override
            public int getCount() {
                // This gives 600 pages on each side of the center, 50 years of months each way at
                // one month per page.
                return 1200;
            }
        };
        return pagerAdapter;
    }

    /**
     * Compares year, month and day of a fresh CalendarDate, which this class uses as the current
     * date, with the argument.
     */
    private boolean isToday(CalendarDate currentDate) {
        CalendarDate date = new CalendarDate();
        return date.getYear() == currentDate.getYear()
                && date.getMonth() == currentDate.getMonth()
                && date.getDay() == currentDate.getDay();
    }

    /**
     * Must run after setContentView and before initialize and setListeners, which dereference
     * these fields.
     */
    private void bindViews() {
        calendarInfo = (TextView) findViewById(R.id.calendar_info);
        hadisText = (TextView) findViewById(R.id.hadis_text);
        sokhanText = (TextView) findViewById(R.id.sokhanText);
        resetButton = (Button) findViewById(R.id.reset_button);
        menuButton = (ImageView) findViewById(R.id.btn_Menu);
        hadisButton = (Button) findViewById(R.id.btn_hadis);
        sokhanButton = (Button) findViewById(R.id.btn_sokhan);
        dayActivitiesButton = (Button) findViewById(R.id.btn_day_activities);
        calendarPager = (ViewPager) findViewById(R.id.calendar_pager);
        cityNameText = (TextView) findViewById(R.id.txtCityName);
        persianDayNameText = (TextView) findViewById(R.id.txtPersianDayName);
        persianMonthText = (TextView) findViewById(R.id.txtPersianMonth);
        qamariDateText = (TextView) findViewById(R.id.txtQamariDate);
        georgianDateText = (TextView) findViewById(R.id.txtGeorgianDate);
        persianDayText = (TextView) findViewById(R.id.txtPersianDay);
        prayButton = (Button) findViewById(R.id.btn_pray);
        prayTab = (LinearLayout) findViewById(R.id.prayTab);
        dateChangerLayout = (RelativeLayout) findViewById(R.id.rvlDateChanger);
        weatherLayout = (RelativeLayout) findViewById(R.id.rvlWeather);
        compassLayout = (RelativeLayout) findViewById(R.id.rvlCompass);
        alarmLayout = (RelativeLayout) findViewById(R.id.rvlAlarm);
        noteLayout = (RelativeLayout) findViewById(R.id.rvlNote);
        dateChangerImage = (ImageView) findViewById(R.id.imgMainDateChanger);
        weatherImage = (ImageView) findViewById(R.id.imgMainWeather);
        compassImage = (ImageView) findViewById(R.id.imgMainCompass);
        alarmImage = (ImageView) findViewById(R.id.imgMainAlarm);
        noteImage = (ImageView) findViewById(R.id.imgMainNote);
        settingImage = (ImageView) findViewById(R.id.imgSetting);
        stopWatchImage = (ImageView) findViewById(R.id.imgMainStopWatch);
        headerLayout = (LinearLayout) findViewById(R.id.llMainHeader);
        converterImage = (ImageView) findViewById(R.id.imgConverterDete);
        backLeftImage = (ImageView) findViewById(R.id.btn_back_left);
    }

    private void setListeners() {
        calendarPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int page) {
                // Forward moves land on day 1 of the new month; backward moves are pushed to the
                // month's last day below.
                int day = 1;
                // A lower page index than the last means the next month, with month 12 rolling to
                // 1 of the next year. An equal or higher index steps back, with 1 rolling to 12 of
                // the previous year. Example: at page 600 in month 12, selecting 599 gives month 1
                // of year plus one.
                if (centerPage > (page)) {
                    month++;
                    if (month == 13) {
                        year++;
                        month = 1;
                    }
                } else {
                    month--;
                    if (month == 0) {
                        year--;
                        month = 12;
                    }
                }

                // find the last valid day of the month when moving back
                if (centerPage <= page) {
                    // Constructing a DataStore serves as a validity probe. Each
                    // InvalidDayException drops to the next shorter length, so a month that
                    // rejects 31 but accepts 30 ends with day 30. If 29 is rejected too, day stays
                    // 1.
                    try {
                        new DataStore(year, month, 31);
                        day = 31;
                    } catch (InvalidDayException e) {
                        try {
                            new DataStore(year, month, 30);
                            day = 30;
                        } catch (InvalidDayException e_30day) {
                            try {
                                new DataStore(year, month, 29);
                                day = 29;
                            } catch (InvalidDayException e_29day) {
                                e_29day.printStackTrace();
                            }
                        }
                    }
                }

                // Stored before the next selection, so direction is always measured from the page
                // shown now.
                centerPage = page;

                // The month-start or month-end Persian date is converted to Gregorian for
                // updateDisplay. It is also shared through App.selectedDate for the day-stepping
                // methods.
                DataStore sd = new DataStore(year, month, day);
                updateDisplay(DateConverter.persianToGregorian(sd));
                App.selectedDate = sd;
                updateResetButton();
                // Page 600 is the current month, so the reset button is hidden there whatever the
                // day.
                if (page == 600)
                    resetButton.setVisibility(View.GONE);


            }
        });
        // Marks the city as changed, opens the chooser and finishes this activity, so the main
        // screen is created again when reopened.
        cityNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.cityChanged = true;
                App.cityChooserOpen = false;
                startActivity(new Intent(ActivityMain.this, ActivityCityChooser.class));
                overridePendingTransition(R.anim.fade_in_splash,
                        R.anim.fade_out_splash);
                finish();
            }
        });
        // Does the same as tapping the city name.
        backLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.cityChanged = true;
                App.cityChooserOpen = false;
                startActivity(new Intent(ActivityMain.this, ActivityCityChooser.class));
                overridePendingTransition(R.anim.fade_in_splash,
                        R.anim.fade_out_splash);
                finish();
            }
        });

        // Tapping any of the three texts shares its current text through the helper.
        calendarInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                appHelper.shareText(context, calendarInfo.getText().toString());
                overridePendingTransition(R.anim.fade_in_splash,
                        R.anim.fade_out_splash);
            }
        });
        hadisText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                appHelper.shareText(context, hadisText.getText().toString());

            }
        });
        sokhanText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                appHelper.shareText(context, sokhanText.getText().toString());
            }
        });
        // resetToToday moves the pager and date fields to today; showDate then repaints for
        // today's Persian date.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetToToday();
                showDate(DateConverter.gregorianToPersian(new CalendarDate()));
                resetButton.setVisibility(View.GONE);
            }
        });
        // Tab buttons only toggle visibility and highlight; they never change the date.
        hadisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHadisTab();
            }
        });
        sokhanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSokhanTab();
            }
        });
        dayActivitiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalendarTab();
            }
        });
        prayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrayTab();
            }
        });

        converterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each gated feature opens only when checkAccess returns true. Otherwise
                // checkAccess has already shown its dialogs.
                if (checkAccess()) {
                    startActivity(new Intent(ActivityMain.this,
                            ActivityDateCalculator.class));
                    overridePendingTransition(R.anim.fade_in_splash,
                            R.anim.fade_out_splash);
                }

            }
        });


        // This tile and the settings icon open without going through checkAccess.
        dateChangerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(ActivityMain.this,
                        ActivitySingerChooser.class));
                overridePendingTransition(R.anim.fade_in_splash,
                        R.anim.fade_out_splash);
            }
        });
        weatherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAccess()) {
                    startActivity(new Intent(ActivityMain.this,
                            ActivityWeather.class));
                    overridePendingTransition(R.anim.fade_in_splash,
                            R.anim.fade_out_splash);
                }

            }
        });
        compassLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAccess()) {
                    startActivity(new Intent(ActivityMain.this,
                            ActivityCompass.class));
                    overridePendingTransition(R.anim.fade_in_splash,
                            R.anim.fade_out_splash);
                }

            }
        });
        alarmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAccess()) {
                    startActivity(new Intent(ActivityMain.this, ActivityAlarm.class));
                    overridePendingTransition(R.anim.fade_in_splash,
                            R.anim.fade_out_splash);
                }

            }
        });
        noteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAccess()) {
                    Intent i = new Intent(ActivityMain.this, ActivityNote_list.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in_splash,
                            R.anim.fade_out_splash);
                }

            }
        });
        // Settings finishes this activity, as the city chooser does.
        settingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityMain.this,
                        ActivitySetting.class));
                overridePendingTransition(R.anim.fade_in_splash,
                        R.anim.fade_out_splash);
                finish();
            }
        });

        stopWatchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAccess()) {
                    startActivity(new Intent(ActivityMain.this,
                            ActivityStopwatch.class));
                    overridePendingTransition(R.anim.fade_in_splash,
                            R.anim.fade_out_splash);
                }
            }
        });
        // Dragging in the header steps days: a rightward drag over 200 pixels advances, and a
        // leftward one over 150 retreats. Example: down at x 100 and a move to 320 gives +220, so
        // advanceDay runs and the origin becomes 320; moving back to 160 then gives -160 and
        // retreatDay runs.
        headerLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = motionEvent.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchX = motionEvent.getX();
                        float x = touchX - touchDownX; // + if bigger previous, - if smaller previous
                        if (x > 0) {
                            // move forward <--

                            if (Math.abs(x) > 200) {
                                advanceDay();
                                touchDownX = touchX;
                            }

                        } else {
                            if (Math.abs(x) > 150) {
                                retreatDay();
                                touchDownX = touchX;
                            }
                            // move back -->
                        }
                        break;
                }
                // Returning true consumes the down event too, which keeps the move events coming
                // to this listener.
                return true;
            }
        });
    }


    /**
     * Fills default city preferences once, applies fonts and sizes, creates the holiday
     * repository, loads event and daily-text data and sets up the month pager.
     */
    private void initialize() {

        // Runs only while no latitude is stored. The saved city index, defaulting to 95, picks the
        // same row from four parallel arrays, and the first character of each latitude and
        // longitude string is dropped.
        if (App.preferences.getString("city_lat", null) == null) {

            SharedPreferences.Editor app = App.preferences.edit();
            app.putString("city_name", getResources().getStringArray(R.array.cities_fa)[App.preferences.getInt("city", 95)]);
            app.putString("city_en", getResources().getStringArray(R.array.cities_en)[App.preferences.getInt("city", 95)]);
            app.putString("city_lat", getResources().getStringArray(R.array.cities_lat)[App.preferences.getInt("city", 95)].substring(1));
            app.putString("city_lng", getResources().getStringArray(R.array.cities_lng)[App.preferences.getInt("city", 95)].substring(1));
            app.apply();
        }

        appHelper.applyFont((TextView) findViewById(R.id.textView));
        appHelper.applyFont((TextView) findViewById(R.id.textView2));
        appHelper.applyFont((TextView) findViewById(R.id.textView3));
        appHelper.applyFont((TextView) findViewById(R.id.textView4));
        appHelper.applyFont((TextView) findViewById(R.id.textView5));
        appHelper.applyFont((TextView) findViewById(R.id.textView7));
        appHelper.applyFont((TextView) findViewById(R.id.textView9));
        appHelper.applyFont((TextView) findViewById(R.id.textView11));
        appHelper.applyFont((TextView) findViewById(R.id.textView16));
        appHelper.applyFont((TextView) findViewById(R.id.textView17));
        appHelper.applyFont((TextView) findViewById(R.id.textView18));

        appHelper.applyFont(calendarInfo);
        appHelper.applyFont(hadisText);
        appHelper.applyFont(sokhanText);
        appHelper.applyFont(prayButton);
        hadisButton.setTypeface(AppHelper.getInstance().getTypeface(this));
        sokhanButton.setTypeface(AppHelper.getInstance().getTypeface(this));
        dayActivitiesButton.setTypeface(AppHelper.getInstance().getTypeface(this));


        // Holiday and hadis data are loaded here, before the first updateDisplay in onCreate reads
        // events and daily texts.
        eventStore = new HolidayRepository(this);
        eventStore.refresh(new CalendarDate());
        appHelper.loadHolidays(getResources().openRawResource(R.raw.holidays));
        appHelper.loadHadises(getResources().openRawResource(R.raw.ahadis));

        // Shows today's daily text at once; when there is none, both texts keep their layout
        // values.
        DataStore today = DateConverter.gregorianToPersian(new CalendarDate());
        DailyText fact = appHelper.getDailyText(today);
        registerForContextMenu(menuButton);

        if (fact != null) {
            String fact_str = fact.getHadis();
            if (fact_str != null) {
                hadisText.setText(fact_str);
                sokhanText.setText(fact.getSokhan());

            }
        }

        resetButton.setText("امروز");
        resetButton.setTypeface(appHelper.getTypeface(context));
        hadisButton.setTypeface(appHelper.getTypeface(context));
        sokhanButton.setTypeface(appHelper.getTypeface(context));

        // Pager height is the screen height minus height/1.5, so a third of it: 1920 pixels gives
        // 1920 - 1280 = 640. The same value goes to the adapter and to the layout params.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dayActivitiesButton.setTypeface(appHelper.getTypeface(context));
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        calendarPager.setAdapter(createPagerAdapter((int) (height - (height / 1.5))));
        // Starts on the center page, so offset zero shows first.
        calendarPager.setCurrentItem(600);
        calendarPager.getLayoutParams().height = (int) (height - (height / 1.5));
        AppHelper.getInstance().setButtonBackground(resetButton, R.color.colorPrimary, 5);

        AppHelper.getInstance().applyFont(persianDayNameText);
        AppHelper.getInstance().applyFont(persianMonthText);
        AppHelper.getInstance().applyFont(qamariDateText);
        AppHelper.getInstance().applyFont(georgianDateText);
        AppHelper.getInstance().applyFont(cityNameText);

        // Sizes scale with screen width: at 1080 pixels the reset button gets 72, the tiles 180
        // and the icons 77 after integer division.
        resetButton.getLayoutParams().height = width / 15;

        dateChangerLayout.getLayoutParams().height = width / 6;
        weatherLayout.getLayoutParams().height = width / 6;
        compassLayout.getLayoutParams().height = width / 6;
        alarmLayout.getLayoutParams().height = width / 6;
        noteLayout.getLayoutParams().height = width / 6;

        dateChangerImage.getLayoutParams().height = width / 14;
        weatherImage.getLayoutParams().height = width / 14;
        compassImage.getLayoutParams().height = width / 14;
        alarmImage.getLayoutParams().height = width / 14;
        noteImage.getLayoutParams().height = width / 14;

        AppHelper.getInstance().applyFont(persianDayText);
        // These asset typefaces are applied last and override the helper's fonts set earlier on
        // the same views.
        persianDayText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile_Bold.ttf"));
        sokhanButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile_Bold.ttf"));
        hadisButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile_Bold.ttf"));
        prayButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile_Bold.ttf"));
        dayActivitiesButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile_Bold.ttf"));
        calendarInfo.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile_Light.ttf"));
        hadisText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile_Light.ttf"));
        sokhanText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile_Light.ttf"));


    }

    /**
     * Moves App.selectedDate one Persian day forward. When day + 1 is rejected it moves to day 1
     * of the next month and the pager one index lower. When that month is rejected too, it moves
     * to 1/1 of the next year. Example: if a month's last accepted day is 31, day 32 throws and
     * the date becomes the 1st of the following month.
     */
    private void advanceDay() {


        try {
            App.selectedDate = new DataStore(App.selectedDate.getYear(), App.selectedDate.getMonth(), App.selectedDate.getDay() + 1);
        } catch (InvalidDayException e) {
            try {
                App.selectedDate = new DataStore(App.selectedDate.getYear(), App.selectedDate.getMonth() + 1, 1);

                calendarPager.setCurrentItem(calendarPager.getCurrentItem() - 1);
            } catch (InvalidMonthException e_31day) {
                App.selectedDate = new DataStore(App.selectedDate.getYear() + 1, 1, 1);
                calendarPager.setCurrentItem(calendarPager.getCurrentItem() - 1);
            }
        }

        // year and month are copied after any page change, so the page handler's counters follow
        // the new date.
        showDate(App.selectedDate);
        year = App.selectedDate.getYear();
        month = App.selectedDate.getMonth();
        updateDisplay(DateConverter.persianToGregorian(App.selectedDate));
        // Rings the new day's cell directly and clears the cell for day - 1. On the first of a
        // month the day-0 tag matches no view, and the failure from that null lookup is caught.
        StringBuilder today_tag = new StringBuilder();
        today_tag.append(App.selectedDate.getYear()).append(App.selectedDate.getMonth()).append(App.selectedDate.getDay());
        TextView today_tv = (TextView) getWindow().getDecorView().findViewWithTag(today_tag.toString());
        if (today_tv.getCurrentTextColor() != Color.WHITE) {
            today_tv.setBackgroundResource(R.drawable.ring);
        }
        today_tag.delete(0, today_tag.length()).append(App.selectedDate.getYear()).append(App.selectedDate.getMonth()).append(App.selectedDate.getDay() - 1);
        TextView yesterday_tv = (TextView) getWindow().getDecorView().findViewWithTag(today_tag.toString());
        try {
            if (yesterday_tv.getCurrentTextColor() != Color.WHITE) {
                yesterday_tv.setBackgroundResource(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps back one Persian day. On an invalid day it tries the previous month with 31, 30, then
     * 29 days and keeps the first one DataStore accepts. An InvalidMonthException at any step
     * means month 0, so it moves to month 12 of the previous year with 30 days, or 29 if 30 is
     * rejected. Every change of month moves the pager one index higher.
     */
    private void retreatDay() {

        try {
            App.selectedDate = new DataStore(App.selectedDate.getYear(), App.selectedDate.getMonth(), App.selectedDate.getDay() - 1);
        } catch (InvalidDayException e) {
            try {
                App.selectedDate = new DataStore(App.selectedDate.getYear(), App.selectedDate.getMonth() - 1, 31);
                calendarPager.setCurrentItem(calendarPager.getCurrentItem() + 1);
            } catch (InvalidDayException e_31day) {
                try {
                    App.selectedDate = new DataStore(App.selectedDate.getYear(), App.selectedDate.getMonth() - 1, 30);
                    calendarPager.setCurrentItem(calendarPager.getCurrentItem() + 1);
                } catch (InvalidDayException e_30day) {
                    try {
                        App.selectedDate = new DataStore(App.selectedDate.getYear(), App.selectedDate.getMonth() - 1, 29);
                        calendarPager.setCurrentItem(calendarPager.getCurrentItem() + 1);
                    } catch (InvalidMonthException e_29day) {
                        try {

                            // Example: from 1/1 of a year, month 0 is rejected and the date
                            // becomes 12/30 of the year before, or 12/29 when 30 is rejected.
                            App.selectedDate = new DataStore(App.selectedDate.getYear() - 1, 12, 30);
                            calendarPager.setCurrentItem(calendarPager.getCurrentItem() + 1);
                        } catch (InvalidDayException e_12day_30) {
                            App.selectedDate = new DataStore(App.selectedDate.getYear() - 1, 12, 29);
                            calendarPager.setCurrentItem(calendarPager.getCurrentItem() + 1);
                        }
                    }
                } catch (InvalidMonthException e_30month) {
                    try {
                        App.selectedDate = new DataStore(App.selectedDate.getYear() - 1, 12, 30);
                        calendarPager.setCurrentItem(calendarPager.getCurrentItem() + 1);
                    } catch (InvalidDayException e_12day_30) {
                        App.selectedDate = new DataStore(App.selectedDate.getYear() - 1, 12, 29);
                        calendarPager.setCurrentItem(calendarPager.getCurrentItem() + 1);
                    }
                }
            } catch (InvalidMonthException e_31day) {
                try {
                    App.selectedDate = new DataStore(App.selectedDate.getYear() - 1, 12, 30);
                    calendarPager.setCurrentItem(calendarPager.getCurrentItem() + 1);
                } catch (InvalidDayException e_30day) {
                    App.selectedDate = new DataStore(App.selectedDate.getYear() - 1, 12, 29);
                    calendarPager.setCurrentItem(calendarPager.getCurrentItem() + 1);
                }
            }
        }

        showDate(App.selectedDate);
        year = App.selectedDate.getYear();
        month = App.selectedDate.getMonth();
        updateDisplay(DateConverter.persianToGregorian(App.selectedDate));
        // Rings the new day's cell and clears the one for day + 1. On the last day of a month the
        // next tag matches nothing, and that failure is caught.
        StringBuilder today_tag = new StringBuilder();
        today_tag.append(App.selectedDate.getYear()).append(App.selectedDate.getMonth()).append(App.selectedDate.getDay());
        TextView today_tv = (TextView) getWindow().getDecorView().findViewWithTag(today_tag.toString());
        if (today_tv.getCurrentTextColor() != Color.WHITE) {
            today_tv.setBackgroundResource(R.drawable.ring);
        }
        today_tag.delete(0, today_tag.length()).append(App.selectedDate.getYear()).append(App.selectedDate.getMonth()).append(App.selectedDate.getDay() + 1);
        TextView tomorrow_tv = (TextView) getWindow().getDecorView().findViewWithTag(today_tag.toString());
        try {
            if (tomorrow_tv.getCurrentTextColor() != Color.WHITE) {
                tomorrow_tv.setBackgroundResource(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the purchase listener, then the billing helper, and starts its asynchronous setup.
     * Returns setupDone[0] as read right after startSetup returns, which is true only if the setup
     * callback has already run and succeeded by then.
     */
    private boolean setupBilling() {
        new Object() {};

        // On failure it shows a dialog and stops. Otherwise a purchase counts only when its order
        // id equals its token, its sku matches the requested one and its developer payload equals
        // the payload field; only then is the flag read by checkAccess stored. A mismatched sku or
        // payload is only logged, and a differing order id shows a dialog.
        purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                Purchase purchase = info;

                if (result.isFailure()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityMain.this);
                    alertDialog.setMessage("پرداخت لغو شد");
                    alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialog.show();
                    // Handle error
                    return;
                }
                Log.d("inAppLoges", "id = " + purchase.getOrderId());
                Log.d("inAppLoges", "sku = " + purchase.getSku());
                Log.d("inAppLoges", "payload = " + purchase.getDeveloperPayload());
                if (purchase.getOrderId().equals(purchase.getToken())) {

                    if (purchase.getSku().equals("upgrademorghesahar") &&
                            purchase.getDeveloperPayload().equals(payload)) {

                        Log.d("inAppLoges", "succes biling");
                        SharedPreferences.Editor app = App.preferences.edit();
                        app.putBoolean("isMyAppPurchased", true);
                        app.apply();
                    } else {
                        Log.d("inAppLoges", "not succes biling");

                    }
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityMain.this);
                    alertDialog.setMessage("پرداخت انجام نشد");
                    alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialog.show();
                    return;
                }
            }
        };


        // A one-element array lets the anonymous setup callback write the result.
        final boolean[] setupDone = new boolean[1];
        billingHelper = new IabHelper(this, "YOUR_MYKET_RSA_PUBLIC_KEY");
        Log.d("inAppLoges", "Starting setup.");
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("inAppLoges", "Setup finished.");

                if (!result.isSuccess()) {
                    setupDone[0] = false;
                    // There was a problem.
                    Log.d("inAppLoges", "Problem setting up In-app Billing: " + result);
                } else {
                    setupDone[0] = true;
                }
            }
        });
        return setupDone[0];
    }


    /**
     * Returns true only when the stored purchase flag is set. Otherwise it checks for a package by
     * name: if it is absent, a dialog whose positive button finishes this activity appears; if it
     * is present, billing setup is started once. In both cases the upgrade dialog follows and the
     * method returns false, so the feature never opens on that tap.
     */
    private boolean checkAccess() {
        boolean access = true;
        purchased = App.preferences.getBoolean("isMyAppPurchased", false);
        if (!purchased) {
            boolean isMyketInstalled = AzanScheduler.isPackageInstalled(
                    "ir.mservices.market", getPackageManager());

            if (!isMyketInstalled) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityMain.this);
                alertDialog.setMessage("لطفا مایکت را نصب کنید و مجددا برنامه را راه اندازی کنید");

                alertDialog.setPositiveButton("نصب می کنم", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                alertDialog.setNegativeButton("نه ادامه بده", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                alertDialog.create().show();
            } else {
                if (!billingReady) {
                    billingReady = setupBilling();
                }

            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityMain.this);
            alertDialog.setMessage("برای استفاده از این قسمت باید برنامه را به نسخه طلایی ارتقا دهید.");
            alertDialog.setPositiveButton("ارتقا میدهم", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Starts the purchase with request code 14125. The result returns through
                        // onActivityResult to the helper and then to purchaseListener. Any
                        // exception from this call is only printed.
                        billingHelper.launchPurchaseFlow(ActivityMain.this, "upgrademorghesahar", 14125,
                                purchaseListener, payload);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            alertDialog.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alertDialog.create().show();
            return false;
        } else {
            access = true;
        }
        return access;
    }

    /**
     * Page 600 is the current month; on any other page the reset button is shown.
     */
    private void updateResetButton() {
        if (calendarPager.getCurrentItem() == 600) {
            resetButton.setVisibility(View.GONE);
        } else {
            resetButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The pager and display move only when off the center page, but year, month and
     * App.selectedDate are set to today's Persian date either way.
     */
    private void resetToToday() {
        if (calendarPager.getCurrentItem() != 600) {
            calendarPager.setCurrentItem(600);
            updateDisplay(new CalendarDate());
        }
        year = DateConverter.gregorianToPersian(new CalendarDate()).getYear();
        month = DateConverter.gregorianToPersian(new CalendarDate()).getMonth();
        App.selectedDate = DateConverter.gregorianToPersian(new CalendarDate());
    }


    /**
     * Converts a Persian date to Gregorian and repaints through updateDisplay.
     */
    public void showDate(DataStore date) {
        updateDisplay(DateConverter.persianToGregorian(date));
    }

    /**
     * Each tab method shows one of the four areas and hides the other three. It gives its own
     * button the blue highlight and turns the other three gray.
     */
    public void showHadisTab() {
        hadisText.setVisibility(TextView.VISIBLE);
        sokhanText.setVisibility(TextView.GONE);
        calendarInfo.setVisibility(TextView.GONE);
        prayTab.setVisibility(LinearLayout.GONE);
        hadisButton
                .setTextColor(Color.parseColor("#ff2f86f1"));
        sokhanButton
                .setTextColor(Color.parseColor("#ff696969"));
        dayActivitiesButton
                .setTextColor(Color.parseColor("#ff696969"));
        prayButton
                .setTextColor(Color.parseColor("#ff696969"));
    }

    public void showPrayTab() {
        hadisText.setVisibility(TextView.GONE);
        sokhanText.setVisibility(TextView.GONE);
        calendarInfo.setVisibility(TextView.GONE);
        prayTab.setVisibility(LinearLayout.VISIBLE);
        hadisButton
                .setTextColor(Color.parseColor("#ff696969"));
        sokhanButton
                .setTextColor(Color.parseColor("#ff696969"));
        dayActivitiesButton
                .setTextColor(Color.parseColor("#ff696969"));
        prayButton
                .setTextColor(Color.parseColor("#ff2f86f1"));
    }

    public void showSokhanTab() {
        hadisText.setVisibility(TextView.GONE);
        sokhanText.setVisibility(TextView.VISIBLE);
        calendarInfo.setVisibility(TextView.GONE);
        prayTab.setVisibility(LinearLayout.GONE);
        hadisButton
                .setTextColor(Color.parseColor("#ff696969"));
        sokhanButton
                .setTextColor(Color.parseColor("#ff2f86f1"));
        dayActivitiesButton
                .setTextColor(Color.parseColor("#ff696969"));
        prayButton
                .setTextColor(Color.parseColor("#ff696969"));
    }

    public void showCalendarTab() {
        hadisText.setVisibility(TextView.GONE);
        sokhanText.setVisibility(TextView.GONE);
        calendarInfo.setVisibility(TextView.VISIBLE);
        prayTab.setVisibility(LinearLayout.GONE);
        hadisButton
                .setTextColor(Color.parseColor("#ff696969"));
        sokhanButton
                .setTextColor(Color.parseColor("#ff696969"));
        dayActivitiesButton
                .setTextColor(Color.parseColor("#ff2f86f1"));
        prayButton
                .setTextColor(Color.parseColor("#ff696969"));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the billing helper consume the result of the purchase flow started in checkAccess;
        // results it does not claim are passed to super.
        Log.d("inAppLoges", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("inAppLoges", "onActivityResult handled by IABUtil.");
        }
    }


    /**
     * Order matters here. requestWindowFeature must come before setContentView, and views are
     * bound before initialize and setListeners use them. Today is painted before year, month and
     * App.selectedDate are seeded with today's Persian date.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appHelper.initActivity(this);
        super.onCreate(savedInstanceState);
        context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        bindViews();
        initialize();
        setListeners();
        showCalendarTab();
        updateDisplay(new CalendarDate());
        year = DateConverter.gregorianToPersian(new CalendarDate()).getYear();
        month = DateConverter.gregorianToPersian(new CalendarDate()).getMonth();
        // Billing is set up at start only when the package checked by name is installed;
        // checkAccess repeats this on demand.
        boolean installed = AzanScheduler.isPackageInstalled(
                "ir.mservices.market", getPackageManager());
        if (installed) {
            billingReady = setupBilling();
        }
        App.selectedDate = DateConverter.gregorianToPersian(new CalendarDate());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers runs where setupBilling never created the helper; the field is
        // cleared after disposal.
        if (billingHelper != null)
            billingHelper.dispose();
        billingHelper = null;
    }

    @Override
    protected void onResume() {

        // City value 1000 takes the stored city_name, and other values index the Persian city
        // array, defaulting to 95. Because this runs on every resume, a city changed elsewhere
        // shows on return.
        if (App.preferences.getInt("city", 95) == 1000) {
            cityNameText
                    .setText(App.preferences.getString("city_name", null));
        } else
            cityNameText
                    .setText(getResources().getStringArray(R.array.cities_fa)[App.preferences.getInt("city", 95)]);
        super.onResume();
    }

}
