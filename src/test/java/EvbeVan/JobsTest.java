/*
 * Plays each job of the game through simulated key presses, starting every test from a fresh
 * career on the main menu (state 2), and checks the canvas's static fields, the Fighter tables and
 * the saved records afterwards. Tests run in name order, and the two-digit job numbers keep that
 * order numeric. The canvas's state is static and shared by all tests, so each one must leave it
 * where the next @Before can bring it back to the menu. The sound test swaps in a logging
 * SoundControl and puts the real one back in its finally block.
 */
package EvbeVan;

import static EvbeVan.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test for each job of the game, played with the phone's keys from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    private TysonBoxingCanvas game;

    /**
     * Runs before each test: the career is reset first, and the canvas is forced to state 2 only
     * when it is elsewhere, then the test waits there.
     */
    @Before
    public void onMainMenu() throws Exception {
        game = game();
        freshCareer();
        if (TysonBoxingCanvas.state != 2) {
            setState(2);
        }
        waitFor(2);
    }

    @Test
    public void job01Start() {
        // Starting up must have passed through states 0, 17 and 1 in that order before anything
        // else.
        assertTrue(startStates.toString(), startStates.toString().startsWith("0 17 1"));
        assertEquals("Exhibition", TysonBoxingCanvas.strings[11]);
        assertNotNull(game.player);
    }

    @Test
    public void job03Settings() throws Exception {
        press(DOWN);
        press(DOWN);
        press(FIRE, 3);
        press(FIRE, 35);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(SOFT_LEFT, 3);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(SOFT_LEFT, 2);
        // The settings record is checked as written, then read back: musicOn is set to 1 first, so
        // the assertions below prove that loadSettings overwrites it.
        assertEquals("000470", record("tysonset"));
        TysonBoxingCanvas.musicOn = 1;
        call(TysonBoxingCanvas.class, "loadSettings", new Class[0], new Object[0]);
        assertEquals(0, TysonBoxingCanvas.musicOn);
        assertEquals(4, TysonBoxingCanvas.roundsOption);
        assertEquals(70, TysonBoxingCanvas.roundTimeOption);
    }

    @Test
    public void job04ResetCareer() throws Exception {
        Fighter.roster[0] = 1;
        Fighter.roster[1] = 0;
        Fighter.stats[0][2] = 99;
        press(DOWN);
        press(DOWN);
        press(FIRE, 3);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE, 34);
        press(SOFT_RIGHT, 2);
        assertEquals(0, Fighter.roster[0]);
        assertEquals(30, Fighter.stats[0][2]);
        // The career record starts with one digit per lock flag (0 free, 1 locked, so the defaults
        // give 0011111111), then two digits per ladder slot (00 to 09), then three per player stat
        // (030 each). This proves the reset undid the changes made above.
        assertTrue(record("tysongame").startsWith("0011111111" + "00010203040506070809" + "030030030"));
    }

    @Test
    public void job05HowToPlay() {
        press(DOWN);
        press(DOWN);
        press(FIRE, 3);
        press(UP);
        press(FIRE, 19);
        // Keys count only once the first page has slid in
        while (TysonBoxingCanvas.slideOut) {
            sleep(10);
        }
        press(FIRE);
        long end = System.currentTimeMillis() + 2000;
        // The first page has no automatic advance, so only the FIRE press can move cursor to 1
        // within these 2 seconds.
        while (TysonBoxingCanvas.cursor != 1 && System.currentTimeMillis() < end) {
            sleep(10);
        }
        assertEquals(1, TysonBoxingCanvas.cursor);
        // The next page comes by itself
        end = System.currentTimeMillis() + 5000;
        while (TysonBoxingCanvas.cursor != 2 && System.currentTimeMillis() < end) {
            sleep(10);
        }
        assertEquals(2, TysonBoxingCanvas.cursor);
        press(SOFT_LEFT, 3);
        press(SOFT_LEFT, 2);
    }

    @Test
    public void job06Help() {
        press(UP);
        press(UP);
        press(FIRE, 18);
        press(RIGHT);
        press(RIGHT);
        press(LEFT);
        assertEquals(1, TysonBoxingCanvas.cursor);
        press(LEFT);
        press(LEFT);
        assertEquals(0, TysonBoxingCanvas.cursor);
        press(SOFT_LEFT, 2);
    }

    @Test
    public void job07About() {
        press(UP);
        press(FIRE, 32);
        assertEquals("Version 1.0.0", TysonBoxingCanvas.strings[120]);
        press(SOFT_LEFT, 2);
    }

    @Test
    public void job08Exhibition() {
        press(FIRE, 4);
        assertEquals(1, TysonBoxingCanvas.cursor);
        settle();
        press(RIGHT);
        settle();
        // Fighter 2 is locked: select does nothing
        press(FIRE);
        assertEquals(4, TysonBoxingCanvas.state);
        press(LEFT);
        settle();
        press(FIRE, 8);
        // Fighter 2 was refused, so going back left and selecting picks fighter 1, the only free
        // opponent.
        assertEquals(1, game.opponent.rosterIndex);
        press(FIRE, 9);
        assertFalse(TysonBoxingCanvas.careerMode);
    }

    @Test
    public void job09Fight() {
        exhibitionFight();
        // Walk up to the opponent, then throw straights until one lands
        int startY = game.player.position.y;
        long end = System.currentTimeMillis() + 10000;
        // 1000 is the opponent's full energy, so the loop ends at the first landed punch or after
        // 10 seconds. UP walks the player towards smaller y until he is within 12 of the
        // opponent's y.
        while (game.opponent.energy == 1000 && System.currentTimeMillis() < end) {
            if (game.player.position.y - game.opponent.position.y > 12) {
                game.keyPressed(UP);
                sleep(100);
                game.keyReleased(UP);
            } else {
                press('1');
            }
        }
        assertTrue(game.player.position.y < startY);
        assertTrue(game.opponent.energy < 1000);
        // One second left makes the round end almost at once, so the score and round number can be
        // checked without waiting out the clock.
        TysonBoxingCanvas.secondsLeft = 1;
        waitFor(10);
        assertEquals(1, TysonBoxingCanvas.round);
        assertTrue(TysonBoxingCanvas.roundScores[0][0] > 0);
        press(FIRE, 9);
        // The next round's clock restarts at roundTimeOption; the delta of 2 allows for seconds
        // that tick away before the check.
        assertEquals(TysonBoxingCanvas.roundTimeOption, TysonBoxingCanvas.secondsLeft, 2);
    }

    @Test
    public void job10Pause() {
        exhibitionFight();
        press(SOFT_RIGHT, 20);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // DOWN twice and FIRE in the pause menu toggle the sound effects off.
        assertEquals(0, TysonBoxingCanvas.sfxOn);
        press(DOWN);
        press(DOWN);
        press(FIRE, 18);
        press(SOFT_LEFT, 20);
        press(FIRE, 9);
        quitFight();
        press(FIRE, 2);
    }

    @Test
    public void job11Career() throws Exception {
        winCareerBout();
        assertEquals(1, game.opponent.rosterIndex);
        assertTrue(TysonBoxingCanvas.leftWon);
        press(FIRE, 31);
        // Winning from the bottom slot swaps places: the player goes to slot 1, and fighter 1
        // drops to slot 0.
        assertEquals(1, Fighter.roster[0]);
        assertEquals(0, Fighter.roster[1]);
        assertTrue(Fighter.stats[0][0] < 30);
        press(FIRE, 5);
        // After the win the slots read 01 00 02 ... 09, with the lock flags unchanged in front.
        assertTrue(record("tysongame").startsWith("0011111111" + "01000203040506070809"));
        // Progress is read back at the next start
        Fighter.roster[0] = 0;
        // loadProgress is private, so it is called by reflection; roster[0] was cleared first, so
        // getting 1 back proves it came from the record.
        call(TysonBoxingCanvas.class, "loadProgress", new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
        assertEquals(1, Fighter.roster[0]);
    }

    @Test
    public void job12Challenge() {
        // Nobody is below the bottom slot: the fourth visit opens the ladder as usual
        TysonBoxingCanvas.ladderVisits = 3;
        ladder();
        assertEquals(Fighter.names.length, TysonBoxingCanvas.itemCount);
        press(SOFT_LEFT, 2);
        TysonBoxingCanvas.ladderVisits = 0;
        // The player is put in slot 2 and fighter 2 in slot 0, so there is someone below him to
        // challenge him.
        Fighter.roster[2] = 0;
        Fighter.roster[0] = 2;
        for (int visit = 0; visit < 3; visit++) {
            ladder();
            press(SOFT_LEFT, 2);
        }
        press(DOWN);
        press(FIRE, 28);
        press(SOFT_LEFT, 5);
        press(SOFT_LEFT, 2);
        // Each challenge needs the counter at 3 again, so that the coming visit is a fourth one.
        TysonBoxingCanvas.ladderVisits = 3;
        press(DOWN);
        press(FIRE, 28);
        // The second refusal costs a slot
        press(SOFT_LEFT, 5);
        // Before this, slot 1 held fighter 1 and slot 2 the player; after the second refusal the
        // player is in slot 1 and fighter 1 has moved up to slot 2.
        assertEquals(0, Fighter.roster[1]);
        assertEquals(1, Fighter.roster[2]);
        press(SOFT_LEFT, 2);
        TysonBoxingCanvas.ladderVisits = 3;
        press(DOWN);
        press(FIRE, 28);
        press(SOFT_RIGHT, 6);
        // Accepting the challenge with the right soft key makes the challenger the opponent of the
        // bout.
        assertEquals(TysonBoxingCanvas.chosenFighter, game.opponent.rosterIndex);
    }

    @Test
    public void job13Unlocking() {
        Fighter.roster[0] = 1;
        Fighter.roster[1] = 0;
        winCareerBout();
        assertEquals(2, game.opponent.rosterIndex);
        press(FIRE, 26);
        // Beating fighter 2 in the career clears his lock flag, which lets the exhibition below
        // choose him.
        assertFalse(Fighter.locked[2]);
        press(FIRE, 31);
        press(FIRE, 5);
        press(SOFT_LEFT, 2);
        press(FIRE, 4);
        settle();
        press(RIGHT);
        settle();
        press(FIRE, 8);
        assertEquals(2, game.opponent.rosterIndex);
    }

    // Ladder, the fighter above, training: the memory drill's intro
    private void training() {
        ladder();
        challengeAbove();
        press(FIRE, 21);
        press(SOFT_RIGHT, 11);
        assertEquals(0, TysonBoxingCanvas.trainPhase);
    }

    private void waitForPhase(int phase) {
        long end = System.currentTimeMillis() + 8000;
        while (TysonBoxingCanvas.trainPhase != phase && System.currentTimeMillis() < end) {
            sleep(10);
        }
        assertEquals(phase, TysonBoxingCanvas.trainPhase);
    }

    // Throws at a zone once both gloves are home
    private void punch(int zone) {
        // Both indices are -1 when the gloves are home; up to 200 tries of 10 ms wait at most
        // about 2 seconds.
        for (int tries = 0; tries < 200 && (game.leftPunchIdx != -1 || game.rightPunchIdx != -1); tries++) {
            sleep(10);
        }
        press(zoneKeys[zone]);
    }

    @Test
    public void job14MemoryDrill() {
        training();
        press(FIRE);
        waitForPhase(4);
        assertEquals(2, TysonBoxingCanvas.sequenceLen);
        punch(TysonBoxingCanvas.sequence[0]);
        punch(TysonBoxingCanvas.sequence[1]);
        waitForPhase(2);
        assertEquals(3, TysonBoxingCanvas.sequenceLen);
        waitForPhase(4);
        // Adding 1 modulo the 8 zones always gives a wrong zone, for example 7 becomes 0, so the
        // drill must fail here.
        punch((TysonBoxingCanvas.sequence[0] + 1) % 8);
        waitForPhase(6);
        press(FIRE);
        waitForPhase(1);
        // The drill ends after one correct sequence of 2, and technique rises from 30 to 31.
        assertEquals(31, Fighter.stats[0][1]);
    }

    // Training pause, next drill: the reaction drill's intro
    private void reactionIntro() {
        training();
        press(FIRE);
        waitForPhase(2);
        press(SOFT_RIGHT, 22);
        press(UP);
        press(UP);
        press(FIRE, 11);
        assertEquals(1, TysonBoxingCanvas.trainPhase);
    }

    @Test
    public void job15ReactionDrill() {
        reactionIntro();
        press(FIRE);
        waitForPhase(3);
        long end = System.currentTimeMillis() + 10000;
        while (TysonBoxingCanvas.score == 0 && System.currentTimeMillis() < end) {
            for (int zone = 0; zone < 8; zone++) {
                if (TysonBoxingCanvas.flashState[zone] == 1) {
                    punch(zone);
                    break;
                }
            }
            sleep(20);
        }
        assertTrue(TysonBoxingCanvas.score >= 5);
        TysonBoxingCanvas.secondsLeft = 0;
        waitForPhase(7);
        // The speed gain is a fifth of the score, rounded down: a score of 7 gives 1, so speed
        // becomes 31.
        int gain = TysonBoxingCanvas.score / 5;
        press(FIRE, 12);
        assertEquals(30 + gain, Fighter.stats[0][2]);
    }

    @Test
    public void job16TrainingPause() {
        reactionIntro();
        press(FIRE);
        waitForPhase(3);
        press(SOFT_RIGHT, 22);
        press(FIRE, 11);
        assertEquals(3, TysonBoxingCanvas.trainPhase);
        // Once drill 2 has begun, next drill leads on to the sparring intro
        press(SOFT_RIGHT, 22);
        press(UP);
        press(UP);
        press(FIRE, 12);
    }

    @Test
    public void job17Sparring() {
        ladder();
        challengeAbove();
        press(FIRE, 21);
        press(SOFT_LEFT, 12);
        press(SOFT_RIGHT, 9);
        assertTrue(TysonBoxingCanvas.sparringMode);
        assertEquals(90, TysonBoxingCanvas.secondsLeft);
        TysonBoxingCanvas.secondsLeft = 0;
        waitFor(13);
        assertFalse(TysonBoxingCanvas.sparringMode);
        int before = Fighter.stats[0][1];
        press(RIGHT);
        press(FIRE, 30);
        long end = System.currentTimeMillis() + 3000;
        // The stat is read only after flashCount has fallen back to 0.
        while (TysonBoxingCanvas.flashCount != 0 && System.currentTimeMillis() < end) {
            sleep(10);
        }
        // Technique rises by 15 but stops at 100: from 92 it would reach 100, not 107.
        assertEquals(Math.min(100, before + 15), Fighter.stats[0][1]);
        press(FIRE, 8);
    }

    @Test
    public void job18Interruption() throws Exception {
        press(DOWN);
        press(DOWN);
        press(FIRE, 3);
        // Hiding the canvas, as an incoming call would, must lead to state 33; FIRE then resumes
        // where the game stopped.
        game.hideNotify();
        waitFor(33);
        press(FIRE, 3);
        press(SOFT_LEFT, 2);
        // An interrupted knockdown count goes on, with no second knockdown
        exhibitionFight();
        // With playerDown false, state 23 is a count for the opponent, so his knockdowns must be
        // exactly 1 after the interruption.
        TysonBoxingCanvas.playerDown = false;
        setState(23);
        game.hideNotify();
        waitFor(33);
        press(FIRE, 23);
        assertEquals(1, game.opponent.knockdowns);
    }

    @Test
    public void job19KeySequence() throws Exception {
        // A visit to the ladder saves the career
        ladder();
        press(SOFT_LEFT, 2);
        press('7');
        press('8');
        press('6');
        press('1');
        // Typing 7, 8, 6 and 1 on the main menu sets unlocked and clears every lock flag.
        assertTrue(TysonBoxingCanvas.unlocked);
        for (int idx = 0; idx < 10; idx++) {
            assertFalse(Fighter.locked[idx]);
        }
        // Saving stops
        String saved = record("tysongame");
        Fighter.roster[0] = 5;
        // saveProgress is private and called by reflection; the record matching the earlier copy
        // shows that nothing is written once unlocked is set.
        call(TysonBoxingCanvas.class, "saveProgress", new Class[0], new Object[0]);
        assertEquals(saved, record("tysongame"));
    }

    /**
     * Records each call as text, so that a test can compare the order of sounds played and
     * stopped; start does nothing.
     */
    private static class SoundLog implements SoundControl {
        String log = "";

        public void start() {
        }

        public void play(int sound) {
            log += "play" + sound + " ";
        }

        public void stop() {
            log += "stop ";
        }
    }

    @Test
    public void job20Sound() throws Exception {
        // audio is a private static field, replaced by reflection; the finally block restores the
        // real player even when an assertion fails.
        java.lang.reflect.Field audio = TysonBoxingCanvas.class.getDeclaredField("audio");
        audio.setAccessible(true);
        Object player = audio.get(null);
        SoundLog sound = new SoundLog();
        audio.set(null, sound);
        try {
            press(DOWN);
            press(DOWN);
            press(FIRE, 3);
            press(SOFT_LEFT, 2);
            // Entering and leaving the settings screen plays sound 0, the menu music, each time.
            assertEquals("play0 play0 ", sound.log);
            press(DOWN);
            press(DOWN);
            press(FIRE, 3);
            press(FIRE, 35);
            press(FIRE);
            press(SOFT_LEFT, 3);
            sound.log = "";
            press(SOFT_LEFT, 2);
            // Leaving the settings with music turned off stops it.
            assertEquals("stop ", sound.log);
            press(FIRE, 4);
            settle();
            press(FIRE, 8);
            sound.log = "";
            press(FIRE, 9);
            // Starting a bout stops the music, then rings the bell, sound 1.
            assertEquals("stop play1 ", sound.log);
            press(SOFT_RIGHT, 20);
            press(DOWN);
            press(DOWN);
            press(FIRE);
            press(UP);
            press(UP);
            press(FIRE, 9);
            sound.log = "";
            TysonBoxingCanvas.secondsLeft = 1;
            waitFor(10);
            // With the effects turned off in the pause menu, the end of the round must play
            // nothing, not even the bell.
            assertEquals("", sound.log);
        } finally {
            audio.set(null, player);
        }
    }
}
