/*
 * Starts a MIDlet, presses a key during its intro, and checks that the menu appears with its loop
 * running and Nowa gra selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void aKeyDuringTheIntroLeadsToTheRunningMenu() {
        ParaMIDlet midlet = Phone.start();
        Phone.await("the intro", () -> Phone.current() instanceof IntroCanvas);
        IntroCanvas intro = (IntroCanvas) Phone.current();
        intro.keyPressed(-5);

        Phone.await("the menu", () -> Phone.current() == midlet.canvas);
        // the key skipped the intro before its shaking part
        assertEquals(0, Phone.get(intro, "faceTicks"));
        // Phone.menuKey waits on this loop to take each key.
        assertTrue(((Thread) Phone.get(midlet.canvas, "loopThread")).isAlive());
        assertEquals("Nowa gra", Phone.menuItem());
    }
}
