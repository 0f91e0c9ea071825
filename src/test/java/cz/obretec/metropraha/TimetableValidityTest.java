/*
 * Checks that departures follow the service calendar. The tests rewrite every calendar row's start
 * and end dates relative to today, then look at the favourites list. They cover departures outside
 * and inside the range, a countdown with fewer than three or no departures, and the warning shown
 * once the timetable has expired. Dates are written in yyyyMMdd form, as the calendar table holds
 * them.
 */
package cz.obretec.metropraha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class TimetableValidityTest extends AppTestBase {

    private static String day(int fromToday) {
        return LocalDate.now().plusDays(fromToday).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static void validity(int startFromToday, int endFromToday) {
        // There is no WHERE clause, so every service gets the same range.
        AppModel.myDataBase.execSQL("UPDATE tabCalendar SET start_date = ?, end_date = ?",
                new Object[]{day(startFromToday), day(endFromToday)});
    }

    private static void tick() throws InterruptedException {
        Thread.sleep(1500);
        idle();
    }

    @Test
    public void departuresComeOnlyFromServicesValidToday() {
        MainActivity main = startApp();
        addFavourite(main, 1, "Anděl", 2);

        // A range that ends yesterday or starts tomorrow gives no departures, while one covering
        // only today gives three, so both ends count as valid.
        validity(-30, -1);
        assertEquals(0, backToMain().listAdapter.getChildrenCount(0));
        validity(1, 30);
        assertEquals(0, backToMain().listAdapter.getChildrenCount(0));
        validity(0, 0);
        assertEquals(3, backToMain().listAdapter.getChildrenCount(0));
    }

    @Test
    public void countdownGoesOnWithFewerThanThreeDeparturesAndWithNone() throws InterruptedException {
        MainActivity main = startApp();
        addFavourite(main, 1, "Anděl", 2);
        String stopId = AppModel.favouriteStopList.get(0).getStopId();
        // Keeps only trip B1_1200 at the favourite's stop, so fewer than three departures remain.
        AppModel.myDataBase.execSQL("DELETE FROM tabStopTimes WHERE stop_id = ? AND trip_id <> 'B1_1200'", new Object[]{stopId});
        main = backToMain();
        int fewer = main.listAdapter.getChildrenCount(0);
        assertTrue(fewer > 0 && fewer < 3);
        long before = left(main.listAdapter.getChild(0, 0));

        tick();
        assertTrue(left(main.listAdapter.getChild(0, 0)) < before);

        // With every service expired the list is empty, and it stays empty across a tick.
        validity(-30, -1);
        main = backToMain();
        assertEquals(0, main.listAdapter.getChildrenCount(0));
        tick();
        assertEquals(0, main.listAdapter.getChildrenCount(0));

        // with none, each tick reads them again
        validity(-30, 30);
        tick();
        assertEquals(fewer, main.listAdapter.getChildrenCount(0));
    }

    @Test
    public void expiredTimetableWarnsOnceAndOkStartsTheUpdatePrompt() throws InterruptedException {
        MainActivity main = startApp();
        addFavourite(main, 1, "Anděl", 2);
        backToMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Resuming with expired data shows the expiry warning; a tick while it is open must leave
        // the activity running.
        validity(-30, -1);
        main = backToMain();
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.data_expired_title), shadowOf(expired).getTitle().toString());
        tick();
        assertFalse(main.isFinishing());

        // Granting storage first makes OK lead to the download prompt instead of a permission
        // request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.download_message), shadowOf(prompt).getMessage().toString());

        // Resuming again shows no second expiry warning, so the prompt remains the latest dialog.
        backToMain();
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}
