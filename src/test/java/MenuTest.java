/*
 * Drives the main menu's options, its two text screens and exit through Phone, with a fresh MIDlet
 * started in the headless emulator for each test and keys fed to the menu one at a time. Sound and
 * vibration are checked through what they print to System.out, which printed captures. Exit is
 * checked by reading the record store after the MIDlet ends, and the last test starts a new phone
 * on that record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's other items: options, instructions, authors, exit, and the next start. */
public class MenuTest {

    /**
     * Set again after every Phone.menu call, since each start replaces Phone.midlet, and
     * awaitBlinkEnd reads its canvas.
     */
    private ParaMIDlet midlet;

    @Test
    public void optionsToggleSoundAndVibrationAndBothWaysBackReturn() {
        Phone.menu();
        midlet = Phone.midlet;
        // From the first item, -2 then -5 opens screen 1, whose first row is sound.
        Phone.menuKey(-2);
        Phone.menuKey(-5);
        assertEquals(1, Phone.screen());
        // Firing the sound row turns sound off, and the row blinks; the next key is sent only
        // after the blink has ended.
        assertTrue(printed(() -> Phone.menuKey(-5)).contains("Sound: stop"));
        assertFalse(midlet.soundOn);
        assertTrue((Boolean) Phone.get(midlet.canvas, "blinking"));
        awaitBlinkEnd();
        assertEquals(1, Phone.screen());
        // With sound off, playSound prints nothing at all.
        assertEquals("", printed(() -> SoundManager.playSound(1)));
        assertTrue(printed(() -> Phone.menuKey(-5)).contains("Sound: play"));
        assertTrue(midlet.soundOn);

        // -2 moves to the second row: its first press turns vibration off silently, and its second
        // turns it on and prints the vibrate call.
        awaitBlinkEnd();
        Phone.menuKey(-2);
        Phone.menuKey(-5);
        assertFalse(midlet.vibraOn);
        awaitBlinkEnd();
        assertTrue(printed(() -> Phone.menuKey(-5)).contains("DeviceControl: vibrate"));
        assertTrue(midlet.vibraOn);
        awaitBlinkEnd();
        assertEquals(1, Phone.screen());

        // -7 leaves for screen 0; -5 then re-enters the options, and firing the third row also
        // returns to 0.
        Phone.menuKey(-7);
        assertEquals(0, Phone.screen());
        Phone.menuKey(-5);
        Phone.menuKey(-2);
        Phone.menuKey(-2);
        Phone.menuKey(-5);
        assertEquals(0, Phone.screen());
    }

    @Test
    public void instructionsAndAuthorsScrollWithinTheirEndsAndFireReturns() {
        Phone.menu();
        midlet = Phone.midlet;
        // The selection stayed on the options item, so three -2 presses and -5 open screen 51.
        Phone.menuKey(-2);
        Phone.menuKey(-2);
        Phone.menuKey(-2);
        Phone.menuKey(-5);
        assertEquals(51, Phone.screen());
        // -1 at the top leaves topVisibleRow at 0, so scrolling stops at the start.
        Phone.menuKey(-1);
        assertEquals(0, Phone.get(midlet.canvas, "topVisibleRow"));
        // One -2 per row is more than enough to reach the end; with 12 rows the view would stop at
        // topVisibleRow 7, five rows shown.
        int rows = midlet.canvas.menuItems.length;
        for (int i = 0; i < rows; i++) {
            Phone.menuKey(-2);
        }
        assertEquals(rows - 5, Phone.get(midlet.canvas, "topVisibleRow"));
        Phone.menuKey(-5);
        assertEquals(0, Phone.screen());

        // The main selection is kept, so one more -2 reaches screen 55, whose scroll starts again
        // at 0.
        Phone.menuKey(-2);
        Phone.menuKey(-5);
        assertEquals(55, Phone.screen());
        assertEquals(0, Phone.get(midlet.canvas, "topVisibleRow"));
        // Five presses stop at 3, the last start this text allows, and one -1 steps back to 2.
        for (int i = 0; i < 5; i++) {
            Phone.menuKey(-2);
        }
        assertEquals(3, Phone.get(midlet.canvas, "topVisibleRow"));
        Phone.menuKey(-1);
        assertEquals(2, Phone.get(midlet.canvas, "topVisibleRow"));
        Phone.menuKey(-5);
        assertEquals(0, Phone.screen());
    }

    @Test
    public void exitSavesOneRecordOfTheSettingsAndEndsTheMidlet() throws Exception {
        Phone.menu();
        midlet = Phone.midlet;
        // A save first puts one record in the store, so a count of 1 after exit shows that exit
        // replaces the record instead of adding one.
        midlet.saveState();
        midlet.bestScore = 77;
        midlet.playerName = "NICK";
        midlet.vibraOn = false;
        // -1 from the first item wraps to the last one, exit.
        Phone.menuKey(-1);
        Phone.menuKey(-5);
        Phone.await("the end", () -> MIDletBridge.getCurrentMIDlet() != midlet);

        int[] count = new int[1];
        // Phone.record puts the number of records in count and returns the newest record.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(Phone.record(count)));
        assertEquals(1, count[0]);
        assertEquals(77, record.readInt());
        // Sound is read first and vibration second: the default true, then the false set above.
        assertTrue(record.readBoolean());
        assertFalse(record.readBoolean());
        assertEquals("NICK", record.readUTF());
        assertEquals(0, record.available());
    }

    @Test
    public void theNextStartBringsBackTheSettingsAndContinuesTheGameAsItWasLeft() throws Exception {
        // A game is started and left with -7, filled by SaveRulesTest.populate, and its state is
        // kept as a string for comparison after the restart.
        GameCanvas game = Phone.newGame();
        midlet = Phone.midlet;
        game.keyPressed(-7);
        Phone.await("the menu", () -> Phone.current() == midlet.canvas);
        SaveRulesTest.populate(game);
        String left = SaveRulesTest.state(game);
        midlet.soundOn = false;
        Phone.menuKey(-1);
        Phone.menuKey(-5);
        Phone.await("the end", () -> MIDletBridge.getCurrentMIDlet() != midlet);

        // Changing the old object after exit shows that the restored game comes from the record
        // and not from this object.
        Phone.set(game, "angle", 270);
        Phone.menu(Phone.record(new int[1]));
        midlet = Phone.midlet;
        assertFalse(midlet.soundOn);
        // The best score was 0 before the game was populated, so 345 can only come from the game's
        // score carried into the save.
        assertEquals(345, midlet.bestScore);
        assertEquals("Kontynuuj", Phone.menuItem());
        GameCanvas restored = (GameCanvas) Phone.get(midlet, "savedGame");
        assertEquals(left, SaveRulesTest.state(restored));
        // Firing Kontynuuj returns to the restored game, which comes back paused.
        Phone.menuKey(-5);
        Phone.await("the game", () -> Phone.current() == restored);
        assertTrue(midlet.paused);
    }

    private void awaitBlinkEnd() {
        // Polls the canvas's blinking flag until it clears, within Phone.await's deadline.
        Phone.await("the blink", () -> !(Boolean) Phone.get(midlet.canvas, "blinking"));
    }

    /** What the stand-ins print while the action runs. */
    static String printed(Runnable action) {
        // System.out is put back in finally, so an action that throws still leaves the real stream
        // in place.
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return seen.toString();
    }
}
