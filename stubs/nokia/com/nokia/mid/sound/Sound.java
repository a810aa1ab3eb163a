package com.nokia.mid.sound;

/**
 * Plain stand-in for the Nokia UI API's Sound, the phone's sound device: it keeps the data and
 * gain it is given and plays nothing.
 */
public class Sound {
    private byte[] data;
    private int type;
    private int gain;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
    }
}
