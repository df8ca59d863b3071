package EvbeVan;

/**
 * The game's sound: 0 is the menu music, 1 the bell, 2 to 4 the punches.
 */
public interface SoundControl {

    void start();

    void play(int sound);

    void stop();
}
