/*
 * Walks through the app with no assertions; a run fails only by throwing. It finds the home row
 * whose text equals the Audio244980 title and clicks it. It then builds that screen from the
 * recorded intent, taps its first row and prints the visible texts. Each screen's decor view is
 * drawn into a PNG, and the layout helper re-measures the window before each reading and drawing.
 */
package com.veltedor.ringtonayam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start under Robolectric (README: mvn test -Dtest=Start; the normal suite skips it).
 * It opens the home screen, opens Audio244980 from it and plays its first track, prints what
 * each screen shows and saves it as target/home.png and target/Audio244980.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host.screens(5000);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The ListView is taken as the first child of the content frame, that is, the root of the
        // home screen's layout.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Home screen: " + home.getTitle());
        // Stays -1 until a row's text equals the screen title; if two rows match, the last one
        // wins.
        int screenRow = -1;
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
            if (home.getString(R.string.Audio244980_activity_title).equals(list.getItemAtPosition(i))) {
                screenRow = i;
            }
        }
        png(home, "home");

        shadowOf(list).performItemClick(screenRow);
        // Robolectric does not launch the activity that a click starts. The recorded intent is
        // passed into buildActivity, so the screen receives whatever home put into it.
        Activity screen = Robolectric.buildActivity(Audio244980.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        Host.run();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Forces a layout before the tap, so the RecyclerView has bound its child rows.
        layout(screen);
        rows.getChildAt(0).performClick();
        Host.run();
        // Runs anything posted on the main thread within the next second, before the views are
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Lays the window out again because the tap and playback changed the views.
        layout(screen);
        System.out.println(screen.getTitle() + ":");
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("  " + texts(rows.getChildAt(i)));
        }
        System.out.println("  now playing: " + texts(screen.findViewById(R.id.music_controls))
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " (playing)" : " (stopped)"));
        png(screen, "Audio244980");
    }

    /**
     * Re-measures the decor view at its current size with EXACTLY specs and lays it out at the
     * origin, so its children are refreshed without the window changing size.
     */
    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
    }

    /** The texts a view shows, in order, joined by " | ". */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                // A child that is not VISIBLE is skipped together with its whole subtree, and
                // empty texts add no separator. For example, children "0:12", a hidden view and
                // "Tone 1" give "0:12 | Tone 1".
                String text = child.getVisibility() == View.VISIBLE ? texts(child) : "";
                if (text.length() > 0) {
                    texts.append(texts.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return texts.toString();
    }

    private static void png(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the window must already have a size from
        // layout.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // folder does not exist.
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }
}
