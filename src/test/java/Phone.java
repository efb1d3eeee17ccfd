import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's Headless device, shows what is on screen,
 * presses keys as the phone does and reads the program's own fields.
 */
public class Phone {

    static ParaMIDlet midlet;

    /** A fresh phone: the MIDlet before it ends without saving, so its store starts empty. */
    static ParaMIDlet start() {
        if (midlet != null) {
            midlet.getGame().stopGame();
            midlet.notifyDestroyed();
        }
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "96", "65", "ParaMIDlet"});
        await("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof ParaMIDlet && MIDletBridge.getCurrentMIDlet() != midlet);
        midlet = (ParaMIDlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Starts the MIDlet, skips the intro and waits for the menu's first showNotify. */
    static BunkerCanvas menu() {
        return menu(null);
    }

    /** The same, on a phone whose store holds the record an earlier run left, if any. */
    static BunkerCanvas menu(byte[] record) {
        start();
        await("the intro", () -> current() instanceof IntroCanvas);
        if (record != null) {
            try {
                RecordStore store = RecordStore.openRecordStore("BUNKER", true);
                store.addRecord(record, 0, record.length);
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                throw new AssertionError(e);
            }
        }
        ((IntroCanvas) current()).keyPressed(-5);
        await("the menu", () -> current() == midlet.canvas && !(Boolean) get(midlet.canvas, "afterLoad"));
        return midlet.canvas;
    }

    /** "Nowa gra" from a freshly started menu. */
    static GameCanvas newGame() {
        menu();
        menuKey(-5);
        await("the game", () -> current() instanceof GameCanvas);
        return (GameCanvas) current();
    }

    /** The menu's loop takes one key a cycle. */
    static void menuKey(int key) {
        await("the menu to be free", () -> !(Boolean) get(midlet.canvas, "keyPending"));
        midlet.canvas.keyPressed(key);
        await("the menu to take the key", () -> !(Boolean) get(midlet.canvas, "keyPending"));
    }

    /** The game's loop takes one key a frame. */
    static void gameKey(GameCanvas game, int key) {
        await("the game to be free", () -> !(Boolean) get(game, "keyPending"));
        game.keyPressed(key);
        await("the game to take the key", () -> !(Boolean) get(game, "keyPending"));
    }

    /** The newest record of the store "BUNKER", and how many it holds. */
    static byte[] record(int[] count) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore("BUNKER", false);
        count[0] = store.getNumRecords();
        byte[] record = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        return record;
    }

    /** The main menu's label under the selection, and the menu's screen number. */
    static String menuItem() {
        return ((String[]) get(midlet.canvas, "mainMenuItems"))[(Integer) get(midlet.canvas, "selectedItem")];
    }

    static int screen() {
        return (Integer) get(midlet.canvas, "currentScreen");
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits for a state of the running program, with a deadline. */
    static void await(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object o, String name) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError("no field " + name);
    }
}
