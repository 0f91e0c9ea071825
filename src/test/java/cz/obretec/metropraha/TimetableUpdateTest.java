/*
 * Checks the timetable update from the options menu against a local HTTP data server. A successful
 * download replaces the tables and raises the stored data version, and a second update then finds
 * nothing new. A feed that can't be served leaves the shipped data in place, while missing storage
 * permission or network stops the update early. The update helper presses the menu item and
 * confirms the prompt, then polls until a result dialog appears. Any server a test starts is
 * stopped after it.
 */
package cz.obretec.metropraha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import dataserver.DataServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class TimetableUpdateTest extends AppTestBase {

    /**
     * This is the directory the server zips; its stop_times.txt line count is compared below with
     * the loaded table.
     */
    static final File FEED = new File("stubs/dataserver/feed");
    HttpServer server;

    @After
    public void stopDataServer() {
        if (server != null) server.stop(0);
    }

    /**
     * The permission must be granted before the menu item is used, otherwise the app requests it
     * instead of prompting.
     */
    private static void grantStorage(MainActivity main) {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Menu "actualise", yes to the prompt, then the message the update ends with. */
    private static String update(MainActivity main) throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.actualise);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.download_message), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog shown;
        // The result arrives later, so the loop sleeps and idles until a dialog other than the
        // prompt or a progress dialog shows. It gives up after 30 s.
        long end = System.currentTimeMillis() + 30000;
        do {
            Thread.sleep(50);
            idle();
            shown = ShadowAlertDialog.getLatestAlertDialog();
        } while ((shown == prompt || shown instanceof ProgressDialog) && System.currentTimeMillis() < end);
        // On timeout the latest dialog is returned as it is, so the caller's assertion shows what
        // was on screen.
        return shadowOf(shown).getMessage().toString();
    }

    @Test
    public void updateLoadsTheServerFeedThenFindsNoNewData() throws Exception {
        server = DataServer.start(80, FEED);
        MainActivity main = startApp();
        grantStorage(main);

        assertEquals(main.getString(R.string.actualisation_success), update(main));
        // One is subtracted for the header row of the feed file.
        long feedStopTimes = Files.readAllLines(new File(FEED, "stop_times.txt").toPath()).size() - 1;
        assertEquals(feedStopTimes, DatabaseUtils.queryNumEntries(AppModel.myDataBase, "tabStopTimes"));
        // Only trips of service S4 remain, so the update replaced the old rows instead of adding
        // to them.
        assertEquals(0, DatabaseUtils.queryNumEntries(AppModel.myDataBase, "tabTrips", "trip_id NOT LIKE 'S4-%'"));
        Cursor calendar = AppModel.myDataBase.rawQuery("SELECT service_id, end_date FROM tabCalendar", null);
        assertTrue(calendar.moveToFirst());
        assertEquals("S4 20301231", calendar.getString(0) + " " + calendar.getString(1));
        calendar.close();
        // The stored version now equals the server's, so the next check is answered with no new
        // data; the server offers a file only to a lower version.
        assertEquals(DataServer.DATA_VERSION, main.getSharedPreferences(AppModel.PREFS_SETTING, 0).getInt("dataVersion", 0));

        assertEquals(main.getString(R.string.no_new_data), update(main));
    }

    @Test
    public void failedDownloadKeepsTheDataVersion() throws Exception {
        // The server still names a file, but building the zip fails when it is requested, so the
        // download fails.
        server = DataServer.start(80, new File("target/no-feed"));
        MainActivity main = startApp();
        grantStorage(main);

        assertEquals(main.getString(R.string.actualisation_failed), update(main));
        // The version stays at the shipped 3, and the bundled stop times are still loaded.
        assertEquals(3, AppModel.dataVersion);
        assertTrue(DatabaseUtils.queryNumEntries(AppModel.myDataBase, "tabStopTimes") > 10000);
    }

    @Test
    public void updateWithoutStoragePermissionRequestsIt() {
        MainActivity main = startApp();

        shadowOf(main).clickMenuItem(R.id.actualise);

        // Without permission, the menu item asks for both storage permissions, in this order.
        String[] requested = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(requested));
    }

    @Test
    public void updateOfflineAsksToActivateInternet() {
        MainActivity main = startApp();
        grantStorage(main);
        // With no active network, confirming the prompt leads to the activate-internet message
        // instead of a download.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        shadowOf(main).clickMenuItem(R.id.actualise);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(main.getString(R.string.activate_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
