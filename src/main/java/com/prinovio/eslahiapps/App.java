/*
 * Sets up process-wide state when the application starts and shares it through public static
 * fields read by the rest of the app. onCreate records the application context, creates the data
 * folders, copies the two bundled SQLite databases from the assets on first run and opens them,
 * then loads preferences, the alarm manager and holidays, and starts AppService. The order
 * matters: the database copy needs appContext and the sql folder, and App.preferences and the
 * instance are only set near the end. Network requests go through one Volley queue that is created
 * on first use.
 */
package com.prinovio.eslahiapps;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.prinovio.eslahiapps.calendar.DataStore;
import com.onesignal.OneSignal;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class App extends Application {
    public static final String TAG = App.class.getSimpleName();

    /**
     * Every folder below is built under this app-specific path inside the system data directory.
     */
    public static final String dataDirPath = Environment.getDataDirectory().getAbsolutePath() + "/data/com.prinovio.eslahiapps/";
    public static final String alarmDirPath = dataDirPath + "alarm/";
    public static final String noteDirPath = dataDirPath + "note/";
    public static final String sqlDirPath = dataDirPath + "sql/";
    public static final String doaDirPath = dataDirPath + "doa/";
    public static final String tempDirPath = dataDirPath + "temp/";

    public static int counter;
    /**
     * Both flags are set by activities, for example when the city chooser opens from the weather
     * screen.
     */
    public static boolean cityChanged = false;
    public static boolean cityChooserOpen = false;
    public static DataStore selectedDate;
    public static int pagerHeight;

    public static ThinDownloadManager downloadManager;
    public static SQLiteDatabase bankDatabase;
    public static SQLiteDatabase azanBankDatabase;
    public static Context appContext;
    public static SharedPreferences preferences;
    public static AlarmManager alarmManager;
    public static App instance;
    private RequestQueue requestQueue;

    /**
     * Returns the instance stored in onCreate, so it is null until onCreate has run.
     */
    public static synchronized App getInstance() {
        return instance;
    }

    /**
     * Needs appContext, so it only works after onCreate; having no active network counts as
     * unavailable.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null
                && activeNetworkInfo.isConnected();
    }

    /**
     * Created lazily on first use and then reused for every request in the process.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    /**
     * Every request gets the same TAG, which lets a caller cancel them all together through the
     * queue.
     */
    public <T> void addToRequestQueue(Request<T> aRequest) {
        aRequest.setTag(TAG);
        getRequestQueue().add(aRequest);
    }

    /**
     * Copies bank.db out of the assets only when no file exists at the path, then opens it as
     * bankDatabase.
     */
    void openBankDatabase() throws IOException {
        String path = sqlDirPath + "bank.db";
        if (!(new File(path).exists())) {
            //Copy the bundled database from the assets on first run; the streams are closed
            //either way, and a partial copy is removed so that the next start copies again
            try (OutputStream myOutput = new FileOutputStream(path);
                 InputStream myInput = appContext.getAssets().open("bank.db")) {
                //transfer bytes from the inputfile to the outputfile
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks: a 2500-byte asset is written as 1024, 1024 and 452
                // bytes.
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }
                myOutput.flush();
            } catch (IOException e) {
                // Deleting the partial file makes the exists check fail on the next start, so the
                // copy is tried again.
                new File(path).delete();
                throw e;
            }
            // Both branches open the same path; they differ only in whether a copy ran first.
            bankDatabase = SQLiteDatabase.openOrCreateDatabase(sqlDirPath + "bank.db", null);
        } else {
            bankDatabase = SQLiteDatabase.openOrCreateDatabase(sqlDirPath + "bank.db", null);
        }
    }

    /**
     * Does the same as openBankDatabase for azanbank.db, storing the result in azanBankDatabase.
     */
    void openAzanBankDatabase() throws IOException {
        String path = sqlDirPath + "azanbank.db";
        if (!(new File(path).exists())) {
            //Copy the bundled database from the assets on first run; the streams are closed
            //either way, and a partial copy is removed so that the next start copies again
            try (OutputStream myOutput = new FileOutputStream(path);
                 InputStream myInput = appContext.getAssets().open("azanbank.db")) {
                //transfer bytes from the inputfile to the outputfile
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }
                myOutput.flush();
            } catch (IOException e) {
                new File(path).delete();
                throw e;
            }
            azanBankDatabase = SQLiteDatabase.openOrCreateDatabase(sqlDirPath + "azanbank.db", null);
        } else {
            azanBankDatabase = SQLiteDatabase.openOrCreateDatabase(sqlDirPath + "azanbank.db", null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Enable notifications:
        OneSignal.startInit(this).init();
        // Set before the database copies, which read the assets through appContext.
        appContext = getApplicationContext();
        // The folders must exist before the copies write into sqlDirPath; mkdirs on a folder that
        // already exists just returns false.
        new File(dataDirPath).mkdirs();
        new File(alarmDirPath).mkdirs();
        new File(noteDirPath).mkdirs();
        new File(sqlDirPath).mkdirs();
        new File(doaDirPath).mkdirs();
        new File(tempDirPath).mkdirs();

        // The download manager uses a thread pool of 4.
        downloadManager = new ThinDownloadManager(4);
        // A failed copy is only printed, leaving that database field null, and startup continues.
        try {
            openBankDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            openAzanBankDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set only after the databases are opened, so getInstance and preferences are unavailable
        // while they load.
        instance = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        AppHelper.getInstance().loadHolidays(getResources().openRawResource(R.raw.holidays));
        startService(new Intent(App.appContext, AppService.class));
    }
}
