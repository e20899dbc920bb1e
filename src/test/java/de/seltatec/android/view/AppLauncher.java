/*
 * Launches the app inside Robolectric with native graphics on a 411 × 731 dp screen, waits for the
 * first screen to settle and records what it shows. run starts the launcher activity from the
 * package manager's launch intent. It then polls the main looper while collecting the visible
 * texts of the decor view and of any showing dialog, and finally draws both into a PNG and prints
 * the texts. dialog and collectTexts are called on every poll and again for the screenshot.
 */
package de.seltatec.android.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the host for `bash build/start.sh`. Starts the manifest's launcher activity, lets the
 * first screen load, saves a screenshot to target/screenshots/main.png and prints the texts on screen
 * (those of a dialog shown over it too).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppLauncher {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume, so its views exist before
        // the loop reads them.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        View root = activity.getWindow().getDecorView();

        // Background loads show up as changed texts: wait until they stay the same for a second (at most 10 s).
        List<String> texts = new ArrayList<>();
        // The loop stops after 10 polls in a row, 100 ms apart, show the same texts, or once 10 s
        // have passed. still counts the unchanged polls and drops to 0 on any change. For example,
        // if the texts stop changing at 2.3 s, the loop ends at about 3.3 s.
        for (long end = System.currentTimeMillis() + 10000, still = 0; still < 10 && System.currentTimeMillis() < end; Thread.sleep(100)) {
            // Running queued main-thread work lets posted UI updates reach the views before their
            // texts are read.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> now = new ArrayList<>();
            collectTexts(root, now);
            if (dialog() != null) {
                collectTexts(dialog(), now);
            }
            // The lists are compared in order, so a reordering also counts as a change.
            still = now.equals(texts) ? still + 1 : 0;
            texts = now;
        }

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        View dialog = dialog();
        if (dialog != null) {
            // Dims the screen behind the dialog with black at alpha 0x99, about 60 %.
            canvas.drawColor(0x99000000);
            // Centres the dialog: a root 400 px wide with a dialog 300 px wide gives a left offset
            // of 50 px.
            canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        // The path is resolved against the working directory, and mkdirs creates the screenshots
        // folder if it is missing.
        File file = new File("target/screenshots/main.png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + "; screenshot: " + file);
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }

    /** The window of the dialog showing over the screen, if there is one. */
    private static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing counts, since the latest dialog may already have
        // been dismissed.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false whenever the view or an ancestor is not visible, so hidden views and
        // everything under them are skipped.
        if (!view.isShown()) {
            return;
        }
        // Views whose text is empty add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
