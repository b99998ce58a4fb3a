/*
 * Lists the audio items of one singer and lets the user download and play each one. onCreate must
 * run readSingerType, bindViews and loadDoas in that order, because the query filters on
 * singerName and fills the views that were bound. loadDoas turns each tbl_sooat row into a DoaItem
 * whose final and temp paths share the last ".mp3" segment of its link. DoaAdapter then enables
 * play when the final file existed at load time and download otherwise. Downloads write to the
 * temp path, are moved on completion and trigger a rebind. A temp file still present at bind time
 * causes the download to be queued again unless the manager already tracks it.
 */
package com.prinovio.eslahiapps;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenjuly.library.ArrowDownloadButton;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ActivitySinger extends android.support.v7.app.AppCompatActivity {


    ListView doaListView;
    String singerName = "";
    int singerType = 0;
    TextView singerNameView;

    /**
     * Keeps the last "/"-separated part containing ".mp3", so "a/b/12.mp3" gives "12.mp3"; with no
     * such part it returns "", leaving the bare directory as the path.
     */
    private String extractMp3Name(String src) {
        String[] urlParts = src.split("/");
        String result = "";

        for (int i = 0; i < urlParts.length; i++) {
            if (urlParts[i].contains(".mp3")) {
                result = urlParts[i];
            }
        }

        return result;
    }

    private void readSingerType(Bundle extras) {

        // getInt returns 0 for a missing "type", and 0 or any value above 12 falls to the default,
        // which yields the same name as case 12; extras itself must not be null.
        singerType = extras.getInt("type");

        switch (singerType) {

            case 1:
                // Each name must match the name column of tbl_sooat exactly for the query to
                // return rows, so characters such as the trailing space in case 4 are part of the
                // match.
                singerName = "حاج منصور ارضی";
                break;

            case 2:
                singerName = "محسن فرهمند آزاد";
                break;

            case 3:
                singerName = "سید مهدی میرداماد";
                break;

            case 4:
                singerName = "حاج میثم مطیعی ";
                break;

            case 5:
                singerName = "حاج مهدی منصوری";
                break;

            case 6:
                singerName = "حاج مهدی سماواتی";
                break;

            case 7:
                singerName = "حاج سعید حدادیان";
                break;

            case 8:
                singerName = "حاج مهدی صدقی";
                break;

            case 9:
                singerName = "حاج علیرضا بکایی";
                break;

            case 10:
                singerName = "حاج سید قاسم موسوی قهار";
                break;

            case 11:
                singerName = "الشیخ باقر المقدسی";
                break;

            case 12:
                singerName = "حاج ملاباسم کربلایی";
                break;

            default:
                singerName = "حاج ملاباسم کربلایی";
                break;

        }

    }

    private void bindViews() {
        doaListView = (ListView) findViewById(R.id.lstDoaList);
        singerNameView = (TextView) findViewById(R.id.txtSingerName);
    }

    private void loadDoas() {
        Cursor allDoas = null;

        AppHelper.getInstance().applyFont(singerNameView);

        ArrayList<DoaItem> doas = new ArrayList<>();

        String sql = "SELECT * FROM tbl_sooat WHERE name=?";
        String[] selectionArgs = new String[]{singerName};

        try {

            // A failed query is retried once after reopening bank.db from sqlDirPath.
            allDoas = App.bankDatabase.rawQuery(sql, selectionArgs);

        } catch (Exception e) {
            try {
                App.bankDatabase = SQLiteDatabase.openDatabase(App.sqlDirPath + "bank.db", null, 0);
                allDoas = App.bankDatabase.rawQuery(sql, selectionArgs);
            } catch (Exception ex) {
                // When reopening also fails, the file is deleted so that it is fetched again, and
                // the activity finishes; allDoas stays null and the check below stops the method.
                new File(App.sqlDirPath + "bank.db").delete();
                Toast.makeText(ActivitySinger.this, "پایگاه داده آسیب دیده است و باید مجددا دانلود شود", Toast.LENGTH_SHORT).show();
                ActivitySinger.this.finish();
            }
        }

        if (allDoas == null) {
            return;
        }

        while (allDoas.moveToNext()) {
            DoaItem doa = new DoaItem();

            // Numbers are 1-based row positions, shown as each row's number.
            doa.setNumber(allDoas.getPosition() + 1);
            doa.setTitle(allDoas.getString(allDoas.getColumnIndex("adieh")));
            doa.setLink(allDoas.getString(allDoas.getColumnIndex("link")));
            // Final and temp paths share one file name, so a finished download only has to be
            // moved between the two directories.
            doa.setPath(App.doaDirPath + extractMp3Name(doa.getLink()));
            doa.setTempPath(App.tempDirPath + extractMp3Name(doa.getLink()));
            // Download state is read from the file system once at load time and updated afterwards
            // only by the download callbacks.
            doa.setDownloaded(new File(doa.getPath()).exists());
            doa.setTextId(allDoas.getInt(allDoas.getColumnIndex("id_matn")));
            doas.add(doa);
        }
        allDoas.close();

        DoaAdapter adapter = new DoaAdapter(this, doas);

        doaListView.setAdapter(adapter);

        singerNameView.setText(singerName);
    }

    private void setupListeners() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singer);

        readSingerType(getIntent().getExtras());
        bindViews();
        loadDoas();
        setupListeners();
    }

    public class DoaAdapter extends ArrayAdapter<DoaItem> {

        public DoaAdapter(Context context, ArrayList<DoaItem> doas) {
            super(context, R.layout.doa_list_item, doas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final DoaItem item = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.doa_list_item, parent, false);
            }
            // Lookup view for data population
            TextView itemId = (TextView) convertView.findViewById(R.id.txtItemIdInDb);
            TextView itemName = (TextView) convertView.findViewById(R.id.txtItemName);
            TextView itemPlay = (TextView) convertView.findViewById(R.id.txtItemPlay);
            TextView itemDownload = (TextView) convertView.findViewById(R.id.txtItemDownload);
            ImageView imgPlay = (ImageView) convertView.findViewById(R.id.imgItemPlay);
            final ArrowDownloadButton imgDownload = (ArrowDownloadButton) convertView.findViewById(R.id.imgItemDownload);
            AppHelper helper = AppHelper.getInstance();
            helper.applyFont(itemId);
            helper.applyFont(itemName);
            helper.applyFont(itemPlay);
            helper.applyFont(itemDownload);

            // Populate the data into the template view using the data object
            if (item.downloaded) {
                // A full arrow marks the item as already on disk, and its download button is
                // disabled.
                imgDownload.setProgress(100);
                imgPlay.setEnabled(true);
                imgDownload.setEnabled(false);
            } else {
                imgDownload.reset();
                imgPlay.setEnabled(false);
                imgDownload.setEnabled(true);
                // A temp file without a final file means a download was queued earlier and has not
                // been moved yet, so binding the row resumes it.
                if (new File(item.getTempPath()).exists()) {
                    try {
                        // The final file is removed before the download is re-queued, so that the
                        // move into place on completion has no existing file to meet.
                        new File(item.getPath()).delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();

                    Uri srcUri = Uri.parse(item.getLink());
                    Uri destUri = Uri.parse(item.tempPath);


                    DownloadRequest request = new DownloadRequest(srcUri).setDestinationURI(destUri).setPriority(DownloadRequest.Priority.HIGH).setRetryPolicy(retryPolicy).setDownloadContext(item.tempPath).setStatusListener(new DownloadStatusListenerV1() {

                        @Override
                        public void onDownloadComplete(DownloadRequest request) {
                            imgDownload.setProgress(100);
                            try {
                                // downloaded is set only if the move succeeds, and
                                // notifyDataSetChanged rebinds the row so that it takes the
                                // downloaded branch with play enabled.
                                AzanScheduler.moveFile(item.getTempPath(), item.getPath());
                                item.setDownloaded(true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage) {
                            imgDownload.reset();
                            // Failure only resets the arrow; the temp file, if any, is left in
                            // place.
                            Log.d("dddddd", "onDownloadFailed: code = " + errorCode);
                            Log.d("dddddd", "onDownloadFailed: Message = " + errorMessage);
                        }

                        @Override
                        public void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress) {
                            imgDownload.setProgress(progress);
                        }
                    });

                    // STATUS_NOT_FOUND from the download manager means no download of this item
                    // is queued or running, so only then is a new request queued and its id kept;
                    // either way the button shows its downloading state.
                    if (App.downloadManager.query(item.downloadId) == ThinDownloadManager.STATUS_NOT_FOUND) {
                        item.downloadId = App.downloadManager.add(request);
                        imgDownload.startAnimating();
                    } else {
                        imgDownload.startAnimating();
                    }
                }
            }

            // These digits are the character set that formatNumber uses to render the 1-based row
            // number.
            char[] digitsForConvert = helper.getDigits(App.appContext);

            itemId.setText(helper.formatNumber(item.getNumber(), digitsForConvert));
            itemName.setText(item.getTitle());
            imgPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent play = new Intent(ActivitySinger.this, ActivityPlayDoa.class);
                    play.putExtra("path", item.getPath());
                    play.putExtra("id", item.getTextId());
                    play.putExtra("name", item.getTitle());
                    startActivity(play);
                }
            });

            imgDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The offline check only shows a toast; it does not return, so the request
                    // below is still built and queued.
                    if (!App.isNetworkAvailable()) {
                        Toast.makeText(ActivitySinger.this, "ارتباط با اینترنت برقرار نیست", Toast.LENGTH_SHORT).show();
                    }

                    try {
                        // Any existing final file is deleted first, so the row counts as not
                        // downloaded until the new file is moved in.
                        new File(item.getPath()).delete();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();

                    Uri srcUri = Uri.parse(item.getLink());
                    Uri destUri = Uri.parse(item.tempPath);


                    DownloadRequest request = new DownloadRequest(srcUri).setDestinationURI(destUri).setPriority(DownloadRequest.Priority.HIGH).setRetryPolicy(retryPolicy).setDownloadContext(item.tempPath).setStatusListener(new DownloadStatusListenerV1() {

                        // v here is the clicked view, which is the imgDownload button this
                        // listener is set on, so progress and reset drive the same arrow as in the
                        // bind-time request.
                        @Override
                        public void onDownloadComplete(DownloadRequest request) {
                            ((ArrowDownloadButton) v).setProgress(100);
                            try {
                                AzanScheduler.moveFile(item.getTempPath(), item.getPath());
                                item.setDownloaded(true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage) {
                            ((ArrowDownloadButton) v).reset();
                            Log.d("dddddd", "onDownloadFailed: code = " + errorCode);
                            Log.d("dddddd", "onDownloadFailed: Message = " + errorMessage);
                        }

                        @Override
                        public void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress) {
                            ((ArrowDownloadButton) v).setProgress(progress);
                        }
                    });

                    // As in getView, a new request is queued only when the manager does not know
                    // item.downloadId, which stops repeated taps from queuing duplicate downloads.
                    if (App.downloadManager.query(item.downloadId) == ThinDownloadManager.STATUS_NOT_FOUND) {
                        item.downloadId = App.downloadManager.add(request);
                        ((ArrowDownloadButton) v).startAnimating();
                    } else {
                        // imgDownload is the same view as v, so either branch animates the clicked
                        // button.
                        imgDownload.startAnimating();
                    }
                }
            });
            // Tapping the title opens the player with the same path, text id and title extras as
            // the play icon.
            itemName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent play = new Intent(ActivitySinger.this, ActivityPlayDoa.class);
                    play.putExtra("path", item.getPath());
                    play.putExtra("id", item.getTextId());
                    play.putExtra("name", item.getTitle());
                    startActivity(play);
                }
            });
            // Return the completed view to render on screen
            return convertView;
        }
    }


}
