/*
 * Tests the game's rules by calling its private methods through reflection on the one running
 * canvas. Before each test, idle() takes the shared game, resets the career with freshCareer, and
 * parks the loop in state 29 so that fields written by a test are not changed by a live screen.
 * Most tests set static fields directly and then call one method. Because statics outlive a test,
 * every helper sets all the fields its method reads. Two tests instead play through real key
 * presses and wait for each state.
 */
package EvbeVan;

import static EvbeVan.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the running game while its loop idles in a state it
 * never uses (29), except where a test plays.
 */
public class RulesTest {

    /**
     * Always the same canvas object, because Phone.game starts the game only once per JVM.
     */
    private TysonBoxingCanvas game;

    @Before
    public void idle() {
        game = game();
        freshCareer();
        TysonBoxingCanvas.state = 29;
        // The pause lets the loop leave whatever screen it was drawing before a test starts
        // writing fields.
        sleep(100);
    }

    /**
     * getDeclaredMethod is called on the canvas's own class, so the no-argument method must be
     * declared there and not inherited.
     */
    private Object run(String name) throws Exception {
        return call(game, name, new Class[0], new Object[0]);
    }

    @Test
    public void progressRecordReadBack() throws Exception {
        Fighter.locked[5] = false;
        Fighter.roster[0] = 9;
        Fighter.roster[9] = 0;
        Fighter.stats[0] = new int[] {100, 10, 55};
        // The saved record has fighter 5 unlocked, slots 0 and 9 swapped and new stats for fighter
        // 0, all unlike a fresh career.
        call(TysonBoxingCanvas.class, "saveProgress", new Class[0], new Object[0]);
        freshCareer();
        // With a record there, a load only if missing reads nothing
        call(TysonBoxingCanvas.class, "loadProgress", new Class[] {boolean.class}, new Object[] {Boolean.TRUE});
        assertEquals(9, Fighter.roster[9]);
        // With false the load runs even though a record exists, and every changed field comes
        // back.
        call(TysonBoxingCanvas.class, "loadProgress", new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
        assertEquals(0, Fighter.roster[9]);
        assertEquals(9, Fighter.roster[0]);
        assertEquals(100, Fighter.stats[0][0]);
        assertEquals(10, Fighter.stats[0][1]);
        assertEquals(55, Fighter.stats[0][2]);
        assertFalse(Fighter.locked[5]);
        assertTrue(Fighter.locked[6]);
    }

    // A bout in round `round` of three, 10 points each side in that round
    private void bout(int round) {
        // Rows are left and right, columns are rounds, and -1 marks an unplayed round. The chosen
        // round is set to 10 each, so balance and knockdowns alone decide it; for bout(2) both
        // sides total 10+9+10 = 29.
        TysonBoxingCanvas.roundScores = new int[][] {{10, 9, -1}, {9, 10, -1}};
        TysonBoxingCanvas.roundScores[0][round] = 10;
        TysonBoxingCanvas.roundScores[1][round] = 10;
        TysonBoxingCanvas.round = round;
        TysonBoxingCanvas.knockdownLog = new byte[] {-1, -1, -1, -1, -1, -1};
        TysonBoxingCanvas.leftWon = false;
        TysonBoxingCanvas.rightWon = false;
        TysonBoxingCanvas.careerMode = false;
        TysonBoxingCanvas.balance = 0;
        game.player.knockdowns = 0;
        game.opponent.knockdowns = 0;
        game.opponent.rosterIndex = 4;
        TysonBoxingCanvas.state = 29;
    }

    @Test
    public void roundScoringAndDecision() throws Exception {
        bout(0);
        TysonBoxingCanvas.balance = -30;
        TysonBoxingCanvas.knockdownLog = new byte[] {0, 1, 0, -1, -1, -1};
        game.player.knockdowns = 2;
        game.opponent.knockdowns = 1;
        // Only the first of three rounds ends, so there is no decision yet (resultCode 0), the
        // round advances to 1 and the game moves to state 10.
        run("endRound");
        assertEquals(8, TysonBoxingCanvas.roundScores[0][0]);
        assertEquals(10, TysonBoxingCanvas.roundScores[1][0]);
        assertEquals(1, TysonBoxingCanvas.round);
        assertEquals(0, TysonBoxingCanvas.resultCode);
        assertEquals(10, TysonBoxingCanvas.state);

        bout(2);
        run("endRound");
        // Equal totals of 29 with balance 0 give result 67, and no side is marked as the winner.
        assertEquals(67, TysonBoxingCanvas.resultCode);
        assertFalse(TysonBoxingCanvas.leftWon || TysonBoxingCanvas.rightWon);

        // A career win on points costs each stat 2 to 11
        bout(2);
        TysonBoxingCanvas.careerMode = true;
        TysonBoxingCanvas.balance = 30;
        run("endRound");
        assertEquals(66, TysonBoxingCanvas.resultCode);
        assertTrue(TysonBoxingCanvas.leftWon);
        // winner holds the roster index of the victor: 0 is the player, and 4 is the opponent set
        // in bout.
        assertEquals(0, TysonBoxingCanvas.winner);
        for (int stat = 0; stat < 3; stat++) {
            assertTrue(Fighter.stats[0][stat] <= 28 && Fighter.stats[0][stat] >= 19);
        }

        bout(0);
        game.player.knockdowns = 3;
        // Three player knockdowns end the bout in its first round with 65. The knockout test later
        // gets 65 as well, but with leftWon, so the side flags tell who won.
        run("endRound");
        assertEquals(65, TysonBoxingCanvas.resultCode);
        assertTrue(TysonBoxingCanvas.rightWon);
        assertEquals(4, TysonBoxingCanvas.winner);
    }

    private void hit(int zone, boolean shownByGame) throws Exception {
        // The boxed arguments match the int and boolean parameter types that are looked up.
        call(game, "registerHit", new Class[] {int.class, boolean.class}, new Object[] {new Integer(zone), Boolean.valueOf(shownByGame)});
    }

    @Test
    public void drillScoring() throws Exception {
        TysonBoxingCanvas.flashState = new byte[8];
        TysonBoxingCanvas.flashTime = new long[8];
        TysonBoxingCanvas.flashDuration = new long[8];
        TysonBoxingCanvas.sequence = new int[50];
        TysonBoxingCanvas.sequence[0] = 3;
        TysonBoxingCanvas.sequence[1] = 5;
        TysonBoxingCanvas.trainPhase = 4;
        TysonBoxingCanvas.sequenceLen = 2;
        // In phase 4 the player repeats the sequence 3, 5, and sequenceCheck indexes the next
        // expected zone.
        TysonBoxingCanvas.sequenceCheck = 0;
        TysonBoxingCanvas.score = 0;
        hit(3, false);
        assertEquals(5, TysonBoxingCanvas.score);
        hit(5, false);
        // The first correct zone gives 5 and completing the sequence adds 20 (5 to 25), lengthens
        // it to 3 and asks for phase 2.
        assertEquals(25, TysonBoxingCanvas.score);
        assertEquals(3, TysonBoxingCanvas.sequenceLen);
        assertEquals(2, TysonBoxingCanvas.nextPhase);
        TysonBoxingCanvas.sequenceCheck = 0;
        hit(4, false);
        // Zone 4 where 3 is expected costs 15 (25 to 10), asks for phase 6 and marks the wrong
        // zone with flash state 3.
        assertEquals(10, TysonBoxingCanvas.score);
        assertEquals(6, TysonBoxingCanvas.nextPhase);
        assertEquals(3, TysonBoxingCanvas.flashState[4]);
        hit(4, false);
        // A second miss would give 10 - 15 = -5, but the score stays at 0.
        assertEquals(0, TysonBoxingCanvas.score);
        // The last of the 50 zones ends the drill as finished
        TysonBoxingCanvas.sequenceLen = 49;
        TysonBoxingCanvas.sequenceCheck = 48;
        // sequence[48] is 0 in the zero-filled array, so zone 0 is correct; the sequence would
        // grow to all 50 entries, which ends the drill with phase 5.
        hit(0, false);
        assertEquals(5, TysonBoxingCanvas.nextPhase);

        TysonBoxingCanvas.trainPhase = 3;
        TysonBoxingCanvas.flashState = new byte[8];
        TysonBoxingCanvas.score = 0;
        // In phase 3 a hit shown by the game only lights its zone, with flash state 1.
        hit(2, true);
        assertEquals(1, TysonBoxingCanvas.flashState[2]);
        hit(2, false);
        hit(2, false);
        // The asserts expect the player's two hits on the lit zone 2 to net 5, and two hits on the
        // unlit zone 6 to take the score back to 0.
        assertEquals(5, TysonBoxingCanvas.score);
        hit(6, false);
        hit(6, false);
        assertEquals(0, TysonBoxingCanvas.score);
        // Clears the pending phase so that it does not carry over into later tests.
        TysonBoxingCanvas.nextPhase = -1;
    }

    // Puts both fighters where a bout starts, on the ring seen from angle 265
    private void ring() throws Exception {
        TysonBoxingCanvas.angle = 265;
        game.camera.x = 0x4000;
        game.camera.y = 0x7800;
        // The ring corners and nearestCorner are recomputed from angle and camera, so this must
        // run before the positions are used.
        run("updateCamera");
        game.player.position = new Point(46, 96);
        game.opponent.position = new Point(40, 20);
        game.opponent.rosterIndex = 1;
        // Pose 2 is the guard that pickAiMove is measured against.
        game.player.setState((byte) 2);
    }

    private void move(int dx, int dy, Fighter fighter) throws Exception {
        call(game, "moveFighter", new Class[] {int.class, int.class, Fighter.class}, new Object[] {new Integer(dx), new Integer(dy), fighter});
    }

    @Test
    public void ringKeepsFightersBetweenTheRopes() throws Exception {
        int[][] directions = {{30, 40}, {-30, 40}, {-30, -40}, {30, -40}};
        for (int idx = 0; idx < 4; idx++) {
            // Each direction is a 30-40-50 triangle, so turning it into an angle and back at
            // radius 50 must land within one pixel of the start, in all four quadrants.
            Point p = MathUtil.polar(MathUtil.direction(directions[idx][0], directions[idx][1]), 50).toPixels();
            assertTrue(MathUtil.abs(p.x - directions[idx][0]) <= 1 && MathUtil.abs(p.y - directions[idx][1]) <= 1);
        }
        ring();
        Point[] corners = game.ringCorners;
        assertEquals(0, game.nearestCorner);
        assertTrue(corners[1].x > corners[0].x && corners[3].x < corners[0].x);
        assertTrue(corners[2].y > corners[1].y && corners[2].y > corners[3].y);
        game.opponent.position.y = 40;
        move(0, -5, game.opponent);
        // Well inside the ropes a move is applied in full: 40 - 5 = 35.
        assertEquals(35, game.opponent.position.y);
        // The near rope stops the player, who walks on inside
        move(0, 30, game.player);
        assertEquals(96, game.player.position.y);
        move(0, -3, game.player);
        assertEquals(93, game.player.position.y);
    }

    @Test
    public void opponentClosesInAndAnswers() throws Exception {
        ring();
        game.aiState = 0;
        game.aiTicks = 100;
        for (int frame = 0; frame < 20; frame++) {
            // Starting at y 20, twenty AI frames are expected to carry the opponent past y 30
            // toward the player at y 96.
            run("updateAi");
        }
        assertTrue(game.opponent.position.y > 30);
        // Against a guard the table punches often, against a block seldom
        int[] punches = new int[2];
        byte[] poses = {2, 12};
        // lastMove is a static shared by all fighters, so it is reset before any picks are
        // counted.
        Fighter.lastMove = 0;
        for (int table = 0; table < 2; table++) {
            for (int pick = 0; pick < 400; pick++) {
                ring();
                game.player.setState(poses[table]);
                game.aiMove = 0;
                run("pickAiMove");
                // Moves 3 to 8 count as punches.
                if (game.aiMove >= 3 && game.aiMove <= 8) {
                    punches[table]++;
                }
            }
        }
        // Out of 400 picks, the guard draws between 50% and 77.5% punches, and the block (pose 12)
        // draws under 42.5%.
        assertTrue(punches[0] > 200 && punches[0] < 310);
        assertTrue(punches[1] < 170);
    }

    @Test
    public void keyBits() {
        InputCanvas.keyBits = 0;
        game.keyPressed(UP);
        game.keyPressed('1');
        // UP sets bit 1 and the digit '1' sets bit 1024, while lastKey keeps the raw key code.
        assertEquals(1 | 1024, InputCanvas.keyBits);
        assertEquals('1', game.lastKey);
        game.keyReleased(UP);
        // A release clears only its own bit.
        assertEquals(1024, InputCanvas.keyBits);
        game.keyReleased('1');
        int[] keys = {DOWN, LEFT, RIGHT, FIRE, SOFT_LEFT, SOFT_RIGHT, '5'};
        // For '5' the bit is 1024 << 10.
        int[] bits = {2, 4, 8, 16, 256, 512, 1024 << 10};
        for (int idx = 0; idx < keys.length; idx++) {
            game.keyPressed(keys[idx]);
            assertEquals(bits[idx], InputCanvas.keyBits);
            game.keyReleased(keys[idx]);
            assertEquals(0, InputCanvas.keyBits);
        }
    }

    @Test
    public void textsFillAndWrap() {
        assertEquals("3/10", ResourceLoader.format(TysonBoxingCanvas.strings[109], 3, 10));
        assertEquals("Rank 7", ResourceLoader.format(TysonBoxingCanvas.strings[60], "7"));
        TextRenderer text = new TextRenderer(7, 7);
        // With null graphics the method still returns the height used: one line of 7 for the short
        // text, and three lines (21) when the long text wraps at width 70.
        assertEquals(7, text.drawWrapped(null, 64, 0, "Well done!", 128, false));
        assertEquals(21, text.drawWrapped(null, 64, 0, "one two three four five six", 70, false));
    }

    @Test
    public void fighterPosesAndBlows() {
        Fighter fighter = new Fighter(new Point(0, 0), 12);
        fighter.rosterIndex = 1;
        fighter.setState((byte) 6);
        for (int frame = 0; frame < 3; frame++) {
            fighter.update();
        }
        // A state 6 pose lasts three updates, and the fourth update returns the fighter to guard
        // pose 2.
        assertEquals(6, fighter.pose);
        fighter.update();
        assertEquals(2, fighter.pose);
        fighter.setState((byte) 16);
        for (int frame = 0; frame < 31; frame++) {
            fighter.update();
        }
        assertEquals(16, fighter.pose);
        fighter.setState((byte) 13);
        for (int frame = 0; frame < 100; frame++) {
            fighter.update();
        }
        assertEquals(13, fighter.pose);
        fighter.charge((byte) 6);
        fighter.update();
        fighter.charge((byte) 6);
        // A second charge of the same blow leaves step at 1 after one update.
        assertEquals(1, fighter.step);

        int[] losses = new int[3];
        int[][] blows = {{1, 0}, {60, 0}, {1, 9}};
        for (int idx = 0; idx < 3; idx++) {
            fighter.energy = 1000;
            // The blow with a larger second argument and the one with a nonzero third argument
            // both cost more energy than the 1, 0 blow, and every swing leaves pose 11.
            fighter.swing(2, blows[idx][0], blows[idx][1]);
            losses[idx] = 1000 - fighter.energy;
        }
        assertEquals(11, fighter.pose);
        assertTrue(losses[0] > 0 && losses[1] > losses[0] && losses[2] > losses[0]);
        fighter.energy = 5;
        fighter.swing(0, 60, 9);
        // A blow larger than the energy left brings it down to 0, not below.
        assertEquals(0, fighter.energy);
    }

    // Straights from just below the opponent until he goes down
    private void floorOpponent() {
        game.opponent.energy = 1;
        long end = System.currentTimeMillis() + 10000;
        // Energy 1 makes the next straight a knockdown, and the player is placed 10 below the
        // opponent before each press so that the punch can land.
        while (TysonBoxingCanvas.state == 9 && System.currentTimeMillis() < end) {
            game.player.position.x = game.opponent.position.x;
            game.player.position.y = game.opponent.position.y + 10;
            press('1');
        }
        waitFor(23);
    }

    @Test
    public void knockdownCountThenGetUpOrKnockout() throws Exception {
        // Starting from the main menu (state 2) is what exhibitionFight needs.
        setState(2);
        exhibitionFight();
        floorOpponent();
        assertEquals(1, game.opponent.knockdowns);
        waitFor(24);
        // After a first knockdown the count (23) and state 24 lead back to the fight (9), with the
        // opponent standing in guard pose 2.
        waitFor(9);
        assertTrue(game.opponent.energy > 0);
        assertEquals(2, game.opponent.pose);
        game.opponent.knockdowns = 2;
        floorOpponent();
        // On the third knockdown the count runs to 14, and the loop waits up to 16 seconds for it
        // to finish.
        assertEquals(14, TysonBoxingCanvas.targetCount);
        long end = System.currentTimeMillis() + 16000;
        while (TysonBoxingCanvas.state == 23 && System.currentTimeMillis() < end) {
            sleep(50);
        }
        assertEquals(10, TysonBoxingCanvas.state);
        assertEquals(65, TysonBoxingCanvas.resultCode);
        assertTrue(TysonBoxingCanvas.leftWon);
    }

    @Test
    public void winAtTheTopMakesChampionAndANewCareer() throws Exception {
        Fighter.roster[8] = 0;
        // Swapping slots 0 and 8 puts the player in slot 8, so the fighter above is the one in
        // slot 9.
        Fighter.roster[0] = 8;
        setState(2);
        winCareerBout();
        assertEquals(9, game.opponent.rosterIndex);
        press(FIRE, 26);
        press(FIRE, 15);
        // After the title bout the player holds slot 9; returning to the main menu starts a new
        // career in the fresh order.
        assertEquals(0, Fighter.roster[9]);
        press(FIRE, 2);
        assertEquals(0, Fighter.roster[0]);
        assertEquals(9, Fighter.roster[9]);
    }
}
