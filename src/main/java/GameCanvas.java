/*
 * Runs one session of a turret game on a full-screen canvas. A barrel at the bottom centre is
 * aimed in 9 degree steps and fires shells at helicopters that drop paratroopers, then at bombers
 * that drop bombs aimed at the barrel pivot. The nested GameLoop thread takes the one key that
 * keyPressed buffers, turns the barrel, spawns and retires entities in fixed-size slot arrays,
 * resolves shell hits and repaints every 55 ms. Waves alternate: initHelicopters sizes the
 * helicopter wave from level, initBombers follows when that wave is empty, and once the bombers
 * are gone level rises and an intro is shown. save and the stream constructor use one field order,
 * and the four no* flags decide which entity blocks the stream holds.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is in instance fields that the nested GameLoop thread reads and writes
 * directly, alongside keyPressed on the UI thread. angle, centerX and baseY are static, so every
 * instance shares them.
 */
public class GameCanvas extends FullCanvas {

    // sin(0..90 degrees) scaled by 1,000,000
    private static int[] SIN_TABLE = new int[]{
            0, 17452, 34899, 52335, 69756,
            87155, 104528, 121869, 139173, 156434,
            173648, 190808, 207911, 224951, 241921,
            258819, 275637, 292371, 309016, 325568,
            342020, 358367, 374606, 390731, 406736,
            422618, 438371, 453990, 469471, 484809,
            499999, 515038, 529919, 544639, 559192,
            573576, 587785, 601815, 615661, 629320,
            642787, 656059, 669130, 681998, 694658,
            707106, 719339, 731353, 743144, 754709,
            766044, 777145, 788010, 798635, 809016,
            819152, 829037, 838670, 848048, 857167,
            866025, 874619, 882947, 891006, 898794,
            906307, 913545, 920504, 927183, 933580,
            939692, 945518, 951056, 956304, 961261,
            965925, 970295, 974370, 978147, 981627,
            984807, 987688, 990268, 992546, 994521,
            996194, 997564, 998629, 999390, 999847,
            1000000
    };

    /**
     * Labels drawn by drawLabel in a centred box; the level label has the one-based level number
     * appended.
     */
    private static final String PAUSE_TEXT = "Przerwa";
    private static final String GAME_OVER_TEXT = "Koniec gry";
    private static final String LEVEL_TEXT = "Poziom";

    /**
     * Target frame period. A play frame sleeps 55 ms minus its own running time, or 1 ms if it
     * took 55 ms or more. A level-intro pass adds a plain 55 ms sleep.
     */
    private static final int FRAME_DELAY_MS = 55;
    /**
     * Math.abs(nextInt() % 30) gives 0 to 29. That is the first spawn delay after construction;
     * later helicopter delays add 15, giving 15 to 44 frames.
     */
    private static final int RANDOM_RANGE = 30;

    /**
     * Only STATE_PLAY moves the world. STATE_LEVEL_INTRO lasts while introTimer counts from 20
     * down below zero, about 21 passes. STATE_GAME_OVER stays until a buffered key ends the loop.
     */
    private static final int STATE_PLAY        = 0;
    private static final int STATE_LEVEL_INTRO = 1;
    private static final int STATE_GAME_OVER   = 2;

    /**
     * Each play frame moves angle 9 degrees in the chosen direction until it reaches an end stop,
     * and then the direction becomes TURN_STOP.
     */
    private static final int TURN_LEFT  = 0;
    private static final int TURN_RIGHT = 1;
    private static final int TURN_STOP  = 2;

    /**
     * ARGB values for DirectGraphics.setARGBColor, used by the health bar and the score text.
     */
    private static final int COLOR_HEALTHY = 0xAA00C000;
    private static final int COLOR_WARNING = 0xAAC0C000;
    private static final int COLOR_DANGER  = 0xAAC00000;
    private static final int COLOR_BORDER  = 0xAA000000;

    /**
     * Each time score reaches levelCounter * 1000, health gains 35, capped at 100. Health 50
     * becomes 85, and health 70 becomes 100 because 70 is not below 65.
     */
    private static final int LEVEL_POINTS = 1000;
    private static final int HEALTH_BONUS = 35;

    /**
     * Set when a key after game over sends play back to midlet.canvas; while it is true the
     * game-over sound is not requested again. showNotify clears it.
     */
    private boolean gameOverHandled = false;
    /**
     * Cleared at the start of every frame and set when a shell is placed, so the firing sound
     * plays at most once per frame.
     */
    private boolean shotFired       = false;
    /** The best score when play started; a game over above it is a new record. */
    private int     recordToBeat;

    /**
     * The images are static, so they are loaded once and kept for later canvases. If either
     * createImage throws, imagesLoaded stays false and the next constructor tries again.
     */
    public static boolean  imagesLoaded = false;
    public static Image    titleImage;
    static Image           bunkerImage;
    /**
     * One shared generator drives the spawn delays and is handed out by getRandom.
     */
    private static Random  random       = new Random();

    /**
     * Rows are picked by angleQuadrant: 0 when angle < 205, 2 when angle > 335, otherwise 1.
     * Column 0 and column 1 offset the two grey lines that paint draws beside the black barrel
     * line. At angle 270, row 1 places them one pixel left and one pixel right with no vertical
     * shift, which widens an upright barrel.
     */
    private static int[][] barrelOffsetY = new int[][]{
            {0, 1},
            {0, 0},
            {-1, 0}
    };

    private static int[][] barrelOffsetX = new int[][]{
            {1, 0},
            {-1, 1},
            {0, 1}
    };

    /**
     * exiting is set when a buffered key leaves for midlet.canvas, and while it is true the loop
     * stops repainting. vibrationRequested comes from the constructor and is cleared on the first
     * frame.
     */
    public  boolean vibrationRequested;
    public  boolean exiting;

