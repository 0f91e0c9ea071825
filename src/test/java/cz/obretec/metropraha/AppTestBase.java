package cz.obretec.metropraha;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import cz.obretec.metropraha.model.Stop;
import cz.obretec.metropraha.model.TimeStop;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as Android would: MainActivity first, then each activity the app asks for.
 * AppModel keeps its state in statics, which outlive a test in Robolectric, so each test starts
 * them as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    ActivityController<MainActivity> mainController;

    @Before
    public void newProcess() {
        // Also called in the middle of a test to imitate a restart. After this, the next startApp
        // loads lines and favourites again from the database and storage.
        AppModel.initializer = false;
        AppModel.lines.clear();
        AppModel.stops.clear();
        AppModel.favouriteStopList = null;
        AppModel.showUpdateMessage = true;
    }

    /**
     * A timer left running would keep touching AppModel statics that the next test resets.
     */
    @After
    public void stopTimers() {
        for (ActivityController<? extends Activity> c : controllers) {
            if (c.get() instanceof MainActivity && ((MainActivity) c.get()).timer != null) {
                ((MainActivity) c.get()).timer.cancel();
            }
        }
    }

    MainActivity startApp() {
        // setup runs create, start, resume and visible, as a launch does.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(mainController);
        return mainController.get();
    }

    /** Starts the activity that `from` asked for, as Android would. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(type, intent).create();
            // An activity that finishes in onCreate, such as ChooseRoute at a terminal stop, is
            // not taken further.
            if (!c.get().isFinishing()) {
                c.start().postCreate(null).resume().visible().windowFocusChanged(true);
            }
            controllers.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The main screen comes back after the activities above it finished. */
    MainActivity backToMain() {
        // Only pause and resume. The activities above are never destroyed, just left finished.
        mainController.pause().resume();
        idle();
        return mainController.get();
    }

    /**
     * Adds a favourite the way a user does: the line choice (opened at start, else by the add
     * row), line, stop, then the direction button (1 or 2).
     */
    void addFavourite(MainActivity main, int line, String stopName, int directionButton) {
        // On a first start MainActivity already asked for ChooseLine. Otherwise the add row has to
        // be clicked.
        if (shadowOf(main).peekNextStartedActivity() == null) {
            main.findViewById(R.id.addFavourite_layout).performClick();
        }
        ChooseLine chooseLine = follow(main);
        chooseLine.getListView().getChildAt(line).findViewById(R.id.choseLine_Button).performClick();
        ChooseStop chooseStop = follow(chooseLine);
        ListAdapter stops = chooseStop.getListView().getAdapter();
        // If no stop matches, nothing is clicked and the follow below fails with "no activity was
        // started".
        for (int i = 0; i < stops.getCount(); i++) {
            if (((Stop) stops.getItem(i)).getStopName().equals(stopName)) {
                stops.getView(i, null, chooseStop.getListView()).performClick();
            }
        }
        ChooseRoute chooseRoute = follow(chooseStop);
        if (!chooseRoute.isFinishing()) {
            chooseRoute.findViewById(directionButton == 1 ? R.id.headSignButton1 : R.id.headSignButton2).performClick();
        }
    }

    /** Milliseconds until a departure leaves. */
    static long left(TimeStop time) {
        return time.getArrivalTime() + time.getDepartureTime();
    }

    static void idle() {
        // Runs only tasks already due on the main looper. Delayed timer work needs real sleeps
        // first.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
