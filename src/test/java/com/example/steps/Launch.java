/*
 * Builds the launcher activity under Robolectric with native graphics and polls the main looper
 * until a dialog or popup window shows, then prints its text. It draws the activity's window and
 * that view onto one bitmap and writes it out as a PNG.
 */
package com.example.steps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/** The start: launches the manifest's launcher activity as its host does, prints what its start-up check shows and saves the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // When the manifest declares no launcher activity for this package, the intent is null and
        // the next line throws NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Class.forName loads the class that the intent names, and asSubclass throws
        // ClassCastException if it is not an Activity; setup() takes it through create, start and
        // resume.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        View shown = null;
        // Tries at most 200 times, 50 ms apart, for about 10 s in all, and stops at the first
        // dialog or popup found; if neither appears, shown stays null and only the activity is
        // drawn.
        for (int i = 0; i < 200 && shown == null; i++) {
            Thread.sleep(50);
            // The sleep gives other threads time to post work, and idle runs whatever they posted
            // to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            PopupWindow popup = shadowOf(context).getLatestPopupWindow();
            // A showing dialog wins over a popup; both casts assume a TextView and otherwise throw
            // ClassCastException.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Update dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
                shown = dialog.getWindow().getDecorView();
            } else if (popup != null) {
                System.out.println("Notice popup showing: " + ((TextView) popup.getContentView()).getText());
                shown = popup.getContentView();
            }
        }
        // A last wait and idle let pending layout and drawing settle before the capture.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if the decor view has zero width or height,
        // that is, if it was never laid out.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        if (shown != null) {
            // The dialog or popup is in its own window, outside the activity's decor, so it is
            // drawn centred on top; for example, a 1080-wide decor and an 800-wide view give an x
            // offset of 140.
            canvas.translate((decor.getWidth() - shown.getWidth()) / 2f, (decor.getHeight() - shown.getHeight()) / 2f);
            shown.draw(canvas);
        }
        // The relative path resolves against the working directory, and FileOutputStream throws
        // FileNotFoundException if the target folder is missing.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");
    }
}
