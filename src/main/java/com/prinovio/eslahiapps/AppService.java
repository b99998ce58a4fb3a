/*
 * Keeps a foreground notification that shows today's date, and schedules the azan alarms through
 * AzanScheduler when the service is created. onCreate makes the notification channel and records
 * the current day of the month. The first onStartCommand builds the notification and calls
 * startForeground; later calls rebuild it only when the day of the month has changed. Every
 * onStartCommand posts a one-second delayed startService on itself, which delivers another
 * onStartCommand, so firstRun and dayOfMonth are checked about once a second for as long as the
 * service runs.
 */
package com.prinovio.eslahiapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.prinovio.eslahiapps.calendar.CalendarDate;
import com.prinovio.eslahiapps.calendar.DataStore;
import com.prinovio.eslahiapps.calendar.DateConverter;

import java.util.Calendar;

public class AppService extends Service {

    /**
     * Cleared by the first onStartCommand; after that, calls only check for a new day.
     */
    boolean firstRun = true;
    /**
     * Day of the month from java.util.Calendar, set in onCreate and at each rebuild; a differing
     * value marks a new day.
     */
    private int dayOfMonth;

    /**
     * Maps a day number 1 to 31 to its numbered drawable; any other value, such as 0 or 32, falls
     * back to day1.
     */
    private int getDayDrawable(int day) {

        int drawable = R.drawable.day1;

        switch (day) {

            case 1:
                drawable = R.drawable.day1;
                break;

            case 2:
                drawable = R.drawable.day2;
                break;

            case 3:
                drawable = R.drawable.day3;
                break;

            case 4:
                drawable = R.drawable.day4;
                break;

            case 5:
                drawable = R.drawable.day5;
                break;

            case 6:
                drawable = R.drawable.day6;
                break;

            case 7:
                drawable = R.drawable.day7;
                break;

            case 8:
                drawable = R.drawable.day8;
                break;

            case 9:
                drawable = R.drawable.day9;
                break;

            case 10:
                drawable = R.drawable.day10;
                break;

            case 11:
                drawable = R.drawable.day11;
                break;

            case 12:
                drawable = R.drawable.day12;
                break;

            case 13:
                drawable = R.drawable.day13;
                break;

            case 14:
                drawable = R.drawable.day14;
                break;

            case 15:
                drawable = R.drawable.day15;
                break;

            case 16:
                drawable = R.drawable.day16;
                break;

            case 17:
                drawable = R.drawable.day17;
                break;

            case 18:
                drawable = R.drawable.day18;
                break;

            case 19:
                drawable = R.drawable.day19;
                break;

            case 20:
                drawable = R.drawable.day20;
                break;

            case 21:
                drawable = R.drawable.day21;
                break;

            case 22:
                drawable = R.drawable.day22;
                break;

            case 23:
                drawable = R.drawable.day23;
                break;

            case 24:
                drawable = R.drawable.day24;
                break;

            case 25:
                drawable = R.drawable.day25;
                break;

            case 26:
                drawable = R.drawable.day26;
                break;

            case 27:
                drawable = R.drawable.day27;
                break;

            case 28:
                drawable = R.drawable.day28;
                break;

            case 29:
                drawable = R.drawable.day29;
                break;

            case 30:
                drawable = R.drawable.day30;
                break;

            case 31:
                drawable = R.drawable.day31;
                break;

        }
        return drawable;
    }

    /**
     * Scales dp by the display density and truncates, e.g. 36 dp at a density of 2.0 gives 72 px.
     */
    public static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Draws text in an asset font into a bitmap sized to fit it, since RemoteViews has no call to
     * give a TextView a Typeface. With size 36 at density 2.0: 72 px text, a margin of 72 / 9 = 8
     * px on each side, a height of 72 / 0.75 = 96 px, and the baseline at y = 72, which leaves 24
     * px below for descenders.
     */
    public Bitmap createTextBitmap(String text, String font, float size, String color) {

        Bitmap bitmap;

        int desiredPixels = dpToPx(App.appContext, size);
        int margin = desiredPixels / 9;

        Paint paint = new Paint();
        // The font is read from the assets on every call; font is an asset path like the ones
        // passed from onStartCommand.
        Typeface tf = Typeface.createFromAsset(App.appContext.getAssets(), font);
        paint.setAntiAlias(true);
        paint.setTypeface(tf);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        paint.setColor(Color.parseColor(color));
        paint.setTextSize(desiredPixels);

        int width = (int) (paint.measureText(text) + (margin * 2));
        int height = (int) (desiredPixels / 0.75);

        // ARGB_4444 stores 16 bits per pixel, half of ARGB_8888.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, margin, desiredPixels, paint);

        return bitmap;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always fails; the service is used only through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The three AzanScheduler calls run once per service instance, because repeated
        // startService calls on a running service reach onStartCommand but not onCreate.
        AzanScheduler.setNextAzanAlarm();
        AzanScheduler.checkPreAzanAndSetAlarm();
        AzanScheduler.rescheduleAlarms();
        // From Android 8 a notification is posted only on a channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("date", "تاریخ امروز", NotificationManager.IMPORTANCE_LOW));
        }

