/*
 * Runs a boxing game's screens and bouts as one state machine keyed by the static byte state: run
 * ticks about every 66 ms, calling updateState for per-state logic, and paint draws whatever state
 * names. Every transition goes through setState, which records prevState, resets the shared cursor
 * fields and runs entry setup, while menu keys pass through moveCursor to selectItem or
 * cancelItem. Bouts run through updateFight, handleInput, updateAi, resolveHits and endRound, and
 * the punch-bag drills through updateTraining, updatePunches and registerHit. Shared state is
 * mostly static; loadResources must run first, and the fighters, camera and active font appear
 * only when state 17 calls setupMatch.
 */
package EvbeVan;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Reads input from the inherited keyCodes, keyBits and lastKey fields. keyBits is a bit set of
 * pressed keys, with 1, 2, 4 and 8 for up, down, left and right as handleInput and the menus use
 * them. lastKey is the code of the last key and is compared against keyCodes entries.
 */
public final class TysonBoxingCanvas extends InputCanvas {

    /**
     * Owning midlet, used to reach its canvas in showOverlay, to read the version property in
     * setupMatch and to quit through exitGame.
     */
    public static EvbeVanMidlet midlet;
    public byte step = 0;
    /**
     * Screen size, read once in loadResources. centerX and centerY are the halves found by a right
     * shift of 1, so an odd size rounds down: 127 gives 63.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    /**
     * Current screen code. Normally only setState changes it, but the resume paths for states 20
     * and 33 in selectItem assign it directly so the target's entry setup does not run again.
     */
    public static byte state = 0;
    /**
     * Back target for cancelItem's default branch. setState first sets it to the state being left,
     * but many entry cases then overwrite it (3 always backs out to 2, 19 to 3), so Back does not
     * always return to the screen shown before.
     */
    public static byte prevState = 0;
    /**
     * Created in setupMatch. The player always has rosterIndex 0, which moveFighter uses to tell
     * the two apart; opponent.rosterIndex is set by the fighter select, the ladder or a challenge
     * before each bout.
     */
    public Fighter player;
    public Fighter opponent;
    /**
     * Four ring corners in screen pixels. setupMatch fills placeholders, and every updateCamera
     * call replaces all four with freshly projected points that moveFighter, paintBackground and
     * paintRing read.
     */
    public Point[] ringCorners;
    /**
     * Origin for the corner projection; reset to 0x4000, 0x7800 when the main menu or state 15
     * opens and when a round starts.
     */
    public Point camera;
    /**
     * Ring rotation in degrees, kept in 0..360; 360 itself is held for one tick before wrapping to
     * 0. Menu states add one per tick so the ring spins behind the text.
     */
    public static int angle = 210;
    /**
     * updateCamera subtracts y / tiltDivisor from each projected corner, which flattens the ring:
     * with 3, a y of 300 becomes 200. Zero skips the step.
     */
    public static int tiltDivisor = 3;
    /**
     * Zero-based index of the round being fought. startRound treats 0 as the start of a new bout,
     * endRound increments it, and leaveResultCard and the sparring exits set it back to 0.
     */
    public static int round;
    /**
     * Knockdown count: countValue rises by one per second from 1, and reaching targetCount ends
     * the count, with the fighter getting up when the target is below 10 and the round ending
     * otherwise.
     */
    public static int countValue;
    public static int targetCount;
    /**
     * Ladder entries since the last challenge, where the fourth entry can bring one.
     * declinedChallenges counts refusals in state 28 until the second one costs a slot.
     */
    public static int ladderVisits;
    public static int declinedChallenges;
    /**
     * Roster index of the challenger picked in setState case 5; it is shown in state 28 and
     * becomes the opponent when the challenge is accepted.
     */
    public static int chosenFighter;
    /**
     * Frames 0 and 1 are the splash in state 0. Frame 2 is the backdrop for the intro, the loading
     * screen, the fighter select and the ladder, and the last two reload it if releaseImages
     * dropped it.
     */
    public static Image[] titleFrames;
    public static Image[] cornerImages;
    /**
     * Index into both titleFrames and fadeColors during state 0.
     */
    public static byte titleFrame;
    /**
     * Shared timestamp set by markTime. It times the splash frames, blinking, page slides, the
     * fight's one-second clock and the training pace, so every markTime call restarts whichever of
     * these is running.
     */
    public static long lastInputTime;
    /**
     * Timestamp for the training countdown, the stun blink in a bout, and the wait before a queued
     * training phase starts.
     */
    public static long lastTickTime;
    /**
     * Timestamp for the knockdown count's one-second steps and the one-second get-up in state 24.
     */
    public static long lastStepTime;
    /**
     * Intro offsets in state 1 (132 and 66 pixels, both counting down to 0); slideX is also the
     * horizontal text slide of the pages in state 19.
     */
    public static int slideX;
    public static int slideY;

    /**
     * Background colour for each splash frame, indexed by titleFrame in paint.
     */
    public static int[] fadeColors = {0xFFFFFF, 0x3051B8, 0xFFFFFF};

    /**
     * All UI text, 121 entries filled by loadTexts. Menus, hints and results refer to entries by
     * index, so label arrays, setHints arguments and resultCode values are all indexes into this
     * table.
     */
    public static String[] strings;

    /**
     * Main menu rows as strings indexes. selectItem case 2 acts on cursor 0..4 in this order, so
     * reordering the array changes which screen each row opens.
     */
    public static int[] mainMenuLabels = {11, 12, 13, 23, 15};
    /**
     * Settings rows. selectItem case 3 and paintMenu's value suffixes rely on the rounds option
     * being row 1 and the round time row 2.
     */
    public static int[] settingsLabels = {14, 21, 22, 18, 24};
    public static int[] soundMenuLabels = {17, 19};
    public static int[] trainingPickLabels = {27, 28};
    /**
     * Pause rows during a bout (state 20); rows 1 and 2 carry the music and effects on/off suffix.
     */
    public static int[] pauseMenuLabels = {30, 17, 19, 29, 23};
    /**
     * Pause rows during training (state 22); the same layout as pauseMenuLabels with a different
     * row 3.
     */
    public static int[] optionsMenuLabels = {30, 17, 19, 40, 23};
    /**
     * Round lengths in seconds, cycled in this order by settings row 2.
     */
    public static byte[] timerOptions = {20, 30, 40, 50, 60, 70, 80, 90};
    /**
     * Rounds per bout, cycled 3..8 by settings row 1. It also sizes roundScores, and paintHudBars
     * has 8 columns for it.
     */
    public static byte roundsOption = 3;
    /**
     * Round length in seconds, normally one of timerOptions; a loaded value not in the list makes
     * the next press restart the cycle at 20.
     */
    public static byte roundTimeOption = 60;
    /**
     * Slide flags. In state 19, slideIn pushes the page off screen and slideOut brings the next
     * one back; in menus moveCursor runs them on slideAmount.
     */
    public static boolean slideIn = false;
    public static boolean slideOut = false;

    /**
     * When set, moving past either end jumps to the other end; when clear, the cursor stops at
     * firstItem or itemCount - 1.
     */
    public static boolean cursorWraps;
    /**
     * Blink phase, toggled on a timer in several states and read by paint to show or hide
     * highlights and labels.
     */
    public static boolean blinkOn;
    /**
     * When set, paint ends by drawing strings[57] in a black box near the screen centre, over
     * whatever screen is showing.
     */
    public static boolean overlayOn = false;

    /**
     * Selected row. setState resets it to 0, except the entry cases that choose their own start: 4
     * starts at 1, 5 at the player's slot, 30 at selectedStat.
     */
    public static int cursor;
    public static int prevCursor;
    /**
     * Number of rows the cursor may cover; firstItem is the lowest allowed row, 1 only in the
     * fighter select, so row 0, the player, is skipped.
     */
    public static int itemCount;
    public static int firstItem;
    /**
     * Indexes into strings for the left and right soft-key labels in the footer. A 0 also turns
     * the key off: moveCursor, state 19 and training phase 0 check for a non-zero hint before
     * acting.
     */
    public static int leftHint;
    public static int rightHint;
    /**
     * Menu highlight slide in pixels, 0..78, driven by moveCursor.
     */
    public static int slideAmount;
    /**
     * Brightness offset for the ring and floor on screens 18, 19 and 32; it falls by 4 per tick
     * while above -50, so it settles at -52.
     */
    public static int darkness;


    /**
     * Roster index whose name fills the result text; 0 is the player.
     */
    public static int winner;
    /**
     * Index into strings of the result message: 65 after a knockout, 66 after a decision, 67 after
     * a draw; 0 while rounds remain, which also lets prepareCard update the camera.
     */
    public static int resultCode;
    /**
     * Distance the two KO image halves still have to travel towards their final place.
     */
    public static int koSlide;
    /**
     * Music and effects switches, 1 on and 0 off, saved as single digits by saveSettings.
     */
    public static int musicOn = 1;
    public static int sfxOn = 1;

    /**
     * Images are drawn only when non-null; several are loaded lazily by paint on first use and
     * dropped again by releaseImages.
     */
    public static Image postImage = null;
    public static Image menuBackground = null;
    public static Image hitEffect = null;
    public static Image punchbagImage = null;
    public static Image hitMarkImage = null;
    public static Image glovesImage = null;
    public static Image iconsImage = null;
    public static Image barImage = null;
    public static Image hudImage = null;
    public static Image hudOverlay = null;
    public static Image titleLogo = null;
    public static Image koImage = null;

    /**
     * Backgrounds drawn only when non-null: element 0 fills the screen behind several menus, and
     * element 1 is cut into the name plates of the round card.
     */
    public static Image[] backdrops;
    /**
     * Card animation counter, cycled 0..7 by updateCardState.
     */
    public int animFrame = 0;

    /**
     * Frame of the hit spark over the opponent (left) or the player (right); -1 hides it, and
     * tickHitFrames shows frames 0 and 1 for one tick each before hiding it again.
     */
    public int leftHitFrame;
    public int rightHitFrame;

    /**
     * activeFont is assigned in setupMatch, so screens before state 17 draw text only with
     * smallFont.
     */
    private TextRenderer activeFont;
    private TextRenderer smallFont;

    /**
     * Seconds left on the round clock, or on the 30-second reaction drill. In a bout it keeps
     * falling after 0, and the round ends at -3.
     */
    public static int secondsLeft;
    /**
     * Fight balance in -54..54: the player's hits add to it and the opponent's subtract. Beyond
     * ±20 at round end it costs the weaker side a point, and it sets the split of the HUD balance
     * bar.
     */
    public static int balance;

    /**
     * careerMode marks a ladder bout (set on entering state 5, cleared by the fighter select) and
     * decides whether results change stats and slots; sparringMode marks a bout from the sparring
     * offer, which has no knockdowns and ends in stat gains.
     */
    public static boolean careerMode;
    public static boolean sparringMode;

    /**
     * Portrait strip with one 23-pixel cell per roster index; a cell is shown by drawing the strip
     * at x - index * 23 under a 23 by 23 clip.
     */
    public static Image portraitSheet = null;

    // Key sequence that, typed on the main menu, switches on the cheat mode
    public static int[] unlockSequence = {KEY_NUM7, KEY_NUM8, KEY_NUM6, KEY_NUM1};
    /**
     * Progress through unlockSequence and the time of the last matching key.
     */
    public static int unlockIndex;
    public static long unlockTime;

    /**
     * Set by completing the key sequence. appVersion fills strings[120] for screen 32.
     */
    public static boolean unlocked = false;
    public static String appVersion;


    /**
     * Stat row (0..2) picked in state 13. flashCount is the number of ticks left in state 30, each
     * adding 1 to that stat, so one pick adds up to 15.
     */
    public static byte selectedStat;
    public static int flashCount;

    /**
     * Ring angle saved when the bout pause opens screen 18, put back on resume while restoreAngle
     * is set.
     */
    public static int savedAngle;
    public static boolean restoreAngle = false;
    /**
     * prevState from before hideNotify moved to state 33, and the soft-key labels from before the
     * bout pause, both restored on resume.
     */
    public static byte savedPrevState;
    public static int savedHintL;
    public static int savedHintR;

    /**
     * Offset of cornerImages[0] relative to cornerImages[1], used in the intro and in
     * paintBackdropLayers.
     */
    public static final int[] punchOffset = {33, -5};

    /**
     * Radius of the circle the ring corners sit on before projection.
     */
    public static int cameraRadius = 90;
    /**
     * Set when run requests a repaint and cleared at the end of paint, so at most one repaint is
     * outstanding at a time.
     */
    public static boolean repaintPending = false;

    private static boolean countRunning = false;
    /**
     * Angle offset (state 4) or pixel offset (state 5) that makes the carousel or ladder scroll to
     * a new cursor; updateState eases it to 0 by 4 per tick and reads no input until it is 0.
     */
    public int menuSlide = 0;

    /**
     * Training phase: 0 and 1 introduce drills 1 and 2, 2 shows the sequence, 3 runs the reaction
     * drill, 4 waits for the player to repeat the sequence, 5 to 7 show the end messages.
     * nextPhase is -1 or a phase queued by registerHit.
     */
    public static byte trainPhase;
    public static byte nextPhase;


    /**
     * Eight punch-bag targets as {x, y, width, source x in the hit-mark sheet, row of gloveZones};
     * the 25-pixel height is fixed in paintTraining, and x, y are also the point the glove flies
     * to.
     */
    public static final int[][] punchZones = {
        {0, 20, 25, 0, 4}, {19, 1, 30, 25, 5}, {44, 19, 25, 55, 5},
        {0, 48, 25, 80, 2}, {41, 47, 26, 105, 3}, {0, 75, 27, 131, 0},
        {18, 94, 30, 158, 1}, {41, 75, 27, 188, 1}
    };

    /**
     * Glove poses as {source x in the glove sheet, clip width, rest x, rest y}; a punch starts
     * from and returns to the rest point.
     */
    public static final int[][] gloveZones = {
        {0, 80, -80, 0x5E}, {80, 79, 0x80, 0x65}, {0, 80, -80, 0x3D},
        {80, 79, 0x80, 0x3E}, {0, 80, -80, 0x22}, {80, 79, 0x80, 0x1E},};

    /**
     * Per-glove punch state: an index of -1 means idle, stage 0 flies out and stage 1 flies back,
     * and frames rises from 1 to 5 to speed the glove up.
     */
    public Point leftGlove;
    public Point rightGlove;
    public int leftPunchIdx;
    public int leftPunchStage;
    public int leftPunchFrames;
    public int rightPunchIdx;
    public int rightPunchStage;
    public int rightPunchFrames;
    /**
     * Length of the random drill sequence; reaching it in phase 4 completes drill 1.
     */
    public static int sequenceLength = 50;
    /**
     * Random zones for drill 1. sequenceStep counts zones shown so far, sequenceCheck zones
     * repeated correctly, and sequenceLen how many zones the current round uses.
     */
    public static int[] sequence;
    public static int sequenceStep;
    public static int sequenceCheck;
    public static int sequenceLen;
    /**
     * Training score; also used to work out the drill 2 stat reward.
     */
    public static int score;
    /**
     * Per-zone flash: state 0 off, 1 lit by the game, 2 hit, 3 miss. Each state returns to 0 once
     * flashDuration milliseconds have passed since flashTime.
     */
    public static long[] flashTime;
    public static long[] flashDuration;
    public static byte[] flashState;
    /**
     * Set once drill 2 starts; it decides what row 3 of the training pause does and gates the
     * drill 2 reward.
     */
    public boolean secondDrillStarted = false;
    /**
     * Round scores as [player, opponent][round]; -1 means not yet fought and shows as a dash, and
     * each round starts at 10.
     */
    public static int[][] roundScores;
    /**
     * Bout winner flags, set by endRound and cleared when a new bout starts and in
     * leaveResultCard.
     */
    public static boolean leftWon;
    public static boolean rightWon;
    /**
     * Who went down this round, in order: 0 the player, 1 the opponent, -1 a free slot. startRound
     * clears it each round, and only the first six knockdowns are recorded.
     */
    public static byte[] knockdownLog = new byte[]{-1, -1, -1, -1, -1, -1};
    /**
     * Set when a ladder win moves the player up; the next setState(5) consumes it to show state 15
     * or 31 instead of the ladder.
     */
    public static boolean swapped = false;
    /**
     * Fighter state that a released key will start, or -1; set from lastKey in handleInput.
     */
    public static byte pendingMove = -1;
    /**
     * Punch charge, 4 per tick while the key is held; it becomes the punch power and the height of
     * the HUD charge bar.
     */
    public static int pressTicks;
    /**
     * Time the block started; handleInput ends the block 800 ms later.
     */
    public static long lastCounterTime;
    /**
     * Which fighter the running count is for: true for the player.
     */
    public static boolean playerDown = false;
    /**
     * Player hits with poses 3, 4, 7 and 8 landed within 3 s of each other; more than 5 stun the
     * opponent.
     */
    public static int comboCount = 0;
    public static long lastComboTime;
    /**
     * Opponent AI: aiState selects the behaviour in updateAi, aiMove the attack, aiDelay a random
     * wait in ms, and aiTicks the steps left to walk.
     */
    public int aiState = 0;
    public int aiMove;
    public int aiDelay;
    public int aiTicks;
    public long aiStateTime = 0L;
    public long aiMoveTime = 0L;
    /**
     * Screen positions used by paintRoundScreen, by index: stat bars at 0 to 2, portraits at (3,
     * 4) and (5, 6), names at (7, 8) and (9, 10), plate clips at 11 to 17, and the quit text at
     * 18.
     */
    public static final int[] hudLayout = new int[]{65, -3, 70, 10, 7, 97, 86, 10, 32, 120, 110, 0, 0, 0, 0, 0, 0, 0, 60, 46};

    /**
     * Index of the corner highest on screen after the last updateCamera, which is the back corner;
     * moveFighter and paintRing build their edges from it.
     */
    public int nearestCorner = 0;
    /**
     * HUD layout for paintHud by index: the timer uses 3 and 4, the charge bar 5 to 8, the balance
     * bar 9 to 12, the overlay 13 and the energy bars 14 to 18.
     */
    public static final int[] hudBounds = new int[]{2, 103, 10, 58, 12, 4, 36, 2, 60, 11, 3, 54, 2, 36, 29, 75, 12, 23, 2};
    /**
     * Sound output, created in setupMatch; while null every sound call does nothing.
     */
    private static SoundControl audio = null;

    /**
     * Only stores the midlet; loadResources does the real setup.
     */
    public TysonBoxingCanvas(EvbeVanMidlet owner) {
        midlet = owner;
    }