    private GameLoop    gameLoop;
    /**
     * Slot arrays in which null means a free slot. The helicopter and paratrooper arrays are
     * replaced by initHelicopters, and the bomber and bomb arrays by initBombers.
     */
    private Helicopter[]              helicopters;
    private Paratrooper[]             paratroopers;
    private Bomber[]                  bombers;
    private Bomb[]                    bombs;
    /**
     * One slot per shell in flight, sized to three quarters of the screen width, so a 128 px wide
     * screen has 96 slots.
     */
    private Shell[]                   shells;
    private ParaMIDlet                midlet;
    private int                       screenWidth;
    private int                       screenHeight;
    /**
     * A spawn attempt decrements the budget only when it finds a free slot, and it spawns only if
     * the decremented value is still above 0. A budget of 20 therefore yields 19 helicopters, and
     * the wave can end once the budget is 0 or below.
     */
    private int                       helicopterBudget;
    private int                       bomberBudget;
    /**
     * Countdown in frames to the next spawn attempt. The helicopter and bomber phases share it.
     */
    private int                       spawnTimer;
    private int                       level;
    private int                       score;
    private int                       health;
    /**
     * Multiplier for the next bonus threshold: with levelCounter 3 the bonus comes at 3000 points.
     */
    private int                       levelCounter;
    /**
     * A true flag means its array is treated as empty: paint, save, load and the loop skip it.
     * Allocation clears the flag, and only the check* methods at the end of a wave set it again.
     */
    private boolean                   noHelicopters;
    private boolean                   noParatroopers;
    private boolean                   noBombers;
    private boolean                   noBombs;
    /**
     * One-key buffer. keyPressed fills it only when it is empty, and the loop empties it every
     * pass, so extra presses within one frame are dropped.
     */
    private boolean                   keyPending;
    private int                       pendingKey;
    private int                       state;
    private int                       introTimer;
    /**
     * Degrees in screen coordinates, where y grows downward, so 270 points straight up. The
     * constructor does not reset it because it is static.
     */
    private static int                angle = 270;
    private int                       angleDirection;
    /**
     * Working values that paint fills on every call: the barrel row and the barrel end offset.
     */
    private int                       angleQuadrant;
    private int                       lineDy;
    private int                       lineDx;
    private static final int          RELOAD_FRAMES   = 8;
    /**
     * Barrel pivot, set by the constructor from the screen size and the bunker image.
     */
    private static int                centerX;
    private static int                baseY;
    private final int                 cannonHeight;

    /**
     * Starts a fresh level 0 game with health 100, the helicopter wave allocated and the bomber
     * arrays not yet created, because the no* flags for bombers stay true.
     */
    public GameCanvas(ParaMIDlet midlet, boolean vibrate) {
        this.cannonHeight     = 65;
        this.exiting          = false;
        this.angleDirection   = TURN_STOP;
        this.level            = 0;
        this.score            = 0;
        this.health           = 100;
        this.levelCounter     = 1;
        this.noHelicopters    = true;
        this.noParatroopers   = true;
        this.noBombers          = true;
        this.noBombs          = true;
        this.keyPending       = false;
        this.midlet           = midlet;

        try {
            if (!imagesLoaded) {
                titleImage   = Image.createImage("/tittle.png");
                bunkerImage  = Image.createImage("/Bunker.png");
                imagesLoaded = true;
            }
        } catch (Exception ignore) {}

        this.gameLoop = new GameLoop(this, FRAME_DELAY_MS);
        this.screenWidth  = this.getWidth();
        this.screenHeight = this.getHeight();
        // The first helicopter can appear after 0 to 29 frames.
        this.spawnTimer   = Math.abs(random.nextInt() % RANDOM_RANGE);

        this.initHelicopters();

        this.state        = STATE_PLAY;
        this.introTimer   = 20;
        this.shells       = new Shell[this.screenWidth * 3 / 4];
        // On a 128 px wide screen this is 63. baseY is 2 px below the top of the bunker, since
        // paint draws the bunker with its top at height - bunkerHeight - 1. With height 128 and a
        // 20 px bunker, baseY is 110 and the bunker top is 107.
        centerX           = this.screenWidth / 2 - 1;
        baseY             = this.screenHeight - bunkerImage.getHeight() + 2;
        this.vibrationRequested = vibrate;
    }

