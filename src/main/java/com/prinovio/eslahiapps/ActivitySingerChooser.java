/*
 * Shows twelve singer images, each of which opens ActivitySinger with an integer "type" extra from
 * 1 to 12. When bank.db is absent from App.sqlDirPath, it first asks the user to download it. On
 * consent, and after a network check, it shows a progress dialog the user cannot close and starts
 * a Timer that polls every five seconds. Each poll sets progress from the partial file under
 * App.tempDirPath, and once the final file exists it stops polling, closes the dialog and opens
 * App.bankDatabase after a delay. The polling task and onDestroy share the timer field, and
 * onDestroy cancels it so polling cannot outlive the screen.
 */
package com.prinovio.eslahiapps;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ActivitySingerChooser extends android.support.v7.app.AppCompatActivity {

    // polls for the bank database while it is awaited; ended once it is there or at destroy
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singer_chooser);

        ImageView img1 = (ImageView) findViewById(R.id.imgSinger1);
        ImageView img2 = (ImageView) findViewById(R.id.imgSinger2);
        ImageView img3 = (ImageView) findViewById(R.id.imgSinger3);
        ImageView img4 = (ImageView) findViewById(R.id.imgSinger4);
        ImageView img5 = (ImageView) findViewById(R.id.imgSinger5);
        ImageView img6 = (ImageView) findViewById(R.id.imgSinger6);
        ImageView img7 = (ImageView) findViewById(R.id.imgSinger7);
        ImageView img8 = (ImageView) findViewById(R.id.imgSinger8);
        ImageView img9 = (ImageView) findViewById(R.id.imgSinger9);
        ImageView img10 = (ImageView) findViewById(R.id.imgSinger10);
        ImageView img11 = (ImageView) findViewById(R.id.imgSinger11);
        ImageView img12 = (ImageView) findViewById(R.id.imgSinger12);

        // One Intent is shared by all twelve listeners, and each click overwrites the "type" extra
        // just before starting, so the value sent is the one for the image just tapped; tapping
        // imgSinger7 sends 7.
        final Intent intent = new Intent(this, ActivitySinger.class);

        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        });
        img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        });
        img3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("type", 3);
                startActivity(intent);
            }
        });
        img4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("type", 4);
                startActivity(intent);
            }
        });
        img5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("type", 5);
                startActivity(intent);
            }
        });
        img6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("type", 6);
                startActivity(intent);
            }
        });
        img7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("type", 7);
                startActivity(intent);
            }
        });
        img8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("type", 8);
                startActivity(intent);
            }
        });
        img9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("type", 9);
                startActivity(intent);
            }
        });
        img10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("type", 10);
                startActivity(intent);
            }
        });
        img11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("type", 11);
                startActivity(intent);
            }
        });
        img12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("type", 12);
                startActivity(intent);
            }
        });
        // The prompt appears only when the final database file is missing; otherwise the screen is
        // just the image grid, no timer is created and the field stays null.
        if (!new File(App.sqlDirPath + "bank.db").exists()) {
            final File bankFile = new File(App.sqlDirPath + "bank.db");
            new android.app.AlertDialog.Builder(this)
                    .setMessage("برای استفاده از ادعیه باید پایگاه داده آن را با حجم ۸ مگابایت دانلود کنید.")
                    .setPositiveButton("بله دانلود کن", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Without a network the activity ends at once with a toast instead of
                            // showing the progress dialog.
                            if (!App.isNetworkAvailable()) {
                                Toast.makeText(ActivitySingerChooser.this, "ارتباط با اینترنت برقرار نمی باشد", Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            }
                            final ProgressDialog dialog = new ProgressDialog(ActivitySingerChooser.this);
                            dialog.setMessage("در حال دانلود پایگاه داده...");
                            // Any dismissal finishes this activity, including the cancel done once
                            // the file appears; the user cannot close the dialog because
                            // cancelling is turned off just below.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    ActivitySingerChooser.this.finish();
                                }
                            });
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setCancelable(false);
                            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            // A range of 0 to 100 matches the percentage computed in the polling
                            // task.
                            dialog.setMax(100);
                            dialog.show();

                            // Polls at once and then every 5000 ms. Completion is judged only by
                            // the final file appearing under sqlDirPath.
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (bankFile.exists()) {//complete
                                        // polling ends once the file is there
                                        timer.cancel();
                                        ActivitySingerChooser.this.runOnUiThread(new Runnable() {
                                            public void run() {
                                                dialog.cancel();
                                                // The file is opened only if no shared handle exists
                                                // yet, and only after 20000 ms; the Handler is
                                                // created inside the UI-thread runnable, so it posts
                                                // to the main looper.
                                                if (App.bankDatabase == null)
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // If opening fails the file is treated as damaged
                                                                // and deleted, so the next visit to this screen
                                                                // prompts for the download again, and a toast tells
                                                                // the user so.
                                                                App.bankDatabase = SQLiteDatabase.openOrCreateDatabase(App.sqlDirPath + "bank.db", null);
                                                            } catch (Exception e) {
                                                                bankFile.delete();
                                                                Toast.makeText(ActivitySingerChooser.this, "پایگاه داده آسیب دیده است و باید مجددا دانلود شود", Toast.LENGTH_SHORT).show();
                                                                ActivitySingerChooser.this.finish();
                                                            }
                                                        }
                                                    }, 20000);
                                            }
                                        });
                                    } else {
                                        // progress relative to the full database size
                                        File tmpFile = new File(App.tempDirPath + "bank.db");
                                        if (tmpFile.exists()) {
                                            long currentSize = tmpFile.length();
                                            // The product is taken on a long before the integer
                                            // division, which keeps precision and avoids int
                                            // overflow; a partial file of 2471396 bytes gives
                                            // 2471396 * 100 / 4942792 = 50.
                                            dialog.setProgress((int) (currentSize * 100 / 4942792));
                                        }
                                    }
                                }
                            }, 0, 5000);
                        }
                    }).setNegativeButton("خیر دانلود نمی کنم", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Declining closes the screen; the prompt is built non-cancellable, so the
                    // user must pick one of the two buttons.
                    ActivitySingerChooser.this.finish();
                }
            }).setCancelable(false).create().show();
        }
    }

    @Override
    protected void onDestroy() {
        // The timer exists only once a download has been accepted, so it can still be null here.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }
}
