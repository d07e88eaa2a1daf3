/*
 * Starts races from the main menu and checks driving, pausing, the countdown, waypoints and the
 * record tables. startRace goes through the car and track screens to the end of the countdown;
 * finishWithRecord drives to the finish with Phone.driveToFinish and names the record the race
 * set. entry reads one value of a table through LockMenu.readCost, so quickRace and timeTrial can
 * compare the stored values with the game's result. tableRules builds LockMenu objects directly to
 * check which results beat the stored values without driving a race. Each test returns to the main
 * menu afterwards, quitting any race still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** From the main menu, item `mode`, car 0 and track 0, to the end of the countdown. */
    static void startRace(int mode) throws Exception {
        // Row 0 of the main menu is the quick race and row 1 the time trial; both open the car
        // screen (screen 1).
        Phone.select(mode, 1);
        Phone.moveTo(2, 0);
        Phone.press(Phone.FIRE);
        assertEquals("car 2 is locked", 1, Phone.screen());
        Phone.moveTo(0, 0);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.screen());
        Phone.moveTo(3, 0);
        Phone.press(Phone.FIRE);
        assertEquals("track 3 is locked", 2, Phone.screen());
        Phone.moveTo(0, 0);
        Phone.press(Phone.FIRE);
        assertFalse(SkidLock.game.menuOpen);
        Phone.waitFor(30, new Phone.Condition() {
            public boolean holds() {
                // Stage 0 is the end of the countdown, when the car can be driven.
                return SkidLock.game.countdownStage == 0;
            }
        });
    }

    /** Drives to the finish, then names the record that the race set. */
    static void finishWithRecord(String jingle) throws Exception {
        Phone.driveToFinish();
        Phone.waitFor(5, new Phone.Condition() {
            public boolean holds() {
                return SkidLock.game.finished;
            }
        });
        assertEquals(jingle, SkidLock.game.music.track);
        Phone.waitFor(30, new Phone.Condition() {
            public boolean holds() {
                return SkidLock.game.menuOpen;
            }
        });
        assertEquals(12, Phone.screen());
        // Cell 17 at (3, 2) is 'R', and (6, 3) confirms the name.
        Phone.typeCell(3, 2);
        Phone.typeCell(6, 3);
        assertEquals(2, Phone.screen());
    }

    static int entry(String table, int index) throws Exception {
        return Phone.menu().readCost(index, RecordStore.openRecordStore(table, false));
    }

    @Test
    public void quickRace() throws Exception {
        startRace(0);
        assertTrue(SkidLock.game.hasRival);
        finishWithRecord("/sound/jingle_win_N60s.mid");
        assertTrue(SkidLock.game.playerLeads);
        assertTrue(SkidLock.game.totalScore > 0);
        // Index 0 of a table keeps the best score and index 7 the quick race's best drift.
        assertEquals(SkidLock.game.totalScore, entry("skidLock-Quick", 0));
        assertEquals(SkidLock.game.bestDrift, entry("skidLock-Quick", 7));
        // A name shorter than three letters is stored with spaces after it.
        assertEquals("R  ", Phone.menu().readName(0, RecordStore.openRecordStore("skidLock-Quick", false)));
    }

    @Test
    public void timeTrial() throws Exception {
        startRace(1);
        assertFalse(SkidLock.game.hasRival);
        finishWithRecord("/sound/jingle_win_N60s.mid");
        assertTrue(SkidLock.game.finishTime > 5);
        assertEquals(SkidLock.game.totalScore, entry("skidLock-Trial", 0));
        // In the time trial, index 7 keeps the finish time.
        assertEquals(SkidLock.game.finishTime, entry("skidLock-Trial", 7));
    }

    @Test
    public void tableRules() throws Exception {
        LockMenu menu = Phone.menu();
        RecordStore trial = RecordStore.openRecordStore("skidLock-Trial", false);
        // Index 6 is compared with the score and index 13 (6 + 7) with the time, where a lower
        // time wins.
        menu.writeCost(6, 5000, trial);
        menu.writeCost(13, 40, trial);
        LockMenu.raceMode = 1;
        // The constructor gets the entry index, the score, the drift, the place (1 a win, 2 a
        // loss) and the time, as these calls use them.
        LockMenu after = new LockMenu(RaceCanvas.midlet, SkidLock.game, 6, 100, 0, 1, 50);
        assertFalse("a trial score is held against the stored score", after.normalBeaten || after.quickBeaten);
        // 5001 beats 5000 and 39 beats 40, so both records fall.
        after = new LockMenu(RaceCanvas.midlet, SkidLock.game, 6, 5001, 0, 1, 39);
        assertTrue(after.normalBeaten && after.quickBeaten);

        RecordStore quick = RecordStore.openRecordStore("skidLock-Quick", false);
        menu.writeCost(6, 5000, quick);
        menu.writeCost(13, 800, quick);
        LockMenu.raceMode = 0;
        // A drift of 2000 beats the stored 800, while a score of 100 stays under 5000.
        after = new LockMenu(RaceCanvas.midlet, SkidLock.game, 6, 100, 2000, 1, 0);
        assertTrue("a best drift is held against the stored best drift", after.quickBeaten);
        assertFalse(after.normalBeaten);
        after = new LockMenu(RaceCanvas.midlet, SkidLock.game, 6, 6000, 2000, 2, 0);
        assertFalse("a lost race sets no record", after.normalBeaten || after.quickBeaten);
    }

    @Test
    public void drivingKeys() throws Exception {
        startRace(0);
        Car car = RaceCanvas.playerCar;
        // Each row is a key with the steerX and steerY it must give; 52, 54, 50, 56 and 53 are
        // number keys 4, 6, 2, 8 and 5.
        int[][] keys = {{52, -1, 0}, {Phone.LEFT, -1, 0}, {54, 1, 0}, {Phone.RIGHT, 1, 0}, {50, 0, 1}, {Phone.UP, 0, 1},
                {56, 0, -1}, {53, 0, -1}, {Phone.DOWN, 0, -1}};
        for (int[] key : keys) {
            Phone.hold(key[0]);
            assertEquals(key[1], RaceCanvas.steerX);
            assertEquals(key[2], RaceCanvas.steerY);
            int heading = car.heading;
            Thread.sleep(300);
            // Only a downward steer brakes, and only a sideways steer turns the car within 300 ms.
            assertEquals("brakes", key[2] < 0, car.physics.braking);
            assertEquals("steers", key[1] != 0, heading != car.heading);
            Phone.release(key[0]);
            assertEquals(0, RaceCanvas.steerX);
            assertEquals(0, RaceCanvas.steerY);
        }
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
    }

    @Test
    public void pause() throws Exception {
        startRace(1);
        Thread.sleep(1500);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(SkidLock.racePaused);
        assertEquals(SplashScreen.strings[47], RaceCanvas.bannerLeft);
        assertEquals(SplashScreen.strings[48], RaceCanvas.bannerRight);
        long clock = SkidLock.game.currentTime - SkidLock.game.startTime;
        Thread.sleep(2000);
        // While paused, currentTime does not move, so the race clock stays still.
        assertEquals("the clock stops", clock, SkidLock.game.currentTime - SkidLock.game.startTime);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(SkidLock.racePaused);
        Thread.sleep(300);
        long resumed = SkidLock.game.currentTime - SkidLock.game.startTime;
        assertTrue("the paused time stays out of the clock", resumed >= clock && resumed < clock + 1000);
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
        assertTrue(SkidLock.game.menuOpen);
        assertEquals(0, Phone.screen());
    }

    @Test
    public void aRedrawnFrameCountsDownOnce() throws Exception {
        Phone.select(1, 1);
        // FIRE twice takes car 0 and track 0, where the cursor starts.
        Phone.press(Phone.FIRE, Phone.FIRE);
        final RaceCanvas game = SkidLock.game;
        Phone.waitFor(30, new Phone.Condition() {
            public boolean holds() {
                return game.countdownStage == 3;
            }
        });
        Phone.press(Phone.SOFT_RIGHT);
        Thread.sleep(300);
        // Stages of 35 ticks each give one count, e.g. stage 3 with 10 ticks left is 115.
        int countdown = game.countdownStage * 35 + game.countdownTicks;
        // The host shows the paused race again: one frame, drawn in full.
        game.showNotify();
        Phone.settle();
        int after = game.countdownStage * 35 + game.countdownTicks;
        Phone.press(Phone.SOFT_LEFT);
        // Redrawing the paused race must take exactly one tick off the countdown.
        assertEquals(countdown - 1, after);
    }

    @Test
    public void aCarDrivingAwayFromItsWaypointTakesTheNext() throws Exception {
        startRace(1);
        // Pausing stops the game loop, so only the ticks called below move the car.
        Phone.press(Phone.SOFT_RIGHT);
        Thread.sleep(300);
        Car car = RaceCanvas.playerCar;
        int waypoint = car.waypointIndex;
        // Beyond the waypoint it heads for, on the side away from the one after, 2 px further each tick.
        int dx = Integer.signum((car.prevWaypointX >> 16) - (car.waypointX >> 16));
        int dy = Integer.signum((car.prevWaypointY >> 16) - (car.waypointY >> 16));
        for (int tick = 0; tick < 5; ++tick) {
            // Positions are 16.16 fixed point: 60 + 2 * tick pixels, 60 at tick 0 and 68 at tick
            // 4, shifted into the same form.
            car.posX = car.prevWaypointX + ((60 + 2 * tick) * dx << 16);
            car.posY = car.prevWaypointY + ((60 + 2 * tick) * dy << 16);
            car.tick(SkidLock.game.frameRate);
        }
        // Quitting the race first leaves the assertion as the last step, so a failure does not
        // leave a race running.
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(car.waypointIndex != waypoint);
    }

    @After
    public void backToTheMainMenu() throws Exception {
        Phone.backToTheMainMenu();
    }
}
