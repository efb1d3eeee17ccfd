/*
 * Drives GameCanvas's loop in a game built with false as its second argument. spawnTimer is held
 * at Integer.MAX_VALUE so nothing new spawns, and the barrel starts at 270. Each test puts objects
 * or values into the game's fields through Phone, waits with Phone.await for the loop to react,
 * and then checks score, health, angle, level or state. spawnTimer falls as the loop runs, so a
 * drop in it serves as a count of frames. Every test gets a fresh game from quietGame, and stop
 * ends it, while the midlet is shared by all tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of GameCanvas's loop, on a game that runs but is not shown: nothing is painted, so
 * what a test places stays where it is put.
 */
public class GameRulesTest {

    /**
     * One midlet from the phone's menu serves every test, so a test that changes one of its flags,
     * such as vibraOn, must set it back.
     */
    private static ParaMIDlet midlet;
    private GameCanvas game;

    @BeforeClass
    public static void phone() {
        Phone.menu();
        midlet = Phone.midlet;
    }

    @Before
    public void quietGame() {
        midlet.paused = false;
        game = new GameCanvas(midlet, false);
        // A timer this high never runs out during a test, so no enemy spawns, and the tests read
        // its fall as frames passed.
        Phone.set(game, "spawnTimer", Integer.MAX_VALUE);
        // 270 points the barrel straight up, the angle whose shell has dx 0 and dy -190.
        Phone.set(game, "angle", 270);
        game.startGame();
    }

    @After
    public void stop() {
        game.stopGame();
    }

    @Test
    public void sineAndCosineFoldEveryQuadrant() {
        // -30 and 390 check that angles outside 0..359 are folded. Results are in millionths, so
        // 90 gives 1000000.
        int[] angles = {0, 90, 120, 200, 270, 300, 351, -30, 390};
        int[] sines = {0, 1000000, 866025, -342020, -1000000, -866025, -156434, -499999, 499999};
        int[] cosines = {1000000, 0, -499999, -939692, 0, 499999, 987688, 866025, 866025};
        for (int i = 0; i < angles.length; i++) {
            assertEquals("sin " + angles[i], sines[i], GameCanvas.sinScaled(angles[i]));
            assertEquals("cos " + angles[i], cosines[i], GameCanvas.cosScaled(angles[i]));
        }
    }

    @Test
    public void theBarrelHoldsAtItsEndsAndAFireKeyStopsIt() {
        // At the left end, 189, the turn-left key 4 leaves the barrel held (angleDirection 2)
        // instead of moving past it, and key 6 does the same at 351.
        Phone.set(game, "angle", 189);
        Phone.gameKey(game, Canvas.KEY_NUM4);
        Phone.await("the hold", () -> (Integer) Phone.get(game, "angleDirection") == 2);
        assertEquals(189, Phone.get(game, "angle"));
        Phone.set(game, "angle", 351);
        Phone.gameKey(game, Canvas.KEY_NUM6);
        assertEquals(2, Phone.get(game, "angleDirection"));
        assertEquals(351, Phone.get(game, "angle"));

        // From 270, key 3 starts a turn and fire key 8 stops it before the right end. Two frames
        // later the angle must not have moved.
        Phone.set(game, "angle", 270);
        Phone.gameKey(game, Canvas.KEY_NUM3);
        Phone.gameKey(game, Canvas.KEY_NUM8);
        int stopped = (Integer) Phone.get(game, "angle");
        assertTrue(stopped > 270 && stopped < 351);
        int frame = (Integer) Phone.get(game, "spawnTimer");
        Phone.await("two frames", () -> (Integer) Phone.get(game, "spawnTimer") < frame - 2);
        assertEquals(stopped, Phone.get(game, "angle"));
    }

    @Test
    public void aShellFliesOutAlongTheBarrelUntilItLeavesTheScreen() {
        // The first shot at 270 and a second at 189 fill shells[0] and shells[1] in that order.
        Phone.gameKey(game, Canvas.KEY_NUM2);
        Phone.set(game, "angle", 189);
        Phone.gameKey(game, Canvas.KEY_NUM2);
        Shell[] shells = (Shell[]) Phone.get(game, "shells");
        Shell up = shells[0];
        Shell left = shells[1];
        // The upward shell starts at pos (46,49), because getX and getY add 1.
        assertEquals(47, up.getX());
        assertEquals(50, up.getY());
        assertEquals(0, up.dx);
        assertEquals(-190, up.dy);
        assertEquals(-190, left.dx);
        assertEquals(0, left.dy);
        // From (10,10) to (10,11) the length is 1, so dy is the full 190. Equal points also give
        // length 1, and dy 0.
        assertEquals(190, new Shell(game, 10, 10, 10, 11).dy);
        assertEquals(0, new Shell(game, 10, 10, 10, 10).dy);

        Graphics g = Image.createImage(96, 65).getGraphics();
        // Ten paints from posY 49. The first move gives subY -190, so posY 48 and subY -90. Each
        // later move adds -190 to a remainder between -90 and -10 and moves 2 more pixels, 19 in
        // all. That leaves posY 30 and getY 31.
        for (int i = 0; i < 10; i++) {
            up.paint(g);
        }
        assertEquals(31, up.getY());
        // isActive turns false once posY reaches 0, so getY ends at 1 or less.
        while (up.isActive()) {
            up.paint(g);
        }
        assertTrue(up.getY() <= 1);
    }

