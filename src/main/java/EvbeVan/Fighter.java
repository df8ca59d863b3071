package EvbeVan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A boxer in the ring, and the data of all ten: names, the career ladder, stats, lock flags and
 * the opponent's move tables. Fighter 0 is the player.
 */
public final class Fighter {

    public static String[] names = {"Rookie", "Slim Ray", "Big Joe", "Tank", "Iron Lu", "Rocco", "Duke", "Viper", "Bruno", "Titan"};

    /**
     * Stats per fighter: 0 power (the damage of his punches), 1 technique (less damage taken), 2
     * speed (the walking step). Opponents grow stronger with their index.
     */
    public static int[][] defaultStats = {
        {30, 30, 30}, {20, 22, 24}, {28, 26, 30}, {36, 32, 34}, {42, 40, 38},
        {50, 46, 44}, {56, 54, 52}, {64, 60, 58}, {72, 70, 66}, {82, 80, 76}
    };
    public static int[][] stats = new int[10][3];

    // The fighter in each ladder slot; slot 9 is the top, and the player starts at the bottom
    public static int[] defaultRoster = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public static int[] roster = new int[10];

    // A set flag means the fighter is still locked; the first opponent is free from the start
    public static boolean[] locked = {false, false, true, true, true, true, true, true, true, true};

    /**
     * Weights of the opponent's choices 0..11 (1..6 punches, 8..11 steps, 0 and 7 nothing), each
     * row adding up to 120. Row 0 answers a player in guard, rows 1..7 his poses 6, 5, 8, 7, 4, 3
     * and 12, rows 8..11 his steps left, right, forward and back.
     */
    public static int[][] moveWeights = {
        {10, 14, 14, 12, 12, 12, 12, 10, 6, 6, 6, 6},
        {8, 8, 8, 16, 16, 8, 8, 8, 14, 14, 6, 6},
        {8, 10, 6, 14, 18, 8, 8, 8, 12, 16, 6, 6},
        {8, 6, 6, 8, 8, 18, 18, 8, 6, 6, 4, 24},
        {8, 6, 6, 8, 8, 20, 16, 8, 6, 6, 4, 24},
        {6, 18, 18, 10, 10, 4, 4, 6, 8, 8, 24, 4},
        {6, 20, 16, 10, 10, 4, 4, 6, 8, 8, 24, 4},
        {24, 6, 6, 6, 6, 6, 6, 24, 9, 9, 9, 9},
        {10, 10, 10, 8, 8, 8, 8, 10, 30, 6, 6, 6},
        {10, 10, 10, 8, 8, 8, 8, 10, 6, 30, 6, 6},
        {8, 14, 14, 6, 6, 10, 10, 8, 6, 6, 4, 28},
        {8, 10, 10, 6, 6, 6, 6, 8, 6, 6, 42, 6}
    };
    public static int lastMove;

    static {
        for (int idx = 0; idx < defaultRoster.length; idx++) {
            roster[idx] = defaultRoster[idx];
            System.arraycopy(defaultStats[idx], 0, stats[idx], 0, 3);
        }
    }

    // A sheet holds one frame per pose, frame i for pose i; frames 0 and 1 are the two walks
    private static final int FRAME_WIDTH = 42;
    private static Image playerSheet;
    private static Image opponentSheet;

    // Steps each pose lasts before guard (2) returns; 0 holds it until the canvas moves on
    private static final int[] poseLengths = {0, 0, 0, 4, 4, 4, 4, 4, 4, 3, 3, 3, 0, 0, 0, 0, 32, 45};

    public Point position;
    public int rosterIndex;
    public int energy;
    public int knockdowns;
    public byte pose = 2;
    public int step;
    public int power;
    // How far the sprite reaches above position; its frames are drawn from there down
    private final int height;
    private int walkFrames;
    private boolean walkSideways;

    public Fighter(Point position, int height) {
        this.position = position;
        this.height = height;
    }

    public static void releaseSprites() {
        playerSheet = null;
        opponentSheet = null;
    }

    // Opponent i is fighter i + 1
    public static void configureOpponent(int i) {
        playerSheet = ResourceLoader.loadImage("player.png");
        opponentSheet = ResourceLoader.loadImage("opponent" + i + ".png");
    }

    public void setState(byte newPose) {
        pose = newPose;
        step = 0;
    }

    public void update() {
        step++;
        if (walkFrames > 0) {
            walkFrames--;
        }
        if (poseLengths[pose] != 0 && step >= poseLengths[pose]) {
            setState((byte) 2);
        }
    }

    // The walk shows for a few frames while in guard; the pose itself stays
    public void setMoving(boolean sideways) {
        walkSideways = sideways;
        walkFrames = 3;
    }

    // Called every frame while the key is held, so the wind-up is not restarted
    public void charge(byte move) {
        if (pose != 15) {
            setState((byte) 15);
        }
    }

    public void prepareFinisher() {
        power = 20 + stats[rosterIndex][0] / 4;
    }

    /**
     * Takes a blow of kind 0 straight, 1 left or 2 right from the fighter attacker. The damage
     * grows with power and his power stat and shrinks with this fighter's technique.
     */
    public void swing(int kind, int power, int attacker) {
        energy -= (40 + power) * (50 + stats[attacker][0]) / (50 + stats[rosterIndex][1]);
        if (energy < 0) {
            energy = 0;
        }
        setState((byte) (9 + kind));
    }

    // The walking step in pixels, 2 to 6 by speed
    public int reach() {
        return 2 + stats[rosterIndex][2] / 25;
    }

    public void draw(Graphics g) {
        Image sheet = rosterIndex == 0 ? playerSheet : opponentSheet;
        if (sheet == null) {
            return;
        }
        int frame = pose;
        if (pose == 2 && walkFrames > 0) {
            frame = walkSideways ? 0 : 1;
        }
        int top = position.y - height;
        g.setClip(position.x, top, FRAME_WIDTH, sheet.getHeight());
        g.drawImage(sheet, position.x - frame * FRAME_WIDTH, top, Graphics.TOP | Graphics.LEFT);
    }
}
