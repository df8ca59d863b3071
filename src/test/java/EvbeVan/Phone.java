package EvbeVan;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;
import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator, headless and through the system class
 * loader, so that the tests see the game's statics; then presses its keys.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    // The phone keys of the drill zones 0..7
    static final int[] zoneKeys = {'1', '2', '3', '4', '6', '7', '0', '9'};

    // The states the game went through from its start to the title screen
    static final StringBuffer startStates = new StringBuffer();
    static TysonBoxingCanvas canvas;

    static TysonBoxingCanvas game() {
        if (canvas == null) {
            // The jad gives the jar's manifest entries, MIDlet-Version among them
            Headless.main(new String[] {"--propertiesjad", "target/test-classes/game.jad", "--appclassloader", "system", "EvbeVan.EvbeVanMidlet"});
            int last = -1;
            long end = System.currentTimeMillis() + 20000;
            while (TysonBoxingCanvas.state != 1 && System.currentTimeMillis() < end) {
                if (TysonBoxingCanvas.state != last) {
                    last = TysonBoxingCanvas.state;
                    startStates.append(last).append(' ');
                }
                sleep(5);
            }
            startStates.append(TysonBoxingCanvas.state);
            canvas = TysonBoxingCanvas.midlet.canvas;
            // The first confirm ends the title's slide, the second opens the main menu
            press(FIRE);
            press(FIRE, 2);
        }
        return canvas;
    }

    // Presses and releases a key, as a player would
    static void press(int key) {
        canvas.keyPressed(key);
        sleep(200);
        canvas.keyReleased(key);
        sleep(70);
    }

    static void press(int key, int expectedState) {
        press(key);
        waitFor(expectedState);
    }

    static void waitFor(int expectedState) {
        long end = System.currentTimeMillis() + 6000;
        while (TysonBoxingCanvas.state != expectedState && System.currentTimeMillis() < end) {
            sleep(10);
        }
        assertEquals(expectedState, TysonBoxingCanvas.state);
    }

    // Waits for the portrait circle or the ladder to stop turning, which ignores keys meanwhile
    static void settle() {
        for (int tries = 0; tries < 100 && canvas.menuSlide != 0; tries++) {
            sleep(10);
        }
    }

    // Calls one of the game's private methods
    static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
        Class owner = target instanceof Class ? (Class) target : target.getClass();
        Method method = owner.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target instanceof Class ? null : target, args);
    }

    static void setState(int state) throws Exception {
        call(canvas, "setState", new Class[] {byte.class}, new Object[] {new Byte((byte) state)});
    }

    // The fresh career and options the tests start from
    static void freshCareer() {
        for (int idx = 0; idx < 10; idx++) {
            Fighter.roster[idx] = idx;
            Fighter.locked[idx] = idx > 1;
            System.arraycopy(Fighter.defaultStats[idx], 0, Fighter.stats[idx], 0, 3);
        }
        TysonBoxingCanvas.unlocked = false;
        TysonBoxingCanvas.ladderVisits = 0;
        TysonBoxingCanvas.declinedChallenges = 0;
        TysonBoxingCanvas.sparringMode = false;
        TysonBoxingCanvas.round = 0;
        TysonBoxingCanvas.roundsOption = 3;
        TysonBoxingCanvas.roundTimeOption = 60;
        TysonBoxingCanvas.musicOn = 1;
        TysonBoxingCanvas.sfxOn = 1;
    }

    static String record(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        String data = new String(records.getRecord(records.enumerateRecords(null, null, false).nextRecordId()));
        records.closeRecordStore();
        return data;
    }

    // Main menu to the ladder, cursor on the player's slot
    static void ladder() {
        press(DOWN);
        press(FIRE, 5);
        settle();
    }

    // Ladder to the choice screen 6 against the fighter in the slot above
    static void challengeAbove() {
        press(UP);
        settle();
        press(FIRE, 6);
    }

    // Main menu to a fight with the first opponent
    static void exhibitionFight() {
        press(FIRE, 4);
        settle();
        press(FIRE, 8);
        press(FIRE, 9);
    }

    // Ladder, the fighter above, a one-round bout that ends at once and is won on balance
    static void winCareerBout() {
        ladder();
        challengeAbove();
        press(RIGHT);
        press(FIRE, 8);
        TysonBoxingCanvas.roundsOption = 1;
        press(FIRE, 9);
        TysonBoxingCanvas.secondsLeft = 0;
        sleep(150);
        TysonBoxingCanvas.balance = 54;
        waitFor(10);
    }

    // Pause, quit, yes: the result card 25
    static void quitFight() {
        press(SOFT_RIGHT, 20);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE, 16);
        press(SOFT_RIGHT, 25);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