        // Seeds the day check so that the first later onStartCommand does not treat today as a new
        // day.
        dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (firstRun) {
            firstRun = false;

            CalendarDate date = new CalendarDate();
            // Digit characters used by formatNumber for every number drawn into the notification.
            char[] digits = AppHelper.getInstance().getDigits(this);

            // Indices 0 to 3 make the title line, and 5 then 4 make the second line. The order of
            // the getDateParts array must stay in step with these uses.
            String[] stringDate = AppHelper.getInstance().getDateParts(date, digits);

            DataStore todayPersian = DateConverter.gregorianToPersian(date);
            int icon;
            String tickerText;
            long when;
            // The small icon shows the converted day of the month through getDayDrawable.
            icon = getDayDrawable(todayPersian.getDay());
            when = System.currentTimeMillis();
            tickerText = "تقویم اذان گوی مرغ سحر";
            // From Android 8 the builder must name the "date" channel made in onCreate; older
            // versions use the deprecated constructor.
            Notification notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this, "date").setSmallIcon(icon).setTicker(tickerText).setWhen(when).build()
                    : new Notification(icon, tickerText, when);

            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);

            contentView.setImageViewResource(R.id.noti_image, getDayDrawable(todayPersian.getDay()));

            // Title line: part 0, then part 1 passed through formatNumber, then parts 2 and 3,
            // joined by spaces and drawn bold at 36 dp.
            contentView.setImageViewBitmap(R.id.title, createTextBitmap(stringDate[0] + " " + AppHelper.getInstance().formatNumber(stringDate[1], digits) + " " + stringDate[2] + " " + stringDate[3],
                    "fonts/IRANSansMobile_Bold.ttf", 36.0f, "#896e1f"));

            // Second line: part 5, a separator, then part 4, in the regular font at 28 dp.
            contentView.setImageViewBitmap(R.id.text, createTextBitmap(stringDate[5] + " ، " + stringDate[4],
                    "fonts/IRANSansMobile.ttf", 28.0f, "#896e1f"));

            contentView.setTextViewText(R.id.txtNotiDay, AppHelper.getInstance().formatNumber(todayPersian.getDay(), digits));

            notification.contentView = contentView;

            Intent notificationIntent = new Intent(App.appContext, ActivityMain.class);
            // Tapping the notification opens ActivityMain, with request code 0 and flags 0.
            PendingIntent contentIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, 0);
            notification.contentIntent = contentIntent;

            // Both branches use id 123456, so a rebuild replaces this same notification.
            startForeground(123456, notification);

            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // A 200 ms vibration marks each build of the notification, including the one on each
            // new day.
            v.vibrate(200);
        } else {

            Calendar calendar = Calendar.getInstance();

            int newDay = calendar.get(Calendar.DAY_OF_MONTH);

            // Rebuilds only when the day of the month differs from the stored one; the same steps
            // as the first run then replace the notification.
            if (dayOfMonth != newDay) {
                dayOfMonth = newDay;

                try {

                    // Removes the old notification before the new one is posted; a failure is only
                    // printed, and the rebuild goes on.
                    stopForeground(true);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                CalendarDate date = new CalendarDate();
                char[] digits = AppHelper.getInstance().getDigits(this);

                String[] stringDate = AppHelper.getInstance().getDateParts(date, digits);

                DataStore todayPersian = DateConverter.gregorianToPersian(date);
                int icon;
                String tickerText;
                long when;
                icon = getDayDrawable(todayPersian.getDay());
                when = System.currentTimeMillis();
                tickerText = "تقویم اذان گوی مرغ سحر";
                Notification notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Notification.Builder(this, "date").setSmallIcon(icon).setTicker(tickerText).setWhen(when).build()
                        : new Notification(icon, tickerText, when);

                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);

                contentView.setImageViewResource(R.id.noti_image, getDayDrawable(todayPersian.getDay()));

                contentView.setImageViewBitmap(R.id.title, createTextBitmap(stringDate[0] + " " + AppHelper.getInstance().formatNumber(stringDate[1], digits) + " " + stringDate[2] + " " + stringDate[3],
                        "fonts/IRANSansMobile_Bold.ttf", 36.0f, "#896e1f"));

                contentView.setImageViewBitmap(R.id.text, createTextBitmap(stringDate[5] + " ، " + stringDate[4],
                        "fonts/IRANSansMobile.ttf", 28.0f, "#896e1f"));

                contentView.setTextViewText(R.id.txtNotiDay, AppHelper.getInstance().formatNumber(todayPersian.getDay(), digits));

                notification.contentView = contentView;

                Intent notificationIntent = new Intent(App.appContext, ActivityMain.class);
                PendingIntent contentIntent = PendingIntent.getActivity(this,
                        0, notificationIntent, 0);
                notification.contentIntent = contentIntent;

                startForeground(123456, notification);

                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(200);
            }

        }

        // Restart the service after a second so the day change is noticed
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Sent to a running service, this intent calls onStartCommand again without a new
                // onCreate, which posts the next delay and keeps the check going.
                startService(new Intent(AppService.this, AppService.class));
            }
        }, 1000);

        // Returns the default restart mode of Service.
        return super.onStartCommand(intent, flags, startId);
    }
}
