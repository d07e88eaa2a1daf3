/*
 * Starts the game in the emulator, checks that the opening screen is a menu of five entries from
 * the splash screen's string table, then presses the right soft key and checks that the music
 * player is closed and cleared as the game exits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void startsToTheMainMenuAndExitsWithTheRightSoftKey() throws Exception {
        Phone.start();
        assertEquals(0, Phone.screen());
        String[] s = SplashScreen.strings;
        assertArrayEquals(new String[] {s[28], s[29], s[30], s[31], s[32]}, (String[]) Phone.field(Phone.menu(), "items"));
        assertEquals("1.0.0", RaceCanvas.midlet.getAppProperty("MIDlet-Version"));

        Vector calls = new Vector();
        // Recording into calls lets the test see the close call made on exit.
        SkidLock.game.music.player = Phone.standInPlayer(calls);
        Phone.display().keyPressed(Phone.SOFT_RIGHT);
        // Exit is detected when the emulator's current MIDlet is no longer this game.
        Phone.waitFor(10, new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != RaceCanvas.midlet;
            }
        });
        assertEquals("[close]", calls.toString());
        assertNull(SkidLock.game.music.player);
    }
}
