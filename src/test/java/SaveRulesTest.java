/*
 * Checks the saved record and a game's own save format: the defaults on an empty store, saveState
 * and loadState restoring the settings, GameCanvas.save together with its loading constructor, and
 * a restored game that survives later saves until a new game replaces it. populate builds a game
 * with one entity of each kind, and state turns a game into a string of its saved fields and each
 * entity's primitive fields, so two games compare as strings. MenuTest uses both helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.junit.Test;

/** What saving and restoring rest on: the record, a game's save and load, the defaults. */
public class SaveRulesTest {

    @Test
    public void aFirstStartWithNoRecordTakesTheDefaults() {
        // Phone.start ends the previous MIDlet without saving, so the store is empty and the
        // defaults apply.
        Phone.menu();
        assertEquals(0, Phone.midlet.bestScore);
        assertTrue(Phone.midlet.soundOn);
        assertTrue(Phone.midlet.vibraOn);
        assertFalse(Phone.midlet.canvas.isGameInProgress());
    }

    @Test
    public void saveStateAndLoadStateShareTheRecordWithOrWithoutAGame() {
        Phone.menu();
        ParaMIDlet midlet = Phone.midlet;
        midlet.bestScore = 12;
        midlet.soundOn = false;
        midlet.playerName = "AB";
        midlet.saveState();
        // The values are changed after the save, so loadState can only get the earlier ones back
        // from the record.
        midlet.bestScore = 0;
        midlet.soundOn = true;
        midlet.playerName = "X";
        midlet.loadState();
        assertEquals(12, midlet.bestScore);
        assertFalse(midlet.soundOn);
        assertTrue(midlet.vibraOn);
        assertEquals("AB", midlet.playerName);
        // No game was in progress when saving, so hasSavedGame stays false.
        assertFalse(midlet.hasSavedGame);

        // With a game marked as in progress, the same round trip sets hasSavedGame.
        midlet.canvas.setGameInProgress(true);
        midlet.saveState();
        midlet.loadState();
        assertTrue(midlet.hasSavedGame);
    }

    @Test
    public void aGameWithEveryKindOfEntitySurvivesSaveAndLoadFieldForField() throws Exception {
        Phone.menu();
        GameCanvas game = new GameCanvas(Phone.midlet, false);
        populate(game);
        String saved = state(game);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.save(new DataOutputStream(bytes));
        // The angle is changed after saving, so the loaded game must take 207 from the bytes.
        Phone.set(game, "angle", 270);
        GameCanvas loaded = new GameCanvas(Phone.midlet, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(saved, state(loaded));
    }

    @Test
    public void aRestoredGameIsWhatSavesKeepUntilNewGameDropsIt() throws Exception {
        GameCanvas game = Phone.newGame();
        // -7 leaves the game for the menu, where it stays in progress.
        game.keyPressed(-7);
        Phone.await("the menu", () -> Phone.current() == Phone.midlet.canvas);
        populate(game);
        String left = state(game);
        Phone.midlet.saveState();
        // The new phone starts on the record saved with the game left in it.
        Phone.menu(Phone.record(new int[1]));
        // A save and a load on the new phone, before the restored game is played, must still keep
        // the same game state.
        Phone.midlet.saveState();
        Phone.midlet.loadState();
        assertEquals(left, state((GameCanvas) Phone.get(Phone.midlet, "savedGame")));

        assertTrue(Phone.midlet.canvas.isGameInProgress());
        // With Kontynuuj first, -2 and -5 start a new game instead, which drops savedGame and
        // starts from score 0.
        Phone.menuKey(-2);
        Phone.menuKey(-5);
        Phone.await("the new game", () -> Phone.current() instanceof GameCanvas);
        assertNull(Phone.get(Phone.midlet, "savedGame"));
        assertEquals(0, Phone.get(Phone.current(), "score"));
    }

    /** A game in the bombers' phase of level 2 with one of each kind and a parachute over the bunker, the barrel at 207. */
    static void populate(GameCanvas game) {
        Phone.set(game, "score", 345);
        Phone.set(game, "health", 60);
        Phone.set(game, "level", 2);
        Phone.set(game, "levelCounter", 1);
        Phone.set(game, "helicopterBudget", 7);
        Phone.set(game, "bomberBudget", 3);
        Phone.set(game, "spawnTimer", 12);
        Phone.set(game, "angle", 207);
        Helicopter[] helicopters = (Helicopter[]) Phone.get(game, "helicopters");
        // The helicopter and paratrooper arrays are cleared and kept, so their lengths stay the
        // game's own, while bombers and bombs get new arrays of two slots.
        Arrays.fill(helicopters, null);
        helicopters[1] = new Helicopter(game);
        Paratrooper[] paratroopers = (Paratrooper[]) Phone.get(game, "paratroopers");
        Arrays.fill(paratroopers, null);
        paratroopers[2] = new Paratrooper(20, 30, game);
        paratroopers[3] = new Paratrooper(50, 30, game);
        // Only one of the two paratroopers opens its parachute, so both states are covered.
        paratroopers[3].openParachute();
        Phone.set(game, "bombers", new Bomber[] {null, new Bomber(game)});
        Phone.set(game, "bombs", new Bomb[] {new Bomb(game, 30, 10, 47, 58), null});
        // The no flags are part of state, so they are set to match the bombers and bombs put in.
        Phone.set(game, "noBombers", false);
        Phone.set(game, "noBombs", false);
    }

    /** What a save keeps: the game's saved fields, then every field of each entity, in order. */
    static String state(GameCanvas game) {
        StringBuilder state = new StringBuilder();
        for (String name : new String[] {"score", "level", "health", "levelCounter", "state", "angle",
                "helicopterBudget", "bomberBudget", "spawnTimer", "noHelicopters", "noParatroopers", "noBombers", "noBombs"}) {
            state.append(name).append('=').append(Phone.get(game, name)).append(' ');
        }
        for (String group : new String[] {"helicopters", "paratroopers", "bombers", "bombs"}) {
            Object[] entities = (Object[]) Phone.get(game, group);
            // A null array is read as empty, so a game without one of the groups can still be
            // compared.
            for (Object entity : entities == null ? new Object[0] : entities) {
                if (entity != null) {
                    state.append('\n').append(entity.getClass().getName());
                    for (Field f : entity.getClass().getDeclaredFields()) {
                        // Only primitive instance fields are compared, since an object field would
                        // print an identity that differs between two games.
                        if (f.getType().isPrimitive() && !Modifier.isStatic(f.getModifiers())) {
                            state.append(' ').append(f.getName()).append('=').append(Phone.get(entity, f.getName()));
                        }
                    }
                }
            }
        }
        return state.toString();
    }
}
