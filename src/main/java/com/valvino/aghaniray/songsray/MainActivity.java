package com.valvino.aghaniray.songsray;

import android.media.MediaPlayer;

/**
 * Holds the one MediaPlayer that the list and the song screen share. It holds an idle player
 * from the start, as both screens ask it isPlaying() before anything has played.
 */
public class MainActivity {
    public static MediaPlayer mp = new MediaPlayer();
}