    /**
     * Builds a fresh game and then overwrites it with stream values read in exactly the order save
     * writes them. Reordering either method breaks every later read.
     */
    public GameCanvas(ParaMIDlet midlet, DataInputStream dis) throws IOException {
        this(midlet, false);
        this.score            = dis.readInt();
        this.level            = dis.readInt();
        // Arrays are allocated from the loaded level before any entity is read, and before the
        // budgets that this also resets. A saved count larger than its array would leave records
        // unread and shift every later read.
        this.initHelicopters();
        this.initBombers();
        this.health           = dis.readInt();
        this.levelCounter     = dis.readInt();
        // save writes only STATE_PLAY or STATE_GAME_OVER, so a loaded game never starts in the
        // level intro.
        this.state            = dis.readInt();
        this.angle            = dis.readInt();
        this.helicopterBudget = dis.readInt();
        this.bomberBudget       = dis.readInt();
        this.spawnTimer       = dis.readInt();

        this.noHelicopters  = dis.readBoolean();
        this.noParatroopers = dis.readBoolean();
        this.noBombers        = dis.readBoolean();
        this.noBombs        = dis.readBoolean();

        // Each entity block is present only when its flag, just read, is false: first a count,
        // then that many records. Records fill the first slots and the rest are set to null.
        if (!this.noHelicopters) {
            int heliCount = dis.readInt();
            for (int i = 0; i < this.helicopters.length; ++i) {
                if (i < heliCount) {
                    this.helicopters[i] = new Helicopter(this, dis);
                } else {
                    this.helicopters[i] = null;
                }
            }
        } else {
            for (int i = 0; i < this.helicopters.length; ++i) {
                this.helicopters[i] = null;
            }
        }

        if (!this.noParatroopers) {
            int paraCount = dis.readInt();
            for (int i = 0; i < this.paratroopers.length; ++i) {
                if (i < paraCount) {
                    this.paratroopers[i] = new Paratrooper(this, dis);
                } else {
                    this.paratroopers[i] = null;
                }
            }
        } else {
            for (int i = 0; i < this.paratroopers.length; ++i) {
                this.paratroopers[i] = null;
            }
        }

        if (!this.noBombers) {
            // Bombers draw the explosion image that a Helicopter loads.
            new Helicopter(this);
            int bomberCount = dis.readInt();
            for (int i = 0; i < this.bombers.length; ++i) {
                if (i < bomberCount) {
                    this.bombers[i] = new Bomber(this, dis);
                } else {
                    this.bombers[i] = null;
                }
            }
        } else {
            for (int i = 0; i < this.bombers.length; ++i) {
                this.bombers[i] = null;
            }
        }

        if (!this.noBombs) {
            int bombCount = dis.readInt();
            for (int i = 0; i < this.bombs.length; ++i) {
                if (i < bombCount) {
                    this.bombs[i] = new Bomb(this, dis);
                } else {
                    this.bombs[i] = null;
                }
            }
        } else {
            for (int i = 0; i < this.bombs.length; ++i) {
                this.bombs[i] = null;
            }
        }
    }

    /**
     * Writes score, level, health, levelCounter, state, angle, both budgets and spawnTimer, then
     * the four flags, then a count and records for each array whose flag is false. The stream
     * constructor reads them back in the same order.
     */
    public void save(DataOutputStream dos) throws IOException {
        dos.writeInt(this.score);
        dos.writeInt(this.level);
        dos.writeInt(this.health);
        dos.writeInt(this.levelCounter);
        // A level intro is saved as play; this also changes the live state, so the running game
        // leaves its intro.
        if (this.state != STATE_GAME_OVER) {
            this.state = STATE_PLAY;
        }
        dos.writeInt(this.state);
        dos.writeInt(this.angle);
        dos.writeInt(this.helicopterBudget);
        dos.writeInt(this.bomberBudget);
        dos.writeInt(this.spawnTimer);

        dos.writeBoolean(this.noHelicopters);
        dos.writeBoolean(this.noParatroopers);
        dos.writeBoolean(this.noBombers);
        dos.writeBoolean(this.noBombs);

        // Counting first lets the reader know how many records follow. Records go out in slot
        // order with nulls skipped, so a reload packs them into the lowest slots.
        int count;
        int idx;
        if (!this.noHelicopters) {
            count = 0;
            for (idx = 0; idx < this.helicopters.length; ++idx) {
                if (this.helicopters[idx] != null) {
                    ++count;
                }
            }
            dos.writeInt(count);
            for (idx = 0; idx < this.helicopters.length; ++idx) {
                if (this.helicopters[idx] != null) {
                    this.helicopters[idx].save(dos);
                }
            }
        }

        if (!this.noParatroopers) {
            count = 0;
            for (idx = 0; idx < this.paratroopers.length; ++idx) {
                if (this.paratroopers[idx] != null) {
                    ++count;
                }
            }
            dos.writeInt(count);
            for (idx = 0; idx < this.paratroopers.length; ++idx) {
                if (this.paratroopers[idx] != null) {
                    this.paratroopers[idx].save(dos);
                }
            }
        }

        if (!this.noBombers) {
            count = 0;
            for (idx = 0; idx < this.bombers.length; ++idx) {
                if (this.bombers[idx] != null) {
                    ++count;
                }
            }
            dos.writeInt(count);
            for (idx = 0; idx < this.bombers.length; ++idx) {
                if (this.bombers[idx] != null) {
                    this.bombers[idx].save(dos);
                }
            }
        }

        if (!this.noBombs) {
            count = 0;
            for (idx = 0; idx < this.bombs.length; ++idx) {
                if (this.bombs[idx] != null) {
                    ++count;
                }
            }
            dos.writeInt(count);
            for (idx = 0; idx < this.bombs.length; ++idx) {
                if (this.bombs[idx] != null) {
                    this.bombs[idx].save(dos);
                }
            }
        }
    }

    /**
     * Keeps the best score at start so the loop's exit can tell whether it was beaten. A Thread
     * can be started only once, so this works once per canvas.
     */
    public void startGame() {
        this.recordToBeat = this.midlet.bestScore;
        this.gameLoop.start();
    }

    /**
     * Stores a higher score as the best score, then asks the loop to end; it finishes its current
     * pass first.
     */
    public void stopGame() {
        if (this.midlet.bestScore < this.score) {
            this.midlet.bestScore = this.score;
        }
        this.gameLoop.requestStop();
    }

    /**
     * Does nothing when already paused or after game over. Otherwise it saves a higher score,
     * since the player may leave from the pause.
     */
    public void pauseGame() {
        if (!this.midlet.paused && this.state != STATE_GAME_OVER) {
            this.gameLoop.requestPause();
            this.midlet.paused = true;
            if (this.midlet.bestScore < this.score) {
                this.midlet.bestScore = this.score;
            }
        }
    }

    public void resumeGame() {
        if (this.midlet.paused) {
            this.gameLoop.requestResume();
            this.midlet.paused = false;
        }
    }

    /**
     * Forces play state, which ends any level intro or game over without touching the rest of the
     * game state.
     */
    public void setPlaying() {
        this.state = STATE_PLAY;
    }

