package com.valvino.aghaniray.songsray;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class Util {

    /**
     * One SongInfo per audio file in res/raw, sorted by resource name so that both screens index
     * the same list. The name shown is the resource name with spaces for underscores.
     */
    public ArrayList<SongInfo> getAllSong(Context context) {
        Field[] fields = R.raw.class.getFields();
        Arrays.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                return a.getName().compareTo(b.getName());
            }
        });
        ArrayList<SongInfo> songs = new ArrayList<>();
        for (Field field : fields) {
            try {
                songs.add(new SongInfo(field.getName().replace('_', ' '), field.getName() + ".mp3", field.getInt(null)));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return songs;
    }
}
