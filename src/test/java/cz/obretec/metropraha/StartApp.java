/*
 * Walks the startup path and writes a PNG of each screen along the way. It starts MainActivity and
 * saves it, then follows whatever activity the current screen started, until a screen starts none.
 * Native graphics mode lets the drawn views produce real pixels.
 */
package cz.obretec.metropraha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: MainActivity in Robolectric, then each activity the app asks for, each screen
 * written to target/screens/N-Name.png. Run with: mvn test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws IOException {
        Activity screen = startApp();
        int n = 1;
        save(screen, n);
        // peek leaves the intent queued, so follow can still take it; a screen that starts nothing
        // ends the walk.
        while (shadowOf(screen).peekNextStartedActivity() != null) {
            screen = follow(screen);
            save(screen, ++n);
        }
    }

    static void save(Activity activity, int n) throws IOException {
        idle();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", n + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
