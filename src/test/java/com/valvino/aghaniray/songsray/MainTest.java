/*
 * Robolectric tests that launch Main as the launcher does and check its permission request, banner
 * request, song rows, privacy link, row preview with its progress bar, row navigation to NewScreen
 * and the timed interstitial. Before each test a fresh player is put in MainActivity.mp and every
 * media source is reported as 1000 ms long, so progress and end of playback happen in shadow time.
 * Ad behaviour is seen only through the "AdView" and "InterstitialAd" log tags. waitFor lets
 * Main's background polling and the main looper catch up before a state is asserted.
 */
package com.valvino.aghaniray.songsray;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Length in milliseconds reported for every song; the progress maximum and the end-of-playback
     * test depend on it.
     */
    static final int DURATION = 1000;

    private ActivityController<Main> controller;
    private Main main;
    private ListView list;
    private ArrayList<SongInfo> songs;

    @Before
    public void launch() {
        // The host's part: every raw song is known to the media player, with a 1 s duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // The static player outlives each test, so a test that left it playing or released would
        // otherwise leak into the next.
        MainActivity.mp = new MediaPlayer();
        controller = Robolectric.buildActivity(Main.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        main = controller.get();
        list = main.findViewById(R.id.list);
        // Built the same way as Main's list, so index i here matches row i.
        songs = new Util().getAllSong(main);
    }

    static DataSource sourceOf(SongInfo song) {
        // The data source a player created from the song's raw resource id is expected to report.
        return DataSource.toDataSource("android.resource://com.valvino.aghaniray.songsray/" + song.getAudioResource());
    }

    /** Runs the main looper while Main's polling thread works, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 250 rounds of 20 ms, about 5 s, then the last assert fails; each idle runs what
        // the polling thread posted to the main looper.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void launchAsksPermissionsLoadsTheBannerAndListsEverySong() {
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Request code 1 and all three permissions arrive in one request.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_SETTINGS}, request.requestedPermissions);
        assertFalse(ShadowLog.getLogsForTag("AdView").isEmpty());

        // The raw resources hold three songs, and every one must have its own row in the same
        // order.
        assertEquals(3, songs.size());
        assertEquals(songs.size(), list.getChildCount());
        for (int i = 0; i < songs.size(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            assertEquals(songs.get(i).getName(), name.getText().toString());
        }
    }

    @Test
    public void privacyOpensThePolicyUrl() {
        main.findViewById(R.id.privcy).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(main.getString(R.string.privcy_policy)), intent.getData());
    }

    @Test
    public void playControlPreviewsTheSongWithProgressAndASecondTapStopsIt() throws Exception {
        View play = list.getChildAt(1).findViewById(R.id.play);
        final ProgressBar bar = main.findViewById(R.id.progressBarParent);
        play.performClick();
        assertTrue(MainActivity.mp.isPlaying());
        assertEquals(sourceOf(songs.get(1)), shadowOf(MainActivity.mp).getDataSource());
        assertEquals(View.VISIBLE, main.findViewById(R.id.LL_contentProgressBarParent).getVisibility());

        // Moves shadow time 400 ms on, so the player reports a position of at least 400 that the
        // bar must then show.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor(() -> bar.getMax() == DURATION && bar.getProgress() >= 400
                && bar.getProgress() == MainActivity.mp.getCurrentPosition());

        // A second tap on the same row takes the stop-only branch and starts no new song.
        play.performClick();
        assertFalse(MainActivity.mp.isPlaying());
    }

    @Test
    public void progressLayoutGoesAwayWhenPlaybackEnds() throws Exception {
        final View layout = main.findViewById(R.id.LL_contentProgressBarParent);
        list.getChildAt(0).findViewById(R.id.play).performClick();
        assertEquals(View.VISIBLE, layout.getVisibility());

        // 1100 ms passes the 1000 ms song end, so completion has fired and the layout should be
        // hidden.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        waitFor(() -> layout.getVisibility() == View.GONE);
    }

    @Test
    public void tappingARowOpensItsSongScreen() {
        list.getChildAt(2).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewScreen.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("curPosition", -1));

        NewScreen screen = Robolectric.buildActivity(NewScreen.class, intent).setup().get();
        screen.findViewById(R.id.btn_play_ringtone).performClick();
        assertEquals(sourceOf(songs.get(2)), shadowOf(MainActivity.mp).getDataSource());
    }

    @Test
    public void interstitialShowsTwentySecondsAfterResumeAndNotWhilePaused() {
        // Paused for 30 s, nothing shows; after resume, nothing by 19.9 s but exactly one show by
        // 24.9 s.
        controller.pause();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());

        controller.resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(19900));
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }
}
