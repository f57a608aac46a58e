/*
 * Binds each SongInfo to a row and lets the row's play control preview songs through the shared
 * static player MainActivity.mp, while a tap elsewhere on the row starts NewScreen with the row
 * position under "curPosition". The player and every song's playing flag are state shared by all
 * rows, so each preview clears all flags before marking one song. An optional OnRingtonePlay
 * callback runs each time a new preview starts.
 */
package com.valvino.aghaniray.songsray;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the song list. A row's play control previews its song through MainActivity.mp, a tap
 * on the row opens NewScreen for that position.
 */
public class ListRingtonesAdapter extends ArrayAdapter<SongInfo> {

    /**
     * Called after a new preview has started, never after a tap that only stops playback.
     */
    public interface OnRingtonePlay {
        void onPlay();
    }

    private Context context;
    private int resource;
    private ArrayList<SongInfo> items;
    private OnRingtonePlay onRingtonePlay;

    public ListRingtonesAdapter(Context context, int resource, ArrayList<SongInfo> items, boolean flag) {
        super(context, resource, items);
        this.context = context;
        this.resource = resource;
        this.items = items;
    }

    public void setOnRingtonePlay(OnRingtonePlay onRingtonePlay) {
        this.onRingtonePlay = onRingtonePlay;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its view, but both listeners are set again below, so it never keeps
        // an earlier position or song.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
        }
        final SongInfo current = items.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(current.getName());

        convertView.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the song that is playing stops it; any other tap starts this song.
                boolean stopOnly = current.isPlaying() && MainActivity.mp.isPlaying();
                // Stopping first means the player released below is never mid-playback.
                if (MainActivity.mp.isPlaying()) {
                    MainActivity.mp.stop();
                }
                // Clearing every flag keeps at most one song marked as playing.
                for (SongInfo song : items) {
                    song.setPlaying(false);
                }
                if (!stopOnly) {
                    // The old player is released before the static field is replaced, so the list
                    // and the song screen both reach the new one.
                    MainActivity.mp.release();
                    MainActivity.mp = MediaPlayer.create(context, current.getAudioResource());
                    MainActivity.mp.start();
                    current.setPlaying(true);
                    if (onRingtonePlay != null) {
                        onRingtonePlay.onPlay();
                    }
                }
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, NewScreen.class);
                // The position indexes the list in Util's sorted order, which the song screen uses
                // too.
                intent.putExtra("curPosition", position);
                context.startActivity(intent);
            }
        });
        return convertView;
    }
}