    /**
     * The budget is 20 + 4 * level and there are min(4 + 2 * level, 16) helicopter slots, with
     * twice as many paratrooper slots. Level 0 gives budget 20, 4 and 8 slots; level 7 gives
     * budget 48 with 18 capped to 16, and 32 paratrooper slots.
     */
    private void initHelicopters() {
        this.helicopterBudget = 20 + 2 * this.level * 2;
        this.helicopters      = new Helicopter[Math.min(4 + 2 * this.level, 16)];
        this.paratroopers     = new Paratrooper[this.helicopters.length * 2];
        this.noHelicopters    = false;
        this.noParatroopers   = false;
        System.gc();
    }

    private void initBombers() {
        // Half the helicopter figures: level 0 gives a budget of 10 and 2 bomber slots, level 3
        // gives 16 and 5. There is one bomb slot per bomber slot.
        this.bomberBudget = (20 + 2 * this.level * 2) / 2;
        this.bombers      = new Bomber[Math.min((4 + 2 * this.level) / 2, 16)];
        this.noBombers    = false;
        this.noBombs    = false;
        this.bombs      = new Bomb[this.bombers.length];
        System.gc();
    }

    /**
     * Draws back to front: mountains, barrel, bunker over the barrel base, paratroopers,
     * helicopters, bombers, bombs, shells, then the health bar, score, border and any centred
     * label.
     */
    protected void paint(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if (this.midlet.mountainImage != null) {
            // The image sits 1 px above the bottom edge, inside the border.
            dg.drawImage(
                    this.midlet.mountainImage,
                    1,
                    this.screenHeight - this.midlet.mountainImage.getHeight() - 1,
                    Graphics.TOP | Graphics.LEFT,
                    0
            );
        }

        g.setColor(69, 75, 80);
        // Picks the barrelOffset row for near-left angles (below 205), near-right angles (above
        // 335), or the middle range.
        this.angleQuadrant = 1;
        if (this.angle > 335) this.angleQuadrant = 2;
        if (this.angle < 205) this.angleQuadrant = 0;

        // The barrel is 8 px long. At angle 270, sinScaled gives -1000000 and cosScaled gives 0,
        // so lineDy is -8 and lineDx is 0, a line straight up from the pivot.
        this.lineDy = 8 * sinScaled(this.angle) / 1000000;
        this.lineDx = 8 * cosScaled(this.angle) / 1000000;

        g.drawLine(
                centerX + barrelOffsetX[this.angleQuadrant][0],
                baseY   + barrelOffsetY[this.angleQuadrant][0],
                this.lineDx + centerX + barrelOffsetX[this.angleQuadrant][0],
                this.lineDy + barrelOffsetY[this.angleQuadrant][0] + baseY
        );

        g.drawLine(
                centerX + barrelOffsetX[this.angleQuadrant][1],
                baseY   + barrelOffsetY[this.angleQuadrant][1],
                this.lineDx + centerX + barrelOffsetX[this.angleQuadrant][1],
                this.lineDy + barrelOffsetY[this.angleQuadrant][1] + baseY
        );

        g.setColor(0, 0, 0);
        g.drawLine(
                centerX,
                baseY,
                this.lineDx + centerX,
                this.lineDy + baseY
        );

        if (bunkerImage != null) {
            dg.drawImage(
                    bunkerImage,
                    this.screenWidth / 2 - bunkerImage.getWidth() / 2,
                    this.screenHeight - bunkerImage.getHeight() - 1,
                    Graphics.TOP | Graphics.LEFT,
                    0
            );
        }

        if (!this.noParatroopers) {
            for (int i = 0; i < this.paratroopers.length; ++i) {
                if (this.paratroopers[i] != null) {
                    this.paratroopers[i].paint(g);
                }
            }
        }

        if (!this.noHelicopters) {
            for (int i = 0; i < this.helicopters.length; ++i) {
                if (this.helicopters[i] != null) {
                    this.helicopters[i].paint(g);
                }
            }
        }

        if (!this.noBombers) {
            for (int i = 0; i < this.bombers.length; ++i) {
                if (this.bombers[i] != null) {
                    this.bombers[i].paint(g);
                }
            }
        }

        if (!this.noBombs) {
            for (int i = 0; i < this.bombs.length; ++i) {
                if (this.bombs[i] != null) {
                    this.bombs[i].render(g);
                }
            }
        }

        for (int i = 0; i < this.shells.length; ++i) {
            if (this.shells[i] != null) {
                this.shells[i].paint(g);
            }
        }

        // Health bar at x 5, y 15; score right-aligned 5 px from the right edge.
        this.drawHealthBar(g, 5, 15);
        dg.setARGBColor(COLOR_BORDER);
        this.drawScore(g, String.valueOf(this.score), this.screenWidth - 5, 5);

        g.setColor(0, 0, 0);
        // The rectangle outlines the screen; the extra line redraws the bottom edge over anything
        // painted on it.
        g.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
        g.drawLine(0, this.screenHeight - 1, this.getWidth(), this.screenHeight - 1);

        if (this.state == STATE_LEVEL_INTRO) {
            // Shown only for levels below 1000.
            if (this.level + 1 < 1000) {
                this.drawLabel(LEVEL_TEXT + " " + (this.level + 1), this.getHeight() / 2 - 9, g);
            }
        }

        if (this.midlet.paused) {
            this.drawLabel(PAUSE_TEXT, this.getHeight() / 2 - 9, g);
        }

        if (this.state == STATE_GAME_OVER) {
            this.drawLabel(GAME_OVER_TEXT, this.getHeight() / 2 - 9, g);
        }
    }

    public Random getRandom() {
        return random;
    }

    /**
     * x is the right edge: the text starts its own width to the left of it.
     */
    private void drawScore(Graphics g, String text, int x, int y) {
        this.midlet.font.drawText(g, text, x - this.midlet.font.getTextWidth(text), y);
    }

