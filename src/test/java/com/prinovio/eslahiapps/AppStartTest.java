/*
 * Robolectric test of App.onCreate on a wiped data directory. It expects the working directories,
 * non-empty copies of both databases, loaded holidays and a started AppService. It then checks
 * that a second onCreate keeps an altered database copy.
 */
package com.prinovio.eslahiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.prinovio.eslahiapps.calendar.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static void delete(File f) {
        // Children are deleted first because File.delete fails on a non-empty directory; listFiles
        // is null for plain files, which ends the recursion.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }

    @Test
    public void firstStartCopiesDatabasesOnceLoadsHolidaysAndStartsService() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Drains services already recorded when Robolectric created the application, so the
        // service read later comes only from the onCreate call below.
        delete(new File(App.dataDirPath));
        while (shadowOf(app).getNextStartedService() != null) ;

        app.onCreate();

        for (String dir : new String[]{App.alarmDirPath, App.noteDirPath, App.doaDirPath, App.tempDirPath}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        assertTrue(new File(App.sqlDirPath + "bank.db").length() > 0);
        assertTrue(new File(App.sqlDirPath + "azanbank.db").length() > 0);
        // Nowruz comes from raw/holidays
        assertNotNull(AppHelper.getInstance().getEvent(new DataStore(1403, 1, 1)));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppService.class.getName(), service.getComponent().getClassName());

        // A second start keeps the changed copy rather than copying the asset again
        App.azanBankDatabase.execSQL("CREATE TABLE kept (x INTEGER)");
        app.onCreate();
        // sqlite_master has one row per schema object, so a count of 1 means table kept survived
        // the second start.
        Cursor c = App.azanBankDatabase.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[]{"kept"});
        assertEquals(1, c.getCount());
        c.close();
    }
}
