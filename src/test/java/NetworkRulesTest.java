/*
 * Calls the menu canvas's network helpers on one menu started once for the whole class: parsing a
 * ranking reply, editing the nick in its slots, and wrapping text to the screen width.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the network screens rest on: the ranking reply, the nick entry and the text wrapping. */
public class NetworkRulesTest {

    /**
     * Shared by all three tests, so the player name and the ranking fields stay set from one test
     * to the next.
     */
    private static BunkerCanvas menu;

    @BeforeClass
    public static void phone() {
        menu = Phone.menu();
    }

    @Test
    public void aRankingReplyFillsAtMostThreePlacesAndAMalformedOneIsRefused() {
        // The reply announces four places, but only three are kept, and each score drops its .00.
        menu.parseServerReply("GMRR-OK=4=A=900.00=B=800.00=C=700.00=D=600.00=");
        assertTrue(menu.rankingLoaded);
        assertEquals("[1. A, 900, 2. B, 800, 3. C, 700]", Arrays.toString(menu.rankings));

        // With one place sent, the other two take the empty1 and empty2 placeholders.
        menu.parseServerReply("GMRR-OK=1=A=5.00=");
        assertTrue(menu.rankingLoaded);
        assertEquals("[1. A, 5, 2. empty1, -*-, 3. empty2, -*-]", Arrays.toString(menu.rankings));

        // A count larger than the places sent, a count that is not a number and a reply of another
        // kind are each refused, leaving rankingLoaded false.
        menu.parseServerReply("GMRR-OK=2=A=5.00=");
        assertFalse(menu.rankingLoaded);
        menu.parseServerReply("GMRR-OK=x=");
        assertFalse(menu.rankingLoaded);
        menu.parseServerReply("INF=A=5=");
        assertFalse(menu.rankingLoaded);
    }

    @Test
    public void nickEntryCyclesEachSlotBothWaysAndTrimsTrailingGaps() {
        Phone.midlet.playerName = "OLD";
        menu.startNameEntry();
        Phone.menuKey(-1);
        Phone.menuKey(-4);
        Phone.menuKey(-4);
        Phone.menuKey(-2);
        Phone.menuKey(-1);
        // initials holds six slots with _ for a gap; this key sequence changes only the first
        // slot.
        assertEquals("A_____", new String((char[]) Phone.get(menu, "initials")));
        Phone.menuKey(-2);
        Phone.menuKey(-2);
        Phone.menuKey(-5);
        Phone.menuKey(-1);
        Phone.menuKey(-2);
        assertEquals("A_Y___", new String((char[]) Phone.get(menu, "initials")));
        for (int i = 0; i < 3; i++) {
            Phone.menuKey(-4);
        }
        Phone.menuKey(-5);
        // Trailing gaps are trimmed, while the gap between the letters stays.
        assertEquals("A_Y", Phone.midlet.playerName);

        menu.startNameEntry();
        // Seven presses of -5 alone confirm the entry unchanged and return to screen 0.
        for (int i = 0; i < 7; i++) {
            Phone.menuKey(-5);
        }
        assertEquals(0, Phone.screen());
        assertEquals("A_Y", Phone.midlet.playerName);
    }

    @Test
    public void aWordTooWideForARowIsBrokenInside() {
        String word = "Najlepszywynikwszechczasówpobity";
        String[] rows = menu.wrapText(word);
        assertTrue(rows.length > 1);
        assertEquals(word, String.join("", rows));
        for (String row : rows) {
            // Every row must fit within 88 pixels of the MIDlet's font.
            assertTrue(row, Phone.midlet.font.getTextWidth(row) <= 88);
        }
    }
}
