/*
 * Drives the app through Robolectric as a user would and checks each step of the main flow. The
 * steps are: first start copying the timetable database and opening the line choice, then choosing
 * a line, a stop and a direction, saving favourites, showing and counting down departures,
 * deleting a favourite, and the about and close dialogs. Every test begins with startApp after
 * AppTestBase has reset AppModel's statics. Each later screen is reached with follow, which starts
 * the intent the previous activity fired. Stop names, counts and colours asserted here come from
 * the bundled timetable database.
 */
package cz.obretec.metropraha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.obretec.metropraha.model.FavouriteStop;
import cz.obretec.metropraha.model.Line;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

public class AppFlowTest extends AppTestBase {

    @Test
    public void startCopiesTimetableLoadsLinesAndOpensLineChoice() {
        MainActivity main = startApp();

        // The timetable must exist as a file in the app's database directory once MainActivity has
        // been set up.
        assertTrue(main.getDatabasePath("publictransport.sqlite").isFile());
        ArrayList<String> names = new ArrayList<>();
        // Short names are collected in AppModel's order, so the assertion checks both which lines
        // are loaded and their order.
        for (Line line : AppModel.lines) names.add(line.getLineShortName());
        assertEquals("[A, B, C]", names.toString());
        assertEquals("#669900", AppModel.lines.get(0).getLineColor());
        // With no favourites saved, startup opens the line choice at once instead of staying on
        // the main screen.
        assertTrue(follow(main) instanceof ChooseLine);
    }

    @Test
    public void lineChoiceSizesOneButtonPerLineAndOpensStopChoice() {
        ChooseLine chooseLine = follow(startApp());
        ListView list = chooseLine.getListView();

        assertEquals(3, list.getChildCount());
        // Each row's button gets a third of the list's height, by integer division. For example, a
        // 900-pixel list gives 300-pixel buttons.
        for (int i = 0; i < 3; i++) {
            assertEquals(list.getHeight() / 3, list.getChildAt(i).findViewById(R.id.choseLine_Button).getHeight());
        }
        // Clicking the second row must store line B in AppModel and finish ChooseLine before
        // ChooseStop is started.
        list.getChildAt(1).findViewById(R.id.choseLine_Button).performClick();

        assertEquals("B", AppModel.selectedLine.getLineShortName());
        assertTrue(chooseLine.isFinishing());
        assertTrue(follow(chooseLine) instanceof ChooseStop);
    }

    @Test
    public void stopChoiceShowsTheLineStopsWithTheirDots() {
        ChooseLine chooseLine = follow(startApp());
        chooseLine.getListView().getChildAt(1).findViewById(R.id.choseLine_Button).performClick();
        ChooseStop chooseStop = follow(chooseLine);
        ListAdapter stops = chooseStop.getListView().getAdapter();

        // Line B has 24 stops in the bundled data, and its two terminals sit at positions 0 and 23
        // with their own end dots.
        assertEquals(24, stops.getCount());
        assertDot(chooseStop, 0, "Černý Most", R.drawable.dot_final_b);
        assertDot(chooseStop, 23, "Zličín", R.drawable.dot_final_bb);
        assertDot(chooseStop, 11, "Můstek - B", R.drawable.dot_green);
        assertDot(chooseStop, 9, "Florenc - B", R.drawable.dot_red);
        assertDot(chooseStop, 14, "Anděl", R.drawable.dot_white);

        // The row view for Anděl is built and clicked directly; the click stores the stop name and
        // starts ChooseRoute.
        stops.getView(14, null, chooseStop.getListView()).performClick();
        assertEquals("Anděl", AppModel.selectedStopName);
        assertTrue(follow(chooseStop) instanceof ChooseRoute);
    }

    /**
     * Builds a fresh row view for the position instead of reading a list child, so rows outside
     * the visible area can be checked. The stop name is the assertion message, so a wrong dot
     * reports which stop failed. Drawables are compared by the resource they were created from.
     */
    private static void assertDot(ChooseStop chooseStop, int position, String name, int dot) {
        View row = chooseStop.getListView().getAdapter().getView(position, null, chooseStop.getListView());
        assertEquals(name, ((TextView) row.findViewById(R.id.stationTextView)).getText().toString());
        assertEquals(name, dot, shadowOf(row.findViewById(R.id.dot_ImageButton).getBackground()).getCreatedFromResId());
    }

    @Test
    public void directionChoiceSavesTheStopAsFirstFavouriteOnce() {
        MainActivity main = startApp();
        ChooseLine chooseLine = follow(main);
        chooseLine.getListView().getChildAt(1).findViewById(R.id.choseLine_Button).performClick();
        ChooseStop chooseStop = follow(chooseLine);
        chooseStop.getListView().getAdapter().getView(14, null, chooseStop.getListView()).performClick();
        ChooseRoute chooseRoute = follow(chooseStop);

        // The route screen repeats the chosen stop and offers line B's two terminals, with Zličín
        // on the first button for this stop.
        assertEquals("Anděl", ((TextView) chooseRoute.findViewById(R.id.stopTextView)).getText().toString());
        Button first = chooseRoute.findViewById(R.id.headSignButton1);
        Button second = chooseRoute.findViewById(R.id.headSignButton2);
        assertEquals("Zličín", first.getText().toString());
        assertEquals("Černý Most", second.getText().toString());
        // Picking Černý Most saves the favourite with line B's colour and finishes the route
        // choice.
        second.performClick();

        assertTrue(chooseRoute.isFinishing());
        FavouriteStop saved = AppModel.getFavourites(main).get(0);
        assertEquals("Anděl", saved.getStopName());
        assertEquals("Černý Most", saved.getDirection());
        assertEquals("#e3a809", saved.getLineColor());

        // the same stop and direction again replaces it
        addFavourite(main, 1, "Anděl", 2);
        assertEquals(1, AppModel.getFavourites(main).size());
    }

