/*
 * Stand-in for the Nokia sound API's Sound, which no package registry serves. The phone's speaker
 * is not here: play and stop print one line naming the sound. getState() gives the speaker's busy
 * state: a played sound answers 0 (playing) until it is stopped, a tone made with a duration stops
 * by itself once that many milliseconds have passed. The stand-in does not work out the length of a
 * tone sequence, so a sequence sounds until stop(); after the level bonus tune no other sound starts
 * until the game is left for the menu or ends.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final String name;

    private final long duration; // 0: until stop()

    private volatile long endsAt; // 0: stopped or never played

    public Sound(byte[] data, int type) {
        name = "tone sequence of " + data.length + " bytes";
        duration = 0;
    }

    public Sound(int freq, long duration) {
        name = freq + " Hz for " + duration + " ms";
        this.duration = duration;
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
        System.out.println("Sound: play " + name);
        endsAt = duration > 0 ? System.currentTimeMillis() + duration : Long.MAX_VALUE;
    }

    public void stop() {
        System.out.println("Sound: stop " + name);
        endsAt = 0;
    }

    public int getState() {
        // 0 playing, 1 stopped: SoundManager plays only when no sound answers 0
        return System.currentTimeMillis() < endsAt ? 0 : 1;
    }
}
