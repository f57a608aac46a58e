/*
 * Robolectric tests for the song screen, each opened the way a user reaches it: Main is launched,
 * a list row is clicked and NewScreen is built from the intent that click started. They check
 * playback toggling, and for the three set buttons the copy of the raw file to the matching
 * folder, the MediaStore row inserted, the default sound stored and the toast shown. Other tests
 * cover a copy that can't be written, the cache folder used when storage isn't mounted, and reuse
 * of an existing MediaStore row. Rows stands in for the query answer so a test can pick the row
 * NewScreen finds.
 */
package com.valvino.aghaniray.songsray;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewScreenTest {
    /**
     * MediaStore table that inserts, queries and the expected default URIs are all checked
     * against.
     */
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    private ArrayList<SongInfo> songs;

    @Before
    public void registerMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The static player outlives a test, so each test starts from a new one.
        MainActivity.mp = new MediaPlayer();
    }

    /** Launches Main and taps the row, so NewScreen starts from the intent the list sends. */
    private NewScreen openSong(int position) {
        // The intent carries no launcher category, as only the row's intent to NewScreen matters
        // here.
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        songs = new Util().getAllSong(main);
        ((ListView) main.findViewById(R.id.list)).getChildAt(position).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(NewScreen.class, intent).setup().get();
    }

    private List<InsertStatement> inserts(NewScreen screen) {
        // Every insert the shadow resolver recorded for this screen so far, so a count covers all
        // clicks in a test.
        return shadowOf(screen.getContentResolver()).getInsertStatements();
    }

    /** The host's MediaStore answer to NewScreen's query; it keeps the query's arguments. */
    private static class Rows extends BaseCursor {
        final MatrixCursor rows = new MatrixCursor(new String[]{
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns._ID, MediaStore.Audio.Media.IS_RINGTONE});
        String[] selectionArgs;

        @Override
        public void setQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Kept so a test can assert what NewScreen looked up.
            this.selectionArgs = selectionArgs;
        }

        @Override
        public boolean moveToNext() {
            return rows.moveToNext();
        }

        @Override
        public int getColumnIndex(String column) {
            return rows.getColumnIndex(column);
        }

        @Override
        public String getString(int column) {
            return rows.getString(column);
        }

        @Override
        public void close() {
            rows.close();
        }
    }

    @Test
    public void playButtonStartsTheSongAndTheNextPressStopsIt() {
        NewScreen screen = openSong(2);
        screen.findViewById(R.id.btn_play_ringtone).performClick();
        assertTrue(MainActivity.mp.isPlaying());
        assertEquals(MainTest.sourceOf(songs.get(2)), shadowOf(MainActivity.mp).getDataSource());

        screen.findViewById(R.id.btn_play_ringtone).performClick();
        assertFalse(MainActivity.mp.isPlaying());
    }

    /** Presses the button with storage mounted and checks the copy, the inserted row, the setting and the toast. */
    private void assertSetsDefault(int button, String dir, String flag, int type, String toast) throws Exception {
        // Mounted storage makes the tone go under the external storage folder named by dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NewScreen screen = openSong(1);
        screen.findViewById(button).performClick();

        SongInfo song = songs.get(1);
        File tone = new File(new File(Environment.getExternalStorageDirectory(), dir), song.getFileName());
        // Byte-for-byte equal to the raw file; the relative path needs the module root as working
        // directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw", song.getFileName())), Files.readAllBytes(tone.toPath()));

        // Exactly one row is inserted for one click.
        assertEquals(1, inserts(screen).size());
        assertEquals(AUDIO, inserts(screen).get(0).getUri());
        ContentValues values = inserts(screen).get(0).getContentValues();
        assertEquals(tone.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(song.getName(), values.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(tone.length(), (long) values.getAsLong(MediaStore.MediaColumns.SIZE));
        assertEquals("audio/mp3", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The column for this type must be true, for example IS_RINGTONE for the phone button.
        assertTrue(values.getAsBoolean(flag));

        Uri set = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        // The stored URI is the audio table plus a trailing id, so cutting at the last slash, as
        // in ".../audio/media/5" to ".../audio/media", checks the table and ignores the id.
        assertEquals(AUDIO.toString(), set.toString().substring(0, set.toString().lastIndexOf('/')));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setPhoneMakesTheSongTheRingtone() throws Exception {
        assertSetsDefault(R.id.btn_set_phone, "Ringtones", MediaStore.Audio.Media.IS_RINGTONE,
                RingtoneManager.TYPE_RINGTONE, "Ringtone set successfully");
    }

    @Test
    public void setNotificationMakesTheSongTheNotificationSound() throws Exception {
        assertSetsDefault(R.id.btn_set_notification, "notifications", MediaStore.Audio.Media.IS_NOTIFICATION,
                RingtoneManager.TYPE_NOTIFICATION, "Notification set successfully");
    }

    @Test
    public void setAlarmMakesTheSongTheAlarmSound() throws Exception {
        assertSetsDefault(R.id.btn_set_alarm, "alarms", MediaStore.Audio.Media.IS_ALARM,
                RingtoneManager.TYPE_ALARM, "Alarm set successfully");
    }

    @Test
    public void aFailedCopySetsNoDefaultAndReportsNoSuccess() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NewScreen screen = openSong(0);
        // The four arrays are parallel: entry i of each belongs to the same button.
        int[] buttons = {R.id.btn_set_phone, R.id.btn_set_notification, R.id.btn_set_alarm};
        String[] dirs = {"Ringtones", "notifications", "alarms"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] toasts = {"Ringtone could not be set", "Notification could not be set", "Alarm could not be set"};
        for (int i = 0; i < buttons.length; i++) {
            // A plain file where the folder should be: the copy can't be written.
            assertTrue(new File(Environment.getExternalStorageDirectory(), dirs[i]).createNewFile());
            screen.findViewById(buttons[i]).performClick();
            // Nothing may be stored as default when the copy failed.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // None of the three failures may insert a MediaStore row.
        assertTrue(inserts(screen).isEmpty());
    }

    @Test
    public void withoutMountedStorageTheToneIsCopiedToTheCacheDir() throws Exception {
        // No storage state is set here, so NewScreen must fall back to its cache folder.
        NewScreen screen = openSong(0);
        screen.findViewById(R.id.btn_set_phone).performClick();
        File tone = new File(screen.getCacheDir(), songs.get(0).getFileName());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw", tone.getName())), Files.readAllBytes(tone.toPath()));
        assertEquals(tone.getAbsolutePath(), inserts(screen).get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void aRowFlaggedForThePathIsReusedAndAnUnflaggedOneIsNot() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NewScreen screen = openSong(0);
        String path = new File(new File(Environment.getExternalStorageDirectory(), "Ringtones"),
                songs.get(0).getFileName()).getAbsolutePath();

        Rows flagged = new Rows();
        // A row for the exact target path, with id 42 and the ringtone flag set.
        flagged.rows.addRow(new Object[]{path, 42, 1});
        shadowOf(screen.getContentResolver()).setCursor(AUDIO, flagged);
        screen.findViewById(R.id.btn_set_phone).performClick();
        // The lookup must pass the file path as its only selection argument.
        assertArrayEquals(new String[]{path}, flagged.selectionArgs);
        // With a flagged row found, no new row is inserted and id 42 becomes the ringtone.
        assertTrue(inserts(screen).isEmpty());
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.getContentUriForPath(path), "42"), RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        Rows unflagged = new Rows();
        // Same path but id 43 and the flag clear, so this row must not be reused.
        unflagged.rows.addRow(new Object[]{path, 43, 0});
        shadowOf(screen.getContentResolver()).setCursor(AUDIO, unflagged);
        screen.findViewById(R.id.btn_set_phone).performClick();
        // The unflagged row leads to one insert, the first of this test.
        assertEquals(1, inserts(screen).size());
        // The default must point at the new row, not at id 43.
        assertNotEquals(Uri.withAppendedPath(MediaStore.Audio.Media.getContentUriForPath(path), "43"), RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }
}
