/*
 * Runs one career race and one practice race on a save slot prepared once for the class. The class
 * set-up buys car 0 and fits parts 2, 3 and 4 at level 2, then leaves the player on screen 8 with
 * exactly 2000 money. raceOnTrack starts a race from the track screen, drives it to the finish
 * with Phone.driveToFinish and waits for the menus to come back. careerRace checks the fitted
 * weight, the reward, the 400 fee and the stored win, while practiceRace checks that a race from
 * row 2 has no rival and takes no money.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class CareerRaceTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        CareerTest.openSlot(0, "CR");
        // Car 0 costs 18000 (CareerTest.garage goes from 20000 to 2000), so 36350 leaves 18350, of
        // which the three parts take 16350, as the assertion below checks.
        Phone.menu().writeMoney(2, 36350);
        Phone.select(0, 9);
        CareerTest.buy(0, 2);
        Phone.select(3, 10);
        for (int part = 2; part <= 4; ++part) {
            Phone.select(part, 11);
            Phone.select(2, 10);
        }
        assertEquals(2000, Phone.menu().readMoney(2));
        Phone.back(9);
        Phone.back(8);
    }

    static void raceOnTrack(int track) throws Exception {
        Phone.moveTo(track, 0);
        Phone.press(Phone.FIRE);
        // A closed menu shows the race has started, so a locked track would fail here rather than
        // in the wait below.
        assertFalse(SkidLock.game.menuOpen);
        Phone.driveToFinish();
        Phone.waitFor(30, new Phone.Condition() {
            public boolean holds() {
                return SkidLock.game.menuOpen;
            }
        });
    }

    @Test
    public void careerRace() throws Exception {
        Phone.select(1, 2);
        raceOnTrack(1);
        assertTrue(SkidLock.game.hasRival);
        assertEquals("the fitted parts race", 920, RaceCanvas.playerCar.physics.weight);
        assertTrue(SkidLock.game.playerLeads);
        LockMenu menu = Phone.menu();
        assertEquals(9, menu.submenu);
        // The same sum the game pays, e.g. a totalScore of 3200 gives (200 + 800) * 2 = 2000, and
        // any score from 147200 up is held at 10000.
        int reward = Math.min(10000, ((SkidLock.game.totalScore >> 4) + 800) * 2);
        assertEquals("$" + reward + "!", menu.messages[1]);
        assertEquals(2000 - 400 + reward, menu.readMoney(2));
        // Slot 0 is kept in the store numbered 1, and byte 3 of its record 3 is the result for
        // track 1, where 1 marks a win.
        assertEquals("won", 1, RecordStore.openRecordStore("skidLock-Slot1", false).getRecord(3)[3]);
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.screen());
    }

    @Test
    public void practiceRace() throws Exception {
        int money = Phone.menu().readMoney(2);
        Phone.select(2, 2);
        raceOnTrack(0);
        assertFalse(SkidLock.game.hasRival);
        assertEquals(0, Phone.menu().submenu);
        assertEquals(8, Phone.screen());
        assertEquals("no fee", money, Phone.menu().readMoney(2));
    }
}