    /**
     * Must run before the game loop: it reads the screen size, fills keyCodes, builds the small
     * font, loads settings, splash images and strings, and enters state 0 last so that state's
     * first frame finds all of them in place.
     */
    public final void loadResources() {
        screenWidth = getWidth();
        screenHeight = getScreenHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        // handleInput and updatePunches look keys up by these indexes, so reordering them changes
        // the controls.
        int[] keys = {KEY_NUM1, KEY_NUM8, KEY_NUM3, KEY_STAR, KEY_NUM2, KEY_POUND, KEY_NUM4, KEY_NUM0, KEY_NUM6, KEY_NUM7, KEY_NUM5, KEY_NUM9};
        // Afterwards keyCodes[i] holds the i-th key of the list, for example keyCodes[4] is the 2
        // key and keyCodes[10] the 5 key.
        for (int idx = 0; idx < keys.length; idx++) {
            this.keyCodes[idx] = keys[idx];
        }
        this.smallFont = new TextRenderer(7, 7);
        this.smallFont.font = new BitmapFontImage("font7.png");
        this.smallFont.shadowMode = 0;
        // Settings are loaded here so musicOn and sfxOn are known before the intro music starts in
        // state 1.
        loadSettings();
        titleFrames = new Image[3];
        cornerImages = new Image[2];
        // Files s0 to s2 become the splash frames, and t0 and t1 the two layered images of the
        // intro and menus.
        for (int idx = 0; idx < 3; idx++) {
            titleFrames[idx] = ResourceLoader.loadImage("s" + idx + ".png");
        }
        for (int idx = 0; idx < 2; idx++) {
            cornerImages[idx] = ResourceLoader.loadImage("t" + idx + ".png");
        }
        titleFrame = 0;
        ladderVisits = 0;
        declinedChallenges = 0;
        // Strings must exist before any paint, since every screen draws footer labels from them.
        loadTexts();
        markTime();
        setState((byte) 0);
    }

    /**
     * Called once from state 17 while the loading overlay shows: it sets the active font, creates
     * both fighters, the ring and the camera, starts audio and loads saved progress over the
     * Fighter tables.
     */
    private void setupMatch() {
        this.activeFont = smallFont;
        MathUtil.reseed();
        this.player = new Fighter(new Point(centerX - 10, centerY), 21);
        this.player.rosterIndex = 0;
        this.opponent = new Fighter(new Point(centerX - 10, centerY - 20), 12);
        // Placeholder corners only; updateCamera replaces them before they are drawn.
        this.ringCorners = new Point[4];
        this.ringCorners[0] = new Point(0x7A, 0x29);
        this.ringCorners[1] = new Point(0xda, 0x97);
        this.ringCorners[2] = new Point(0x35, 0xd6);
        this.ringCorners[3] = new Point(-43, 0x68);
        this.camera = new Point(0x4000, 0x7800);
        // Audio errors are dropped; if construction fails, audio stays null and every sound call
        // is skipped, so the game runs without sound.
        try {
            createAudio();
            startAudio();
        } catch (Exception e) {
        }
        try {
            appVersion = midlet.getAppProperty("MIDlet-Version");
        } catch (NullPointerException e) {
        }
        // strings[120], the version line of screen 32, gets the version filled in once here.
        strings[120] = ResourceLoader.format(strings[120], appVersion);
        // Reads the saved ladder, lock flags and stats, overwriting the Fighter tables' starting
        // values when a record exists.
        loadProgress(false);
    }

    /**
     * Drops splash frames 0 and 1 after the intro; frame 2 stays because later screens draw it.
     */
    private static void releaseTitleFrames() {
        titleFrames[0] = null;
        titleFrames[1] = null;
        System.gc();
    }

    /**
     * Frees the large images before a bout or training. paint reloads most of them lazily, and a
     * reloaded image is drawn from the following frame; System.gc asks for the memory back at
     * once.
     */
    private static void releaseImages() {
        Fighter.releaseSprites();
        titleFrames[0] = null;
        titleFrames[1] = null;
        titleFrames[2] = null;
        cornerImages[0] = null;
        cornerImages[1] = null;
        portraitSheet = null;
        hudImage = null;
        barImage = null;
        iconsImage = null;
        punchbagImage = null;
        glovesImage = null;
        System.gc();
    }

    /**
     * Turns on the loading message drawn at the end of paint and asks for a repaint.
     */
    public static void showOverlay() {
        overlayOn = true;
        midlet.canvas.repaint();
    }

    public static void hideOverlay() {
        overlayOn = false;
    }

    /**
     * Called when the canvas is hidden: any screen except the splash (0) and the pause screen
     * itself switches to state 33 and stops the sound. savedPrevState keeps the Back target,
     * because setState overwrites prevState with the state being left.
     */
    public final void hideNotify() {
        if (state != 33 && state > 0) {
            savedPrevState = prevState;
            setState((byte) 33);
            stopSound();
        }
        // Restarts the blink timer for the pause screen.
        markTime();
    }