    @Test
    public void lineReadShorterTripFirstStillOffersBothDirections() {
        startApp();
        // trips toward Depo Hostivař, which the line query reads first, now start at Bořislavka
        AppModel.myDataBase.execSQL("DELETE FROM tabStopTimes WHERE stop_id IN ('A011', 'A021', 'A031')");
        // Clears the lines and stops loaded before the edit, so the next start reads the shortened
        // trips from the database.
        newProcess();
        MainActivity main = startApp();
        addFavourite(main, 0, "Můstek - A", 2);

        // Even though the trip read first no longer covers the whole line, Depo Hostivař must
        // still appear as the second direction.
        assertEquals("Depo Hostivař", AppModel.favouriteStopList.get(0).getDirection());
    }

    @Test
    public void terminalStopGoesStraightToItsOnlyDirection() {
        MainActivity main = startApp();
        // For a terminal, ChooseRoute finishes during create. follow then does not start it, and
        // addFavourite skips the button click.
        addFavourite(main, 0, "Depo Hostivař", 1);

        FavouriteStop saved = AppModel.favouriteStopList.get(0);
        assertEquals("Depo Hostivař", saved.getStopName());
        assertEquals("Nemocnice Motol", saved.getDirection());
    }

    @Test
    public void favouritesShowThreeDeparturesAndComeBackAfterRestart() {
        MainActivity main = startApp();
        addFavourite(main, 0, "Dejvická", 1);
        // Kobylisy is added last yet appears as group 0 below, so the newest favourite is listed
        // first.
        addFavourite(main, 2, "Kobylisy", 2);
        // Pausing and resuming the main activity runs its resume handling again, as when the
        // choice screens close.
        main = backToMain();

        ExpandableListView list = main.findViewById(R.id.lvExp);
        Fav_ExpandableListAdapter adapter = (Fav_ExpandableListAdapter) list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Kobylisy", adapter._listDataHeader.get(0).getStopName());
        for (int group = 0; group < 2; group++) {
            // Every favourite shows exactly three upcoming departures.
            assertEquals(3, adapter.getChildrenCount(group));
        }
        View row = adapter.getChildView(0, 0, false, null, list);
        // A departure time reads as hours and two-digit minutes, for example 7:05 or 12:30.
        assertTrue(((TextView) row.findViewById(R.id.timeListTextView)).getText().toString().matches("\\d+:\\d\\d"));

        // a new process reads them back and does not ask for a line
        mainController.pause().stop().destroy();
        newProcess();
        // Drops any intents queued earlier, so the null check below sees only what the restarted
        // activity starts.
        shadowOf(main).clearNextStartedActivities();
        main = startApp();

        // With favourites already saved, the restarted app stays on the main screen instead of
        // opening the line choice.
        assertNull(shadowOf(main).getNextStartedActivity());
        adapter = (Fav_ExpandableListAdapter) ((ExpandableListView) main.findViewById(R.id.lvExp)).getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Dejvická", adapter._listDataHeader.get(1).getStopName());
        assertEquals(3, adapter.getChildrenCount(1));
    }

    @Test
    public void countdownTicksEverySecond() throws InterruptedException {
        MainActivity main = startApp();
        addFavourite(main, 1, "Anděl", 1);
        main = backToMain();
        // left gives the milliseconds until the first favourite's first departure.
        long before = left(main.listAdapter.getChild(0, 0));

        // Real time has to pass for the countdown; idling the main looper then runs whatever tick
        // was posted meanwhile.
        Thread.sleep(1500);
        idle();

        long after = left(main.listAdapter.getChild(0, 0));
        // After 1.5 s the value must have fallen by at least a second but by less than five. For
        // example, 120000 before allows 115001 to 119000 after.
        assertTrue(before + " -> " + after, after <= before - 1000 && after > before - 5000);
    }

    @Test
    public void deleteButtonRemovesTheFavouriteAfterConfirmation() {
        MainActivity main = startApp();
        addFavourite(main, 0, "Dejvická", 1);
        addFavourite(main, 2, "Kobylisy", 2);
        main = backToMain();
        ExpandableListView list = main.findViewById(R.id.lvExp);

        // Builds the header of group 0, which is Kobylisy as the newest favourite, and presses its
        // delete button.
        main.listAdapter.getGroupView(0, true, null, list).findViewById(R.id.deleteButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation title is Odebrat followed by the stop name and a question mark.
        assertEquals("Odebrat Kobylisy?", shadowOf(dialog).getTitle().toString());
        // Confirming and then idling lets the removal reach both the adapter and the stored
        // favourites.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(1, main.listAdapter.getGroupCount());
        assertEquals("Dejvická", AppModel.getFavourites(main).get(0).getStopName());
        assertEquals(1, AppModel.getFavourites(main).size());
    }

    @Test
    public void addRowOpensLineChoice() {
        MainActivity main = startApp();
        addFavourite(main, 0, "Dejvická", 1);
        main = backToMain();

        // Once favourites exist, the add row is the way back to the line choice.
        main.findViewById(R.id.addFavourite_layout).performClick();

        assertTrue(follow(main) instanceof ChooseLine);
    }

    @Test
    public void aboutMenuOpensAbout() {
        MainActivity main = startApp();
        // Triggers the menu item directly, without opening the options menu.
        shadowOf(main).clickMenuItem(R.id.about);

        AboutActivity about = follow(main);
        assertEquals("Metro Praha", ((TextView) about.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void backAsksBeforeClosing() {
        MainActivity main = startApp();

        // Back first shows the close prompt. The negative button must keep the activity, and the
        // positive one must finish it.
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.close_app), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }
}
