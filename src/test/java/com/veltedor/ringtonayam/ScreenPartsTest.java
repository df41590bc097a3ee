/*
 * Robolectric tests for three parts of a screen. A minimal AndromoActivity subclass is checked for
 * its toolbar title, its Up flag and colour, and its Up click. AudioListAdapter rows are built
 * from a two-track Playlist and checked for their texts, the current-track marking and their click
 * routing. TimeFormatter is checked for its output. Each test builds its own activity with
 * Robolectric.buildActivity(...).setup(), so the tests share no state.
 */
package com.veltedor.ringtonayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {

    /** The smallest screen: Up is offered when activity_000_classes names a parent. */
    public static class Screen extends AndromoActivity {
        /**
         * Holds the last toolbar colour handed to onToolbarSwatchReady, so the test can compare it
         * with the theme's colorPrimary.
         */
        int toolbarColor;
        protected void setContentView() { setContentView(R.layout.audio_main); }
        protected String getActivityTypeForAnalytics() { return "Audio"; }
        protected String getActivityTitleForAnalytics() { return ""; }
        public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
        protected boolean isToolbarEnabled() { return true; }
        protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
        protected boolean isDetailActivity() { return false; }
        protected boolean getHandleCustomWindowColor() { return false; }
        /**
         * Captures only the toolbar colour and ignores elementColor.
         */
        protected void onToolbarSwatchReady(int toolbarColor, int elementColor) { this.toolbarColor = toolbarColor; }
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // The title is set from a resource id, and the assertion below expects that string to read
        // "Ringtones 1".
        screen.setToolbarTitle(R.string.Audio244980_activity_title);
        ActionBar toolbar = screen.getSupportActionBar();
        assertEquals("Ringtones 1", toolbar.getTitle().toString());
        assertTrue((toolbar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // With getHandleCustomWindowColor returning false, the swatch hook is expected to receive
        // the theme's colorPrimary unchanged.
        assertEquals(ThemeUtils.resolveColor(screen, R.attr.colorPrimary), screen.toolbarColor);

        // Clicking android.R.id.home simulates the Up arrow. The screen must start HomeActivity
        // and finish itself, so the next started activity recorded by the shadow is the home
        // intent.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rowsShowTracksAndMarkTheOnePlaying() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander("Audio244980/test", "Test").addTracks(
                new String[] {"tone1.ogg", "tone2.ogg"}, new String[] {"Tone 1", "Tone 2"},
                new String[] {"First", "Second"}, new String[] {"asset", "asset"}).build();
        // Index 1 combined with the Playing state should mark the second row: it becomes activated
        // and shows ic_row_playing, while the first row keeps ic_row_track.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Playing;
        final List<String> calls = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new AudioListAdapter(activity, new AudioListAdapter.TrackClickListener() {
            public void onTrackClick(int position) { calls.add("click " + position); }
        }, new AudioListAdapter.TrackMenuListener() {
            public void onTrackContextMenu(ContextMenu menu, int position) { calls.add("menu " + position); }
        }, playlist, R.layout.audio_list_row_audio244980));
        activity.setContentView(list);
        // Idling the main looper lets RecyclerView run its pending layout, so getChildAt returns
        // rows that are already bound.
        ShadowLooper.idleMainLooper();

        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("Tone 2", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Second", ((TextView) second.findViewById(R.id.row_description)).getText().toString());
        assertFalse(first.isActivated());
        assertTrue(second.isActivated());
        assertEquals(R.drawable.ic_row_track, shadowOf(((ImageView) first.findViewById(R.id.row_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_row_playing, shadowOf(((ImageView) second.findViewById(R.id.row_icon)).getDrawable()).getCreatedFromResId());

        // A click on row 0 and a long click on row 1 must reach their own listeners in that order,
        // each with its adapter position, which gives "[click 0, menu 1]".
        first.performClick();
        second.performLongClick();
        assertEquals("[click 0, menu 1]", calls.toString());
    }

    @Test
    public void timesReadMinutesAndPaddedSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 65999 ms is 65.999 s, and it must read "1:05", so seconds are cut rather than rounded
        // and padded to two digits. 720000 ms is 720 s, which must read "12:00": the minutes are
        // not padded and do not roll into hours.
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("12:00", TimeFormatter.format(720000));
    }
}
