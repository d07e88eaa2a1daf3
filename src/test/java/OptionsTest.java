import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class OptionsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void credits() throws Exception {
        Phone.select(3, 6);
        // The credits show strings 134 to 186, 53 strings, plus one more line for each string
        // holding '#', which splits it in two.
        int lines = 53;
        for (int i = 134; i <= 186; ++i) {
            if (SplashScreen.strings[i].indexOf('#') != -1) {
                ++lines;
            }
        }
        String[] items = (String[]) Phone.field(Phone.menu(), "items");
        assertEquals(lines, ((Integer) Phone.field(Phone.menu(), "itemCount")).intValue());
        assertEquals(SplashScreen.strings[134], items[0]);
        Phone.press(Phone.UP);
        assertEquals("stops at the top", 0, ((Integer) Phone.field(Phone.menu(), "cursorIndex")).intValue());
        for (int i = 0; i < lines; ++i) {
            Phone.press(Phone.DOWN);
        }
        // Seven lines fit on the screen, so the cursor stops seven lines before the end.
        assertEquals("stops at the last line", lines - 7, ((Integer) Phone.field(Phone.menu(), "cursorIndex")).intValue());
        Phone.back(0);
    }

    static int volumeRecord() throws Exception {
        // Byte 0 of record 1 is the volume; masking with 255 reads it as 0 to 255.
        return RecordStore.openRecordStore("skidLock-Options", false).getRecord(1)[0] & 255;
    }

    @Test
    public void sound() throws Exception {
        MusicPlayer music = SkidLock.game.music;
        Phone.select(4, 7);
        while (music.volume > 0) {
            Phone.press(Phone.LEFT);
        }
        assertFalse(music.enabled);
        // Clearing the track proves that each volume step starts the menu music again.
        music.track = null;
        // Each step adds 33 and the last press stays at 99, the top level.
        int[] levels = {33, 66, 99, 99};
        for (int level : levels) {
            Phone.press(Phone.RIGHT);
            assertEquals(level, music.volume);
            assertEquals(level, volumeRecord());
            assertTrue(music.enabled);
            assertEquals("/sound/music_menu_N60s.mid", music.track);
        }
        for (int level = 66; level >= 0; level -= 33) {
            Phone.press(Phone.LEFT);
            assertEquals(level, music.volume);
            assertEquals(level, volumeRecord());
        }
        assertFalse(music.enabled);
        assertFalse(music.playing);
        Phone.back(0);
    }

    @Test
    public void resetHighScores() throws Exception {
        LockMenu menu = Phone.menu();
        RecordStore quick = RecordStore.openRecordStore("skidLock-Quick", false);
        menu.writeCost(2, 1234, quick);
        menu.writeName(2, "ABC", quick);
        Phone.select(4, 7);
        Phone.select(1, 13);
        Phone.select(1, 7);
        assertEquals("no keeps the scores", 1234, menu.readCost(2, quick));
        Phone.select(1, 13);
        Phone.select(0, 7);
        quick = RecordStore.openRecordStore("skidLock-Quick", false);
        assertEquals(0, menu.readCost(2, quick));
        assertEquals("---", menu.readName(2, quick));
        assertNull(RaceCanvas.toast);
        assertFalse(LockMenu.busy);
        Phone.back(0);
    }

    /** Starts the menu's stores as a new start of the game does, with LockMenu's statics unset. */
    static void startStoresAgain() throws Exception {
        // Setting optionsStore to null makes openMenu open and check the stores as it would on a
        // fresh start.
        Field options = LockMenu.class.getDeclaredField("optionsStore");
        options.setAccessible(true);
        options.set(null, null);
        SkidLock.game.openMenu();
    }

    @Test
    public void anInterruptedSetUpIsRebuilt() throws Exception {
        RecordStore slot = RecordStore.openRecordStore("skidLock-Slot2", false);
        slot.setRecord(1, "SET".getBytes(), 0, 3);
        RecordStore.openRecordStore("skidLock-Options", false).setRecord(1, new byte[] {66, 0, 0, 0}, 0, 4);
        SkidLock.game.music.volume = 33;
        startStoresAgain();
        assertEquals("an ordinary start keeps the stores", "SET", new String(slot.getRecord(1)));
        assertEquals(66, SkidLock.game.music.volume);

        // An empty store with this name makes the next start rebuild the stores: slot 2 goes back
        // to the unnamed text and the marker store is deleted.
        RecordStore.openRecordStore("xxxBadRec", true).closeRecordStore();
        startStoresAgain();
        assertEquals(SplashScreen.strings[187], new String(RecordStore.openRecordStore("skidLock-Slot2", false).getRecord(1)));
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; i < names.length; ++i) {
            assertFalse(names[i].equals("xxxBadRec"));
        }
        assertEquals(0, Phone.screen());
    }

    @Test
    public void theHostPausesAndResumes() throws Exception {
        MIDletBridge.getMIDletAccess(RaceCanvas.midlet).pauseApp();
        assertTrue(SkidLock.paused);
        RaceCanvas game = SkidLock.game;
        MIDletBridge.getMIDletAccess(RaceCanvas.midlet).startApp();
        assertFalse(SkidLock.paused);
        assertTrue("no loading again", game == SkidLock.game);

        // A time trial, so the race has no rival.
        RaceTest.startRace(1);
        MusicPlayer music = game.music;
        music.enabled = true;
        music.playing = true;
        music.player = Phone.standInPlayer(new Vector());
        Thread.sleep(1000);
        // Showing a Form hides the game, as an incoming call would, which must pause the race and
        // stop the music.
        Phone.display().setCurrent(new Form("call"));
        Phone.waitFor(5, new Phone.Condition() {
            public boolean holds() {
                return SkidLock.racePaused && !SkidLock.game.music.playing;
            }
        });
        assertEquals(SplashScreen.strings[47], RaceCanvas.bannerLeft);
        long clock = game.currentTime - game.startTime;
        Thread.sleep(1500);
        // Showing the game again restarts the music but the race stays paused until the player
        // resumes it.
        Phone.display().setCurrent(game);
        Phone.waitFor(5, new Phone.Condition() {
            public boolean holds() {
                return SkidLock.game.music.playing;
            }
        });
        Thread.sleep(500);
        assertTrue("waits paused", SkidLock.racePaused);
        assertEquals(clock, game.currentTime - game.startTime);
        Phone.press(Phone.SOFT_RIGHT);
        Thread.sleep(300);
        long resumed = game.currentTime - game.startTime;
        // 1000 ms allows for the frames run after resuming; the 1.5 s the game was hidden must not
        // be counted.
        assertTrue("the hidden time stays out of the clock", resumed >= clock && resumed < clock + 1000);
        // SOFT_RIGHT pauses again and SOFT_LEFT leaves the race for the main menu.
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
        assertEquals(0, Phone.screen());
    }

    @After
    public void backToTheMainMenu() throws Exception {
        Phone.backToTheMainMenu();
    }
}
