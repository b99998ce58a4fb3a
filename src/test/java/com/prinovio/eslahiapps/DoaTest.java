/*
 * Robolectric tests for the doa and moazzen screens: downloading audio from a local HTTP server,
 * listing and playing doas, and the doa reader. Before each test an HttpServer starts on a free
 * loopback port. Its root context answers 200 with BODY for paths under /ok/ and 404 otherwise,
 * and a /slow/ context sends the body in two halves a second apart while counting requests. Tests
 * point database link columns at base plus a path, drive the activities, and use waitFor to pump
 * the main looper until a background download's effect appears. The server is stopped after every
 * test.
 */
package com.prinovio.eslahiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DoaTest {
    /**
     * Thirty thousand zero bytes; download checks compare saved file lengths against BODY.length.
     */
    private static final byte[] BODY = new byte[30000];
    private HttpServer server;
    private String base;
    /**
     * Counts hits on the /slow/ context so the redraw test can prove the download was requested
     * exactly once.
     */
    private final AtomicInteger slowRequests = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so parallel or repeated runs do not clash; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // HttpServer sends a request to the context with the longest matching prefix, so
            // /slow/ paths never reach this handler; here only /ok/ paths succeed.
            boolean ok = exchange.getRequestURI().getPath().startsWith("/ok/");
            // A length of -1 tells HttpServer there is no body, so for example /missing/5.mp3 gets
            // a bare 404.
            exchange.sendResponseHeaders(ok ? 200 : 404, ok ? BODY.length : -1);
            if (ok) exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        // half the body, a pause, then the rest
        server.createContext("/slow/", exchange -> {
            // Counted before any bytes are sent, so a second request shows up even if it is
            // aborted midway.
            slowRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY, 0, BODY.length / 2);
            // Flushing pushes the first 15000 bytes to the client before the pause, so the
            // download is visibly in progress during the sleep.
            exchange.getResponseBody().flush();
            try {
                // The one-second gap is the window in which the redraw test rebinds the list while
                // the download runs.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // The exchange handler may only throw IOException, so the interrupt is wrapped in
                // an unchecked exception.
                throw new RuntimeException(e);
            }
            // Writes from offset 15000 for 30000 - 15000 bytes; subtracting the first half also
            // covers an odd length.
            exchange.getResponseBody().write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
            exchange.close();
        });
        // A cached pool lets a sleeping /slow/ handler run beside other requests instead of
        // blocking the dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Zero delay closes the server at once, even while a slow exchange is still open.
        server.stop(0);
    }

    /**
     * Polls the condition for up to ten seconds. Each round idles the main looper so posted work
     * such as toasts and adapter refreshes runs, then sleeps 20 ms to give background threads
     * time. It fails with "timed out" once the deadline passes.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Reads the exist flag of one tbazan row; the row must exist, because moveToFirst on an empty
     * cursor leaves getInt with nothing to read.
     */
    private static int exist(int id) {
        Cursor c = App.azanBankDatabase.rawQuery("SELECT exist FROM tbazan WHERE id = ?", new String[]{"" + id});
        c.moveToFirst();
        int exist = c.getInt(0);
        c.close();
        return exist;
    }

    /**
     * Resets one moazzen to a missing state by deleting its mp3 and setting its link to base plus
     * path with exist 0. It then opens the settings screen and clicks the "moazzen_sobh"
     * preference, so tests can drive its change listener.
     */
    private Preference moazzenPreference(int id, String path) {
        new File(App.doaDirPath + id + ".mp3").delete();
        App.azanBankDatabase.execSQL("UPDATE tbazan SET link = ?, exist = 0 WHERE id = ?", new Object[]{base + path, id});
        Activity activity = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        // The settings fragment is looked up in the activity's content container.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = fragment.findPreference("moazzen_sobh");
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), preference);
        return preference;
    }

    /**
     * Returns the change listener's verdict: true accepts the value, false refuses it; the tests
     * below assert on this.
     */
    private static boolean choose(Preference preference, String value) {
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void settingsDownloadsAMissingMoazzenThenPreviewsIt() throws Exception {
        // Row id 3 with a link that the server answers with 200.
        Preference preference = moazzenPreference(3, "/ok/3.mp3");

        // The first choice is refused because the file is missing; the refusal starts the
        // download.
        assertFalse(choose(preference, "3.mp3"));
        // The download finishes in the background, so this waits for the database flag to flip to
        // 1.
        waitFor(() -> exist(3) == 1);
        assertEquals(BODY.length, new File(App.doaDirPath + "3.mp3").length());
        // No partial copy may stay in the temp folder once the download has completed.
        assertFalse(new File(App.tempDirPath + "3.mp3").exists());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("مجددا اقدام به انتخاب موذن"));

        // With the file present, the same choice is accepted and opens the preview player.
        assertTrue(choose(preference, "3.mp3"));
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("moazzen_sobh", player.getStringExtra("key"));
        assertEquals("3.mp3", player.getStringExtra("value"));
        // The name comes from the title array at index id minus one: id 3 reads index 2.
        assertEquals(App.appContext.getResources().getStringArray(R.array.moazzen_title)[2], player.getStringExtra("name"));

        // offline: refused with the two messages
        new File(App.doaDirPath + "3.mp3").delete();
        // Clearing the active network makes the shadow report no connection for the next choice.
        ConnectivityManager cm = (ConnectivityManager) App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Baseline count, so exactly two new toasts can be asserted for the offline refusal.
        int toasts = ShadowToast.shownToastCount();
        assertFalse(choose(preference, "3.mp3"));
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("تغییر موذن"));
    }

    @Test
    public void failedMoazzenDownloadLeavesNoFile() throws Exception {
        // A /missing/ path makes the server answer 404.
        Preference preference = moazzenPreference(5, "/missing/5.mp3");

        assertFalse(choose(preference, "5.mp3"));
        // Waits for the failure toast, which is the only sign that the background download ended.
        waitFor(() -> "دانلود موفقیت آمیز نبود مجددا تلاش کنید".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(App.doaDirPath + "5.mp3").exists());
        assertFalse(new File(App.tempDirPath + "5.mp3").exists());
        // A failed download leaves the database flag unset.
        assertEquals(0, exist(5));
    }

    @Test
    public void singerChooserOpensEachSinger() {
        Activity activity = Robolectric.buildActivity(ActivitySingerChooser.class).setup().get();
        // One image per singer, twelve in all, in display order.
        int[] ids = {R.id.imgSinger1, R.id.imgSinger2, R.id.imgSinger3, R.id.imgSinger4, R.id.imgSinger5, R.id.imgSinger6,
                R.id.imgSinger7, R.id.imgSinger8, R.id.imgSinger9, R.id.imgSinger10, R.id.imgSinger11, R.id.imgSinger12};
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(ActivitySinger.class.getName(), next.getComponent().getClassName());
            // The type extra is the 1-based position: imgSinger1 sends 1 and imgSinger12 sends 12.
            assertEquals(i + 1, next.getIntExtra("type", 0));
        }
    }

    @Test
    public void singerListDownloadsADoaAndOpensItsPlayer() throws Exception {
        String file = App.doaDirPath + "kumayl_1.mp3";
        new File(file).delete();
        // Points the first doa of the named singer at a link that succeeds.
        App.bankDatabase.execSQL("UPDATE tbl_sooat SET link = ? WHERE id_matn = 1 AND name = ?",
                new Object[]{base + "/ok/kumayl_1.mp3", "حاج منصور ارضی"});
        // Type 1 selects the singer whose name is asserted below.
        Activity activity = Robolectric.buildActivity(ActivitySinger.class, new Intent().putExtra("type", 1)).setup().get();
        ListView list = activity.findViewById(R.id.lstDoaList);
        // Idling lets the list lay out its rows, so getChildAt returns views.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("حاج منصور ارضی", ((TextView) activity.findViewById(R.id.txtSingerName)).getText().toString());
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("۱", ((TextView) row.findViewById(R.id.txtItemIdInDb)).getText().toString());
        assertEquals("دعای کمیل", ((TextView) row.findViewById(R.id.txtItemName)).getText().toString());
        // Play stays disabled while the file is missing.
        assertFalse(row.findViewById(R.id.imgItemPlay).isEnabled());

        row.findViewById(R.id.imgItemDownload).performClick();
        DoaItem item = (DoaItem) list.getAdapter().getItem(0);
        // The item's downloaded flag is set by the background download; waitFor keeps the looper
        // running meanwhile.
        waitFor(() -> item.downloaded);
        assertEquals(BODY.length, new File(file).length());
        // After idling, the row is fetched again because the list may have rebound its views.
        shadowOf(Looper.getMainLooper()).idle();
        row = list.getChildAt(0);
        assertTrue(row.findViewById(R.id.imgItemPlay).isEnabled());
        assertFalse(row.findViewById(R.id.imgItemDownload).isEnabled());

        row.findViewById(R.id.imgItemPlay).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPlayDoa.class.getName(), play.getComponent().getClassName());
        assertEquals(file, play.getStringExtra("path"));
        assertEquals(1, play.getIntExtra("id", 0));
        assertEquals("دعای کمیل", play.getStringExtra("name"));
    }

    // The third doa's download runs while the list redraws: it is queued once
    @Test
    public void redrawingTheListDoesNotQueueARunningDownloadAgain() throws Exception {
        String file = App.doaDirPath + "ashura_1.mp3";
        new File(file).delete();
        App.bankDatabase.execSQL("UPDATE tbl_sooat SET link = ? WHERE id_matn = 3 AND name = ?",
                new Object[]{base + "/slow/ashura_1.mp3", "حاج منصور ارضی"});
        Activity activity = Robolectric.buildActivity(ActivitySinger.class, new Intent().putExtra("type", 1)).setup().get();
        ListView list = activity.findViewById(R.id.lstDoaList);
        shadowOf(Looper.getMainLooper()).idle();

        list.getChildAt(2).findViewById(R.id.imgItemDownload).performClick();
        // The temp file appears once the first half has arrived, so the download is known to be in
        // progress.
        waitFor(() -> new File(App.tempDirPath + "ashura_1.mp3").exists());
        // Three full rebinds happen inside the server's one-second pause; each one rebinds the
        // running item's row.
        for (int i = 0; i < 3; i++) {
            ((android.widget.ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
            shadowOf(Looper.getMainLooper()).idle();
        }
        DoaItem item = (DoaItem) list.getAdapter().getItem(2);
        waitFor(() -> item.downloaded);
        assertEquals(BODY.length, new File(file).length());
        // A single request shows that rebinding did not start the download again.
        assertEquals(1, slowRequests.get());
    }

    // With no bank database, the screen waits for it; once it is there the polling ends
    @Test
    public void singerChooserStopsWaitingOnceTheDatabaseIsThere() throws Exception {
        // With bank.db removed, the chooser shows its waiting prompt on start.
        File bank = new File(App.sqlDirPath + "bank.db");
        bank.delete();
        Activity activity = Robolectric.buildActivity(ActivitySingerChooser.class).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // An empty file is created before the click, so the database file exists when the prompt's
        // button is pressed.
        new FileOutputStream(bank).close();
        try {
            // Snapshot of live threads, so threads started by the click can be told apart from
            // older ones.
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // java.util.Timer names its threads "Timer-" plus a number by default; only new
                // ones are checked.
                if (!before.contains(thread) && thread.getName().startsWith("Timer")) {
                    // Each new timer thread must end within three seconds, showing that the
                    // polling stopped.
                    thread.join(3000);
                    assertFalse(thread.isAlive());
                }
            }
            waitFor(activity::isFinishing);
        } finally {
            // the next start copies the bundled database again
            bank.delete();
        }
    }

    /**
     * The small-screen qualifier makes the doa text taller than the ScrollView, so auto-scroll has
     * room to move.
     */
    @Test
    @Config(qualifiers = "w320dp-h160dp")
    public void doaPlayerShowsLinesWithZoomScrollAndDarkLight() throws Exception {
        String path = App.doaDirPath + "kumayl_1.mp3";
        // Registers a 60-second clip with no preparation delay for the path, so the shadow player
        // can prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<ActivityPlayDoa> controller = Robolectric.buildActivity(ActivityPlayDoa.class, new Intent()
                .putExtra("path", path).putExtra("id", 1).putExtra("name", "دعای کمیل")).setup();
        Activity activity = controller.get();
        // The player field is private and read by reflection to check that playback started.
        java.lang.reflect.Field playerField = ActivityPlayDoa.class.getDeclaredField("player");
        playerField.setAccessible(true);
        assertTrue(((MediaPlayer) playerField.get(activity)).isPlaying());

        LinearLayout root = activity.findViewById(R.id.llDoaRoot);
        // a title line, then two type-1 lines each followed by its translation
        assertEquals(5, root.getChildCount());
        assertEquals("بِسْمِ اللَّهِ الرَّحْمَنِ الرَّحِيمِ", ((TextView) root.getChildAt(1)).getText().toString());
        assertEquals("به نام خداوند بخشنده مهربان", ((TextView) root.getChildAt(2)).getText().toString());

        // Text size before zooming, for comparison.
        float size = ((TextView) root.getChildAt(1)).getTextSize();
        activity.findViewById(R.id.llZoom).performClick();
        // Zooming keeps the same five views and only enlarges their text.
        assertEquals(5, root.getChildCount());
        assertTrue(((TextView) root.getChildAt(1)).getTextSize() > size);

        ScrollView scroll = activity.findViewById(R.id.scDoa);
        activity.findViewById(R.id.llDarkLight).performClick();
        // Dark mode turns the scroll background black and the line text white.
        assertEquals(Color.BLACK, ((ColorDrawable) scroll.getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) root.getChildAt(1)).getCurrentTextColor());

        // Pending layout work runs before auto-scroll starts, so scrolling has a measured height.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.llAutoScroll).performClick();
        waitFor(() -> scroll.getScrollY() > 0);
        activity.findViewById(R.id.llAutoScroll).performClick();
        // Position at the moment auto-scroll is toggled off.
        int stopped = scroll.getScrollY();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // After 100 ms plus idling, the position must not have changed.
        assertEquals(stopped, scroll.getScrollY());
        assertNotEquals(0, stopped);

        // closing the screen ends its ticker
        controller.pause().stop().destroy();
        // Timer.schedule throws IllegalStateException on a cancelled timer, so the throw proves
        // that destroy cancelled it.
        Timer timer = ReflectionHelpers.getField(activity, "timer");
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1));
    }
}
