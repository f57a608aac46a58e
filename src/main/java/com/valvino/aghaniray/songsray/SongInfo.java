package com.valvino.aghaniray.songsray;

/**
 * One song of the list: its shown name, the file name it is copied under, its raw audio resource
 * and whether it is being previewed.
 */
public class SongInfo {
    private String name;
    private String fileName;
    private int audioResource;
    private boolean playing;

    public SongInfo(String name, String fileName, int audioResource) {
        this.name = name;
        this.fileName = fileName;
        this.audioResource = audioResource;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public int getAudioResource() {
        return audioResource;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
