/*
 * Plays a game started from the menu through Phone.newGame, pressing keys on the game and on the
 * menu and waiting with Phone.await for the loop thread to answer. The setup pauses the loop,
 * empties the sky, stops spawning and resumes, so each test begins with no enemies. Tests cover
 * turning and shooting, scoring and landing costs, pausing by key, soft key or host call, game
 * over, and a new record with nick entry. They check the midlet's paused flag, bestScore and
 * playerName, and the menu that appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** A game started from the menu's "Nowa gra" and played with keys. */
public class GameTest {

    private ParaMIDlet midlet;
    private GameCanvas game;

    /** Paused with 0, emptied of what flew in, nothing more comes, resumed with 0. */
    @Before
    public void newGameWithAnEmptySky() {
        game = Phone.newGame();
        midlet = Phone.midlet;
        // Key 0 pauses. The arrays are cleared only once the loop reports paused, and key 0 then
        // resumes.
        Phone.gameKey(game, Canvas.KEY_NUM0);
        awaitLoopPaused();
        Phone.set(game, "spawnTimer", Integer.MAX_VALUE);
        Arrays.fill((Object[]) Phone.get(game, "helicopters"), null);
        Arrays.fill((Object[]) Phone.get(game, "paratroopers"), null);
        game.keyPressed(Canvas.KEY_NUM0);
        assertFalse(midlet.paused);
    }

    private void awaitLoopPaused() {
        Phone.await("the pause", () -> (Boolean) Phone.get(Phone.get(game, "gameLoop"), "paused"));
    }

    @Test
    public void theBarrelTurnsToItsEndsAndEveryShotCostsAPoint() {
        // Key 1 turns the barrel left to its end at 189, and -4 turns it right to 351.
        Phone.gameKey(game, Canvas.KEY_NUM1);
        Phone.await("the left end", () -> (Integer) Phone.get(game, "angle") == 189);
        Phone.gameKey(game, -4);
        Phone.await("the right end", () -> (Integer) Phone.get(game, "angle") == 351);
        // Two shots from a score of 1 put two shells in flight and leave the score at 0, not -1.
        Phone.set(game, "score", 1);
        Phone.gameKey(game, Canvas.KEY_NUM5);
        Phone.gameKey(game, -1);
        assertEquals(2, Arrays.stream((Object[]) Phone.get(game, "shells")).filter(s -> s != null).count());
        assertEquals(0, Phone.get(game, "score"));
    }

    @Test
    public void aShotHelicopterScoresAndALandedSoldierCostsHealth() {
        // The helicopter is held still at (41,20), so the upward shell from x 46 meets it. The hit
        // scores 10, and the wreck's slot is emptied later.
        Phone.set(game, "angle", 270);
        Helicopter heli = new Helicopter(game);
        Phone.set(heli, "x", 41);
        Phone.set(heli, "y", 20);
        Phone.set(heli, "speedX", 0);
        Phone.set(heli, "speedY", 0);
        Phone.set(heli, "dropped", true);
        Helicopter[] helicopters = (Helicopter[]) Phone.get(game, "helicopters");
        helicopters[0] = heli;
        Phone.gameKey(game, Canvas.KEY_NUM2);
        Phone.await("the hit", heli::isHit);
        assertEquals(10, Phone.get(game, "score"));
        Phone.await("the wreck to go", () -> helicopters[0] == null);

        Paratrooper[] paratroopers = (Paratrooper[]) Phone.get(game, "paratroopers");
        // A soldier placed at (20,50) lands and costs 20 health.
        paratroopers[0] = new Paratrooper(20, 50, game);
        Phone.await("the landing", () -> paratroopers[0] == null);
        assertEquals(80, Phone.get(game, "health"));
    }

    @Test
    public void downPausesAndAnyKeyResumesWithoutActing() {
        // Key -2 pauses. Any key then resumes, and keyPending false shows that key 7 was not also
        // acted on.
        Phone.gameKey(game, -2);
        awaitLoopPaused();
        assertTrue(midlet.paused);
        game.keyPressed(Canvas.KEY_NUM7);
        assertFalse(midlet.paused);
        assertFalse((Boolean) Phone.get(game, "keyPending"));
    }