    @Test
    public void eachThousandPointsGivesBack35HealthUpToAHundred() {
        // From 50, a score of 1000 adds 35, giving 85. From 70, the 2500 bonus would give 105 and
        // is capped at 100.
        Phone.set(game, "health", 50);
        Phone.set(game, "score", 1000);
        Phone.await("the first bonus", () -> (Integer) Phone.get(game, "levelCounter") == 2);
        assertEquals(85, Phone.get(game, "health"));
        Phone.set(game, "health", 70);
        Phone.set(game, "score", 2500);
        Phone.await("the second bonus", () -> (Integer) Phone.get(game, "levelCounter") == 3);
        assertEquals(100, Phone.get(game, "health"));
    }

    @Test
    public void aSoldierScores5ABomber15AndABomb10() {
        // Each shell starts right at its target and moves straight up. The awaited total 30 is 15
        // for the bomber, 10 for the bomb and 5 for the soldier, and every hit shell's slot must
        // be emptied.
        Bomber bomber = new Bomber(game);
        Phone.set(bomber, "x", 60);
        Phone.set(bomber, "y", 20);
        Bomb bomb = new Bomb(game, 30, 10, 47, 58);
        Paratrooper soldier = new Paratrooper(20, 30, game);
        Phone.set(game, "bomberBudget", 5);
        Phone.set(game, "bombers", new Bomber[] {bomber, null});
        Phone.set(game, "bombs", new Bomb[] {bomb, null});
        Phone.set(game, "noBombers", false);
        Phone.set(game, "noBombs", false);
        ((Paratrooper[]) Phone.get(game, "paratroopers"))[0] = soldier;
        Shell[] shells = (Shell[]) Phone.get(game, "shells");
        shells[0] = new Shell(game, 63, 24, 63, 21);
        shells[1] = new Shell(game, 29, 13, 29, 10);
        shells[2] = new Shell(game, 21, 35, 21, 32);

        Phone.await("three hits", () -> (Integer) Phone.get(game, "score") == 30);
        assertTrue(bomber.isHit());
        assertTrue(bomb.isExploded());
        assertTrue(soldier.isShot());
        assertNull(shells[0]);
        assertNull(shells[1]);
        assertNull(shells[2]);
    }

    @Test
    public void aLandedSoldierCosts20AndABombOnTheBunker50WithNoPulseWhileVibrationIsOff() {
        // With vibraOn off, nothing printed while the block runs may contain vibrate. vibraOn is
        // set back afterwards because the midlet is shared.
        midlet.vibraOn = false;
        String printed = MenuTest.printed(() -> {
            Paratrooper soldier = new Paratrooper(20, 30, game);
            soldier.openParachute();
            Graphics g = Image.createImage(96, 65).getGraphics();
            // Painting steps the soldier down until hasReachedGround, and its bottom edge must end
            // at 65.
            while (!soldier.hasReachedGround()) {
                soldier.paint(g);
            }
            assertEquals(65, (Integer) Phone.get(soldier, "y") + (Integer) Phone.get(soldier, "height"));
            Paratrooper[] paratroopers = (Paratrooper[]) Phone.get(game, "paratroopers");
            paratroopers[0] = soldier;
            Phone.await("the landing", () -> paratroopers[0] == null);
            // 100 less 20 for the landing.
            assertEquals(80, Phone.get(game, "health"));

            Bomb bomb = new Bomb(game, 46, 55, 47, 58);
            // With hitTarget true, the blast costs 50 more, leaving 30.
            Phone.set(bomb, "hitTarget", true);
            Phone.set(game, "bomberBudget", 5);
            Phone.set(game, "bombers", new Bomber[1]);
            Phone.set(game, "bombs", new Bomb[] {bomb});
            Phone.set(game, "noBombs", false);
            Phone.await("the blast", bomb::isExploded);
            assertEquals(30, Phone.get(game, "health"));
            // A few more frames run after the blast, so any vibration output would appear before
            // the check.
            Phone.await("two more frames", () -> (Integer) Phone.get(game, "spawnTimer") < Integer.MAX_VALUE - 3);
        });
        midlet.vibraOn = true;
        assertFalse(printed, printed.contains("vibrate"));
    }

    @Test
    public void aSpentWaveGivesWayToBombersAndThemToTheNextLevel() {
        // A helicopter still in the sky with a spent budget holds off the bombers: after two
        // frames noBombers is still true.
        Helicopter[] helicopters = (Helicopter[]) Phone.get(game, "helicopters");
        helicopters[0] = new Helicopter(game);
        Phone.set(game, "helicopterBudget", 0);
        Phone.await("two frames", () -> (Integer) Phone.get(game, "spawnTimer") < Integer.MAX_VALUE - 2);
        assertTrue((Boolean) Phone.get(game, "noBombers"));

        // Once the sky is empty, the bombers start with a budget of 10 and an array of 2.
        helicopters[0] = null;
        Phone.await("the bombers", () -> !(Boolean) Phone.get(game, "noBombers"));
        assertEquals(10, Phone.get(game, "bomberBudget"));
        assertEquals(2, ((Bomber[]) Phone.get(game, "bombers")).length);

        // A spent bomber budget ends the level. Level 1 opens in state 1 with helicopters allowed
        // again, and play resumes in state 0.
        Phone.set(game, "bomberBudget", 0);
        Phone.await("the next level", () -> (Integer) Phone.get(game, "level") == 1);
        assertEquals(1, Phone.get(game, "state"));
        assertFalse((Boolean) Phone.get(game, "noHelicopters"));
        Phone.await("play after the label", () -> (Integer) Phone.get(game, "state") == 0);
    }
}
