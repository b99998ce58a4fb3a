/*
 * Shows the general preference screen and makes sure the audio file for a chosen prayer-call voice
 * is on disk before that choice is accepted. The hosted SettingsFragment hooks each clicked
 * preference; for three keys it calls downloadIfMissing, which returns true only when the file
 * already exists. When the file is missing, the method looks up its link in tbazan, downloads it
 * to the temp directory under a progress dialog, moves it into place and sets exist = 1 for that
 * row. The user must then pick the entry again. The static activityContext, set in onCreate and
 * cleared in onDestroy, is the dialog's context, and onDestroy reschedules the alarms.
 */
package com.prinovio.eslahiapps;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;

import java.io.File;
import java.io.IOException;

/**
 * Activity that hosts the general preferences screen.
 */
public class ActivitySetting extends Activity {
    public static boolean isDownloading = false;
    static public Context activityContext;

    /**
     * Returns true only when the file is already present; it returns false both when offline and
     * when a download has just been queued, so the caller rejects the change either way.
     */
    public static boolean downloadIfMissing(String filename, Context context, String key) {
        isDownloading = true;
        // filename is the preference value without its last four characters, so a value of "3.mp3"
        // gives "3" and this checks doaDirPath + "3.mp3".
        File file = new File(App.doaDirPath + filename + ".mp3");
        if (!file.exists()) {
            if (!App.isNetworkAvailable()) {
                Toast.makeText(App.appContext, "ارتباط با اینترنت برقرار نیست", Toast.LENGTH_SHORT).show();
                Toast.makeText(App.appContext, "تغییر موذن به دلیل دانلود نشدن فایل صوتی انجام نشد", Toast.LENGTH_SHORT).show();
                return false;
            }

            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("در حال دانلود فایل اذان. لطفا صبور باشید...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(true);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            // This later call overrides the setCancelable(true) above, so only the key listener
            // below can close the dialog.
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        progressDialog.dismiss();
                        // Back both closes the dialog and tells the download manager to cancel its
                        // downloads; returning true consumes every key so the dialog cannot be
                        // dismissed any other way.
                        App.downloadManager.cancelAll();
                    }
                    return true;
                }
            });

            progressDialog.show();

            // The row whose id equals filename supplies the download link; the same id is the key
            // for the exist flag updated on completion.
            String sql = "SELECT * FROM tbazan WHERE id = ?";
            String[] selectionArgs = new String[]{filename};

            Cursor cursor = App.azanBankDatabase.rawQuery(sql, selectionArgs);
            // A row must exist for this id, otherwise the getString below has no row to read from.
            cursor.moveToPosition(0);

            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();

            final Uri srcUri = Uri.parse(cursor.getString(cursor.getColumnIndex("link")));
            // Built from the row's id, while onDownloadComplete moves tempDirPath + filename, so
            // the two must spell the id the same way for the move to find the file.
            final Uri destUri = Uri.parse(App.tempDirPath + cursor.getInt(cursor.getColumnIndex("id")) + ".mp3");

            Log.i("dddddd", "id=" + filename);

            DownloadRequest request = new DownloadRequest(srcUri).setDestinationURI(destUri).setPriority(DownloadRequest.Priority.HIGH).setRetryPolicy(retryPolicy).setDownloadContext(App.tempDirPath + cursor.getInt(cursor.getColumnIndex("id")) + ".mp3").setStatusListener(new DownloadStatusListenerV1() {

                @Override
                public void onDownloadComplete(DownloadRequest request) {
                    try {
                        // Downloading to the temp directory and moving only on completion keeps a
                        // partial file from appearing at the path that the existence check above
                        // tests.
                        AzanScheduler.moveFile(App.tempDirPath + filename + ".mp3", App.doaDirPath + filename + ".mp3");

                        App.azanBankDatabase.execSQL("UPDATE tbazan SET exist = 1 WHERE id = ?", new Object[]{filename});
                        progressDialog.dismiss();

                        // The change that started this download was already rejected, so the user
                        // has to select the entry again, and this time the existence check
                        // succeeds.
                        Toast.makeText(App.appContext, " فایل اذان با موفقیت دانلود شد. لطفا مجددا اقدام به انتخاب موذن کنید", Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    isDownloading = false;
                }

                @Override
                public void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage) {
                    try {
                        // Removes the partial temp file so that a retry starts from an empty file.
                        new File(App.tempDirPath + filename + ".mp3").delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    progressDialog.dismiss();
                    Toast.makeText(App.appContext, "دانلود موفقیت آمیز نبود مجددا تلاش کنید", Toast.LENGTH_SHORT).show();
                    isDownloading = false;
                }

                @Override
                public void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress) {

                    // Shows the dialog again if it is not showing, then sets the 0 to 100
                    // percentage against setMax(100).
                    if (!progressDialog.isShowing()) progressDialog.show();
                    progressDialog.setProgress(progress);
                }
            });

            // Queuing returns at once and the listener runs later, so the method returns false
            // before the download finishes.
            App.downloadManager.add(request);
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back explicitly starts ActivityMain with a fade transition and finishes this activity,
        // instead of popping the back stack.
        startActivity(new Intent(this, ActivityMain.class));
        overridePendingTransition(R.anim.fade_in_splash, R.anim.fade_out_splash);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored statically so that the fragment's listener can pass it to downloadIfMissing as
        // the progress dialog's context.
        activityContext = this;
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    protected void onDestroy() {
        // Alarms are rescheduled on leaving, so prayer-call settings changed on this screen take
        // effect from here.
        AzanScheduler.checkPreAzanAndSetAlarm();
        AzanScheduler.setNextAzanAlarm();
        activityContext = null;
        super.onDestroy();
    }

    /**
     * This fragment shows general preferences only.
     */
    @TargetApi(11)
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(false);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), ActivitySetting.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
            // The listener is attached on click, before the value dialog that the click opens
            // reports a choice, and each click replaces the previous listener.
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object o) {
                    // Only these three keys are gated on the audio file; any other preference
                    // change is accepted unchanged.
                    if (preference.getKey().equals("moazzen_sobh") || preference.getKey().equals("moazzen_zohr") || preference.getKey().equals("moazzen_maghrib")) {
                        if (downloadIfMissing(o.toString().substring(0, o.toString().length() - 4), activityContext, preference.getKey())) {
                            // The index is the stripped number minus one, so "2.mp3" gives 2 and
                            // selects entry 1 of moazzen_title for the player's title.
                            Intent ringToneIntent = new Intent(getActivity(), ActivityPlayer.class).putExtra("key", preference.getKey()).putExtra("value", o.toString()).putExtra("name", getResources().getStringArray(R.array.moazzen_title)[Integer.parseInt(o.toString().substring(0, o.toString().length() - 4)) - 1]);
                            startActivity(ringToneIntent);
                        } else {
                            // Returning false rejects the change, so the preference keeps its old
                            // value until the file exists.
                            return false;
                        }
                    }
                    return true;
                }
            });
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }
}