    @Test
    public void aSoftKeyPausesToTheMenuWhoseContinueBringsTheSameGameBack() {
        // Soft key -7 pauses and opens the menu with Kontynuuj. Selecting it with -5 brings back
        // the same game, still paused. Pressing -5 on the game and then -6 returns to the menu the
        // same way.
        game.keyPressed(-7);
        assertTrue(midlet.paused);
        Phone.await("the menu", () -> Phone.current() == midlet.canvas);
        assertEquals("Kontynuuj", Phone.menuItem());
        Phone.menuKey(-5);
        Phone.await("the game", () -> Phone.current() == game);
        assertTrue(midlet.paused);

        game.keyPressed(-5);
        Phone.gameKey(game, -6);
        Phone.await("the menu", () -> Phone.current() == midlet.canvas);
        assertTrue(midlet.paused);
        assertEquals("Kontynuuj", Phone.menuItem());
    }

    @Test
    public void gameOverLeavesOnAKeyToAMenuThatNoLongerOffersContinue() {
        // Health 0 ends the game in state 2. A key then returns to the menu and ends the loop
        // thread. The menu no longer offers Kontynuuj: it starts at Nowa gra, and one press of -1
        // shows Wyjście.
        Phone.set(game, "health", 0);
        Phone.await("game over", () -> (Integer) Phone.get(game, "state") == 2);
        Phone.gameKey(game, Canvas.KEY_NUM5);
        Phone.await("the menu", () -> Phone.current() == midlet.canvas);
        Phone.await("the game to end", () -> !((Thread) Phone.get(game, "gameLoop")).isAlive());
        assertFalse(midlet.canvas.isGameInProgress());
        assertEquals(0, Phone.screen());
        assertEquals("Nowa gra", Phone.menuItem());
        Phone.menuKey(-1);
        assertEquals("Wyjście", Phone.menuItem());
    }

    @Test
    public void aNewRecordKeepsTheBestScoreAndOpensNickEntryWhoseOkKeepsTheNick() {
        // Health below 0 also ends the game. The score 120 becomes bestScore under the name GRACZ,
        // and key -5 leads to screen 53 with nick entry. The keys that follow spell AB, and the
        // final -5 keeps it and returns to screen 0.
        Phone.set(game, "score", 120);
        Phone.set(game, "health", -30);
        Phone.await("game over", () -> (Integer) Phone.get(game, "state") == 2);
        Phone.await("the best score", () -> midlet.bestScore == 120);
        assertEquals("Najlepszy wynik\nGRACZ\n120", Phone.get(midlet.canvas, "infoText"));
        Phone.gameKey(game, -5);
        Phone.await("the game to end", () -> !((Thread) Phone.get(game, "gameLoop")).isAlive());
        assertEquals(53, Phone.screen());
        assertEquals("[Nowy rekord , 120\n, Wprowadź nicka]", Arrays.toString(midlet.canvas.menuItems));

        Phone.menuKey(-1);
        Phone.menuKey(-5);
        Phone.menuKey(-1);
        Phone.menuKey(-1);
        for (int i = 0; i < 5; i++) {
            Phone.menuKey(-4);
        }
        Phone.menuKey(-5);
        assertEquals("AB", midlet.playerName);
        assertEquals(0, Phone.screen());
    }

    @Test
    public void theHostsPauseAndDestroyPauseAndStopTheGame() {
        // pauseApp pauses the loop and saves 40 as bestScore, while destroyApp ends the loop and
        // saves the higher 70.
        Phone.set(game, "score", 40);
        midlet.pauseApp();
        awaitLoopPaused();
        assertTrue(midlet.paused);
        assertEquals(40, midlet.bestScore);

        Phone.set(game, "score", 70);
        midlet.destroyApp(true);
        Phone.await("the game to end", () -> !((Thread) Phone.get(game, "gameLoop")).isAlive());
        assertEquals(70, midlet.bestScore);
    }
}