    /**
     * The bar height is the screen height minus 28, and health sets the filled part from the
     * bottom. With height 128 the bar is 100 px; health 40 uses the warning colour, with a 40 px
     * fill starting 60 px below y. Above 70 uses the healthy colour, 31 to 70 the warning colour,
     * 30 or less the danger colour.
     */
    private void drawHealthBar(Graphics g, int x, int y) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int barHeight = this.screenHeight - 5 - 3 - 20;
        int color;
        if (this.health > 70) {
            color = COLOR_HEALTHY;
        } else if (this.health > 30) {
            color = COLOR_WARNING;
        } else {
            color = COLOR_DANGER;
        }
        dg.setARGBColor(color);
        g.fillRect(
                x,
                y + barHeight * (100 - this.health) / 100,
                5,
                barHeight - barHeight * (100 - this.health) / 100
        );
        dg.setARGBColor(COLOR_BORDER);
        g.drawRect(x - 1, y - 1, 6, barHeight + 1);
    }

    /**
     * The box starts half the text width left of centre and is 10 px wider than the text, so the
     * text, drawn 5 px in, sits 5 px right of true centre.
     */
    private void drawLabel(String text, int y, Graphics g) {
        int w = this.midlet.font.getTextWidth(text);
        g.setColor(255, 255, 255);
        int xPos = this.getWidth() / 2 - w / 2;
        g.fillRect(xPos, y, w + 10, this.midlet.font.getFontHeight() + 3);
        g.setColor(0, 0, 50);
        g.drawRect(xPos, y, w + 10, this.midlet.font.getFontHeight() + 3);
        g.setColor(0, 0, 50);
        this.midlet.font.drawText(g, text, xPos + 5, y + 3);
    }

    /**
     * Sets the flag true only when every slot is null, so the emptied array is skipped from then
     * on. The three methods below do the same for their arrays.
     */
    private void checkNoHelicopters() {
        boolean empty = true;
        for (int i = 0; i < this.helicopters.length; i++) {
            if (this.helicopters[i] != null) {
                empty = false;
            }
        }
        this.noHelicopters = empty;
    }

    private void checkNoParatroopers() {
        boolean empty = true;
        for (int i = 0; i < this.paratroopers.length; i++) {
            if (this.paratroopers[i] != null) {
                empty = false;
            }
        }
        this.noParatroopers = empty;
    }

    private void checkNoBombers() {
        boolean empty = true;
        for (int i = 0; i < this.bombers.length; i++) {
            if (this.bombers[i] != null) {
                empty = false;
            }
        }
        this.noBombers = empty;
    }

    /**
     * Runs when the canvas is shown again: a key buffered elsewhere is dropped and the game-over
     * sound is allowed again.
     */
    protected void showNotify() {
        this.gameOverHandled = false;
        this.keyPending      = false;
    }

    private void checkNoBombs() {
        boolean empty = true;
        for (int i = 0; i < this.bombs.length; i++) {
            if (this.bombs[i] != null) {
                empty = false;
            }
        }
        this.noBombs = empty;
    }

    /**
     * Runs on the UI thread. While the loop is paused, any key only resumes it. Key -7 is handled
     * here at once and leaves for midlet.canvas; any other key waits in the one-key buffer for the
     * loop.
     */
    protected void keyPressed(int keyCode) {
        if (this.gameLoop.paused) {
            resumeGame();
        } else {
            if (!keyPending) {
                if (keyCode == -7) {
                    pauseGame();
                    SoundManager.playSound(0);
                    this.midlet.canvas.startLoop();
                    Display.getDisplay(this.midlet).setCurrent(this.midlet.canvas);
                    return;
                }
                pendingKey = keyCode;
                keyPending = true;
            }
        }
    }


    /**
     * Returns sin(angle) * 1,000,000 from the 91-entry table. For 200, normalizeAngle gives -20,
     * so the result is -342020.
     */
    public static int sinScaled(int angle) {
        angle = normalizeAngle(angle);
        if (angle < 0) {
            return -SIN_TABLE[-angle];
        }
        return SIN_TABLE[angle];
    }

    /**
     * cos(a) is taken as sin(a + 90). For 189, normalizeAngle(279) gives -81, so the result is
     * -987688.
     */
    public static int cosScaled(int angle) {
        angle = normalizeAngle(angle + 90);
        if (angle < 0) {
            return -SIN_TABLE[-angle];
        }
        return SIN_TABLE[angle];
    }

    /**
     * Reduces any angle to -90..90 so that the table entry at its absolute value, given its sign,
     * equals sin of the input. Examples: 150 gives 30, 300 gives -60, and -30 becomes 330 and then
     * -30.
     */
    private static int normalizeAngle(int angle) {
        angle = angle % 360;
        if (angle < 0) {
            angle += 360;
        }
        if (angle <= 90) {
            return angle;
        }
        if (angle <= 180) {
            return 180 - angle;
        }
        if (angle <= 270) {
            return -(angle - 180);
        }
        return -(360 - angle);
    }

    /**
     * Frame thread for one canvas. requestStop, requestPause and requestResume only set flags, and
     * run checks them at pass boundaries.
     */
    private static class GameLoop extends Thread {

        private boolean running;
        private int     frameDelay;
        private boolean paused;
        private final GameCanvas canvas;

        public GameLoop(GameCanvas canvas, int frameDelay) {
            this.canvas = canvas;
            this.running  = true;
            this.paused   = false;
            this.frameDelay = frameDelay;
            this.setPriority(Thread.NORM_PRIORITY);
        }

        /**
         * Each pass: handle the buffered key, then either wait (paused, intro or game over) or
         * advance a play frame, then run the intro countdown and the game-over handling. The loop
         * ends when running is cleared.
         */
        public void run() {
            while (this.running) {
                long start = System.currentTimeMillis();
                // Cleared on every frame; vibration here follows midlet.vibraOn instead.
                if (this.canvas.vibrationRequested) {
                    this.canvas.vibrationRequested = false;
                }
                this.canvas.shotFired = false;

                if (this.canvas.keyPending) {
                    if (this.canvas.state == STATE_PLAY) {
                        int key = this.canvas.pendingKey;
                        switch (key) {
                            case -4:
                            case FullCanvas.KEY_NUM6:
                            case FullCanvas.KEY_NUM3:
                            case FullCanvas.KEY_NUM9:
                                if (this.canvas.midlet.paused) {
                                    this.canvas.resumeGame();
                                }
                                // A right turn from 270 in 9 degree steps stops at 351 and a left
                                // turn at 189; those are the only end stops reachable from the
                                // start angle.
                                if (angle < 350) {
                                    this.canvas.angleDirection = TURN_RIGHT;
                                } else {
                                    this.canvas.angleDirection = TURN_STOP;
                                }
                                break;

                            case -3:
                            case FullCanvas.KEY_NUM4:
                            case Canvas.KEY_NUM1:
                            case FullCanvas.KEY_NUM7:
                                if (this.canvas.midlet.paused) {
                                    this.canvas.resumeGame();
                                }
                                this.canvas.angleDirection = TURN_LEFT;
                                break;

                            // Pauses, plays the sound and hands the display to midlet.canvas.
                            // exiting then stops this canvas from repainting behind it.
                            case -7:
                            case -6:
                                this.canvas.pauseGame();
                                SoundManager.playSound(0);
                                this.canvas.exiting = true;
                                this.canvas.midlet.canvas.startLoop();
                                Display.getDisplay(this.canvas.midlet)
                                        .setCurrent(this.canvas.midlet.canvas);
                                break;

                            case -2:
                            case Canvas.KEY_NUM0:
                                if (this.canvas.midlet.paused) {
                                    this.canvas.resumeGame();
                                } else {
                                    this.canvas.pauseGame();
                                }
                                break;

                            // Firing also stops any turn. The scan takes the first null shell slot
                            // and frees any inactive shell it passes, for later presses. Every
                            // press costs a point while score is above 0, even when no slot is
                            // free.
                            case -1:
                            case Canvas.KEY_NUM2:
                            case FullCanvas.KEY_NUM5:
                            case FullCanvas.KEY_NUM8:
                                if (this.canvas.midlet.paused) {
                                    this.canvas.resumeGame();
                                }
                                this.canvas.angleDirection = TURN_STOP;
                                for (int i = 0; i < this.canvas.shells.length; ++i) {
                                    if (this.canvas.shells[i] == null) {
                                        int adj = 0;
                                        // At the end-stop angles 189 and 351 the shell's first y
                                        // is raised one more pixel.
                                        if (angle == 189 || angle == 351) {
                                            adj = 1;
                                        }
                                        // Both points lie along the barrel, 5 px and 8 px out from
                                        // a pivot moved one pixel up and left, with the same
                                        // scaled sin and cos that paint uses.
                                        this.canvas.shells[i] = new Shell(
                                                this.canvas,
                                                centerX - 1
                                                        + 5 * cosScaled(angle) / 1000000,
                                                baseY - 1
                                                        + 5 * sinScaled(angle) / 1000000
                                                        - adj,
                                                centerX - 1
                                                        + 8 * cosScaled(angle) / 1000000,
                                                baseY - 1
                                                        + 8 * sinScaled(angle) / 1000000
                                        );
                                        i = this.canvas.shells.length;
                                        this.canvas.shotFired = true;
                                    } else if (this.canvas.shells[i] != null
                                            && !this.canvas.shells[i].isActive()) {
                                        this.canvas.shells[i] = null;
                                    }
                                }
                                if (this.canvas.score > 0) {
                                    --this.canvas.score;
                                }
                                break;
                        }
                    } else if (this.canvas.state == STATE_GAME_OVER) {
                        this.requestStop();
                        SoundManager.playSound(0);
                        this.canvas.gameOverHandled = true;
                        this.canvas.midlet.canvas.startLoop();
                        Display.getDisplay(this.canvas.midlet)
                                .setCurrent(this.canvas.midlet.canvas);
                    }
                }

                // Cleared even when the key was ignored, for example during the level intro, so
                // stale keys never carry into a later frame.
                this.canvas.keyPending = false;

                // While paused, in the intro or in game over, the world is not advanced. The frame
                // is redrawn once, then the thread waits in 275 ms sleeps until resumed or stopped.
                if (this.paused || this.canvas.state != STATE_PLAY) {
                    if (!this.canvas.exiting) {
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                    }
                    // Only a pause waits here; in the intro or game over the pass continues to the
                    // handling below.
                    while (this.paused && this.running) {
                        try {
                            Thread.sleep(this.frameDelay * 5);
                        } catch (InterruptedException ignored) {}
                    }
                } else {
                    // Any exception ends the rest of this frame, including its repaint and sleep,
                    // and the next pass runs.
                    try {
                        switch (this.canvas.angleDirection) {
                            case TURN_LEFT:
                                if (angle > 190) {
                                    angle -= 9;
                                } else {
                                    this.canvas.angleDirection = TURN_STOP;
                                }
                                break;
                            case TURN_RIGHT:
                                if (angle < 350) {
                                    angle += 9;
                                } else {
                                    this.canvas.angleDirection = TURN_STOP;
                                }
                                break;
                        }

                        // Only one threshold is crossed per frame: at levelCounter 1 a score of
                        // 1000 raises it to 2, so the next bonus is at 2000.
                        if (this.canvas.score >= this.canvas.levelCounter * LEVEL_POINTS) {
                            ++this.canvas.levelCounter;
                            if (this.canvas.health < 100 - HEALTH_BONUS) {
                                this.canvas.health += HEALTH_BONUS;
                            } else {
                                this.canvas.health = 100;
                            }
                            SoundManager.playSound(6);
                        }

                        // The helicopter phase runs while either array may hold entities; the
                        // flags change only in the wave-end check below.
                        if (!this.canvas.noParatroopers || !this.canvas.noHelicopters) {
                            // When the timer expires, at most one helicopter appears, in the first
                            // free slot, and the timer is set to 15 to 44 frames.
                            if (--this.canvas.spawnTimer < 0) {
                                for (int i = 0; i < this.canvas.helicopters.length; ++i) {
                                    if (this.canvas.helicopters[i] == null
                                            && --this.canvas.helicopterBudget > 0) {
                                        this.canvas.helicopters[i] = new Helicopter(this.canvas);
                                        i = this.canvas.helicopters.length;
                                    }
                                }
                                this.canvas.spawnTimer = Math.abs(random.nextInt() % RANDOM_RANGE) + 15;
                            }

                            for (int i = 0; i < this.canvas.helicopters.length; ++i) {
                                if (this.canvas.helicopters[i] != null && this.canvas.helicopters[i].isGone()) {
                                    this.canvas.helicopters[i] = null;
                                }
                            }

                            // Each free paratrooper slot takes one drop from the first helicopter
                            // that can drop. A paratrooper that reaches the ground costs 20 health
                            // and frees its slot.
                            for (int i = 0; i < this.canvas.paratroopers.length; ++i) {
                                if (this.canvas.paratroopers[i] == null) {
                                    for (int j = 0; j < this.canvas.helicopters.length; ++j) {
                                        if (this.canvas.helicopters[j] != null
                                                && this.canvas.helicopters[j].canDrop()) {
                                            this.canvas.paratroopers[i] =
                                                    this.canvas.helicopters[j].dropParatrooper();
                                            j = this.canvas.helicopters.length;
                                        }
                                    }
                                } else if (this.canvas.paratroopers[i].hasReachedGround()) {
                                    this.canvas.health -= 20;
                                    this.canvas.paratroopers[i] = null;
                                    if (this.canvas.midlet.vibraOn) {
                                        try {
                                            DeviceControl.startVibra(100, 100L);
                                        } catch (Exception ignored) {}
                                    }
                                    SoundManager.playSound(5);
                                }
                            }

                            // A shell that hits is freed at once, so it cannot score on anything
                            // later in this frame. Helicopters give 10 points and paratroopers 5.
                            for (int i = 0; i < this.canvas.helicopters.length; ++i) {
                                if (this.canvas.helicopters[i] != null
                                        && !this.canvas.helicopters[i].isHit()) {
                                    for (int k = 0; k < this.canvas.shells.length; ++k) {
                                        if (this.canvas.shells[k] != null
                                                && this.canvas.helicopters[i].hit(
                                                this.canvas.shells[k].getX(),
                                                this.canvas.shells[k].getY())) {
                                            this.canvas.score += 10;
                                            this.canvas.shells[k] = null;
                                            SoundManager.playSound(3);
                                        }
                                    }
                                }
                            }

                            for (int i = 0; i < this.canvas.paratroopers.length; ++i) {
                                if (this.canvas.paratroopers[i] != null
                                        && !this.canvas.paratroopers[i].isShot()) {
                                    for (int k = 0; k < this.canvas.shells.length; ++k) {
                                        if (this.canvas.shells[k] != null
                                                && this.canvas.paratroopers[i].hit(
                                                this.canvas.shells[k].getX(),
                                                this.canvas.shells[k].getY())) {
                                            this.canvas.score += 5;
                                            this.canvas.shells[k] = null;
                                            SoundManager.playSound(4);
                                        }
                                    }
                                }
                            }

                            for (int i = 0; i < this.canvas.paratroopers.length; ++i) {
                                if (this.canvas.paratroopers[i] != null
                                        && this.canvas.paratroopers[i].isDead()) {
                                    this.canvas.paratroopers[i] = null;
                                }
                            }

                            // The wave ends only after the budget is spent and every helicopter
                            // and paratrooper slot is empty. initBombers then clears noBombers and
                            // noBombs, so the bomber block below runs in this same frame.
                            if (this.canvas.helicopterBudget <= 0) {
                                if (!this.canvas.noHelicopters) {
                                    this.canvas.checkNoHelicopters();
                                }
                                if (!this.canvas.noParatroopers) {
                                    this.canvas.checkNoParatroopers();
                                }
                                if (this.canvas.noParatroopers && this.canvas.noHelicopters) {
                                    this.canvas.initBombers();
                                }
                            }
                        }

                        // The bomber phase runs only after initBombers has created its arrays;
                        // before that both flags are true and it is skipped.
                        if (!this.canvas.noBombers || !this.canvas.noBombs) {
                            if (--this.canvas.spawnTimer < 0) {
                                for (int i = 0; i < this.canvas.bombers.length; ++i) {
                                    if (this.canvas.bombers[i] == null
                                            && --this.canvas.bomberBudget > 0) {
                                        this.canvas.bombers[i] = new Bomber(this.canvas);
                                        i = this.canvas.bombers.length;
                                    }
                                }
                                // The bomber phase shares spawnTimer and waits half as long again:
                                // (0..29 + 15) * 3 / 2 gives 22 to 65 frames.
                                this.canvas.spawnTimer =
                                        (Math.abs(random.nextInt() % RANDOM_RANGE) + 15) * 3 / 2;
                            }

                            for (int i = 0; i < this.canvas.bombers.length; ++i) {
                                if (this.canvas.bombers[i] != null && this.canvas.bombers[i].isDead()) {
                                    this.canvas.bombers[i] = null;
                                }
                            }

                            // Each bomb slot moves through these stages: a free slot takes a drop
                            // aimed at the pivot; a bomb on target costs 50 health and is marked
                            // exploded; an unexploded bomb can be shot for 10 points; an exploded
                            // bomb is freed once finished.
                            for (int i = 0; i < this.canvas.bombs.length; ++i) {
                                if (this.canvas.bombs[i] == null) {
                                    for (int j = 0; j < this.canvas.bombers.length; ++j) {
                                        if (this.canvas.bombers[j] != null
                                                && this.canvas.bombers[j].canDrop()) {
                                            this.canvas.bombs[i] = this.canvas.bombers[j].dropBomb(
                                                    centerX,
                                                    baseY
                                            );
                                            j = this.canvas.bombers.length;
                                        }
                                    }
                                } else if (this.canvas.bombs[i].hasHitTarget()
                                        && !this.canvas.bombs[i].isExploded()) {
                                    this.canvas.health -= 50;
                                    this.canvas.bombs[i].setExploded(true);
                                    if (this.canvas.midlet.vibraOn) {
                                        try {
                                            DeviceControl.startVibra(100, 100L);
                                        } catch (Exception ignored) {}
                                    }
                                    SoundManager.playSound(3);
                                } else if (!this.canvas.bombs[i].isExploded()) {
                                    for (int k = 0; k < this.canvas.shells.length; ++k) {
                                        if (this.canvas.shells[k] != null
                                                && this.canvas.bombs[i].detonateAt(
                                                this.canvas.shells[k].getX(),
                                                this.canvas.shells[k].getY())) {
                                            this.canvas.score += 10;
                                            this.canvas.shells[k] = null;
                                            SoundManager.playSound(3);
                                        }
                                    }
                                } else if (this.canvas.bombs[i].isFinished()) {
                                    SoundManager.playSound(3);
                                    this.canvas.bombs[i] = null;
                                }
                            }

                            // A bomber hit is worth 15 points and frees the shell.
                            for (int i = 0; i < this.canvas.bombers.length; ++i) {
                                if (this.canvas.bombers[i] != null && !this.canvas.bombers[i].isHit()) {
                                    for (int k = 0; k < this.canvas.shells.length; ++k) {
                                        if (this.canvas.shells[k] != null
                                                && this.canvas.bombers[i].hit(
                                                this.canvas.shells[k].getX(),
                                                this.canvas.shells[k].getY())) {
                                            this.canvas.score += 15;
                                            this.canvas.shells[k] = null;
                                            SoundManager.playSound(3);
                                        }
                                    }
                                }
                            }

                            // Once the bomber budget is spent and no bombers or bombs remain, the
                            // next helicopter wave starts and the level intro is shown.
                            if (this.canvas.bomberBudget <= 0) {
                                if (!this.canvas.noBombers) {
                                    this.canvas.checkNoBombers();
                                }
                                if (!this.canvas.noBombs) {
                                    this.canvas.checkNoBombs();
                                }
                                if (this.canvas.noBombers && this.canvas.noBombs) {
                                    this.canvas.initHelicopters();
                                    ++this.canvas.level;
                                    this.canvas.state      = STATE_LEVEL_INTRO;
                                    this.canvas.introTimer = 20;
                                }
                            }
                        }

                        // Health can drop below zero within a frame. Game over is set once it is
                        // zero or less, for example after two bomb hits from 100.
                        if (this.canvas.health <= 0) {
                            this.canvas.state = STATE_GAME_OVER;
                        }

                        if (this.canvas.shotFired) {
                            SoundManager.playSound(2);
                        }

                        if (!this.canvas.exiting) {
                            this.canvas.repaint();
                            this.canvas.serviceRepaints();
                        }

                        // A frame that took 20 ms sleeps 35 ms, and one that took 60 ms sleeps 1
                        // ms.
                        long elapsed = System.currentTimeMillis() - start;
                        try {
                            Thread.sleep(elapsed < this.frameDelay ? this.frameDelay - elapsed : 1L);
                        } catch (InterruptedException ignored) {}
                    } catch (Exception ignored) {}
                }

                // Reached in the same pass that sets the intro, so the countdown starts at once.
                // It returns to play when introTimer passes below zero.
                if (this.canvas.state == STATE_LEVEL_INTRO) {
                    --this.canvas.introTimer;
                    if (this.canvas.introTimer < 0) {
                        this.canvas.state = STATE_PLAY;
                    }
                    if (!this.canvas.exiting) {
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                    }
                    try {
                        Thread.sleep(this.frameDelay);
                    } catch (InterruptedException ignored) {}
                }

                // On every game-over pass the frame is redrawn, and the sound is requested until a
                // key has been handled. The game is marked not in progress, and a higher score
                // becomes the best score and is shown again through refreshInfo.
                if (this.canvas.state == STATE_GAME_OVER) {
                    if (!this.canvas.exiting) {
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                    }
                    if (!this.canvas.gameOverHandled) {
                        SoundManager.playSound(8);
                    }
                    this.canvas.midlet.canvas.setGameInProgress(false);
                    if (this.canvas.midlet.bestScore < this.canvas.score) {
                        this.canvas.midlet.bestScore = this.canvas.score;
                        this.canvas.midlet.canvas.refreshInfo();
                    }
                }
            }

            // The loop has stopped, so no game-over pass can put the menu back on its main screen.
            if (this.canvas.state == STATE_GAME_OVER && this.canvas.score > this.canvas.recordToBeat) {
                // Starts name entry only when this game beat the best score recorded at startGame.
                this.canvas.midlet.canvas.startNameEntry();
            }
        }

        /**
         * The loop exits only after finishing its current pass.
         */
        public void requestStop() {
            this.running = false;
        }

        /**
         * run waits in the next pass, after handling that pass's key, and stays in 275 ms sleeps
         * until resumed or stopped.
         */
        public void requestPause() {
            this.paused = true;
        }

        public void requestResume() {
            this.paused = false;
        }
    }
}
