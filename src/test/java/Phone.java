import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts SkidLock in MicroEmulator's headless host and works its keys as a player would: each key
 * goes through the host's event queue to the current screen.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the game and waits for its main menu. */
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "SkidLock"});
        waitFor(60, new Condition() {
            public boolean holds() {
                return SkidLock.started && SkidLock.game.menuOpen && display().getCurrent() == SkidLock.game;
            }
        });
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(RaceCanvas.midlet).getDisplayAccess();
    }

    /** Presses and releases each key, and waits until the host has handled it. */
    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            DisplayAccess display = display();
            display.keyPressed(key);
            display.keyReleased(key);
            settle();
        }
    }

    public static void hold(int key) throws Exception {
        display().keyPressed(key);
        settle();
    }

    public static void release(int key) throws Exception {
        display().keyReleased(key);
        settle();
    }

    /** Waits until the host's event queue has run everything put in it before this call. */
    public static void settle() throws Exception {
        final boolean[] ran = {false};
        Display.getDisplay(RaceCanvas.midlet).callSerially(new Runnable() {
            public void run() {
                ran[0] = true;
            }
        });
        waitFor(10, new Condition() {
            public boolean holds() {
                return ran[0];
            }
        });
    }

    public static void waitFor(int seconds, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + seconds + " s");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Holds up and steers toward the car's next waypoint until the race is finished, as a player
     * following the road would.
     */
    public static void driveToFinish() throws Exception {
        long end = System.currentTimeMillis() + 120000L;
        int held = 0;
        hold(UP);
        while (RaceCanvas.playerCar.lap <= RaceCanvas.track.laps) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the race did not finish");
            }
            Car car = RaceCanvas.playerCar;
            double angle = Math.atan2((car.prevWaypointY >> 16) - (car.posY >> 16), (car.prevWaypointX >> 16) - (car.posX >> 16));
            int turn = ((int) Math.round(angle / (Math.PI / 16)) - car.heading + 64) % 32;
            int key = turn == 0 ? 0 : turn < 16 ? RIGHT : LEFT;
            if (key != held) {
                if (held != 0) {
                    release(held);
                }
                if (key != 0) {
                    hold(key);
                }
                held = key;
            }
            Thread.sleep(10);
        }
        if (held != 0) {
            release(held);
        }
        release(UP);
    }

    /** Selects row `row` of the menu shown, then checks the screen reached. */
    public static void select(int row, int screen) throws Exception {
        moveTo(((Integer) field(menu(), "cursorCol")).intValue(), row);
        press(FIRE);
        assertEquals(screen, screen());
    }

    public static void back(int screen) throws Exception {
        press(SOFT_RIGHT);
        assertEquals(screen, screen());
    }

    public static void typeCell(int col, int row) throws Exception {
        moveTo(col, row);
        press(FIRE);
    }

    /** Closes any submenu and goes back to the main menu, when the menus are shown. */
    public static void backToTheMainMenu() throws Exception {
        while (SkidLock.game.menuOpen && menu().submenu != 0) {
            press(FIRE);
        }
        while (SkidLock.game.menuOpen && screen() != 0) {
            press(SOFT_RIGHT);
        }
    }

    /**
     * This machine has no sound device, so the host makes no MIDI player: one that records the
     * names of its calls stands in for it.
     */
    public static Player standInPlayer(final Vector calls) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.addElement(method.getName());
                        return null;
                    }
                });
    }

    public static LockMenu menu() {
        return SkidLock.game.menu;
    }

    /** Moves the menu's cursor to column `col` and row `row` with the direction keys. */
    public static void moveTo(int col, int row) throws Exception {
        for (int i = 0; ((Integer) field(menu(), "cursorCol")).intValue() != col; ++i) {
            if (i == 10) {
                throw new AssertionError("no column " + col);
            }
            press(RIGHT);
        }
        for (int i = 0; ((Integer) field(menu(), "cursorIndex")).intValue() != row; ++i) {
            if (i == 10) {
                throw new AssertionError("no row " + row);
            }
            press(DOWN);
        }
    }

    /** The menu screen shown, LockMenu's screenState. */
    public static int screen() throws Exception {
        return ((Integer) field(menu(), "screenState")).intValue();
    }

    public static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
