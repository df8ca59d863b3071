package EvbeVan;

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound through MIDP 2.0 media: the music loops from a MIDI resource, the effects are tones. A
 * phone without sound must not stop the game, so every error is swallowed here.
 */
public final class SoundPlayer implements SoundControl {

    // Tone note, length in ms and volume of the bell and the three punches, by sound number
    private static final int[][] tones = {{0, 0, 0}, {84, 400, 90}, {40, 60, 80}, {45, 80, 80}, {36, 60, 80}};

    private Player music;

    public void start() {
        try {
            InputStream in = getClass().getResourceAsStream("/music_title.mid");
            music = Manager.createPlayer(in, "audio/midi");
            music.setLoopCount(-1);
            music.prefetch();
        } catch (Exception e) {
            music = null;
        }
    }

    public void play(int sound) {
        try {
            if (sound == 0) {
                music.start();
            } else {
                Manager.playTone(tones[sound][0], tones[sound][1], tones[sound][2]);
            }
        } catch (Exception e) {
        }
    }

    public void stop() {
        try {
            music.stop();
        } catch (Exception e) {
        }
    }
}
