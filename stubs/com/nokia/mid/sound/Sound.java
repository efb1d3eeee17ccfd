/*
 * Stand-in for the Nokia sound API's Sound, which no package registry serves. The phone's speaker
 * is not here: play and stop print one line naming the sound, and getState() answers "not playing".
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final String name;

    public Sound(byte[] data, int type) {
        name = "tone sequence of " + data.length + " bytes";
    }

    public Sound(int freq, long duration) {
        name = freq + " Hz for " + duration + " ms";
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
        System.out.println("Sound: play " + name);
    }

    public void stop() {
        System.out.println("Sound: stop " + name);
    }

    public int getState() {
        return 1; // stopped: SoundManager plays only when this is not 0
    }
}
