/*
 * Shows four buttons that act on one song: play or stop it, or make it the default ringtone,
 * notification or alarm sound. The song is items at index curPosition, where items comes from
 * Util.getAllSong and curPosition from the starting intent. Playback goes through the static
 * player MainActivity.mp, which playAudio releases and replaces. The three setDefault methods
 * share the same steps. Each picks a folder, copies the song's raw resource there once and looks
 * up a MediaStore row for that path carrying the matching type flag. It inserts a row if none is
 * found, hands the row's URI to RingtoneManager, and returns false only when the copy fails.
 */
package com.valvino.aghaniray.songsray;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class NewScreen extends AppCompatActivity {

    ImageView btn_set_phone, btn_play_ringtone, btn_set_notification, btn_set_alarm;
    static final String TAG = "LOG";
    private ArrayList<SongInfo> items;
    private Util util = new Util();
    /**
     * Index into items of the song that all four buttons act on.
     */
    int curPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_screen);

        items = new ArrayList<SongInfo>();
        // curPosition is used directly as an index into this list, so it has to be in the same
        // order as the list the caller took the position from.
        items = util.getAllSong(this);


        btn_set_phone = findViewById(R.id.btn_set_phone);
        btn_play_ringtone = findViewById(R.id.btn_play_ringtone);
        btn_set_notification = findViewById(R.id.btn_set_notification);
        btn_set_alarm = findViewById(R.id.btn_set_alarm);



        AdView adView = this.findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().addTestDevice("08A1BCCDF008D1B62106D3A61170C604").build());

        // Falls back to 1 when the intent has no such extra. A value at or beyond items.size()
        // makes every button press throw IndexOutOfBoundsException from items.get.
        curPosition = getIntent().getIntExtra("curPosition", 1);


        btn_set_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setDefaultRingtone runs on the UI thread, copying the file and querying
                // MediaStore before the toast appears; its boolean only picks the toast text.
                Toast.makeText(NewScreen.this, setDefaultRingtone(items.get(curPosition)) ? "Ringtone set successfully"
                        : "Ringtone could not be set", Toast.LENGTH_LONG).show();
            }
        });


        btn_play_ringtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping the shared player first means a press always silences whatever was
                // playing, even a song started from another screen.
                if(MainActivity.mp.isPlaying()){
                    MainActivity.mp.stop();
                }
                SongInfo current = items.get(curPosition);
                // The SongInfo playing flag decides the toggle. A song marked playing is only
                // stopped; otherwise it is started from its raw resource and marked playing.
                if (current.isPlaying()) {

                    current.setPlaying(false);
                    items.get(curPosition).setPlaying(false);
                    if (MainActivity.mp.isPlaying()) {
                        MainActivity.mp.stop();
                    }
                } else {
                    // playAudio releases the old player and replaces MainActivity.mp, so the stops
                    // above only affect the old instance.
                    playAudio(NewScreen.this, current.getAudioResource());
                    current.setPlaying(true);
                    items.get(curPosition).setPlaying(true);
                }

            }
        });


        btn_set_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the ringtone button, applied to the notification sound.
                Toast.makeText(NewScreen.this, setDefaultNotice(items.get(curPosition)) ? "Notification set successfully"
                        : "Notification could not be set", Toast.LENGTH_LONG).show();
            }
        });

        btn_set_alarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(NewScreen.this, setDefaultAlarm(items.get(curPosition)) ? "Alarm set successfully"
                        : "Alarm could not be set", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Stops and releases the current player and replaces MainActivity.mp with a MediaPlayer for
     * the raw resource. MediaPlayer.create returns null when the resource can't be prepared, and
     * start() would then throw.
     */
    private void playAudio(Context context, int audioResource) {
        if (MainActivity.mp.isPlaying()) {
            MainActivity.mp.stop();
        }
        // Release frees the old player, which must not be used afterwards; that is why
        // MainActivity.mp is reassigned right after.
        MainActivity.mp.release();
        MainActivity.mp = MediaPlayer.create(context, audioResource);
        MainActivity.mp.start();
    }


    /**
     * Copies the raw resource to notifications/<fileName> under external storage, or to the cache
     * dir when storage isn't mounted. It then finds or inserts a MediaStore row flagged
     * IS_NOTIFICATION and makes it the default notification sound. Returns false, having set
     * nothing, when the copy fails.
     */
    private boolean setDefaultNotice(SongInfo current) {
        ContentValues values = new ContentValues();
        File folder;

        // Falls back to the app cache dir when external storage isn't mounted. The other two
        // methods use the same cache dir, so there all three types share one file per song file
        // name.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            folder = new File(Environment.getExternalStorageDirectory(), "notifications");
        } else {
            folder = this.getCacheDir();
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // An existing file with this name is reused without copying again, so a changed resource
        // under the same file name isn't picked up.
        File tone = new File(folder, current.getFileName());

        if (!tone.exists()) {
            try {
                // A failure here is only logged. FileOutputStream below then creates the file or
                // throws, and the catch turns that into false.
                tone.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try (InputStream in = getResources().openRawResource(current.getAudioResource());
                 OutputStream out = new FileOutputStream(tone)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop; a 2500-byte resource is
                // written as chunks of 1024, 1024 and 452 bytes.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } catch (Exception e) {
                // A partial file would be reused on later presses: drop it and set nothing.
                tone.delete();
                return false;
            }
        }
        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
        boolean isExists = false;
        Uri targetDefaultUri = null;
        String[] mCursorCols = new String[]{
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.IS_NOTIFICATION
        };
        // Looks up the MediaStore rows whose DATA column equals the exact absolute path of the
        // copied file.
        Cursor cursor = this.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mCursorCols,
                MediaStore.Audio.Media.DATA + " = ?",
                new String[]{tone.getAbsolutePath()},
                null
        );
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            int columnFilePath = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int columnTypeFlag = cursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION);
            while (cursor.moveToNext()) {
                String path = cursor.getString(columnFilePath);
                // The flag comes back as text, so only a row reading "1" counts; if several rows
                // match, the last one seen supplies the URI.
                if (cursor.getString(columnTypeFlag) != null && cursor.getString(columnTypeFlag).equals("1")) {
                    isExists = true;
                    targetDefaultUri = Uri.withAppendedPath(
                            MediaStore.Audio.Media.getContentUriForPath(path),
                            cursor.getString(columnIndex)
                    );
                }
            }
            cursor.close();
        }
        // With no flagged row for this path a new one is inserted; a row for the same path without
        // the flag doesn't prevent the insert.
        if (!isExists) {
            values.put(MediaStore.MediaColumns.DATA, tone.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, current.getName());
            values.put(MediaStore.MediaColumns.SIZE, tone.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            targetDefaultUri = this.getContentResolver().insert(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    values
            );
        }
        // Writes the system default for notifications, a setting guarded by the WRITE_SETTINGS
        // permission that Main requests at startup.
        RingtoneManager.setActualDefaultRingtoneUri(
                this,
                RingtoneManager.TYPE_NOTIFICATION,
                targetDefaultUri
        );
        return true;
    }

    /**
     * Follows the same steps as setDefaultNotice, but with the Ringtones folder, the IS_RINGTONE
     * flag and TYPE_RINGTONE. It copies the raw resource once, finds or inserts the flagged
     * MediaStore row for the file's path and makes it the default ringtone. It returns false,
     * deleting the partial file, only when the copy fails.
     */
    private boolean setDefaultRingtone(SongInfo current) {
        ContentValues values = new ContentValues();
        File folder;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            folder = new File(Environment.getExternalStorageDirectory(), "Ringtones");
        } else {
            folder = this.getCacheDir();
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // When storage isn't mounted this is the cache dir, so a file copied there earlier by the
        // notification or alarm method is reused here.
        File tone = new File(folder, current.getFileName());

        if (!tone.exists()) {
            try {
                tone.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try (InputStream in = getResources().openRawResource(current.getAudioResource());
                 OutputStream out = new FileOutputStream(tone)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } catch (Exception e) {
                // A partial file would be reused on later presses: drop it and set nothing.
                tone.delete();
                return false;
            }
        }
        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
        boolean isExists = false;
        Uri targetDefaultUri = null;
        String[] mCursorCols = new String[]{
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns._ID,
                MediaStore.Audio.Media.IS_RINGTONE
        };
        // The query matches on path alone; the IS_RINGTONE column is read below to choose among
        // the rows.
        Cursor cursor = this.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mCursorCols,
                MediaStore.MediaColumns.DATA + " = ?",
                new String[]{tone.getAbsolutePath()},
                null
        );
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            int columnFilePath = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int columnTypeFlag = cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE);
            while (cursor.moveToNext()) {
                String path = cursor.getString(columnFilePath);
                if (cursor.getString(columnTypeFlag) != null && cursor.getString(columnTypeFlag).equals("1")) {
                    isExists = true;
                    targetDefaultUri = Uri.withAppendedPath(
                            MediaStore.Audio.Media.getContentUriForPath(path),
                            cursor.getString(columnIndex)
                    );
                }
            }
            cursor.close();
        }
        // The inserted row is marked as a ringtone, with its title from SongInfo.getName and its
        // size from the copied file.
        if (!isExists) {
            values.put(MediaStore.MediaColumns.DATA, tone.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, current.getName());
            values.put(MediaStore.MediaColumns.SIZE, tone.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            targetDefaultUri = this.getContentResolver().insert(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    values
            );
        }
        // Sets the device's default ringtone to the found or inserted row.
        RingtoneManager.setActualDefaultRingtoneUri(
                this,
                RingtoneManager.TYPE_RINGTONE,
                targetDefaultUri
        );
        return true;
    }

    /**
     * Alarm variant of the same steps: it copies into the alarms folder, checks the IS_ALARM flag
     * and sets TYPE_ALARM. It returns false, having set nothing, only when the copy fails.
     */
    private boolean setDefaultAlarm(SongInfo current) {
        ContentValues values = new ContentValues();
        File folder;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            folder = new File(Environment.getExternalStorageDirectory(), "alarms");
        } else {
            folder = this.getCacheDir();
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File tone = new File(folder, current.getFileName());

        // The copy happens only on the first press for this file name; later presses go straight
        // to the MediaStore lookup.
        if (!tone.exists()) {
            try {
                tone.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try (InputStream in = getResources().openRawResource(current.getAudioResource());
                 OutputStream out = new FileOutputStream(tone)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } catch (Exception e) {
                // A partial file would be reused on later presses: drop it and set nothing.
                tone.delete();
                return false;
            }
        }
        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
        boolean isExists = false;
        Uri targetDefaultUri = null;
        String[] mCursorCols = new String[]{
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns._ID,
                MediaStore.Audio.Media.IS_ALARM
        };
        Cursor cursor = this.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mCursorCols,
                MediaStore.MediaColumns.DATA + " = ?",
                new String[]{tone.getAbsolutePath()},
                null
        );
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            int columnFilePath = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int columnTypeFlag = cursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM);
            while (cursor.moveToNext()) {
                String path = cursor.getString(columnFilePath);
                // Only rows already flagged as alarms are reused. A row that the ringtone or
                // notification method added for the same cache path is skipped and leads to an
                // insert.
                if (cursor.getString(columnTypeFlag) != null && cursor.getString(columnTypeFlag).equals("1")) {
                    isExists = true;
                    targetDefaultUri = Uri.withAppendedPath(
                            MediaStore.Audio.Media.getContentUriForPath(path),
                            cursor.getString(columnIndex)
                    );
                }
            }
            cursor.close();
        }
        if (!isExists) {
            values.put(MediaStore.MediaColumns.DATA, tone.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, current.getName());
            values.put(MediaStore.MediaColumns.SIZE, tone.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            targetDefaultUri = this.getContentResolver().insert(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    values
            );
        }
        // Sets the default alarm sound to the found or inserted row.
        RingtoneManager.setActualDefaultRingtoneUri(
                this,
                RingtoneManager.TYPE_ALARM,
                targetDefaultUri
        );
        return true;
    }
}