    /**
     * Game loop at about 15 ticks per second. Each pass updates the state, requests a repaint only
     * if the previous one has been painted, and serviceRepaints waits for it, so updates and
     * paints take turns.
     */
    public final void run() {
        while (true) {
            long frameStart = System.currentTimeMillis();
            // Any exception from a tick or paint is dropped so the loop keeps running; that
            // frame's work is simply lost.
            try {
                updateState();
                if (!repaintPending) {
                    repaintPending = true;
                    repaint();
                }
                serviceRepaints();
            } catch (Exception e) {
            }
            // Sleeps for the rest of a 66 ms frame. A frame that took longer gives a negative
            // delay, which Thread.sleep rejects with an exception that is caught, so the next
            // frame starts at once.
            int delay = 66 - (int) (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(delay);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Per-tick logic for the current state, run on the loop thread before each repaint.
     */
    private void updateState() {
        switch (state) {
            case 0:
                // Splash: each 2 s, or a confirm press, moves to the next frame. With three
                // titleFrames the step to index 2 is undone and the game moves to loading (17), so
                // only frames 0 and 1 show here.
                if (System.currentTimeMillis() - lastInputTime > 2000L || confirmPressed()) {
                    titleFrame++;
                    if (titleFrame >= titleFrames.length - 1) {
                        titleFrame--;
                        setState((byte) 17);
                    }
                    markTime();
                }
                return;
            case 1:
                // Intro: slideX falls by 6 from 132 and slideY by 3 from 66, both reaching 0 on
                // the 22nd tick. A confirm during the slide jumps to the end, and one after it
                // opens the main menu.
                if (slideX > 6) {
                    slideX -= 6;
                } else {
                    slideX = 0;
                }
                if (slideY > 3) {
                    slideY -= 3;
                } else {
                    slideY = 0;
                }
                if (confirmPressed()) {
                    if (slideX == 0 && slideY == 0) {
                        setState((byte) 2);
                        releaseTitleFrames();
                    } else {
                        slideX = 0;
                        slideY = 0;
                    }
                }
                break;
            case 2:
            case 3:
            case 12:
            case 15:
            case 21:
            case 26:
            case 28:
            case 31:
            case 35:
                // Menu screens spin the ring one degree per tick behind the text and move the
                // cursor with up (bit 1) and down (bit 2).
                angle++;
                if (angle > 360) {
                    angle = 0;
                }
                updateCamera();
                moveCursor(1, 2);
                break;
            case 4:
                // Fighter select: the ±40 set by moveCursor eases to 0 in 10 ticks, and no input
                // is read until the carousel stops.
                if (menuSlide != 0) {
                    if (menuSlide > 0) {
                        menuSlide -= 4;
                        if (menuSlide <= 0) {
                            menuSlide = 0;
                        }
                    } else if (menuSlide < 0) {
                        menuSlide += 4;
                        if (menuSlide >= 0) {
                            menuSlide = 0;
                        }
                    }
                } else {
                    // A set Fighter.locked flag turns select off for that fighter.
                    if (Fighter.locked[cursor]) {
                        setHints(3, 0);
                    } else {
                        setHints(3, 25);
                    }
                    // Left (bit 4) and right (bit 8) turn the carousel; the lock label of a
                    // selected locked fighter blinks every 500 ms.
                    moveCursor(4, 8);
                    if (System.currentTimeMillis() - lastInputTime > 500L) {
                        blinkOn = !blinkOn;
                        markTime();
                    }
                }
                break;
            case 5:
                // Ladder: the ±28 scroll settles in 7 ticks before input is read again.
                if (menuSlide != 0) {
                    if (menuSlide > 0) {
                        menuSlide -= 4;
                        if (menuSlide <= 0) {
                            menuSlide = 0;
                        }
                    } else if (menuSlide < 0) {
                        menuSlide += 4;
                        if (menuSlide >= 0) {
                            menuSlide = 0;
                        }
                    }
                } else {
                    // Finds the player's slot, the first roster entry holding 0.
                    int playerSlot = 0;
                    for (int slot = 0; slot < Fighter.roster.length; slot++) {
                        if (Fighter.roster[slot] == 0) {
                            playerSlot = slot;
                            break;
                        }
                    }
                    // Select is offered for any slot below the player and the one directly above,
                    // never the player's own: with the player in slot 4, slots 0 to 3 and 5 can be
                    // picked.
                    if (cursor != playerSlot && cursor <= playerSlot + 1) {
                        setHints(3, 25);
                    } else {
                        setHints(3, 0);
                    }
                    if (System.currentTimeMillis() - lastInputTime > 500L) {
                        blinkOn = !blinkOn;
                        markTime();
                    }
                    // The masks are swapped here: bit 1 raises the cursor and bit 2 lowers it,
                    // since higher slots are drawn higher on the screen.
                    moveCursor(2, 1);
                }
                break;
            case 6:
            case 13:
                // Choice screens blink every 250 ms, twice as fast as the pickers, and move with
                // left and right.
                if (System.currentTimeMillis() - lastInputTime > 250L) {
                    blinkOn = !blinkOn;
                    markTime();
                }
                moveCursor(4, 8);
                break;
            case 8:
            case 10:
            case 25:
                updateCardState();
                break;
            case 9:
                updateFight();
                break;
            case 11:
                updateTraining();
                break;
            case 16:
            case 20:
            case 22:
            case 34:
                moveCursor(1, 2);
                break;
            case 17:
                // Loading takes two ticks: the first turns on the overlay and runs setupMatch, the
                // second turns it off and starts the intro.
                if (!overlayOn) {
                    // The repaint is requested before setupMatch so the overlay can be drawn while
                    // loading runs.
                    repaint();
                    overlayOn = true;
                    setupMatch();
                } else {
                    overlayOn = false;
                    setState((byte) 1);
                }
                break;
            case 18:
            case 32:
                // Screens 18 and 32 darken the ring while turning it and page with left and right.
                angle++;
                if (angle > 360) {
                    angle = 0;
                }
                if (darkness > -50) {
                    darkness -= 4;
                }
                updateCamera();
                moveCursor(4, 8);
                break;
            case 19:
                // Screen 19: Back works only while a left hint is set.
                if (leftSoftKeyPressed() && leftHint != 0) {
                    setState(prevState);
                }
                angle++;
                if (angle > 360) {
                    angle = 0;
                }
                updateCamera();
                // While slideOut runs, the text moves back 24 px per tick and the rest of the tick
                // is skipped.
                if (slideOut) {
                    if (slideX > 0) {
                        slideX -= 24;
                        return;
                    }
                    slideX = 0;
                    slideOut = false;
                    markTime();
                    return;
                }
                // slideIn pushes the text away 24 px per tick; at screenWidth the page advances,
                // wrapping after the last, and slideOut brings the new page in.
                if (slideIn) {
                    if (slideX < screenWidth) {
                        slideX += 24;
                    } else {
                        slideX = screenWidth;
                        slideIn = false;
                        slideOut = true;
                        cursor++;
                        if (cursor > itemCount - 1) {
                            cursor = 0;
                        }
                    }
                }
                if (darkness > -50) {
                    darkness -= 4;
                }
                // A new slide starts after 3 s on a page or on confirm, but never while one is
                // already running.
                if (System.currentTimeMillis() - lastInputTime <= 3000L && !confirmPressed() || slideOut || slideIn) {
                    break;
                }
                slideIn = true;
                markTime();
                return;
            case 23:
                // Count: one step per second, with a sound at 11. Reaching targetCount ends the
                // count: below 10 the fighter rises (24), otherwise the round ends, as with the
                // third knockdown's target of 14.
                if (System.currentTimeMillis() - lastStepTime > 1000L) {
                    countValue++;
                    if (countValue == 11) {
                        playSound(1);
                    }
                    if (countValue == targetCount) {
                        if (targetCount < 10) {
                            setState((byte) 24);
                        } else {
                            endRound();
                        }
                    }
                    lastStepTime = System.currentTimeMillis();
                }
                // Both fighters keep animating; when the opponent is down and the player stands
                // within 50 px, the player moves down the screen by its reach each tick.
                player.update();
                opponent.update();
                leftHitFrame = -1;
                rightHitFrame = -1;
                if (inRange(50) && !playerDown) {
                    moveFighter(0, player.reach(), player);
                }
                // The pause menu can open mid-count; countRunning lets resume come back to the
                // count.
                if (rightSoftKeyPressed()) {
                    setState((byte) 20);
                }
                break;
            case 24:
                // Get-up: the downed fighter regains 20 energy per tick, capped at 700, and after
                // 1 s both fighters return to pose 2 and the fight resumes.
                if (playerDown) {
                    player.energy += 20;
                    if (player.energy > 700) {
                        player.energy = 700;
                    }
                } else {
                    opponent.energy += 20;
                    if (opponent.energy > 700) {
                        opponent.energy = 700;
                    }
                }
                if (System.currentTimeMillis() - lastStepTime > 1000L) {
                    player.setState((byte) 2);
                    player.step = 0;
                    opponent.setState((byte) 2);
                    opponent.step = 0;
                    setState((byte) 9);
                    lastStepTime = System.currentTimeMillis();
                }
                break;
            case 30:
                // Stat gain: each of the flashCount ticks adds 1 to the picked stat, so 15 ticks
                // add 15, clamped at 100 by adjustStat.
                if (flashCount != 0) {
                    flashCount--;
                    adjustStat(selectedStat, 1);
                    blinkOn = true;
                } else {
                    blinkOn = false;
                }
                moveCursor(4, 8);
                break;
            case 33:
                // Pause screen after hideNotify: the message blinks every 250 ms.
                if (System.currentTimeMillis() - lastInputTime > 250L) {
                    blinkOn = !blinkOn;
                    markTime();
                }
                moveCursor(1, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Single entry point for screen changes: it records the state being left in prevState, clears
     * the shared cursor fields, runs the new state's entry setup, and finally clears keyBits so
     * the key that caused the change cannot act again in the new state.
     */
    private void setState(byte newState) {
        // countRunning records that a knockdown count is running, so resuming from the pause menu
        // can return to state 23. It is dropped once the count ends (24) or the fight resumes (9).
        if (newState == 23) {
            countRunning = true;
        } else if (newState == 24 || newState == 9) {
            countRunning = false;
        }
        prevState = state;
        state = newState;
        // Every state starts with an empty, wrapping list at row 0; the cases below set their own
        // sizes.
        cursor = 0;
        itemCount = 0;
        firstItem = 0;
        slideAmount = 0;
        cursorWraps = true;
        switch (state) {
            case 1:
                // Intro slide start offsets; updateState counts both down to 0.
                slideX = 0x84;
                slideY = 66;
                playSound(0);
                setHints(0, 6);
                break;
            case 2:
                itemCount = mainMenuLabels.length;
                playSound(0);
                setHints(16, 5);
                camera.x = 0x4000;
                camera.y = 0x7800;
                prevState = 1;
                break;
            case 3:
                itemCount = settingsLabels.length;
                setHints(3, 5);
                prevState = 2;
                break;
            case 4:
                // Fighter select without career: row 0 is the player, so the list starts at row 1
                // and firstItem keeps the cursor off row 0.
                careerMode = false;
                firstItem = 1;
                itemCount = Fighter.names.length;
                cursor = 1;
                setHints(3, 25);
                break;
            case 5: {
                for (int slot = 0; slot < Fighter.roster.length; slot++) {
                    if (Fighter.roster[slot] == 0) {
                        cursor = slot;
                        break;
                    }
                }
                // After a ladder win that moved the player, the ladder is replaced once by a
                // notice: the top slot (9) leads to state 15 with music, any other slot to state
                // 31.
                if (swapped) {
                    swapped = false;
                    if (cursor == 9) {
                        playSound(0);
                        ladderVisits = 0;
                        setState((byte) 15);
                        break;
                    }
                    setState((byte) 31);
                    break;
                }
                // From the fourth ladder entry on (ladderVisits above 3), a fighter from a slot
                // drawn with MathUtil.random(playerSlot), rerolled until it is not the player's
                // own slot, challenges the player (state 28). In the bottom slot nobody can, and
                // the ladder opens as usual.
                ladderVisits++;
                if (ladderVisits > 3) {
                    int playerSlot = 0;
                    for (int slot = 0; slot < Fighter.roster.length; slot++) {
                        if (Fighter.roster[slot] == 0) {
                            playerSlot = slot;
                            break;
                        }
                    }
                    if (playerSlot != 0) {
                        int pick;
                        while ((pick = MathUtil.random(playerSlot)) == playerSlot) {
                        }
                        chosenFighter = Fighter.roster[pick];
                        ladderVisits = 0;
                        setState((byte) 28);
                        break;
                    }
                }
                // The ladder proper: career mode on, no wrap, Back to the main menu, and the
                // current ladder saved on every entry.
                careerMode = true;
                firstItem = 0;
                itemCount = Fighter.names.length;
                cursorWraps = false;
                prevState = 2;
                saveProgress();
                break;
            }
            case 6:
                // Train-or-fight choice after a ladder pick; Back returns to the ladder.
                itemCount = trainingPickLabels.length;
                setHints(3, 5);
                prevState = 5;
                break;
            case 8:
            case 10:
            case 25:
                // Cards: prepareCard refreshes the camera, and confirm moves on.
                prepareCard();
                setHints(0, 6);
                break;
            case 9:
                setHints(0, 32);
                break;
            case 11:
                // Coming back from the training pause keeps the in-drill hints; a fresh entry
                // shows the intro hints.
                if (prevState == 22) {
                    setHints(0, 32);
                } else {
                    setHints(3, 6);
                }
                break;
            case 12:
            case 21:
                cursorWraps = false;
                setHints(34, 27);
                break;
            case 13:
                cursorWraps = false;
                itemCount = 3;
                setHints(0, 5);
                break;
            case 15:
                angle = 265;
                camera.x = 0x4000;
                camera.y = 0x7800;
                updateCamera();
                setHints(0, 6);
                break;
            case 16:
            case 34:
                setHints(2, 1);
                break;
            case 17:
                setHints(0, 0);
                break;
            case 18:
                // Ten pages, strings[110] to strings[119], without wrap.
                itemCount = 10;
                setHints(3, 0);
                cursorWraps = false;
                darkness = 0;
                break;
            case 19:
                // Nine pages of four strings each, strings[72] to strings[107]; the text starts a
                // screen width away and slides in.
                itemCount = 9;
                setHints(3, 0);
                prevState = 3;
                slideX = screenWidth;
                slideOut = true;
                slideIn = false;
                darkness = 0;
                markTime();
                break;
            case 20:
            case 22:
                itemCount = pauseMenuLabels.length;
                // The fight's soft-key labels are saved only when pausing from the fight itself,
                // for the resume path to restore.
                if (prevState == 9) {
                    savedHintL = leftHint;
                    savedHintR = rightHint;
                }
                setHints(0, 5);
                // Resume targets: a running count (23), a get-up (24) and training (11) keep their
                // state; anything else, including a return from screen 18, becomes the fight (9).
                if (prevState == 23) {
                    prevState = 23;
                } else if (prevState == 24) {
                    prevState = 24;
                } else if (prevState == 11) {
                    prevState = 11;
                } else {
                    prevState = 9;
                }
                break;
            case 23:
                // Starts the count at 1. Knockdowns add up across the bout; the third fixes the
                // target at 14, which ends the round in updateState, and earlier ones draw a
                // random target from 3 up.
                lastStepTime = System.currentTimeMillis();
                countValue = 1;
                if (playerDown) {
                    player.knockdowns++;
                    if (player.knockdowns >= 3) {
                        player.knockdowns = 3;
                        targetCount = 14;
                    } else {
                        targetCount = MathUtil.random(5) + 3;
                    }
                } else {
                    opponent.knockdowns++;
                    if (opponent.knockdowns >= 3) {
                        opponent.knockdowns = 3;
                        targetCount = 14;
                    } else {
                        targetCount = MathUtil.random(5) + 3;
                    }
                }
                // Logs the knockdown in the first free slot for endRound's per-round deduction.
                for (int slot = 0; slot < knockdownLog.length; slot++) {
                    if (knockdownLog[slot] == -1) {
                        if (playerDown) {
                            knockdownLog[slot] = 0;
                        } else {
                            knockdownLog[slot] = 1;
                        }
                        break;
                    }
                }
                // KO halves start centerX away from their final place.
                koSlide = centerX;
                leftHitFrame = -1;
                rightHitFrame = -1;
                blinkOn = false;
                setHints(0, 32);
                break;
            case 24:
                // Get-up: the downed fighter enters pose 14 from step 0.
                if (playerDown) {
                    player.setState((byte) 14);
                    player.step = 0;
                } else {
                    opponent.setState((byte) 14);
                    opponent.step = 0;
                }
                setHints(0, 32);
                break;
            case 26:
            case 31:
                setHints(0, 6);
                break;
            case 28:
                setHints(36, 35);
                break;
            case 30:
                cursorWraps = false;
                itemCount = 3;
                // The stat row picked last stays selected when the gain screen opens.
                cursor = selectedStat;
                setHints(0, 6);
                break;
            case 32:
                setHints(3, 0);
                darkness = 0;
                prevState = 2;
                break;
            case 33:
                setHints(0, 30);
                break;
            // Sound submenu; Back returns to settings.
            case 35:
                itemCount = soundMenuLabels.length;
                setHints(3, 5);
                prevState = 3;
                break;
            default:
                break;
        }
        keyBits = 0;
    }

    private static void markTime() {
        lastInputTime = System.currentTimeMillis();
    }

    /**
     * Confirm is the right soft key (key bit 512) or fire alone (keyBits exactly 16), and reading
     * it consumes keyBits. The soft-key checks below compare exactly and leave keyBits set.
     */
    private boolean confirmPressed() {
        if (rightSoftKeyPressed() || keyBits == 16) {
            keyBits = 0;
            return true;
        }
        return false;
    }

    private static boolean leftSoftKeyPressed() {
        if (keyBits == 256) {
            return true;
        }
        return false;
    }

    private static boolean rightSoftKeyPressed() {
        if (keyBits == 512) {
            return true;
        }
        return false;
    }

    /**
     * Shared menu input: animates the highlight slide, moves the cursor when every bit of upMask
     * or downMask is set, runs select or Back, and on the main menu tracks the unlock keys. Masks
     * are keyBits values: 1 and 2 for up and down, 4 and 8 for left and right.
     */
    private void moveCursor(int upMask, int downMask) {
        if (slideIn) {
            // slideIn jumps straight to 78 in one tick; slideOut then brings it back by 24 per
            // tick: 78, 54, 30, 6, 0.
            if (slideAmount < 78) {
                slideAmount += 79;
                if (slideAmount > 78) {
                    slideAmount = 78;
                }
            } else {
                slideIn = false;
                slideOut = true;
            }
        }
        if (slideOut) {
            if (slideAmount > 0) {
                slideAmount -= 24;
                if (slideAmount < 0) {
                    slideAmount = 0;
                }
            } else {
                slideOut = false;
            }
        }
        // On the stat screen (13, masks 4 and 8), up and down also move the cursor: with only bit
        // 1 set, upMask becomes 1 & 4 = 0, and (keyBits & 0) == 0 always holds, so up acts as
        // left; down acts as right the same way.
        if (state == 13 && (keyBits & 1) == 1) {
            upMask = keyBits & upMask;
        }
        if (state == 13 && (keyBits & 2) == 2) {
            downMask = keyBits & downMask;
        }
        // The test needs every bit of the mask, so a two-bit mask would need both keys. Each move
        // consumes keyBits, so one press moves one row.
        if ((keyBits & upMask) == upMask) {
            prevCursor = cursor;
            cursor--;
            if (cursor < firstItem) {
                if (cursorWraps) {
                    cursor = itemCount - 1;
                } else {
                    cursor = firstItem;
                }
            }
            // Carousel: moving the cursor shifts every portrait 40 degrees at once, and menuSlide
            // = ±40 cancels that shift so the carousel then turns smoothly as it eases to 0.
            if (state == 4) {
                menuSlide = 40;
            }
            // Ladder: only a real move scrolls, since a cursor clamped at an end stays put; 28
            // matches the row spacing.
            if (state == 5) {
                if (cursor != prevCursor) {
                    menuSlide = 28;
                }
            } else {
                slideIn = true;
                slideOut = false;
                slideAmount = 0;
            }
            keyBits = 0;
        }
        if ((keyBits & downMask) == downMask) {
            prevCursor = cursor;
            cursor++;
            if (cursor > itemCount - 1) {
                if (cursorWraps) {
                    cursor = firstItem;
                } else {
                    cursor = itemCount - 1;
                }
            }
            if (state == 4) {
                menuSlide = -40;
            }
            if (state == 5) {
                if (cursor != prevCursor) {
                    menuSlide = -28;
                }
            } else {
                slideIn = true;
                slideOut = false;
                slideAmount = 0;
            }
            keyBits = 0;
        }
        // Back and confirm act only when their footer hint is non-zero. A confirm press is
        // consumed even when the right hint is 0, as for a locked fighter.
        if (leftSoftKeyPressed() && leftHint != 0) {
            cancelItem();
        } else if (confirmPressed() && rightHint != 0) {
            selectItem();
        }
        // Main-menu key sequence. Each matching key advances unlockIndex; a wrong key, or 3 s
        // without the next one, starts over. Completion sets unlocked, which stops saveProgress
        // and turns the footer line red, and clears every Fighter.locked flag.
        if (!unlocked) {
            // lastKey is cleared after each check, so one key press counts once in the sequence.
            if (lastKey != 0 && state == 2) {
                if (unlockSequence[unlockIndex] == lastKey) {
                    unlockIndex++;
                    unlockTime = System.currentTimeMillis();
                    if (unlockIndex > unlockSequence.length - 1) {
                        unlockIndex = 0;
                        unlocked = true;
                        for (int idx = 0; idx < Fighter.locked.length; idx++) {
                            Fighter.locked[idx] = false;
                        }
                    }
                } else {
                    unlockIndex = 0;
                }
                lastKey = 0;
            }
            if (System.currentTimeMillis() - unlockTime > 3000L && state == 2 && unlockIndex != 0) {
                unlockIndex = 0;
            }
        }
    }

    /**
     * Acts on confirm for the current state and row.
     */
    private void selectItem() {
        switch (state) {
            // Main menu rows in mainMenuLabels order: 0 fighter select, 1 ladder, 2 settings, 3
            // the page screen 18, 4 screen 32; the first two stop the menu music.
            case 2:
                switch (cursor) {
                    case 0:
                        stopSound();
                        setState((byte) 4);
                        break;
                    case 1:
                        stopSound();
                        setState((byte) 5);
                        break;
                    case 2:
                        setState((byte) 3);
                        break;
                    case 3:
                        setState((byte) 18);
                        break;
                    case 4:
                        setState((byte) 32);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (cursor) {
                    case 0:
                        setState((byte) 35);
                        break;
                    case 1:
                        // Rounds cycle 3, 4, ..., 8 and back to 3.
                        roundsOption++;
                        if (roundsOption > 8) {
                            roundsOption = 3;
                        }
                        break;
                    case 2: {
                        // Finds the current time in timerOptions and takes the next: 60 sits at
                        // index 4, so 70 follows, and 90 is last, so 20 follows. An unknown value
                        // leaves option at the array length, which the increment and wrap also
                        // turn into 20.
                        int option;
                        for (option = 0; option < timerOptions.length && roundTimeOption != timerOptions[option]; option++) {
                        }
                        option++;
                        if (option > timerOptions.length - 1) {
                            option = 0;
                        }
                        roundTimeOption = timerOptions[option];
                        break;
                    }
                    case 3:
                        setState((byte) 34);
                        break;
                    case 4:
                        setState((byte) 19);
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                // The fighter select row is the roster index itself; a ladder row is a slot,
                // mapped through Fighter.roster.
                opponent.rosterIndex = cursor;
                setState((byte) 8);
                return;
            case 5:
                opponent.rosterIndex = Fighter.roster[cursor];
                setState((byte) 6);
                return;
            case 6:
                switch (cursor) {
                    case 0:
                        setState((byte) 21);
                        break;
                    case 1:
                        setState((byte) 8);
                        break;
                    default:
                        break;
                }
                return;
            case 12:
                // Accepting the sparring offer frees images and starts a sparring bout, which
                // lasts 90 s and has no knockdowns.
                releaseImages();
                sparringMode = true;
                startRound();
                return;
            case 13:
                // Picks the stat to train; state 30 then adds 15 to it over 15 ticks.
                selectedStat = (byte) cursor;
                flashCount = 15;
                setState((byte) 30);
                return;
            case 15:
                // Leaving state 15 puts the ladder and stats back to defaults; the reset is
                // written the next time the ladder opens.
                restoreRoster();
                stopSound();
                setState((byte) 2);
                break;
            case 16:
                // Quitting from the pause menu: sparring bouts still award stats, and other
                // bouts go to the result card 25.
                if (prevState == 20) {
                    if (sparringMode) {
                        applySparringResult();
                        round = 0;
                        sparringMode = false;
                        setState((byte) 13);
                        return;
                    }
                    setState((byte) 25);
                    return;
                }
                midlet.exitGame();
                return;
            case 20:
                switch (cursor) {
                    case 0:
                        // Resume: the angle saved when screen 18 opened is put back, the fight's
                        // hints restored, and state assigned directly so no entry setup runs.
                        // countRunning takes priority because prevState reads 9, not 23, after a
                        // round trip through screen 18.
                        if (restoreAngle) {
                            angle = savedAngle;
                            restoreAngle = false;
                        }
                        updateCamera();
                        setHints(savedHintL, savedHintR);
                        if (countRunning) {
                            state = 23;
                            break;
                        }
                        state = prevState;
                        break;
                    case 1:
                        musicOn = musicOn == 0 ? 1 : 0;
                        break;
                    case 2:
                        sfxOn = sfxOn == 0 ? 1 : 0;
                        break;
                    case 3:
                        setState((byte) 16);
                        break;
                    case 4:
                        // Opening screen 18 from a bout saves the ring angle, since that screen
                        // turns the ring.
                        savedAngle = angle;
                        restoreAngle = true;
                        setState((byte) 18);
                        break;
                    default:
                        break;
                }
                return;
            case 21:
                startTraining();
                return;
            case 22:
                switch (cursor) {
                    case 0:
                        setState((byte) 11);
                        break;
                    case 1:
                        musicOn = musicOn == 0 ? 1 : 0;
                        break;
                    case 2:
                        sfxOn = sfxOn == 0 ? 1 : 0;
                        break;
                    case 3:
                        // Row 3 of the training pause: during drill 2 it quits to the sparring
                        // offer (12); during drill 1 it skips to the drill 2 intro.
                        if (secondDrillStarted) {
                            setState((byte) 12);
                            break;
                        }
                        sequenceStep = 0;
                        score = 0;
                        trainPhase = 1;
                        setState((byte) 11);
                        markTime();
                        setHints(0, 6);
                        break;
                    case 4:
                        setState((byte) 18);
                        break;
                    default:
                        break;
                }
                return;
            case 26:
                // Both notices return to the ladder; an accepted challenge goes to the
                // train-or-fight choice like a ladder pick.
                setState((byte) 5);
                return;
            case 28:
                opponent.rosterIndex = chosenFighter;
                setState((byte) 6);
                return;
            case 30:
                setState((byte) 8);
                return;
            case 31:
                setState((byte) 5);
                return;
            case 33:
                // Re-enters the interrupted state, which reruns its entry setup, then puts back
                // the Back target saved by hideNotify. A knockdown count goes on without entering
                // 23 again, as resuming from the pause menu does. Menu states restart the music
                // that hideNotify stopped.
                if (prevState == 23) {
                    state = 23;
                    setHints(0, 32);
                } else {
                    setState(prevState);
                }
                prevState = savedPrevState;
                blinkOn = false;
                if (state != 1 && state != 2 && state != 3 && state != 18 && state != 19 && state != 32 && state != 35) {
                    break;
                }
                playSound(0);
                return;
            case 34:
                // A confirmed progress reset restores the defaults and saves them at once.
                restoreRoster();
                saveProgress();
                setState((byte) 2);
                return;
            case 35:
                switch (cursor) {
                    case 0:
                        musicOn = musicOn == 0 ? 1 : 0;
                        break;
                    case 1:
                        sfxOn = sfxOn == 0 ? 1 : 0;
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Acts on Back: the cases below handle screens with their own exits, and every other state
     * returns to prevState.
     */
    private void cancelItem() {
        switch (state) {
            case 2:
                setState((byte) 16);
                return;
            case 3:
                // Leaving settings applies the music switch at once and saves the settings, then
                // falls through to prevState, which is 2.
                if (musicOn == 0) {
                    stopSound();
                }
                if (musicOn == 1) {
                    playSound(0);
                }
                saveSettings();
                break;
            // Declining an offer moves down the chain: training offer (21), sparring offer (12),
            // bout card (8).
            case 12:
                setState((byte) 8);
                return;
            case 21:
                setState((byte) 12);
                return;
            // Declining a challenge twice (declinedChallenges above 1) moves the player down one
            // slot, swapping with the fighter below, unless the player is in slot 0 or 1.
            case 28:
                declinedChallenges++;
                if (declinedChallenges > 1) {
                    declinedChallenges = 0;
                    int playerSlot = 0;
                    // This search keeps the last slot holding 0.
                    for (int slot = 0; slot < Fighter.roster.length; slot++) {
                        if (Fighter.roster[slot] == 0) {
                            playerSlot = slot;
                        }
                    }
                    int aboveSlot = playerSlot - 1;
                    // For example, with the player in slot 4, the fighter from slot 3 moves up to
                    // 4 and the player takes slot 3.
                    if (playerSlot > 1) {
                        Fighter.roster[playerSlot] = Fighter.roster[aboveSlot];
                        Fighter.roster[aboveSlot] = 0;
                    }
                }
                setState((byte) 5);
                return;
            default:
                break;
        }
        setState(prevState);
    }

    /**
     * Copies the starting stats and ladder order for every row; the loop runs over defaultStats,
     * so the other tables need at least as many rows.
     */
    private static void restoreRoster() {
        for (int idx = 0; idx < Fighter.defaultStats.length; idx++) {
            Fighter.stats[idx][0] = Fighter.defaultStats[idx][0];
            Fighter.stats[idx][1] = Fighter.defaultStats[idx][1];
            Fighter.stats[idx][2] = Fighter.defaultStats[idx][2];
            Fighter.roster[idx] = Fighter.defaultRoster[idx];
        }
    }

    /**
     * Sets up the punch-bag drills: gloves idle, all zones dark with 400 ms flashes, a 50-zone
     * random sequence, and a first length equal to the player's ladder slot but at least 2, so
     * slot 5 gives 5 zones and slot 0 gives 2. Without the player in the roster the length stays
     * 9.
     */
    private void startTraining() {
        releaseImages();
        this.leftGlove = new Point(0, 0);
        this.rightGlove = new Point(0, 0);
        this.leftPunchIdx = -1;
        this.rightPunchIdx = -1;
        flashTime = new long[punchZones.length];
        flashDuration = new long[punchZones.length];
        flashState = new byte[punchZones.length];
        for (int zone = 0; zone < punchZones.length; zone++) {
            flashTime[zone] = 0L;
            flashDuration[zone] = 400L;
            flashState[zone] = 0;
        }
        sequence = new int[sequenceLength];
        for (int idx = 0; idx < sequenceLength; idx++) {
            sequence[idx] = MathUtil.random(punchZones.length);
        }
        sequenceStep = 0;
        int startLength = 9;
        for (int slot = 0; slot < Fighter.roster.length; slot++) {
            if (Fighter.roster[slot] == 0) {
                startLength = slot;
                break;
            }
        }
        if (startLength < 2) {
            startLength = 2;
        }
        sequenceLen = startLength;
        score = 0;
        markTime();
        trainPhase = 0;
        nextPhase = -1;
        setState((byte) 11);
    }

    /**
     * Training tick: advances the current phase, expires zone flashes and runs the one-second
     * countdown.
     */
    private void updateTraining() {
        switch (trainPhase) {
            case 0:
                if (leftSoftKeyPressed() && leftHint != 0) {
                    setState((byte) 21);
                }
                // Confirm starts drill 1, which shows one sequence zone per second.
                if (confirmPressed()) {
                    trainPhase = 2;
                    secondDrillStarted = false;
                    markTime();
                    setHints(0, 32);
                }
                break;
            case 1:
                // Confirm starts drill 2 with a 30 s clock.
                if (confirmPressed()) {
                    trainPhase = 3;
                    secondsLeft = 30;
                    secondDrillStarted = true;
                    markTime();
                    setHints(0, 32);
                }
                break;
            case 2:
                // registerHit calls markTime, so zones appear one per second until sequenceLen
                // have been shown; the player then repeats them in phase 4.
                if (System.currentTimeMillis() - lastInputTime > 1000L) {
                    if (sequenceStep == sequenceLen) {
                        sequenceCheck = 0;
                        trainPhase = 4;
                    } else {
                        registerHit(sequence[sequenceStep], true);
                        sequenceStep++;
                    }
                }
                if (rightSoftKeyPressed()) {
                    setState((byte) 22);
                }
                break;
            case 3:
                // Reaction drill: each second a random zone lights up, and the player scores by
                // punching it while it is lit.
                if (System.currentTimeMillis() - lastInputTime > 1000L) {
                    int zone = MathUtil.random(punchZones.length);
                    registerHit(zone, true);
                    // Set after registerHit so this zone keeps 1000 ms plus a random extra instead
                    // of its previous duration.
                    flashDuration[zone] = 1000 + MathUtil.random(2000);
                }
                updatePunches();
                break;
            case 4:
                updatePunches();
                break;
            case 5:
                if (confirmPressed()) {
                    setState((byte) 12);
                }
                break;
            case 6:
                // After a failed sequence, on confirm or after 3 s, stat 1 rises by sequenceLen -
                // 2, at most 15: failing at length 9 gives 7. The drill 2 intro follows.
                if (confirmPressed() || System.currentTimeMillis() - lastInputTime > 3000L) {
                    if (sequenceLen > 15) {
                        adjustStat((byte) 1, 15);
                    } else {
                        adjustStat((byte) 1, sequenceLen - 2);
                    }
                    sequenceStep = 0;
                    score = 0;
                    trainPhase = 1;
                    setHints(0, 6);
                    markTime();
                }
                break;
            case 7:
                if ((confirmPressed() || System.currentTimeMillis() - lastInputTime > 3000L) && secondDrillStarted) {
                    // The reaction reward raises stat 2 by score / 5, at most 15; for example, 60
                    // points give 12. secondDrillStarted limits this to drill 2.
                    if (score != 0) {
                        score /= 5;
                    }
                    if (score > 15) {
                        score = 15;
                    }
                    adjustStat((byte) 2, score);
                    score = 0;
                    setState((byte) 12);
                }
                break;
            default:
                break;
        }
        // Flashes expire on their own timers, whatever the phase.
        for (int zone = 0; zone < flashState.length; zone++) {
            if (System.currentTimeMillis() - flashTime[zone] > flashDuration[zone]) {
                flashState[zone] = 0;
            }
        }
        // The clock ticks only in phases 2 to 6; reaching 0 ends the drill only in phase 3, which
        // moves to phase 7.
        if (System.currentTimeMillis() - lastTickTime > 1000L && trainPhase != 0 && trainPhase != 1 && trainPhase != 7) {
            if (secondsLeft > 0) {
                secondsLeft--;
                lastTickTime = System.currentTimeMillis();
            } else if (trainPhase == 3) {
                trainPhase = 7;
                markTime();
            }
        }
        // Clearing lastKey here means a held key throws only one punch.
        lastKey = 0;
    }

    // Changes one of the player's stats, kept within 10..100
    private static void adjustStat(byte stat, int amount) {
        // Row 0 of Fighter.stats is the player's: 95 + 15 gives 100, and 12 - 7 gives 10.
        Fighter.stats[0][stat] += amount;
        if (Fighter.stats[0][stat] > 100) {
            Fighter.stats[0][stat] = 100;
        }
        if (Fighter.stats[0][stat] < 10) {
            Fighter.stats[0][stat] = 10;
        }
    }

    /**
     * Turns key presses into glove punches and moves both gloves one step each tick.
     */
    private void updatePunches() {
        int zone = -1;
        // Keys 1, 2, 3, 4, 6, 7, 0 and 9 (keyCodes 0, 4, 2, 6, 8, 9, 7 and 11) pick zones 0 to 7.
        if (lastKey == keyCodes[0]) {
            zone = 0;
        } else if (lastKey == keyCodes[4]) {
            zone = 1;
        } else if (lastKey == keyCodes[2]) {
            zone = 2;
        } else if (lastKey == keyCodes[6]) {
            zone = 3;
        } else if (lastKey == keyCodes[8]) {
            zone = 4;
        } else if (lastKey == keyCodes[9]) {
            zone = 5;
        } else if (lastKey == keyCodes[7]) {
            zone = 6;
        } else if (lastKey == keyCodes[11]) {
            zone = 7;
        }
        if (rightSoftKeyPressed()) {
            setState((byte) 22);
        }
        // No new punch starts while a phase change is queued. Zones 0, 3, 5 and 6 belong to the
        // left glove, zones 1, 2, 4 and 7 to the right, and a busy glove ignores the key.
        if (zone != -1 && nextPhase == -1) {
            switch (zone) {
                case 0:
                case 3:
                case 5:
                case 6:
                    if (this.leftPunchIdx == -1) {
                        this.leftPunchIdx = zone;
                        this.leftPunchStage = 0;
                        this.leftPunchFrames = 1;
                        int glove = punchZones[this.leftPunchIdx][4];
                        this.leftGlove.x = gloveZones[glove][2];
                        this.leftGlove.y = gloveZones[glove][3];
                    }
                    break;
                case 1:
                case 2:
                case 4:
                case 7:
                    if (this.rightPunchIdx == -1) {
                        this.rightPunchIdx = zone;
                        this.rightPunchStage = 0;
                        this.rightPunchFrames = 1;
                        int glove = punchZones[this.rightPunchIdx][4];
                        this.rightGlove.x = gloveZones[glove][2];
                        this.rightGlove.y = gloveZones[glove][3];
                    }
                    break;
                default:
                    break;
            }
        }
        if (this.leftPunchIdx != -1) {
            // Stage 0 flies to the zone and scores the hit on arrival; stage 1 flies back, snaps
            // onto the rest point and frees the glove. Speed is 3 px times frames, so 3, 6, 9, 12,
            // then 15 px per tick.
            if (this.leftPunchStage == 0) {
                if (moveGlove(new Point(punchZones[this.leftPunchIdx][0], punchZones[this.leftPunchIdx][1]), this.leftGlove, this.leftPunchFrames)) {
                    this.leftPunchStage = 1;
                    registerHit(this.leftPunchIdx, false);
                }
            } else if (this.leftPunchStage == 1) {
                int glove = punchZones[this.leftPunchIdx][4];
                if (moveGlove(new Point(gloveZones[glove][2], gloveZones[glove][3]), this.leftGlove, this.leftPunchFrames)) {
                    this.leftPunchIdx = -1;
                    this.leftGlove.x = gloveZones[glove][2];
                    this.leftGlove.y = gloveZones[glove][3];
                }
            }
            if (this.leftPunchFrames < 5) {
                this.leftPunchFrames++;
            }
        }
        if (this.rightPunchIdx != -1) {
            if (this.rightPunchStage == 0) {
                if (moveGlove(new Point(punchZones[this.rightPunchIdx][0], punchZones[this.rightPunchIdx][1]), this.rightGlove, this.rightPunchFrames)) {
                    this.rightPunchStage = 1;
                    registerHit(this.rightPunchIdx, false);
                }
            } else if (this.rightPunchStage == 1) {
                int glove = punchZones[this.rightPunchIdx][4];
                if (moveGlove(new Point(gloveZones[glove][2], gloveZones[glove][3]), this.rightGlove, this.rightPunchFrames)) {
                    this.rightPunchIdx = -1;
                    this.rightGlove.x = gloveZones[glove][2];
                    this.rightGlove.y = gloveZones[glove][3];
                }
            }
            if (this.rightPunchFrames < 5) {
                this.rightPunchFrames++;
            }
        }
        // A queued phase starts only when both gloves are back and 1 s has passed since
        // lastTickTime.
        if (nextPhase != -1 && this.rightPunchIdx == -1 && this.leftPunchIdx == -1 && System.currentTimeMillis() - lastTickTime > 1000L) {
            trainPhase = nextPhase;
            nextPhase = -1;
        }
    }

    /**
     * Scores a zone event; shownByGame tells the game's own flashes from the player's punches,
     * which matters only in phase 3.
     */
    private void registerHit(int zone, boolean shownByGame) {
        // Phase 4: a punch must match the next sequence zone. A right one adds 5; completing the
        // sequence lengthens it by one, adds 5 times the new length and replays it (phase 2). A
        // wrong one loses 5 times the length, floored at 0, and fails the drill (phase 6).
        // Finishing a sequence of 4 gives 4 * 5 + 25 = 45 points.
        if (trainPhase == 4) {
            if (sequence[sequenceCheck] == zone) {
                sequenceCheck++;
                score += 5;
                if (sequenceCheck == sequenceLen) {
                    sequenceLen++;
                    if (sequenceLen == sequence.length) {
                        nextPhase = 5;
                    } else {
                        score += 5 * sequenceLen;
                        sequenceStep = 0;
                        nextPhase = 2;
                    }
                }
                flashState[zone] = 2;
            } else {
                score -= 5 * sequenceLen;
                if (score < 0) {
                    score = 0;
                }
                nextPhase = 6;
                flashState[zone] = 3;
            }
            flashTime[zone] = System.currentTimeMillis();
            markTime();
        }
        if (trainPhase == 2) {
            flashState[zone] = 1;
            flashTime[zone] = System.currentTimeMillis();
            markTime();
        }
        // Phase 3: a game flash lights the zone. A punch on a lit zone scores 5 and marks it hit;
        // on a dark zone it costs 5, floored at 0; a zone already marked hit or missed ignores
        // punches until its flash expires.
        if (trainPhase == 3) {
            if (shownByGame) {
                flashState[zone] = 1;
                flashTime[zone] = System.currentTimeMillis();
                markTime();
                return;
            }
            if (flashState[zone] == 1) {
                flashState[zone] = 2;
                flashTime[zone] = System.currentTimeMillis();
                score += 5;
                return;
            }
            if (flashState[zone] == 0) {
                score -= 5;
                if (score < 0) {
                    score = 0;
                }
                flashState[zone] = 3;
                flashTime[zone] = System.currentTimeMillis();
            }
        }
    }

    // Steps the glove towards the target; true once it is within 10 pixels on both axes
    private static boolean moveGlove(Point target, Point glove, int speed) {
        // The heading points from the target to the glove, so subtracting the polar step moves the
        // glove towards the target.
        int heading = MathUtil.direction(glove.x - target.x, glove.y - target.y);
        Point delta = MathUtil.polar(heading, 3 * speed).toPixels();
        glove.x -= delta.x;
        glove.y -= delta.y;
        int gapX = MathUtil.abs(glove.x - target.x);
        int gapY = MathUtil.abs(glove.y - target.y);
        return gapX <= 10 && gapY <= 10;
    }

    /**
     * Draws the bag, the lit zones, the gloves and the phase text; everything is shifted 29 px
     * right, the bag's x position.
     */
    private void paintTraining(Graphics g) {
        fillBackground(g, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (punchbagImage != null) {
            g.drawImage(punchbagImage, 29, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            try {
                punchbagImage = ResourceLoader.loadImage("punchbag.png");
            } catch (Exception e) {
            }
        }
        // Each lit zone shows row flashState - 1 of the hit-mark sheet, 25 px per row, clipped to
        // the zone; without the sheet a filled oval in a colour chosen by state is drawn instead.
        for (int zone = 0; zone < punchZones.length; zone++) {
            if (flashState[zone] != 0) {
                g.setClip(punchZones[zone][0] + 29, punchZones[zone][1], punchZones[zone][2], 25);
                int frame = flashState[zone] - 1;
                if (hitMarkImage != null) {
                    g.drawImage(hitMarkImage, punchZones[zone][0] - punchZones[zone][3] + 29, punchZones[zone][1] - frame * 25, Graphics.TOP | Graphics.LEFT);
                } else {
                    switch (frame) {
                        case 0:
                            g.setColor(16237824);
                            break;
                        case 1:
                            g.setColor(8713984);
                            break;
                        case 2:
                            g.setColor(5112082);
                            break;
                        default:
                            break;
                    }
                    g.fillArc(punchZones[zone][0] + 29, punchZones[zone][1], punchZones[zone][2], 25, 0, 360);
                }
            }
        }
        switch (trainPhase) {
            case 0:
                activeFont.drawCentered(g, centerX, 10, ResourceLoader.format(strings[52], "1"));
                smallFont.drawWrapped(g, centerX, 10 + activeFont.lineHeight + activeFont.lineHeight / 2, strings[50], screenWidth + 30, true);
                break;
            case 1:
                activeFont.drawCentered(g, centerX, 10, ResourceLoader.format(strings[52], "2"));
                smallFont.drawWrapped(g, centerX, 10 + activeFont.lineHeight + activeFont.lineHeight / 2, strings[51], screenWidth + 30, true);
                break;
            case 3:
            case 4:
                // Gloves show only in the two punching phases; the left glove is drawn 60 px
                // further left, 40 px for zone 6.
                if (glovesImage != null) {
                    if (this.leftPunchIdx != -1) {
                        int glove = punchZones[this.leftPunchIdx][4];
                        int offsetX = -60;
                        if (this.leftPunchIdx == 6) {
                            offsetX = -40;
                        }
                        g.setClip(this.leftGlove.x + offsetX + 29, this.leftGlove.y, gloveZones[glove][1], 81);
                        g.drawImage(glovesImage, this.leftGlove.x + offsetX - gloveZones[glove][0] + 29, this.leftGlove.y, Graphics.TOP | Graphics.LEFT);
                    }
                    if (this.rightPunchIdx != -1) {
                        int glove = punchZones[this.rightPunchIdx][4];
                        g.setClip(this.rightGlove.x + 29, this.rightGlove.y, gloveZones[glove][1], 81);
                        g.drawImage(glovesImage, this.rightGlove.x - gloveZones[glove][0] + 29, this.rightGlove.y, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    try {
                        glovesImage = ResourceLoader.loadImage("punchbag_gloves.png");
                    } catch (Exception e) {
                        playSound(4);
                        glovesImage = null;
                    }
                }
                // The reaction drill shows its label and the seconds left at the top right.
                if (trainPhase == 3) {
                    smallFont.drawText(g, screenWidth - smallFont.textWidth(strings[56]), 1, strings[56]);
                    activeFont.drawText(g, screenWidth - activeFont.textWidth(secondsLeft + ""), smallFont.lineHeight + 2, "" + secondsLeft);
                }
                break;
            case 5:
                activeFont.drawWrapped(g, centerX, centerY - activeFont.lineHeight, strings[53], screenWidth + 20, true);
                break;
            case 6:
                activeFont.drawWrapped(g, centerX, centerY - activeFont.lineHeight, strings[54], screenWidth + 20, true);
                break;
            case 7:
                activeFont.drawWrapped(g, centerX, centerY - activeFont.lineHeight, strings[55], screenWidth + 20, true);
                break;
            default:
                break;
        }
        paintFooter(g);
    }

    /**
     * Draws the screen for the current state, then the loading overlay when it is on, and clears
     * repaintPending so run may request the next paint.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                // Splash: background colour and frame both follow titleFrame.
                fillBackground(g, fadeColors[titleFrame]);
                g.drawImage(titleFrames[titleFrame], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 1: {
                // Intro: cornerImages[1] rises from slideY below its place while cornerImages[0]
                // drops from slideX above, both settling at baseY when the slides reach 0.
                fillBackground(g, 0xFFFFFF);
                int baseY = screenHeight - cornerImages[1].getHeight() - 10;
                g.drawImage(titleFrames[2], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(cornerImages[1], 0, baseY + slideY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(cornerImages[0], punchOffset[0], baseY + punchOffset[1] - slideX, Graphics.TOP | Graphics.LEFT);
                paintFooter(g);
                break;
            }
            case 2:
                fillBackground(g, 0);
                paintBackground(g);
                paintRing(g, true);
                paintRing(g, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                paintBackdropLayers(g);
                paintMenu(g, mainMenuLabels, 55);
                break;
            case 3:
                fillBackground(g, 0);
                paintBackground(g);
                paintRing(g, true);
                paintRing(g, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                paintBackdropLayers(g);
                paintMenu(g, settingsLabels, 55);
                break;
            case 4: {
                // Fighter select over titleFrames[2], reloaded here if releaseImages dropped it;
                // the frame that reloads it shows only the colour fill.
                fillBackground(g, 255);
                if (titleFrames[2] != null) {
                    g.drawImage(titleFrames[2], 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    try {
                        titleFrames[2] = ResourceLoader.loadImage("s2.png");
                    } catch (Exception e) {
                    }
                }
                g.setColor(0xFFFFFF);
                // Portraits laid out on a circle that turns with the cursor
                for (int slot = 1; slot < Fighter.names.length; slot++) {
                    // The selected fighter sits at 90 and every other slot 40 further round: with
                    // cursor 3, slot 3 is at 90 and slot 4 at 50. The centre is added shifted left
                    // by 8, in the same scale as polar's output, before toPixels.
                    Point pos = MathUtil.polar((slot - 1) * -40 + 90 - (cursor - 1) * -40 + menuSlide << 8, 43);
                    pos.x += centerX << 8;
                    pos.y += centerY - 10 << 8;
                    Point screenPos = pos.toPixels();
                    int left = screenPos.x - 11;
                    int top = screenPos.y - 11;
                    g.setClip(left, top, 23, 23);
                    if (portraitSheet != null) {
                        if (Fighter.locked[slot]) {
                            g.drawImage(portraitSheet, left - slot * 23, top, Graphics.TOP | Graphics.LEFT);
                            if (slot == cursor && blinkOn) {
                                smallFont.drawText(g, left + 11 - smallFont.textWidth(strings[59]) / 2, top + 23 - smallFont.lineHeight, strings[59]);
                            }
                        } else {
                            g.drawImage(portraitSheet, left - slot * 23, top, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        try {
                            portraitSheet = ResourceLoader.loadImage("portraits.png");
                        } catch (Exception e) {
                        }
                    }
                }
                // Stats of the selected fighter, with the name near the bottom.
                paintStatBars(g, 40, 25, cursor, true, true, -1);
                activeFont.drawCentered(g, centerX, screenHeight - 10 - activeFont.lineHeight - 1, Fighter.names[cursor]);
                paintFooter(g);
                break;
            }
            case 5: {
                fillBackground(g, 0xFFFFFF);
                if (titleFrames[2] != null) {
                    g.drawImage(titleFrames[2], 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    try {
                        titleFrames[2] = ResourceLoader.loadImage("s2.png");
                    } catch (Exception e) {
                    }
                }
                // Ladder column at the right edge: slot s is drawn 28 px above slot s - 1, and the
                // column is shifted down by cursor * 28 + menuSlide, so the highlight box, which
                // subtracts that shift, stays at screenHeight - 59 while the column scrolls under
                // it.
                int columnX = screenWidth - 23 - 10;
                int baseY = screenHeight - 46 - 11 + (cursor * 28 + menuSlide);
                g.setColor(16768514);
                g.fillRect(columnX - 2, baseY - 2 - (cursor * 28 + menuSlide), 27, 27);
                // Rank is 10 minus the slot, so slot 9 is rank 1. nextRank belongs to the slot
                // just above the player, whose lock label is hidden because that fighter can be
                // picked.
                int playerRank = 0;
                for (int slot = 0; slot < Fighter.roster.length; slot++) {
                    if (Fighter.roster[slot] == 0) {
                        playerRank = 10 - slot;
                        break;
                    }
                }
                int nextRank = playerRank - 1;
                if (portraitSheet != null) {
                    for (int slot = 0; slot < Fighter.roster.length; slot++) {
                        int fighter = Fighter.roster[slot];
                        g.setClip(columnX, baseY - slot * 28, 23, 23);
                        if (Fighter.locked[fighter] && nextRank != 10 - slot) {
                            g.drawImage(portraitSheet, columnX - fighter * 23, baseY - slot * 28, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawImage(portraitSheet, columnX - fighter * 23, baseY - slot * 28, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else {
                    try {
                        portraitSheet = ResourceLoader.loadImage("portraits.png");
                    } catch (Exception e) {
                    }
                }
                if (blinkOn && Fighter.locked[Fighter.roster[cursor]] && nextRank != 10 - cursor) {
                    smallFont.shadowMode = -1;
                    smallFont.drawText(g, columnX + 11 - smallFont.textWidth(strings[59]) / 2, baseY - cursor * 28 + 23 - smallFont.lineHeight, strings[59]);
                    smallFont.shadowMode = 0;
                }
                paintStatBars(g, 10, 55, Fighter.roster[cursor], true, true, -1);
                activeFont.drawText(g, 17, 55 - activeFont.lineHeight, Fighter.names[Fighter.roster[cursor]]);
                // The rank line reads 10 - cursor, so the top slot 9 shows 1.
                activeFont.drawText(g, 17, 0x6B, ResourceLoader.format(strings[60], "" + (10 - cursor)));
                paintFooter(g);
                break;
            }
            case 6: {
                fillBackground(g, 255);
                // Train-or-fight screen: both portraits and names at the top, two icons from the
                // 25-pixel frames of the icon sheet with the selected one framed while blinkOn,
                // and both stat sets back to back at centerX.
                if (backdrops != null) {
                    g.drawImage(backdrops[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (portraitSheet != null) {
                    g.setClip(10, 3, 23, 23);
                    g.drawImage(portraitSheet, 10, 3, Graphics.TOP | Graphics.LEFT);
                    activeFont.drawCentered(g, centerX, 3, Fighter.names[0]);
                    activeFont.drawCentered(g, centerX, 3 + activeFont.lineHeight, strings[37]);
                    activeFont.drawCentered(g, centerX, 3 + activeFont.lineHeight * 2, Fighter.names[this.opponent.rosterIndex]);
                    int rightX = screenWidth - 10 - 23;
                    g.setClip(rightX, 3, 23, 23);
                    g.drawImage(portraitSheet, rightX - this.opponent.rosterIndex * 23, 3, Graphics.TOP | Graphics.LEFT);
                } else {
                    try {
                        portraitSheet = ResourceLoader.loadImage("portraits.png");
                    } catch (Exception e) {
                    }
                }
                if (iconsImage != null) {
                    if (cursor == 0 && blinkOn) {
                        g.setClip(25, 77, 25, 33);
                        g.drawImage(iconsImage, 25, 77, Graphics.TOP | Graphics.LEFT);
                        g.setColor(16777215);
                        g.drawRect(25, 77, 24, 32);
                    } else {
                        g.setClip(25, 77, 25, 33);
                        g.drawImage(iconsImage, 25, 77, Graphics.TOP | Graphics.LEFT);
                    }
                    if (cursor == 1 && blinkOn) {
                        g.setClip(screenWidth - 25 - 25, 77, 25, 33);
                        g.drawImage(iconsImage, screenWidth - 25 - 25 - 25, 77, Graphics.TOP | Graphics.LEFT);
                        g.setColor(16777215);
                        g.drawRect(screenWidth - 25 - 25, 77, 24, 32);
                    } else {
                        g.setClip(screenWidth - 25 - 25, 77, 25, 33);
                        g.drawImage(iconsImage, screenWidth - 25 - 25 - 25, 77, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    try {
                        iconsImage = ResourceLoader.loadImage("icons_training.png");
                    } catch (Exception e) {
                    }
                }
                if (cursor == 0) {
                    smallFont.drawText(g, 37 - smallFont.textWidth(strings[27]) / 2 - 4, 112, strings[27]);
                }
                if (cursor == 1) {
                    smallFont.drawText(g, screenWidth - 25 - 25 + 12 - smallFont.textWidth(strings[28]) / 2 + 5, 112, strings[28]);
                }
                paintStatBars(g, centerX, 25, 0, false, true, -1);
                paintStatBars(g, centerX, 25, this.opponent.rosterIndex, true, false, -1);
                paintFooter(g);
                break;
            }
            case 8:
            case 10:
            case 25:
                fillBackground(g, 0);
                paintRoundScreen(g);
                paintFooter(g);
                break;
            case 9:
                fillBackground(g, 0);
                paintFight(g);
                paintFooter(g);
                break;
            case 11:
                paintTraining(g);
                break;
            case 12:
                fillBackground(g, 0);
                paintBackground(g);
                paintRing(g, true);
                paintRing(g, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                activeFont.drawCentered(g, centerX, 20, strings[38]);
                smallFont.shadowMode = -1;
                smallFont.drawWrapped(g, centerX, 20 + activeFont.lineHeight + 5, strings[47], screenWidth + 50, true);
                smallFont.shadowMode = 0;
                paintFooter(g);
                break;
            case 13:
            case 30: {
                // Stat screens: three icons 42 px apart use sheet frames 2 to 4, and the selected
                // stat's bar is highlighted while blinkOn, which in state 30 stays on as long as
                // the stat is rising.
                fillBackground(g, 255);
                if (backdrops != null) {
                    g.drawImage(backdrops[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                int[] statLabels = {43, 41, 42};
                if (iconsImage != null) {
                    for (int icon = 0; icon < 3; icon++) {
                        g.setClip(9 + icon * 42, 77, 25, 33);
                        if (cursor == icon && blinkOn) {
                            g.drawImage(iconsImage, 9 + icon * 42 - (icon + 2) * 25, 77, Graphics.TOP | Graphics.LEFT);
                            g.setColor(16777215);
                            g.drawRect(9 + icon * 42, 77, 24, 32);
                        } else {
                            g.drawImage(iconsImage, 9 + icon * 42 - (icon + 2) * 25, 77, Graphics.TOP | Graphics.LEFT);
                        }
                        if (cursor == icon) {
                            smallFont.shadowMode = -1;
                            smallFont.drawText(g, centerX - smallFont.textWidth(strings[statLabels[icon]]) / 2, 112, strings[statLabels[icon]]);
                            smallFont.shadowMode = 0;
                        }
                    }
                } else {
                    try {
                        iconsImage = ResourceLoader.loadImage("icons_training.png");
                    } catch (Exception e) {
                    }
                }
                if (blinkOn) {
                    paintStatBars(g, centerX, 0, 0, true, true, cursor);
                } else {
                    paintStatBars(g, centerX, 0, 0, true, true, -1);
                }
                g.setClip(18, 14, 23, 23);
                if (portraitSheet != null) {
                    g.drawImage(portraitSheet, 18, 14, Graphics.TOP | Graphics.LEFT);
                } else {
                    try {
                        portraitSheet = ResourceLoader.loadImage("portraits.png");
                    } catch (Exception e) {
                    }
                }
                activeFont.drawText(g, 29 - activeFont.textWidth(Fighter.names[0]) / 2, 39, Fighter.names[0]);
                if (state == 13) {
                    activeFont.drawWrapped(g, centerX, 50, strings[49], screenWidth + 20, true);
                }
                paintFooter(g);
                break;
            }
            case 15:
                fillBackground(g, 0);
                paintBackground(g);
                paintRing(g, true);
                paintRing(g, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                if (titleLogo != null) {
                    g.drawImage(titleLogo, (screenWidth - titleLogo.getWidth()) / 2, 5, Graphics.TOP | Graphics.LEFT);
                    smallFont.drawWrapped(g, centerX, 5 + titleLogo.getHeight() + smallFont.lineHeight, strings[69], screenWidth + 30, true);
                } else {
                    smallFont.drawWrapped(g, centerX, 45, strings[69], screenWidth + 30, true);
                }
                paintFooter(g);
                break;
            case 16:
            case 34:
                fillBackground(g, 255);
                if (backdrops != null) {
                    g.drawImage(backdrops[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                // The question depends on its source: quitting a bout (from 20), resetting
                // progress (34), or leaving the game.
                if (prevState == 20) {
                    activeFont.drawCentered(g, centerX, 80, strings[29]);
                } else if (state == 34) {
                    activeFont.drawCentered(g, centerX, 80, strings[18]);
                } else {
                    activeFont.drawCentered(g, centerX, 80, strings[33]);
                }
                activeFont.drawCentered(g, centerX, 80 + activeFont.lineHeight, strings[7]);
                paintFooter(g);
                break;
            case 17:
                fillBackground(g, 0xFFFFFF);
                if (titleFrames[2] != null) {
                    g.drawImage(titleFrames[2], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 18: {
                fillBackground(g, 255);
                smallFont.shadowMode = -1;
                String pageLabel = "";
                // The page label gets '<' only when an earlier page exists and '>' only when a
                // later one exists.
                if (cursor != 0) {
                    pageLabel = pageLabel + "< ";
                }
                pageLabel = pageLabel + ResourceLoader.format(strings[109], cursor + 1, itemCount);
                if (cursor != itemCount - 1) {
                    pageLabel = pageLabel + " >";
                }
                activeFont.drawCentered(g, centerX, 1, strings[23]);
                int lineY = 1 + (activeFont.lineHeight + 2);
                smallFont.drawCentered(g, centerX, lineY, pageLabel);
                lineY += (smallFont.lineHeight + 2);
                smallFont.drawWrapped(g, centerX, lineY, strings[110 + cursor], screenWidth + 68, true);
                paintFooter(g);
                smallFont.shadowMode = 0;
                break;
            }
            case 19: {
                fillBackground(g, 0);
                paintBackground(g);
                paintRing(g, true);
                paintRing(g, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                // Page cursor holds strings 72 + 4 * cursor onward; the first two strings move
                // left by slideX and the last two right.
                int pageStart = cursor * 4;
                paintBackdropLayers(g);
                activeFont.drawCentered(g, centerX, 50, strings[24]);
                int lineY = 50 + (activeFont.lineHeight + 10);
                lineY = activeFont.drawWrapped(g, centerX - slideX, lineY, strings[72 + pageStart], screenWidth + 20, true);
                lineY = smallFont.drawWrapped(g, centerX - slideX, lineY + 5, strings[72 + pageStart + 1], screenWidth + 20, true);
                lineY = smallFont.drawWrapped(g, centerX + slideX, lineY + 5, strings[72 + pageStart + 2], screenWidth + 20, true);
                smallFont.drawWrapped(g, centerX + slideX, lineY + 5, strings[72 + pageStart + 3], screenWidth + 20, true);
                paintFooter(g);
                break;
            }
            case 20:
                fillBackground(g, 255);
                if (backdrops != null) {
                    g.drawImage(backdrops[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                paintMenu(g, pauseMenuLabels, 60);
                break;
            case 21:
                fillBackground(g, 0);
                paintBackground(g);
                paintRing(g, true);
                paintRing(g, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                activeFont.drawCentered(g, centerX, 20, strings[39]);
                smallFont.shadowMode = -1;
                smallFont.drawWrapped(g, centerX, 20 + activeFont.lineHeight + 5, strings[48], screenWidth + 50, true);
                smallFont.shadowMode = 0;
                paintFooter(g);
                break;
            case 22:
                fillBackground(g, 255);
                if (backdrops != null) {
                    g.drawImage(backdrops[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                paintMenu(g, optionsMenuLabels, 60);
                paintFooter(g);
                break;
            case 23:
            case 24:
                fillBackground(g, 0);
                paintFight(g);
                // Past 10 the two KO image halves slide in from both sides. koSlide starts at
                // centerX and shrinks by centerX / 5 each frame.
                if (countValue > 10) {
                    if (koImage != null) {
                        int koX = centerX - 16;
                        int koY = centerY - 16;
                        g.setClip(koX - 16 - koSlide, koY, 32, 32);
                        g.drawImage(koImage, koX - 16 - koSlide, koY, Graphics.TOP | Graphics.LEFT);
                        g.setClip(koX + 16 + koSlide, koY, 32, 32);
                        g.drawImage(koImage, koX + 16 - 32 + koSlide, koY, Graphics.TOP | Graphics.LEFT);
                        // With centerX 60 the halves move 12 px per frame: 60, 48, 36, 24, 12,
                        // then 0.
                        if (koSlide > 0) {
                            koSlide -= centerX / 5;
                        } else {
                            koSlide = 0;
                        }
                    }
                } else {
                    activeFont.drawCentered(g, centerX, centerY, "" + countValue);
                }
                paintFooter(g);
                break;
            case 26: {
                fillBackground(g, 0);
                paintBackground(g);
                paintRing(g, true);
                paintRing(g, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                int portraitX = centerX - 11;
                // Each notice stacks title, portrait and text, each placed from the bottom
                // returned by the call before it.
                int titleBottom = activeFont.drawWrapped(g, centerX, 15 - activeFont.lineHeight - 2, strings[53], screenWidth, true);
                g.setClip(portraitX, titleBottom + 2, 23, 23);
                if (portraitSheet != null) {
                    g.drawImage(portraitSheet, portraitX - this.opponent.rosterIndex * 23, titleBottom + 2, Graphics.TOP | Graphics.LEFT);
                } else {
                    try {
                        portraitSheet = ResourceLoader.loadImage("portraits.png");
                    } catch (Exception e) {
                    }
                }
                int textBottom = activeFont.drawWrapped(g, centerX, titleBottom + 23 + 2, strings[61], screenWidth, true);
                smallFont.drawWrapped(g, centerX, textBottom + 2, ResourceLoader.format(strings[62], Fighter.names[this.opponent.rosterIndex]), screenWidth, true);
                paintFooter(g);
                break;
            }
            case 28: {
                fillBackground(g, 0);
                paintBackground(g);
                paintRing(g, true);
                paintRing(g, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                int portraitX = centerX - 11;
                int titleBottom = activeFont.drawWrapped(g, centerX, 15 - activeFont.lineHeight - 2, strings[63], screenWidth, true);
                g.setClip(portraitX, titleBottom + 2, 23, 23);
                if (portraitSheet != null) {
                    g.drawImage(portraitSheet, portraitX - chosenFighter * 23, titleBottom + 2, Graphics.TOP | Graphics.LEFT);
                } else {
                    try {
                        portraitSheet = ResourceLoader.loadImage("portraits.png");
                    } catch (Exception e) {
                    }
                }
                int nameBottom = activeFont.drawCentered(g, centerX, titleBottom + 23 + 2, Fighter.names[chosenFighter]);
                smallFont.drawWrapped(g, centerX, nameBottom + 2, ResourceLoader.format(strings[64], Fighter.names[chosenFighter]), screenWidth + 30, true);
                paintFooter(g);
                break;
            }
            case 31: {
                fillBackground(g, 0);
                paintBackground(g);
                paintRing(g, true);
                paintRing(g, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                int portraitX = centerX - 11;
                int titleBottom = activeFont.drawWrapped(g, centerX, 15 - activeFont.lineHeight - 2, strings[68], screenWidth, true);
                g.setClip(portraitX, titleBottom + 2, 23, 23);
                if (portraitSheet != null) {
                    g.drawImage(portraitSheet, portraitX, titleBottom + 2, Graphics.TOP | Graphics.LEFT);
                } else {
                    try {
                        portraitSheet = ResourceLoader.loadImage("portraits.png");
                    } catch (Exception e) {
                    }
                }
                int textBottom = activeFont.drawWrapped(g, centerX, titleBottom + 23 + 4, strings[53], screenWidth, true);
                smallFont.drawWrapped(g, centerX, textBottom + 2, strings[70], screenWidth + 24, true);
                paintFooter(g);
                break;
            }
            case 32: {
                fillBackground(g, 255);
                smallFont.shadowMode = -1;
                // This text is drawn one pixel tighter per line; lineHeight is restored afterwards
                // because smallFont is shared.
                smallFont.lineHeight--;
                int textBottom = smallFont.drawWrapped(g, centerX, 1, strings[108], screenWidth + 68, true);
                smallFont.drawWrapped(g, centerX, textBottom + 1, strings[120], screenWidth, true);
                smallFont.shadowMode = 0;
                smallFont.lineHeight++;
                paintFooter(g);
                break;
            }
            case 33:
                fillBackground(g, 255);
                if (backdrops != null) {
                    g.drawImage(backdrops[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                // The blinking resume text uses the device's default font, not the bitmap fonts.
                if (blinkOn) {
                    g.setColor(16777215);
                    Font defaultFont = Font.getDefaultFont();
                    g.drawString(strings[31], centerX - defaultFont.stringWidth(strings[31]) / 2, centerY, Graphics.TOP | Graphics.LEFT);
                }
                paintFooter(g);
                break;
            case 35:
                fillBackground(g, 0);
                paintBackground(g);
                paintRing(g, true);
                paintRing(g, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                paintBackdropLayers(g);
                paintMenu(g, soundMenuLabels, 55);
                break;
            default:
                break;
        }
        // The overlay box fits strings[57] with a 2 px margin, just below the screen centre.
        if (overlayOn) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            int halfWidth = smallFont.textWidth(strings[57]) / 2;
            g.fillRect(centerX - halfWidth - 2, centerY + 8 - 1, halfWidth * 2 + 6, smallFont.lineHeight + 2);
            smallFont.drawText(g, centerX - halfWidth, centerY + 8, strings[57]);
        }
        repaintPending = false;
    }

    /**
     * Draws the two layered images at the top of menu screens, reloading either one if it was
     * freed.
     */
    private static void paintBackdropLayers(Graphics g) {
        if (cornerImages[1] != null) {
            g.drawImage(cornerImages[1], 0, 6, Graphics.TOP | Graphics.LEFT);
        } else {
            try {
                cornerImages[1] = ResourceLoader.loadImage("t1.png");
            } catch (Exception e) {
            }
        }
        if (cornerImages[0] != null) {
            g.drawImage(cornerImages[0], punchOffset[0], 6 + punchOffset[1], Graphics.TOP | Graphics.LEFT);
        } else {
            try {
                cornerImages[0] = ResourceLoader.loadImage("t0.png");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws three stat rows 15 px apart, each with a label, an optional icon slice from barImage,
     * and a 40-pixel bar filled to stat * 40 / 100 less the frame, so on the right side stat 50
     * fills 18 px. rightSide places label and bar right of x, otherwise mirrored left; highlight
     * picks the row drawn in highlight colours.
     */
    private void paintStatBars(Graphics g, int x, int y, int fighter, boolean rightSide, boolean showIcons, int highlight) {
        // Icon slices as {width, source x} in barImage.
        int[][] iconSlices = {{11, 0}, {12, 11}, {10, 22}};
        smallFont.shadowMode = -1;
        int[] labels = {44, 45, 46};
        for (int row = 0; row < 3; row++) {
            int rowY = y + row * 15;
            if (rightSide) {
                smallFont.drawText(g, x + 7, rowY + 4, strings[labels[row]]);
            } else {
                smallFont.drawText(g, x - 7 - smallFont.textWidth(strings[labels[row]]), rowY + 4, strings[labels[row]]);
            }
            int barY = rowY + smallFont.lineHeight;
            if (showIcons && barImage != null) {
                g.setClip(x - iconSlices[row][0] / 2, barY, iconSlices[row][0], 13);
                g.drawImage(barImage, x - iconSlices[row][0] / 2 - iconSlices[row][1], barY, Graphics.TOP | Graphics.LEFT);
            }
            int frameColor;
            int fillColor;
            if (highlight == row) {
                frameColor = 16777215;
                fillColor = 16776960;
            } else {
                frameColor = 16623109;
                fillColor = 14100480;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (rightSide) {
                g.setColor(frameColor);
                g.drawRect(x + 7, barY + 4, 40, 6);
                g.setColor(fillColor);
                g.fillRect(x + 1 + 7, barY + 1 + 4, Fighter.stats[fighter][row] * 40 / 100 - 2, 4);
            } else {
                g.setColor(frameColor);
                g.drawRect(x - 7 - 40, barY + 4, 40, 6);
                g.setColor(fillColor);
                int barWidth = Fighter.stats[fighter][row] * 40 / 100;
                g.fillRect(x + 1 - 7 - (barWidth - 2), barY + 1 + 4, barWidth - 2 - 1, 4);
            }
        }
        smallFont.shadowMode = 0;
    }

    /**
     * Draws a text menu with rows 12 px apart from top and a highlight behind the cursor row,
     * sized to that row's text including its on/off or number suffix.
     */
    private void paintMenu(Graphics g, int[] labels, int top) {
        int highlightY = top - 1 + cursor * 12;
        if (menuBackground != null) {
            g.setClip(10, highlightY, 120, 10);
            g.drawImage(menuBackground, 10, highlightY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            int width = activeFont.textWidth(strings[labels[cursor]]);
            int suffix = 0;
            byte value = 0;
            // Suffix rules, repeated below for every row: sound rows add strings[9] when on and
            // strings[8] when off, settings rows 1 and 2 add their number, and -1 marks a number.
            if (state == 35 && cursor == 0) {
                suffix = musicOn == 1 ? 9 : 8;
            } else if (state == 35 && cursor == 1) {
                suffix = sfxOn == 1 ? 9 : 8;
            } else if (state == 3 && cursor == 1) {
                suffix = -1;
                value = roundsOption;
            } else if (state == 3 && cursor == 2) {
                suffix = -1;
                value = roundTimeOption;
            } else if (state == 20 || state == 22) {
                if (cursor == 1) {
                    suffix = musicOn == 1 ? 9 : 8;
                } else if (cursor == 2) {
                    suffix = sfxOn == 1 ? 9 : 8;
                }
            }
            if (suffix == -1) {
                if (value != 0) {
                    width += activeFont.textWidth(" " + value);
                }
            } else if (suffix != 0) {
                width += activeFont.textWidth(" " + strings[suffix]);
            }
            g.fillRect(centerX - width / 2 - 2, highlightY, width + 4, 0x0a);
        }
        for (int item = 0; item < labels.length; item++) {
            int suffix = 0;
            byte value = 0;
            if (state == 35 && item == 0) {
                suffix = musicOn == 1 ? 9 : 8;
            } else if (state == 35 && item == 1) {
                suffix = sfxOn == 1 ? 9 : 8;
            } else if (state == 3 && item == 1) {
                suffix = -1;
                value = roundsOption;
            } else if (state == 3 && item == 2) {
                suffix = -1;
                value = roundTimeOption;
            } else if (state == 20 || state == 22) {
                if (item == 1) {
                    suffix = musicOn == 1 ? 9 : 8;
                } else if (item == 2) {
                    suffix = sfxOn == 1 ? 9 : 8;
                }
            }
            if (suffix == -1) {
                activeFont.drawCentered(g, centerX, top + item * 12, strings[labels[item]] + " " + value);
            } else if (suffix == 0) {
                activeFont.drawCentered(g, centerX, top + item * 12, strings[labels[item]]);
            } else {
                activeFont.drawCentered(g, centerX, top + item * 12, strings[labels[item]] + " " + strings[suffix]);
            }
        }
        paintFooter(g);
    }

    /**
     * Stores the string indexes of the two footer labels.
     */
    private static void setHints(int left, int right) {
        leftHint = left;
        rightHint = right;
    }

    /**
     * Draws the soft-key footer, one small-font line high plus a 1 px margin, under a divider
     * line.
     */
    private void paintFooter(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        int height = smallFont.lineHeight;
        int top = screenHeight - height;
        g.fillRect(0, top - 1, screenWidth, height + 2);
        g.setColor(16777215);
        if (state == 2 && unlocked) {
            g.setColor(0xff0000);
        }
        g.drawLine(0, top - 1, screenWidth, top - 1);
        smallFont.shadowMode = -1;
        smallFont.drawText(g, 1, top, strings[leftHint]);
        smallFont.drawText(g, screenWidth - smallFont.textWidth(strings[rightHint]) - 1, top, strings[rightHint]);
        smallFont.shadowMode = 0;
    }

    /**
     * Fills the whole screen, resetting the clip first since earlier drawing may have narrowed it.
     */
    private static void fillBackground(Graphics g, int color) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Cards refresh the ring only while no result is set.
     */
    private void prepareCard() {
        if (resultCode != 0) {
            return;
        }
        updateCamera();
    }

    /**
     * Starts a round and enters the fight. Round 0 starts a bout: images freed, configureOpponent
     * called with the opponent's roster index minus 1, knockdowns, scores and winner flags
     * cleared, energy 1000. Later rounds give each fighter 700 - 50 * round back, capped at 1000:
     * round index 1 restores 650, index 2 restores 600.
     */
    private void startRound() {
        balance = 0;
        if (round == 0) {
            releaseImages();
            Fighter.configureOpponent(opponent.rosterIndex - 1);
            this.player.knockdowns = 0;
            this.opponent.knockdowns = 0;
            roundScores = new int[2][roundsOption];
            for (int idx = 0; idx < roundsOption; idx++) {
                roundScores[0][idx] = -1;
                roundScores[1][idx] = -1;
            }
            leftWon = false;
            rightWon = false;
            this.player.energy = 0x3e8;
            this.opponent.energy = 0x3e8;
        } else {
            int recovery = 700 - round * 50;
            this.player.energy += recovery;
            this.opponent.energy += recovery;
            if (this.player.energy > 0x3e8) {
                this.player.energy = 0x3e8;
            }
            if (this.opponent.energy > 0x3e8) {
                this.opponent.energy = 0x3e8;
            }
        }
        // Both fighters enter each round with 10 points; endRound deducts from there.
        roundScores[0][round] = 10;
        roundScores[1][round] = 10;
        for (int idx = 0; idx < knockdownLog.length; idx++) {
            knockdownLog[idx] = -1;
        }
        // Fixed start spots, the opponent further up the screen.
        this.player.position.x = 46;
        this.player.position.y = 96;
        this.opponent.position.x = 40;
        this.opponent.position.y = 20;
        // Sparring bouts (started from state 12) always last 90 s, and applySparringResult
        // measures elapsed time from that value.
        if (sparringMode) {
            secondsLeft = 90;
        } else {
            secondsLeft = roundTimeOption;
        }
        // Fixed camera view for the fight.
        angle = 265;
        camera.x = 0x4000;
        camera.y = 0x7800;
        this.player.setState((byte) 2);
        this.opponent.setState((byte) 2);
        this.player.step = 0;
        this.opponent.step = 0;
        updateCamera();
        leftHitFrame = -1;
        rightHitFrame = -1;
        pressTicks = 0;
        keyBits = 0;
        lastKey = 0;
        pendingMove = -1;
        // The round clock starts here, since updateFight counts a second each time 1 s has passed
        // since the last markTime.
        markTime();
        playSound(1);
        setState((byte) 9);
    }

    /**
     * Turns a sparring bout into stat gains: a time bonus of (90 - secondsLeft) / 19, the energy
     * lead / 200, and balance / 18. For example, time run to 0, energy 1000 to 0 and balance 54
     * give 5 + 4 = 9, 3 + 4 = 7 and (9 + 7) / 2 = 8 for stats 0, 1 and 2. Negative leads lower the
     * stats, always within 10..100.
     */
    private void applySparringResult() {
        int timeBonus = 0;
        if (secondsLeft != 90) {
            timeBonus = (90 - secondsLeft) / 19;
        }
        int energyBonus;
        if ((energyBonus = this.player.energy - this.opponent.energy) != 0) {
            energyBonus /= 200;
        }
        int balanceBonus = 0;
        if (balance != 0) {
            balanceBonus = balance / 18;
        }
        int firstGain = energyBonus + timeBonus;
        int secondGain = balanceBonus + timeBonus;
        // The third gain halves the sum with >> 1, which rounds odd negative sums down: -3 gives
        // -2.
        int thirdGain = firstGain + secondGain >> 1;
        adjustStat((byte) 0, firstGain);
        adjustStat((byte) 1, secondGain);
        adjustStat((byte) 2, thirdGain);
    }

    /**
     * Scores the finished round and picks the next screen. Sparring goes straight to the stat
     * screen. Otherwise, without a third knockdown, balance beyond ±20 costs the weaker side a
     * point and each extra knockdown one side took costs it one: balance 30 with the player down
     * once and the opponent twice leaves the player 10 and the opponent 8.
     */
    private void endRound() {
        if (sparringMode) {
            applySparringResult();
            sparringMode = false;
            round = 0;
            setState((byte) 13);
            return;
        }
        if (this.player.knockdowns <= 2 && this.opponent.knockdowns <= 2) {
            if (balance < -20) {
                roundScores[0][round]--;
            } else if (balance > 20) {
                roundScores[1][round]--;
            }
            int playerDowns = 0;
            int opponentDowns = 0;
            for (int idx = 0; idx < knockdownLog.length; idx++) {
                if (knockdownLog[idx] == 0) {
                    playerDowns++;
                }
                if (knockdownLog[idx] == 1) {
                    opponentDowns++;
                }
            }
            if (playerDowns > opponentDowns) {
                roundScores[0][round] -= playerDowns - opponentDowns;
            }
            if (opponentDowns > playerDowns) {
                roundScores[1][round] -= opponentDowns - playerDowns;
            }
            round++;
            resultCode = 0;
            // After the last round the totals decide: a win or loss gives resultCode 66 and a tie
            // 67; in career mode the stat-loss range is 10 after a win, 20 after a loss and 15
            // after a tie.
            if (round >= roundsOption) {
                int playerTotal = 0;
                int opponentTotal = 0;
                int penalty = 0;
                for (int idx = 0; idx < roundScores[0].length; idx++) {
                    playerTotal += roundScores[0][idx];
                    opponentTotal += roundScores[1][idx];
                }
                if (playerTotal > opponentTotal) {
                    leftWon = true;
                    winner = 0;
                    penalty = 10;
                } else if (opponentTotal > playerTotal) {
                    rightWon = true;
                    winner = this.opponent.rosterIndex;
                    penalty = 20;
                }
                if (!rightWon && !leftWon) {
                    penalty = 15;
                    resultCode = 67;
                } else {
                    resultCode = 66;
                }
                if (careerMode) {
                    lowerStats(penalty);
                }
            }
        } else if (this.player.knockdowns > 2) {
            // A third knockdown ends the bout at once with resultCode 65 and round not advanced;
            // in career mode the player's stats fall with range 30 after losing this way and 10
            // after winning.
            winner = this.opponent.rosterIndex;
            rightWon = true;
            resultCode = 65;
            if (careerMode) {
                lowerStats(30);
            }
        } else if (this.opponent.knockdowns > 2) {
            winner = 0;
            leftWon = true;
            resultCode = 65;
            if (careerMode) {
                lowerStats(10);
            }
        }
        setState((byte) 10);
    }

    /**
     * Lowers each of the player's three stats by its own random(range) + 2, clamped at 10 by
     * adjustStat.
     */
    private void lowerStats(int range) {
        int firstLoss = MathUtil.random(range) + 2;
        int secondLoss = MathUtil.random(range) + 2;
        int thirdLoss = MathUtil.random(range) + 2;
        adjustStat((byte) 0, -firstLoss);
        adjustStat((byte) 1, -secondLoss);
        adjustStat((byte) 2, -thirdLoss);
    }

    /**
     * Card tick: spins the ring, cycles animFrame 0 to 7, and on confirm moves on.
     */
    private void updateCardState() {
        this.animFrame++;
        if (this.animFrame > 7) {
            this.animFrame = 0;
        }
        angle++;
        if (angle > 360) {
            angle = 0;
        }
        updateCamera();
        if (confirmPressed()) {
            switch (state) {
                case 8:
                    stopSound();
                    startRound();
                    return;
                case 25:
                    leaveResultCard();
                    return;
                default:
                    // Result card 10: another round while rounds remain and nobody has a third
                    // knockdown, otherwise the bout is over.
                    if (round < roundsOption && this.player.knockdowns <= 2 && this.opponent.knockdowns <= 2) {
                        stopSound();
                        startRound();
                        break;
                    }
                    leaveResultCard();
                    return;
            }
        }
    }

    /**
     * Leaves the result card. It applies career ladder changes, or returns to the sparring stat
     * screen 13 or to the main menu, then clears bout state so the next bout starts at round 0.
     */
    private void leaveResultCard() {
        swapped = false;
        releaseImages();
        if (careerMode) {
            if (state == 25) {
                // Quitting a career bout from the pause costs each stat random(35) + 2.
                lowerStats(35);
                setState((byte) 5);
            } else {
                int playerSlot = 0;
                int opponentSlot = 0;
                for (int slot = 0; slot < Fighter.roster.length; slot++) {
                    if (Fighter.roster[slot] == 0) {
                        playerSlot = slot;
                    }
                    if (Fighter.roster[slot] == this.opponent.rosterIndex) {
                        opponentSlot = slot;
                    }
                }
                // A win over a fighter in a higher slot swaps the two slots, and swapped makes the
                // next ladder entry show a notice first.
                if (leftWon && playerSlot < opponentSlot) {
                    Fighter.roster[playerSlot] = this.opponent.rosterIndex;
                    Fighter.roster[opponentSlot] = 0;
                    swapped = true;
                }
                // Beating a fighter whose locked flag is set clears the flag and shows screen 26
                // first.
                if (leftWon && Fighter.locked[this.opponent.rosterIndex]) {
                    setState((byte) 26);
                    Fighter.locked[this.opponent.rosterIndex] = false;
                } else {
                    setState((byte) 5);
                }
            }
        } else if (sparringMode) {
            sparringMode = false;
            setState((byte) 13);
        } else {
            setState((byte) 2);
        }
        this.player.knockdowns = 0;
        this.opponent.knockdowns = 0;
        leftWon = false;
        rightWon = false;
        round = 0;
    }

    /**
     * Advances both hit sparks: frames 0 and 1 each show for one tick, then -1 hides them.
     */
    private void tickHitFrames() {
        if (leftHitFrame != -1) {
            leftHitFrame++;
            if (leftHitFrame == 2) {
                leftHitFrame = -1;
            }
        }
        if (rightHitFrame != -1) {
            rightHitFrame++;
            if (rightHitFrame == 2) {
                rightHitFrame = -1;
            }
        }
    }

    /**
     * Fight tick: input only while the clock is above 0, then camera, both fighters, the pause key
     * and the clock, which ends the round three seconds after 0, at -3.
     */
    private void updateFight() {
        tickHitFrames();
        if (secondsLeft > 0) {
            handleInput();
        }
        updateCamera();
        this.player.update();
        this.opponent.update();
        if (rightSoftKeyPressed()) {
            setState((byte) 20);
        }
        // markTime serves as the round clock here, so each second counts from the last markTime
        // call.
        if (System.currentTimeMillis() - lastInputTime > 1000L) {
            secondsLeft--;
            markTime();
            if (secondsLeft == 0) {
                playSound(1);
            }
            if (secondsLeft < -2) {
                endRound();
            }
        }
    }

    /**
     * Reads the player's input for one tick. Punch keys queue pendingMove; with no punch key,
     * direction bits move the player and record Fighter.lastMove for the AI. Charge, block
     * timeout, the move itself, AI or stun blink, and hit checks follow.
     */
    private void handleInput() {
        int dx = 0;
        int dy = 0;
        // Key to move: 1 gives 6, 3 gives 5, 4 gives 4, 6 gives 3, 7 gives 8, 9 gives 7, 5 gives
        // 12, and 2 gives 16 only while the opponent is stunned (pose 17).
        if (lastKey == keyCodes[0]) {
            pendingMove = 6;
        } else if (lastKey == keyCodes[2]) {
            pendingMove = 5;
        } else if (lastKey == keyCodes[6]) {
            pendingMove = 4;
        } else if (lastKey == keyCodes[8]) {
            pendingMove = 3;
        } else if (lastKey == keyCodes[9]) {
            pendingMove = 8;
        } else if (lastKey == keyCodes[11]) {
            pendingMove = 7;
        } else if (lastKey == keyCodes[4]) {
            if (this.opponent.pose == 17) {
                pendingMove = 16;
            }
        } else if (lastKey == keyCodes[10]) {
            pendingMove = 12;
        } else if (keyBits == 1) {
            // Up steps towards the opponent only when their y differs by more than 5; when level,
            // it pushes the opponent 2 px up the screen instead.
            if (MathUtil.abs(this.opponent.position.y - this.player.position.y) > 5) {
                dy = -this.player.reach();
                Fighter.lastMove = 3;
            } else {
                moveFighter(0, -2, this.opponent);
            }
        } else if (keyBits == 2) {
            dy = this.player.reach();
            Fighter.lastMove = 4;
        } else if (keyBits == 4) {
            dx = -this.player.reach();
            Fighter.lastMove = 1;
        } else if (keyBits == 8) {
            dx = this.player.reach();
            Fighter.lastMove = 2;
        }
        // Holding the key charges the punch; releasing it throws with the gathered power
        if (keyBits != 0 && pendingMove != -1 && pendingMove != 12) {
            // Each held tick adds 4: after 6 ticks (24) the charge pose shows, and after 16 ticks
            // (64) the punch is dropped and the player returns to pose 2. Released after 10 ticks,
            // the punch has power 40; the block (12) skips charging and starts at once with power
            // 1.
            pressTicks += 4;
            if (pressTicks > 60) {
                pressTicks = 0;
                keyBits = 0;
                lastKey = 0;
                pendingMove = -1;
                this.player.setState((byte) 2);
            } else if (pressTicks > 20) {
                this.player.charge(pendingMove);
            }
        } else {
            if (pendingMove != -1) {
                if (pressTicks <= 0) {
                    this.player.power = 1;
                } else {
                    this.player.power = pressTicks;
                }
                // The finisher needs its setup call before the state change.
                if (pendingMove == 16) {
                    this.player.prepareFinisher();
                }
                this.player.setState(pendingMove);
                if (pendingMove == 12) {
                    lastCounterTime = System.currentTimeMillis();
                }
                pendingMove = -1;
                keyBits = 0;
                lastKey = 0;
            }
            pressTicks = 0;
            if (keyBits == 0) {
                Fighter.lastMove = 0;
            }
        }
        // A block lasts 800 ms.
        if (System.currentTimeMillis() - lastCounterTime > 800L && this.player.pose == 12) {
            this.player.setState((byte) 2);
        }
        if (dx != 0 || dy != 0) {
            moveFighter(dx, dy, this.player);
        }
        // The AI runs only while the opponent is not stunned; while stunned, blinkOn toggles every
        // 150 ms.
        if (this.opponent.pose != 17) {
            updateAi();
            blinkOn = false;
        } else if (this.opponent.pose == 17 && System.currentTimeMillis() - lastTickTime > 150L) {
            blinkOn = !blinkOn;
            lastTickTime = System.currentTimeMillis();
        }
        resolveHits();
    }

    // Moves the fighter only while the new position stays inside the ring corners
    private void moveFighter(int dx, int dy, Fighter fighter) {
        // For nearestCorner 0 this gives prevCorner 3, nextCorner 1 and farCorner 2.
        int corner = nearestCorner;
        int prevCorner;
        if ((prevCorner = nearestCorner - 1) == -1) {
            prevCorner = 3;
        }
        int nextCorner;
        if ((nextCorner = nearestCorner + 1) == 4) {
            nextCorner = 0;
        }
        int farCorner;
        if ((farCorner = nextCorner + 1) == 4) {
            farCorner = 0;
        }
        // Ring checks use a foot point 21 px right of position and 30 px (player) or 13 px
        // (others) below it.
        int footOffset = 30;
        if (fighter.rosterIndex != 0) {
            footOffset = 13;
        }
        int toPrev = MathUtil.direction(this.ringCorners[corner].x - this.ringCorners[prevCorner].x, this.ringCorners[corner].y - this.ringCorners[prevCorner].y);
        int toNext = MathUtil.direction(this.ringCorners[corner].x - this.ringCorners[nextCorner].x, this.ringCorners[corner].y - this.ringCorners[nextCorner].y);
        int toFighter = MathUtil.direction(this.ringCorners[corner].x - (fighter.position.x + 21 + dx), this.ringCorners[corner].y - (fighter.position.y + footOffset + dy));
        int farToPrev = MathUtil.direction(this.ringCorners[farCorner].x - this.ringCorners[prevCorner].x, this.ringCorners[farCorner].y - this.ringCorners[prevCorner].y);
        int farToNext = MathUtil.direction(this.ringCorners[farCorner].x - this.ringCorners[nextCorner].x, this.ringCorners[farCorner].y - this.ringCorners[nextCorner].y);
        int farToFighter;
        // Directions are compared: seen from the far corner, the feet must lie between
        // prevCorner and nextCorner, and seen from nearestCorner, between nextCorner and
        // prevCorner. Together this keeps them between the ring edges.
        if ((farToFighter = MathUtil.direction(this.ringCorners[farCorner].x - (fighter.position.x + 21 + dx), this.ringCorners[farCorner].y - (fighter.position.y + footOffset + dy))) > farToPrev && farToFighter < farToNext && toFighter > toNext && toFighter < toPrev) {
            // Sideways, the player moves only while staying within 15 px of the opponent's x;
            // beyond that the ring angle turns by dx instead, so the view rotates around the
            // fighters.
            if (dx != 0) {
                if (fighter.rosterIndex == 0) {
                    int gap;
                    if ((gap = this.opponent.position.x - (this.player.position.x + dx)) >= -15 && gap <= 15) {
                        fighter.position.x += dx;
                    } else {
                        adjustAngle(dx);
                    }
                    fighter.setMoving(true);
                    return;
                }
                // Other fighters move sideways only while x stays between 21 and screenWidth - 46.
                if (fighter.position.x + dx > 20 && fighter.position.x + dx < screenWidth - 45) {
                    fighter.position.x += dx;
                    fighter.setMoving(true);
                    return;
                }
            } else if (fighter.rosterIndex > 0 && dy > 0) {
                // An opponent moves down the screen, towards the player, only while the player is
                // more than 4 px lower; every vertical move keeps y above 20.
                if (this.player.position.y - this.opponent.position.y > 4) {
                    if (fighter.position.y + dy > 20) {
                        fighter.position.y += dy;
                    }
                    fighter.setMoving(false);
                    return;
                }
            } else {
                if (fighter.position.y + dy > 20) {
                    fighter.position.y += dy;
                }
                fighter.setMoving(false);
            }
        }
    }

    /**
     * Turns the ring by delta, wrapping within 0..360, and never settles on 315: 314 + 1 becomes
     * 316, and 316 - 1 becomes 314.
     */
    private static void adjustAngle(int delta) {
        angle += delta;
        if (angle > 360) {
            angle = 0;
        } else if (angle < 0) {
            angle = 360;
        }
        if (angle == 315) {
            if (delta > 0) {
                angle = 316;
                return;
            }
            angle = 314;
        }
    }

    /**
     * Checks both fighters' attacks against the distance and poses for this tick, applies damage,
     * pushes, balance, sounds and sparks, and starts a count when energy runs out. gap is the
     * larger of the x and y distances.
     */
    private void resolveHits() {
        byte playerPose = this.player.pose;
        byte opponentPose = this.opponent.pose;
        int playerStep = this.player.step;
        int opponentStep = this.opponent.step;
        int gapX = MathUtil.abs(this.player.position.x - this.opponent.position.x);
        int gapY = MathUtil.abs(this.player.position.y - this.opponent.position.y);
        int gap;
        if (gapX > gapY) {
            gap = gapX;
        } else {
            gap = gapY;
        }
        // Player attacks land from step 2 on, unless the opponent is in pose 9, 10, 11 or 12.
        if (playerStep >= 2 && opponentPose != 11 && opponentPose != 10 && opponentPose != 9 && opponentPose != 12) {
            // The finisher (16) hits on steps 2, 6, ..., 30, eight hits 4 steps apart at any
            // distance, each with one of three sounds picked at random.
            if ((playerStep == 2 || playerStep == 6 || playerStep == 10 || playerStep == 14 || playerStep == 18 || playerStep == 22 || playerStep == 26 || playerStep == 30) && playerPose == 16) {
                this.opponent.swing(0, this.player.power, 0);
                int sound;
                if ((sound = MathUtil.random(3)) == 0) {
                    playSound(2);
                } else if (sound == 1) {
                    playSound(4);
                } else {
                    playSound(3);
                }
                adjustBalance(2);
                leftHitFrame = 0;
            } else if (playerStep == 2 && gap > 0 && gap < 20 && (playerPose == 6 || playerPose == 5)) {
                // Poses 5 and 6 reach 1 to 19 px at step 2: the opponent is pushed 3 px up and,
                // once beyond 13 px, its AI waits a random delay that is longer for lower roster
                // indexes.
                playSound(2);
                this.opponent.swing(0, this.player.power, 0);
                adjustBalance(3);
                moveFighter(0, -3, this.opponent);
                if (!inRange(13)) {
                    int range = (10 - this.opponent.rosterIndex) * 100;
                    aiDelay = MathUtil.random(range) + MathUtil.random(range);
                    aiState = 5;
                    aiStateTime = System.currentTimeMillis();
                }
                leftHitFrame = 0;
                // Outside sparring mode, energy at or below 0 starts a knockdown count.
                // playerDown false means the opponent is the one down.
                if (!sparringMode && this.opponent.energy <= 0) {
                    this.opponent.energy = 0;
                    this.opponent.setState((byte) 13);
                    this.opponent.step = 0;
                    playerDown = false;
                    setState((byte) 23);
                }
            } else if (gap > 0 && gap < 10 && (playerPose == 8 || playerPose == 7)) {
                playSound(4);
                if (playerPose == 7) {
                    this.opponent.swing(1, this.player.power, 0);
                } else {
                    this.opponent.swing(2, this.player.power, 0);
                }
                adjustBalance(3);
                leftHitFrame = 0;
                comboCount++;
                lastComboTime = System.currentTimeMillis();
            } else if (gap > 10 && gap < 20 && (playerPose == 4 || playerPose == 3)) {
                // Poses 3 and 4 reach 11 to 19 px and push sideways by power / 12, at least 2:
                // power 48 pushes 4. Pose 3 pushes left, pose 4 right.
                playSound(3);
                if (playerPose == 3) {
                    this.opponent.swing(1, this.player.power, 0);
                    int push = 0;
                    if (this.player.power != 0) {
                        push = this.player.power / 12;
                    }
                    if (push < 2) {
                        push = 2;
                    }
                    moveFighter(-push, -1, this.opponent);
                } else {
                    int push = 0;
                    if (this.player.power != 0) {
                        push = this.player.power / 12;
                    }
                    if (push < 2) {
                        push = 2;
                    }
                    this.opponent.swing(2, this.player.power, 0);
                    moveFighter(push, -1, this.opponent);
                }
                adjustBalance(3);
                leftHitFrame = 0;
                comboCount++;
                lastComboTime = System.currentTimeMillis();
                if (!sparringMode && this.opponent.energy <= 0) {
                    this.opponent.energy = 0;
                    this.opponent.setState((byte) 13);
                    this.opponent.step = 0;
                    playerDown = false;
                    setState((byte) 23);
                }
            }
        }
        // Opponent attacks are checked at step 2 only, with the same reaches; each landed hit also
        // clears the player's pending punch and charge.
        if (opponentStep == 2 && playerPose != 11 && playerPose != 10 && playerPose != 9 && playerPose != 12) {
            if (gap > 0 && gap < 20 && (opponentPose == 6 || opponentPose == 5)) {
                playSound(2);
                this.player.swing(0, this.opponent.power, this.opponent.rosterIndex);
                adjustBalance(-3);
                moveFighter(0, 2, this.player);
                rightHitFrame = 0;
                if (!sparringMode && this.player.energy <= 0) {
                    this.player.energy = 0;
                    this.player.setState((byte) 13);
                    this.player.step = 0;
                    playerDown = true;
                    setState((byte) 23);
                }
                pendingMove = -1;
                keyBits = 0;
                lastKey = 0;
                pressTicks = 0;
            }
            if (gap > 0 && gap < 10 && (opponentPose == 8 || opponentPose == 7)) {
                playSound(4);
                if (opponentPose == 7) {
                    this.player.swing(1, this.opponent.power, this.opponent.rosterIndex);
                } else {
                    this.player.swing(2, this.opponent.power, this.opponent.rosterIndex);
                }
                adjustBalance(-3);
                rightHitFrame = 0;
                pendingMove = -1;
                keyBits = 0;
                lastKey = 0;
                pressTicks = 0;
            }
            if (gap > 10 && gap < 20 && (opponentPose == 4 || opponentPose == 3)) {
                playSound(3);
                if (opponentPose == 3) {
                    this.player.swing(1, this.opponent.power, this.opponent.rosterIndex);
                    moveFighter(-2, -1, this.player);
                } else {
                    this.player.swing(2, this.opponent.power, this.opponent.rosterIndex);
                    moveFighter(2, -1, this.player);
                }
                adjustBalance(-3);
                rightHitFrame = 0;
                if (!sparringMode && this.player.energy <= 0) {
                    this.player.energy = 0;
                    this.player.setState((byte) 13);
                    this.player.step = 0;
                    playerDown = true;
                    setState((byte) 23);
                }
                pendingMove = -1;
                keyBits = 0;
                lastKey = 0;
                pressTicks = 0;
            }
        }
        // Combo: more than 5 counted hits, each within 3 s of the last, stun the opponent (pose
        // 17) unless it is down (13 or 14), which opens the finisher key.
        if (System.currentTimeMillis() - lastComboTime > 3000L) {
            comboCount = 0;
            return;
        }
        if (comboCount > 5 && (this.opponent.pose != 13 && this.opponent.pose != 14)) {
            comboCount = 0;
            this.opponent.setState((byte) 17);
        }
    }

    /**
     * Clamped to ±54, the half width of the HUD balance bar in hudBounds[11].
     */
    private static void adjustBalance(int delta) {
        balance += delta;
        if (balance < -54) {
            balance = -54;
        }
        if (balance > 54) {
            balance = 54;
        }
    }

    /**
     * True when both distances are within range, a square test.
     */
    private boolean inRange(int range) {
        int gapX = MathUtil.abs(this.player.position.x - this.opponent.position.x);
        int gapY = MathUtil.abs(this.player.position.y - this.opponent.position.y);
        return gapX <= range && gapY <= range;
    }

    /**
     * Opponent behaviour for one tick: 0 walks towards the player, 1 backs away, 2 picks an
     * attack, 3 winds up, 4 throws, 5 waits, 6 waits for the attack to finish.
     */
    private void updateAi() {
        switch (aiState) {
            case 0: {
                // Walks along the heading at half its reach, at least 2 px, only while the y gap
                // exceeds 5; it decides again when aiTicks runs out or the player is within 8 px.
                int heading = MathUtil.direction(this.player.position.x - this.opponent.position.x, this.player.position.y - this.opponent.position.y);
                int speed = 0;
                if (this.opponent.reach() != 0) {
                    speed = this.opponent.reach() / 2;
                }
                if (speed < 2) {
                    speed = 2;
                }
                if (MathUtil.abs(this.opponent.position.y - this.player.position.y) > 5) {
                    Point delta = MathUtil.polar(heading, speed).toPixels();
                    moveFighter(delta.x, delta.y, this.opponent);
                }
                aiTicks--;
                if (aiTicks > 0 && !inRange(8)) {
                    break;
                }
                chooseAiAction();
                return;
            }
            case 1: {
                int heading = MathUtil.direction(this.player.position.x - this.opponent.position.x, this.player.position.y - this.opponent.position.y);
                int speed = 0;
                if (this.opponent.reach() != 0) {
                    speed = this.opponent.reach() / 2;
                }
                if (speed < 2) {
                    speed = 2;
                }
                // Backs away using only the negated y part of the step towards the player.
                moveFighter(0, -MathUtil.polar(heading, speed).toPixels().y, this.opponent);
                aiTicks--;
                if (aiTicks <= 0) {
                    chooseAiAction();
                    return;
                }
                break;
            }
            case 2:
                pickAiMove();
                // Attack moves 3 to 8 get a wait of two draws of random((10 - rosterIndex) * 50)
                // ms, so roster index 8 draws random(100) twice. Any other pick leaves aiState at
                // 2 to try again next tick.
                if (aiMove >= 3 && aiMove <= 8) {
                    int range = (10 - this.opponent.rosterIndex) * 50;
                    aiDelay = MathUtil.random(range) + MathUtil.random(range);
                    aiMoveTime = System.currentTimeMillis();
                    aiState = 3;
                    return;
                }
                break;
            case 3:
                if (System.currentTimeMillis() - aiMoveTime > aiDelay) {
                    aiState = 4;
                    return;
                }
                // After 200 ms the charge pose shows, unless the opponent is in pose 15.
                if (System.currentTimeMillis() - aiMoveTime > 200L && this.opponent.pose != 15) {
                    this.opponent.charge((byte) aiMove);
                    return;
                }
                break;
            case 4:
                // Power is the wait in ms divided by 10, so a 400 ms wind-up hits with 40.
                if (aiDelay != 0) {
                    this.opponent.power = aiDelay / 10;
                }
                this.opponent.setState((byte) aiMove);
                aiState = 6;
                return;
            case 5:
                if (System.currentTimeMillis() - aiStateTime > aiDelay) {
                    chooseAiAction();
                }
                break;
            case 6:
                if (this.opponent.pose == 2) {
                    chooseAiAction();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the next AI state. Within 8 px, walking or backing off turns into attacking, a
     * finished attack into waiting, and waiting rolls between backing off and attacking. Further
     * away, and only in pose 2, a roll picks backing off, walking or waiting, with higher roster
     * indexes backing off less.
     */
    private void chooseAiAction() {
        if (inRange(8)) {
            switch (aiState) {
                case 0:
                case 1:
                    aiState = 2;
                    break;
                case 5: {
                    int roll = MathUtil.random(30);
                    int threshold = 10 - this.opponent.rosterIndex + 1;
                    if (roll >= 0 && roll <= threshold) {
                        aiTicks = MathUtil.random(20);
                        aiState = 1;
                    }
                    if (roll > threshold && roll <= 30) {
                        int range = (10 - this.opponent.rosterIndex) * 100;
                        aiDelay = MathUtil.random(range) + MathUtil.random(range);
                        aiState = 2;
                    }
                    break;
                }
                case 6:
                    aiState = 5;
                    break;
                default:
                    break;
            }
        } else if (this.opponent.pose == 2) {
            // For roster index 9 the threshold is 5: rolls up to 5 back off, 6 to 29 walk in, 30
            // and above wait.
            int roll = MathUtil.random(35);
            int threshold = 10 - this.opponent.rosterIndex + 4;
            if (roll >= 0 && roll <= threshold) {
                aiTicks = MathUtil.random(threshold + 5);
                aiState = 1;
            }
            if (roll > threshold && roll <= 29) {
                aiTicks = MathUtil.random(threshold * 2 + 10);
                aiState = 0;
            }
            if (roll >= 30 && roll <= 35) {
                aiTicks = MathUtil.random(15);
                int range = (10 - this.opponent.rosterIndex) * 100;
                aiDelay = MathUtil.random(range) + MathUtil.random(range);
                aiState = 5;
            }
        }
        // aiStateTime restarts on every call, even when the state did not change.
        aiStateTime = System.currentTimeMillis();
    }

    // Picks the opponent's answer to the player's current pose from the weight table
    private void pickAiMove() {
        // Tables: pose 2 uses table 0 or 8 to 11 by the player's last move, and poses 3 to 8 and
        // 12 each have their own.
        byte playerPose = this.player.pose;
        int table = 0;
        switch (playerPose) {
            case 2:
                switch (Fighter.lastMove) {
                    case 0:
                        table = 0;
                        break;
                    case 1:
                        table = 8;
                        break;
                    case 2:
                        table = 9;
                        break;
                    case 3:
                        table = 10;
                        break;
                    case 4:
                        table = 11;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                table = 6;
                break;
            case 4:
                table = 5;
                break;
            case 5:
                table = 2;
                break;
            case 6:
                table = 1;
                break;
            case 7:
                table = 4;
                break;
            case 8:
                table = 3;
                break;
            case 12:
                table = 7;
                break;
            default:
                break;
        }
        // random(120) is compared with running weight sums, and the first choice whose sum passes
        // the roll wins: with weights 60, 30, 30 a roll of 75 passes 60 and falls under 90,
        // picking choice 1.
        int roll = MathUtil.random(0x78);
        int total = 0;
        int choice;
        for (choice = 0; choice < Fighter.moveWeights[table].length; choice++) {
            total += Fighter.moveWeights[table][choice];
            if (roll < total) {
                break;
            }
        }
        // Choices 1 to 4 mirror the punches 6, 5, 8 and 7; 5 and 6 first step back twice the
        // player's reach, then use 4 or 3, whose reach is 11 to 19 px; 8 to 11 only move the
        // opponent left, right, towards or away from the player.
        switch (choice) {
            case 1:
                aiMove = 6;
                return;
            case 2:
                aiMove = 5;
                return;
            case 3:
                aiMove = 8;
                return;
            case 4:
                aiMove = 7;
                return;
            case 5:
                moveFighter(0, -(this.player.reach() * 2), this.opponent);
                aiMove = 4;
                return;
            case 6:
                moveFighter(0, -(this.player.reach() * 2), this.opponent);
                aiMove = 3;
                return;
            case 8:
                moveFighter(-this.player.reach(), 0, this.opponent);
                return;
            case 9:
                moveFighter(this.player.reach(), 0, this.opponent);
                return;
            case 10:
                moveFighter(0, this.player.reach(), this.opponent);
                return;
            case 11:
                moveFighter(0, -this.player.reach(), this.opponent);
                break;
            default:
                break;
        }
    }

    /**
     * Round card: ring, round title (except on the quit card 25), both stat sets while the bout is
     * undecided, the quit or result message, the scorecard after a decision, and portrait and name
     * plates.
     */
    private void paintRoundScreen(Graphics g) {
        paintBackground(g);
        paintRing(g, true);
        paintRing(g, false);
        if (round < roundsOption && !leftWon && !rightWon) {
            if (state != 25) {
                activeFont.drawCentered(g, centerX, centerY - activeFont.lineHeight / 2, ResourceLoader.format(strings[52], "" + (round + 1)));
            }
            paintStatBars(g, hudLayout[0] - 8, hudLayout[1], 0, true, true, -1);
            paintStatBars(g, hudLayout[0], hudLayout[2], this.opponent.rosterIndex, false, true, -1);
        }
        if (state == 25) {
            activeFont.drawWrapped(g, centerX, hudLayout[18] - 9, strings[71], screenWidth + 30, true);
        }
        if (state == 10) {
            // The first call's return value is used as the message height, so the second call can
            // centre it vertically.
            int textHeight = activeFont.drawWrapped(g, centerY, 0, ResourceLoader.format(strings[resultCode], Fighter.names[winner]), screenWidth + 20, false);
            int textBottom = activeFont.drawWrapped(g, centerX, centerY - textHeight / 2 - 13, ResourceLoader.format(strings[resultCode], Fighter.names[winner]), screenWidth + 20, true);
            // Knockouts (65) skip the scorecard.
            if (resultCode != 0 && resultCode != 65) {
                paintHudBars(g, 1, textBottom + 4);
            }
        }
        if (backdrops != null) {
            g.setClip(hudLayout[11], hudLayout[12], hudLayout[15], hudLayout[17]);
            g.drawImage(backdrops[1], hudLayout[11], hudLayout[12], Graphics.TOP | Graphics.LEFT);
        }
        if (portraitSheet != null) {
            g.setClip(hudLayout[3], hudLayout[4], 23, 23);
            g.drawImage(portraitSheet, hudLayout[3], hudLayout[4], Graphics.TOP | Graphics.LEFT);
            g.setClip(hudLayout[5] - 8, hudLayout[6], 23, 23);
            g.drawImage(portraitSheet, hudLayout[5] - this.opponent.rosterIndex * 23 - 8, hudLayout[6], Graphics.TOP | Graphics.LEFT);
        } else {
            try {
                portraitSheet = ResourceLoader.loadImage("portraits.png");
            } catch (Exception e) {
            }
        }
        activeFont.drawText(g, hudLayout[7], hudLayout[8], Fighter.names[0]);
        if (backdrops != null) {
            g.setClip(hudLayout[13], hudLayout[14], hudLayout[16], hudLayout[17]);
            g.drawImage(backdrops[1], hudLayout[13] - hudLayout[15], hudLayout[14], Graphics.TOP | Graphics.LEFT);
        }
        activeFont.drawText(g, hudLayout[9] - activeFont.textWidth(Fighter.names[this.opponent.rosterIndex]) - 8, hudLayout[10], Fighter.names[this.opponent.rosterIndex]);
    }

    /**
     * Scorecard: header, player and opponent rows in eight 11-pixel columns, black, red and blue;
     * columns beyond roundsOption and rounds not yet fought (-1) show dashes.
     */
    private void paintHudBars(Graphics g, int x, int y) {
        smallFont.shadowMode = -1;
        smallFont.drawText(g, x, y, strings[21]);
        smallFont.drawText(g, x, y + smallFont.lineHeight, Fighter.names[0]);
        smallFont.drawText(g, x, y + smallFont.lineHeight + smallFont.lineHeight, Fighter.names[this.opponent.rosterIndex]);
        int columnsX = x + 36;
        for (int column = 0; column < 8; column++) {
            g.setColor(0, 0, 0);
            g.setClip(columnsX + column * 11, y, 11, smallFont.lineHeight);
            g.fillRect(columnsX + column * 11, y, 11, smallFont.lineHeight);
            g.setColor(187, 0, 0);
            g.setClip(columnsX + column * 11, y + smallFont.lineHeight, 11, smallFont.lineHeight);
            g.fillRect(columnsX + column * 11, y + smallFont.lineHeight, 11, smallFont.lineHeight);
            g.setColor(20, 0x23, 0xf3);
            g.setClip(columnsX + column * 11, y + smallFont.lineHeight + smallFont.lineHeight, 11, smallFont.lineHeight);
            g.fillRect(columnsX + column * 11, y + smallFont.lineHeight + smallFont.lineHeight, 11, smallFont.lineHeight);
            if (column < roundsOption) {
                smallFont.drawText(g, columnsX + column * 11, y, "" + (column + 1));
                if (roundScores[0][column] != -1) {
                    smallFont.drawText(g, columnsX + column * 11, y + smallFont.lineHeight, "" + roundScores[0][column]);
                } else {
                    smallFont.drawText(g, columnsX + column * 11, y + smallFont.lineHeight, "-");
                }
                if (roundScores[1][column] != -1) {
                    smallFont.drawText(g, columnsX + column * 11, y + smallFont.lineHeight + smallFont.lineHeight, "" + roundScores[1][column]);
                } else {
                    smallFont.drawText(g, columnsX + column * 11, y + smallFont.lineHeight + smallFont.lineHeight, "-");
                }
            } else {
                smallFont.drawText(g, columnsX + column * 11, y, "-");
                smallFont.drawText(g, columnsX + column * 11, y + smallFont.lineHeight, "-");
                smallFont.drawText(g, columnsX + column * 11, y + smallFont.lineHeight + smallFont.lineHeight, "-");
            }
        }
        smallFont.shadowMode = 0;
    }

    /**
     * Draw order gives depth: floor and back ropes, the opponent (further up) before the player,
     * sparks, front ropes over both, and the HUD last.
     */
    private void paintFight(Graphics g) {
        paintBackground(g);
        paintRing(g, true);
        this.opponent.draw(g);
        this.player.draw(g);
        if (hitEffect != null) {
            if (leftHitFrame >= 0) {
                g.setClip(this.opponent.position.x + 10, this.opponent.position.y - 10, 24, 24);
                g.drawImage(hitEffect, this.opponent.position.x + 10 - leftHitFrame * 24, this.opponent.position.y - 10, Graphics.TOP | Graphics.LEFT);
            }
            if (rightHitFrame >= 0) {
                g.setClip(this.player.position.x + 10, this.player.position.y, 24, 24);
                g.drawImage(hitEffect, this.player.position.x - rightHitFrame * 24 + 10, this.player.position.y - 24, Graphics.TOP | Graphics.LEFT);
            }
        }
        paintRing(g, false);
        paintHud(g);
    }

    // Projects the four ring corners for the current angle and remembers the one furthest back
    private void updateCamera() {
        // Corners sit 90 degrees apart on a circle of cameraRadius; the angle is shifted left by 8
        // for polar, and with tiltDivisor 3 each projected y loses a third before conversion to
        // pixels.
        int cornerAngle = 0;
        Point topCorner = new Point(this.ringCorners[0]);
        nearestCorner = 0;
        for (int idx = 0; idx < 4; idx++) {
            Point onCircle = MathUtil.polar(cornerAngle + angle << 8, cameraRadius);
            this.ringCorners[idx] = this.camera.project(onCircle);
            if (tiltDivisor != 0) {
                this.ringCorners[idx].y -= this.ringCorners[idx].y / tiltDivisor;
            }
            this.ringCorners[idx] = this.ringCorners[idx].toPixels();
            if (this.ringCorners[idx].y < topCorner.y) {
                topCorner = this.ringCorners[idx];
                nearestCorner = idx;
            }
            cornerAngle += 90;
        }
    }

    /**
     * Fills the ring floor as a quadrilateral through the four corners, darkened on screens 18, 19
     * and 32.
     */
    private void paintBackground(Graphics g) {
        Point[] corners = new Point[4];
        for (int idx = 0; idx < this.ringCorners.length; idx++) {
            corners[idx] = new Point(this.ringCorners[idx]);
        }
        int[] xs = {corners[0].x, corners[1].x, corners[2].x, corners[3].x};
        int[] ys = {corners[0].y, corners[1].y, corners[2].y, corners[3].y};
        paintBase(g);
        int floorColor = 11316396;
        if (state == 32 || state == 18 || state == 19) {
            floorColor = tintColor(floorColor, darkness);
        }
        fillQuad(xs, 0, ys, 0, 4, 0xff000000 | floorColor);
    }

    private static int packRgb(int red, int green, int blue) {
        return (red << 16) + (green << 8) + blue;
    }

    /**
     * Adds amount to each channel and clamps it to 0..255: 0x808080 with -52 gives 0x4C4C4C, and
     * 0xF0F0F0 with +30 gives 0xFFFFFF.
     */
    private static int tintColor(int color, int amount) {
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;
        red += amount;
        green += amount;
        blue += amount;
        if (red > 255) {
            red = 255;
        }
        if (green > 255) {
            green = 255;
        }
        if (blue > 255) {
            blue = 255;
        }
        if (red < 0) {
            red = 0;
        }
        if (green < 0) {
            green = 0;
        }
        if (blue < 0) {
            blue = 0;
        }
        return packRgb(red, green, blue);
    }

    /**
     * Draws the ropes along two ring edges: back=true the two from the back corner, drawn before
     * the fighters, and false the two from the far corner, drawn over them. Each edge has four
     * ropes at heights 25, 19, 13 and 7 px, the top and bottom in colors[2] and the middle two in
     * colors[3].
     */
    private void paintRing(Graphics g, boolean back) {
        int corner = nearestCorner;
        int prevCorner;
        if ((prevCorner = nearestCorner - 1) == -1) {
            prevCorner = 3;
        }
        int nextCorner;
        if ((nextCorner = nearestCorner + 1) == 4) {
            nextCorner = 0;
        }
        int[] colors = {9607563, 10961464, 16777215, 16224512};
        if (state == 32 || state == 18 || state == 19) {
            for (int idx = 0; idx < colors.length; idx++) {
                colors[idx] = tintColor(colors[idx], darkness);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (back) {
            for (int rope = 0; rope < 4; rope++) {
                int height = 25 - rope * 6;
                if (rope != 0 && rope != 3) {
                    g.setColor(colors[3]);
                } else {
                    g.setColor(colors[2]);
                }
                g.drawLine(this.ringCorners[corner].x, this.ringCorners[corner].y - height - 1, this.ringCorners[prevCorner].x, this.ringCorners[prevCorner].y - height - 1);
                g.drawLine(this.ringCorners[corner].x, this.ringCorners[corner].y - height - 1, this.ringCorners[nextCorner].x, this.ringCorners[nextCorner].y - height - 1);
            }
            paintRopeCorner(g, corner);
            paintRopeCorner(g, prevCorner);
            paintRopeCorner(g, nextCorner);
            return;
        }
        int farCorner;
        if ((farCorner = nextCorner + 1) == 4) {
            farCorner = 0;
        }
        for (int rope = 0; rope < 4; rope++) {
            int height = 25 - rope * 6;
            if (rope != 0 && rope != 3) {
                g.setColor(colors[3]);
            } else {
                g.setColor(colors[2]);
            }
            g.drawLine(this.ringCorners[farCorner].x, this.ringCorners[farCorner].y - height - 1, this.ringCorners[prevCorner].x, this.ringCorners[prevCorner].y - height - 1);
            g.drawLine(this.ringCorners[farCorner].x, this.ringCorners[farCorner].y - height - 1, this.ringCorners[nextCorner].x, this.ringCorners[nextCorner].y - height - 1);
        }
        paintRopeCorner(g, farCorner);
    }

    /**
     * Draws one 6 by 25 corner post: corner 0 uses frame 0, corner 2 frame 1, corners 1 and 3
     * frame 2.
     */
    private void paintRopeCorner(Graphics g, int corner) {
        int frame = 0;
        if (corner == 1 || corner == 3) {
            frame = 2;
        } else if (corner == 2) {
            frame = 1;
        }
        int x = this.ringCorners[corner].x;
        int y = this.ringCorners[corner].y;
        if (postImage != null) {
            g.setClip(x - 3, y - 25, 6, 25);
            g.drawImage(postImage, x - frame * 6 - 3, y - 25, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fight HUD: energy bars 23 px long at 1000 energy (500 gives 11 px), the player's growing
     * leftwards from the right edge; the balance bar split red and blue at 54 + balance; the
     * charge bar once pressTicks passes 10; knockdown dots outside sparring; and a two-digit
     * clock.
     */
    private void paintHud(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (hudImage != null) {
            g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            try {
                hudImage = ResourceLoader.loadImage("hud1.png");
            } catch (Exception e) {
            }
        }
        if (hudOverlay != null) {
            g.drawImage(hudOverlay, 0, hudBounds[13], Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xff00);
        int playerBar = this.player.energy * hudBounds[17] / 1000;
        g.fillRect(hudBounds[14] + (hudBounds[17] - playerBar), hudBounds[16], playerBar, hudBounds[18]);
        int opponentBar = this.opponent.energy * hudBounds[17] / 1000;
        g.fillRect(hudBounds[15], hudBounds[16], opponentBar, hudBounds[18]);
        int balanceX = hudBounds[9];
        int balanceY = hudBounds[10];
        int balanceHalf = hudBounds[11];
        int balanceHeight = hudBounds[12];
        g.setColor(0xff0000);
        g.fillRect(balanceX, balanceY, balanceHalf + balance, balanceHeight);
        g.setColor(255);
        g.fillRect(balanceX + balanceHalf + balance, balanceY, balanceHalf - 1 - balance, balanceHeight);
        g.setColor(0xff00);
        int chargeX = hudBounds[5];
        int chargeY = hudBounds[6];
        int chargeWidth = hudBounds[7];
        int chargeHeight = hudBounds[8];
        if (pressTicks > 10) {
            g.fillRect(chargeX, chargeY + (chargeHeight - pressTicks), chargeWidth, chargeHeight - (chargeHeight - pressTicks));
        }
        if (!sparringMode) {
            int[] dotX = {29, 35, 41, 94, 88, 82};
            g.setClip(0, 0, screenWidth, screenHeight);
            for (int dot = 0; dot < 3; dot++) {
                if (dot < this.player.knockdowns) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0);
                }
                g.fillRect(dotX[dot], 15, 3, 3);
            }
            for (int dot = 0; dot < 3; dot++) {
                int x = dotX[dot + 3];
                if (dot < this.opponent.knockdowns) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0);
                }
                g.fillRect(x, 15, 3, 3);
            }
        }
        // The clock always shows two digits: 9 as 09 and negative time as 00.
        int timerX = hudBounds[3];
        if (secondsLeft > 9) {
            activeFont.drawText(g, timerX, hudBounds[4], "" + secondsLeft);
            return;
        }
        if (secondsLeft >= 0) {
            activeFont.drawText(g, timerX, hudBounds[4], "0" + secondsLeft);
            return;
        }
        activeFont.drawText(g, timerX, hudBounds[4], "00");
    }

    /**
     * Reads 121 strings, each a 2-byte length followed by that many bytes; an error stops the loop
     * and leaves the later entries null.
     */
    private static void loadTexts() {
        byte[] data = ResourceLoader.readBytes("cUItext_en.bin");
        strings = new String[121];
        int offset = 0;
        try {
            for (int idx = 0; idx < 121; idx++) {
                short length = ResourceLoader.readShort(data, offset);
                offset += 2;
                strings[idx] = new String(data, offset, length);
                offset += length;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the first record of the settings store as six digits: music (1), effects (1), rounds
     * (2) and round time (2), so 3 rounds of 60 s with both sounds on read 110360. A missing
     * record keeps the current values, and a bad field keeps the fields parsed before it.
     */
    private static void loadSettings() {
        byte[] record = null;
        try {
            RecordStore store = RecordStore.openRecordStore("tysonset", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.numRecords() > 0) {
                record = store.getRecord(records.nextRecordId());
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        try {
            if (record == null) {
                return;
            }
            musicOn = Integer.parseInt(new String(record, 0, 1));
            sfxOn = Integer.parseInt(new String(record, 1, 1));
            roundsOption = (byte) Integer.parseInt(new String(record, 2, 2));
            roundTimeOption = (byte) Integer.parseInt(new String(record, 4, 2));
        } catch (Exception e) {
        }
    }

    /**
     * Deletes and recreates the store so it holds exactly one record, then writes the six-digit
     * layout that loadSettings reads.
     */
    public static void saveSettings() {
        try {
            RecordStore.deleteRecordStore("tysonset");
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore("tysonset", true);
            String data = "";
            data = data + padNumber(musicOn, 1);
            data = data + padNumber(sfxOn, 1);
            data = data + padNumber(roundsOption, 2);
            data = data + padNumber(roundTimeOption, 2);
            byte[] bytes = data.getBytes();
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the first progress record: one 0/1 digit per lock flag, then two digits per roster
     * slot, then three three-digit stats per fighter. With onlyIfMissing set, an existing record
     * is left unread; a short or bad record stops partway, keeping the fields already parsed.
     */
    private static void loadProgress(boolean onlyIfMissing) {
        byte[] record = null;
        try {
            RecordStore store = RecordStore.openRecordStore("tysongame", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.numRecords() > 0) {
                record = store.getRecord(records.nextRecordId());
            }
            store.closeRecordStore();
            if (onlyIfMissing && record != null) {
                return;
            }
        } catch (Exception e) {
        }
        try {
            if (record == null) {
                return;
            }
            int offset = 0;
            for (int idx = 0; idx < Fighter.locked.length; idx++) {
                if (Integer.parseInt(new String(record, offset, 1)) == 1) {
                    Fighter.locked[idx] = true;
                } else {
                    Fighter.locked[idx] = false;
                }
                offset++;
            }
            for (int idx = 0; idx < Fighter.roster.length; idx++) {
                Fighter.roster[idx] = Integer.parseInt(new String(record, offset, 2));
                offset += 2;
            }
            for (int idx = 0; idx < Fighter.roster.length; idx++) {
                Fighter.stats[idx][0] = Integer.parseInt(new String(record, offset, 3));
                offset += 3;
                Fighter.stats[idx][1] = Integer.parseInt(new String(record, offset, 3));
                offset += 3;
                Fighter.stats[idx][2] = Integer.parseInt(new String(record, offset, 3));
                offset += 3;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never saves while unlocked is set. Fighter.locked, roster and stats are written in one loop
     * over its length, so these arrays must be the same length. The three blocks are joined in the
     * order loadProgress reads them.
     */
    private static void saveProgress() {
        if (unlocked) {
            return;
        }
        try {
            RecordStore.deleteRecordStore("tysongame");
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore("tysongame", true);
            String lockFlags = "";
            String rosterData = "";
            String statData = "";
            for (int idx = 0; idx < Fighter.locked.length; idx++) {
                if (Fighter.locked[idx]) {
                    lockFlags = lockFlags + "1";
                } else {
                    lockFlags = lockFlags + "0";
                }
                rosterData = rosterData + padNumber(Fighter.roster[idx], 2);
                statData = statData + padNumber(Fighter.stats[idx][0], 3);
                statData = statData + padNumber(Fighter.stats[idx][1], 3);
                statData = statData + padNumber(Fighter.stats[idx][2], 3);
            }
            String data = lockFlags + rosterData + statData;
            byte[] bytes = data.getBytes();
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Left-pads with zeros to width: 7 with width 3 gives 007. Longer values are kept whole, so
     * the fixed layouts depend on stats staying within three digits and roster entries within two.
     */
    private static String padNumber(int value, int width) {
        String text = String.valueOf(value);
        while (text.length() < width) {
            text = "0" + text;
        }
        return text;
    }

    /**
     * Creates the sound player; setupMatch calls this and then startAudio.
     */
    private static void createAudio() {
        audio = new SoundPlayer();
    }

    private static void startAudio() {
        if (audio != null) {
            audio.start();
        }
    }

    // Sound 0 is the music track and follows the music option; the others follow the effects option
    private static void playSound(int sound) {
        if (audio != null) {
            if (musicOn == 1 && sound == 0) {
                audio.play(sound);
            }
            if (sfxOn == 1 && sound > 0) {
                audio.play(sound);
            }
        }
    }

    /**
     * Stops playback; does nothing when audio is null.
     */
    public static void stopSound() {
        if (audio != null) {
            audio.stop();
        }
    }
}
