/*
 * Runs the MIDlet lifecycle and moves the shared RaceCanvas between its menu and a race. The first
 * startApp shows a splash screen on its own thread while language, screen size and assets load,
 * then opens the menu; later calls only resume. loadRace drops the menu, loads the level's map and
 * places the player and an optional rival car before starting the race. quitRace and endRace flag
 * a transition, wait half a second, free tiles and car sprites and build a new LockMenu, and
 * endRace also passes the race results.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// Main MIDlet class — app entry point, menu navigation, and game lifecycle
public class SkidLock extends MIDlet implements CommandListener {
	public Display display = Display.getDisplay(this);
	public static RaceCanvas game;
	// volatile: GameLoop polls it in a tight loop while paused, and must see the resume
	public static volatile boolean racePaused = false;
	public static boolean paused = false;
	public static boolean started = false;
	/**
	 * started separates the first launch from a resume after pauseApp; a resume clears paused and
	 * sets the canvas's cached camera position to -1.
	 */
	protected void startApp() throws MIDletStateChangeException {
		if (!started) {
			game = new RaceCanvas(this);
			SplashScreen splash = new SplashScreen(this);
			display.setCurrent(splash);
			new Thread(splash).start();
			SplashScreen.loadLanguage();
			splash.sizeGameArea();
			game.loadAssets();
			startGame();
		} else {
			paused = false;
			game.lastCamY = (game.lastCamX = -1);
		}
	}
	public void showGame() {
		display.setCurrent(game);
	}
	protected void pauseApp() {
		paused = true;
		game.hostPaused = true;
		notifyPaused();
	}
	public void destroyApp(boolean forced) {
		game.music.close();
		notifyDestroyed();
	}
	public void commandAction(Command cmd, Displayable d) {
	}
	public void startGame() {
		game.openMenu();
		started = true;
		game.repaint();
	}
	public void quitRace() {
		game.transitioning = true;
		game.gameThread = null;
		game.hostPaused = false;
		racePaused = false;
		// Waits 500 ms after clearing gameThread and before nulling tiles and sprites; an
		// interrupted sleep is ignored.
		try {
			Thread.sleep(500L);
		} catch (Exception e) {
		}
		TileMap.tiles = null;
		game.playerCar.sprites = null;
		game.rivalCar.sprites = null;
		System.gc();
		game.menu = new LockMenu(this, game);
		game.menuOpen = true;
		game.transitioning = false;
		game.repaint();
	}
	public void endRace(int score, int bestDrift, int place) {
		game.transitioning = true;
		game.gameThread = null;
		try {
			Thread.sleep(500L);
		} catch (Exception e) {
		}
		TileMap.tiles = null;
		game.playerCar.sprites = null;
		game.rivalCar.sprites = null;
		System.gc();
		game.menu = new LockMenu(this, game, game.track.level, score, bestDrift, place, (int) game.finishTime);
		game.menuOpen = true;
		game.transitioning = false;
		game.repaint();
	}
	public void loadRace(int solo, int level, int carType, int difficulty, Meter playerMeter) {
		Particles.deactivateAll();
		game.transitioning = true;
		game.menuOpen = false;
		game.menu.backImages[0] = (game.menu.backImages[1] = (game.menu.backImages[2] = null));
		game.menu = null;
		System.gc();
		// Rotates the player's colour through 0..3 on each race.
		playerMeter.colour = (playerMeter.colour + 1) % 4;
		// Map names start at string 127, so level 1 uses strings[127].
		game.track.loadMap(SplashScreen.strings[127 + (level - 1)], level);
		game.playerCar.applyCarType(carType);
		game.playerCar.physics.braking = false;
		game.playerCar.placeOnTrack(game.track, difficulty, carType, playerMeter.colour);
		// placeOnTrack built its own meter, which is replaced here by the caller's meter.
		game.playerCar.physics = playerMeter;
		if (solo == 0) {
			game.hasRival = true;
			// The rival colour comes from the clock as 0 to 3 and moves up one if it equals the
			// player's: clock remainder 2 gives 10 % 4 = 2, and a player colour of 2 turns it into
			// 3.
			int rivalColour = (int) (System.currentTimeMillis() % 4L) + 8;
			rivalColour %= 4;
			rivalColour = rivalColour == game.playerCar.physics.colour ? (rivalColour + 1) % 4 : rivalColour;
			// Unless LockMenu.raceMode is 0, the rival uses the larger of carType and
			// rivalCars[level].
			if (LockMenu.rivalCars[level] <= carType || LockMenu.raceMode == 0) {
				game.rivalCar.placeOnTrack(game.track, difficulty, carType, rivalColour);
			} else {
				game.rivalCar.placeOnTrack(game.track, difficulty, LockMenu.rivalCars[level], rivalColour);
			}
		} else {
			game.hasRival = false;
		}
		game.needsFullRedraw = true;
		RaceCanvas.bannerLeft = "";
		RaceCanvas.bannerRight = SplashScreen.strings[219];
		game.startRace();
	}
}
