/*
 * Runs the race screen of a MIDP game on a full-screen GameCanvas: it loads images and glyph
 * fonts, draws the scrolling tile track, cars, particles and HUD, and turns key presses into
 * steering and pause state. paint passes each frame to renderFrame, which shows the menu, the
 * loading bar or drawGame. drawGame keeps a back buffer aligned to the 24-pixel tile grid, shifts
 * it with copyArea and redraws only the exposed strips. Camera, steering, pause times and banner
 * strings are public statics, readable by other classes and by the GameLoop thread that startRace
 * launches. loadAssets must run before startRace, which sizes the buffer from viewHeight; drawHud
 * then drives drift scoring each frame through updateDrift, showScore and resetDrift.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class RaceCanvas extends GameCanvas
{
    /**
     * Holds the GameLoop thread started by startRace; each call to startRace creates a new one.
     */
    public Thread gameThread;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Size of the area the track is drawn into; loadAssets takes 17 pixels off viewHeight, the
     * height of the bar drawn by drawBanner.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * The back buffer is the view plus one 24-pixel tile in each direction, so a buffer aligned to
     * the grid still covers the view for any sub-tile offset from 0 to 23.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    public int tickCount;
    public int lastTick;
    public Image backBuffer;
    public Image spareBuffer;
    public Graphics bufferGraphics;
    public Graphics spareGraphics;
    /**
     * Tile-aligned camera the back buffer was last drawn for; -1 in both means the buffer must be
     * filled whole.
     */
    public int lastCamX;
    public int lastCamY;
    /**
     * Map-pixel camera origin; drawGame first sets the exact view corner, then snaps it down to a
     * multiple of 24.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Steering from keys: steerX is -1 left and 1 right, steerY is 1 up and -1 down, and 0 after
     * release.
     */
    public static int steerX;
    public static int steerY;
    /**
     * Eased camera lead that follows the player's velocity, clamped to half the view on each axis.
     */
    public static int smoothOffsetX;
    public static int smoothOffsetY;
    public static int frameSkip;
    public int frameCount;
    public long frameRate;
    /**
     * Time the current pause began, or -1 when no pause is in progress; pauseDuration holds the
     * length of the last pause.
     */
    public static long pauseStartTime;
    public static long pauseDuration;
    /**
     * Assigned through this in the constructor although static, so the most recently constructed
     * canvas sets the objects all code sees.
     */
    public static SkidLock midlet;
    public static TileMap track;
    public static Car playerCar;
    public static Car rivalCar;
    public boolean hasRival;
    public boolean active;
    public MusicPlayer music;
    public LockMenu menu;
    /**
     * totalScore sums banked drift payouts, bestDrift keeps the largest one, and multiplier starts
     * at 1 and rises with reversals and drift tiers.
     */
    public int totalScore;
    public int bestDrift;
    public int multiplier;
    /**
     * Left edge of the sliding drift panel: -48 is hidden and 2 is fully shown.
     */
    public int scrollX;
    public int hudY;
    /**
     * Highest drift tier reached in this drift, 0 to 3, so each tier's multiplier bonus is given
     * once.
     */
    public int driftStage;
    public int lastDriftScore;
    /**
     * Before drawing it holds 1 ahead, 2 behind or 3 level; drawHud then reuses it as the glyph
     * index to draw.
     */
    public int rivalState;
    public int messageFlag;
    public boolean driftActive;
    public Image hudImage;
    /**
     * countdownStage counts from 4 down to 0 before the race; countdownTicks counts frames within
     * a stage and, after 0, the frames the start message stays.
     */
    public byte countdownStage;
    public byte countdownTicks;
    public long startTime;
    /**
     * startTime is the base of the HUD seconds and is moved forward by keyPressed after each
     * pause; raceStartTime is set when the countdown ends.
     */
    public long raceStartTime;
    public long currentTime;
    public long finishTime;
    public boolean drawEnabled;
    public long framesSinceFinish;
    /**
     * Reused scratch text for numbers and strings passed to drawText; banner holds the drift word
     * shown above the drift score.
     */
    public StringBuffer textBuffer;
    public StringBuffer banner;
    /**
     * Direction and action key codes, checked beside the number keys in keyPressed and
     * keyReleased.
     */
    public int keyLeftCode;
    public int keyRightCode;
    public int keyUpCode;
    public int keyDownCode;
    public int keyActionCode;
    public boolean autoStart;
    public boolean snapshotTaken;
    public boolean cameraMoved;
    public boolean menuOpen;
    /**
     * Set when the banner and HUD image must be drawn again; drawGame clears it once they are.
     */
    public boolean needsFullRedraw;
    public boolean hostPaused;
    /**
     * transitioning makes renderFrame skip drawing, and painting makes a nested renderFrame
     * return.
     */
    public boolean transitioning;
    public boolean painting;
    public boolean finished;
    public boolean playerLeads;
    public boolean hitWall;
    public boolean touchingRival;
    /**
     * Five glyph sets indexed [font][glyph]; drawText and the HUD take glyphs from them.
     */
    public Sprite[][] glyphSprites;
    public Runtime runtime;
    public Image[] tileImages;
    /**
     * Index offset added for tiles whose bit 6 is set, selecting the alternate run of tileImages.
     */
    public int paletteOffset;
    /**
     * Filled width in pixels of the loading bar; loadAssets raises it to 20, 40 and then 80.
     */
    public int loadProgress;
    public Image loadingImage;
    public static String bannerLeft;
    public static String bannerRight;
    /**
     * Message drawn by renderFrame over the frame whenever it is not null.
     */
    public static String toast;

    /**
     * Sets defaults, switches to full-screen mode and creates the music player, track and both
     * cars, marking the rival as AI; no images are loaded here, loadAssets does that.
     */
    public RaceCanvas(final SkidLock midlet) {
        // false leaves key events delivered to keyPressed and keyReleased rather than suppressing
        // them.
        super(false);
        this.tickCount = 0;
        this.lastTick = 0;
        this.backBuffer = null;
        this.spareBuffer = null;
        // -1 marks the back buffer as never drawn.
        this.lastCamX = -1;
        this.lastCamY = -1;
        this.frameCount = 0;
        this.frameRate = 0L;
        this.hasRival = false;
        this.active = true;
        this.totalScore = 0;
        this.bestDrift = 0;
        this.rivalState = 1;
        this.multiplier = 1;
        this.scrollX = -48;
        this.hudY = 2;
        this.driftStage = 0;
        this.lastDriftScore = 0;
        this.messageFlag = 0;
        this.driftActive = false;
        this.drawEnabled = true;
        this.framesSinceFinish = 0L;
        this.textBuffer = new StringBuffer(32);
        this.banner = new StringBuffer(32);
        this.keyLeftCode = -3;
        this.keyRightCode = -4;
        this.keyUpCode = -1;
        this.keyDownCode = -2;
        this.keyActionCode = -5;
        this.autoStart = true;
        this.snapshotTaken = false;
        this.cameraMoved = false;
        this.menuOpen = false;
        this.needsFullRedraw = false;
        this.hostPaused = false;
        this.transitioning = false;
        this.painting = false;
        this.finished = false;
        this.playerLeads = true;
        this.hitWall = false;
        this.touchingRival = false;
        this.paletteOffset = 0;
        this.loadProgress = 0;
        this.loadingImage = null;
        this.setFullScreenMode(true);
        // Sprite gets the canvas before loadAssets loads any sprites.
        Sprite.init(this);
        this.midlet = midlet;
        this.music = new MusicPlayer();
        this.track = new TileMap();
        this.playerCar = new Car();
        this.rivalCar = new Car();
        this.rivalCar.isAi = true;
        this.runtime = Runtime.getRuntime();
    }

    /**
     * Drops the old buffers and runs the collector before allocating, so the old image can be
     * reclaimed before the new one is made. Only the back buffer is created, sized from viewWidth
     * and viewHeight, which must be final by then.
     */
    public void createBuffers() {
        this.backBuffer = null;
        this.bufferGraphics = null;
        this.spareBuffer = null;
        this.spareGraphics = null;
        System.gc();
        RaceCanvas.bufferWidth = RaceCanvas.viewWidth + 24;
        RaceCanvas.bufferHeight = RaceCanvas.viewHeight + 24;
        this.backBuffer = Image.createImage(RaceCanvas.bufferWidth, RaceCanvas.bufferHeight);
        this.bufferGraphics = this.backBuffer.getGraphics();
    }

    /**
     * Loads images in stages and repaints after each, so the loading bar grows while
     * midlet.started is still false.
     */
    public void loadAssets() {
        try {
            this.loadingImage = Image.createImage("/load.png");
            this.hudImage = Image.createImage("/hud.png");
            this.loadProgress = 20;
            this.repaint();
            // Each call takes another 17 pixels off viewHeight for the banner strip; createBuffers
            // reads the reduced value.
            RaceCanvas.viewHeight -= 17;
            this.tileImages = Sprite.loadTiles();
            // Collecting between loads frees temporary memory before the next large image.
            System.gc();
            Sprite.sheet = Sprite.load("sprites");
            System.gc();
            this.loadProgress = 40;
            this.repaint();
            this.glyphSprites = new Sprite[5][];
            // Glyph set i is loaded from the same path with index i.
            for (int i = 0; i < 5; ++i) {
                this.glyphSprites[i] = Sprite.loadFont("sprites/font", i);
            }
            this.loadProgress = 80;
            this.repaint();
            Particles.init(this.glyphSprites);
            this.repaint();
            // serviceRepaints waits for pending paints, so the last progress value shows before
            // the method returns.
            this.serviceRepaints();
        }
        catch (Exception e) {
        }
    }

    /**
     * Draws each character of sb as an 8-pixel-wide glyph from set font, starting at x; a space
     * draws nothing but still takes its 8 pixels. Digits map to 32 onward, so '7' is glyph 39, and
     * other non-lowercase characters use their character code as the glyph index.
     */
    public void drawText(final Graphics graphics, final StringBuffer sb, final int x, final int y, final int font) {
        for (int length = sb.length(), i = 0; i < length; ++i) {
            final char ch = sb.charAt(i);
            // digit glyphs start at index 32, lowercase letters at 0
            if (Character.isDigit(ch)) {
                this.glyphSprites[font][ch - '0' + 32].draw(graphics, x + (i << 3), y, 0);
            }
            else if (Character.isLowerCase(ch)) {
                this.glyphSprites[font][ch - 'a'].draw(graphics, x + (i << 3), y, 0);
            }
            else if (ch != ' ') {
                this.glyphSprites[font][ch].draw(graphics, x + (i << 3), y, 0);
            }
        }
    }

    /**
     * Clears the current drift: banner, player score, multiplier, tier and panel position go back
     * to their start values and the car's cooldown is set to 20; totalScore and bestDrift are
     * kept.
     */
    public void resetDrift() {
        this.banner.setLength(0);
        this.playerCar.score = 0;
        this.lastDriftScore = 0;
        this.multiplier = 1;
        this.driftStage = 0;
        this.playerCar.cooldown = 20;
        this.scrollX = -48;
        this.driftActive = false;
    }

    /**
     * When the panel is fully shown and the raw score is over 3000, the payout digits fly out as
     * particles along a fan of angles, then the drift is cleared. Nothing is added to totalScore
     * here.
     */
    public void finishDrift() {
        if (this.scrollX == 2 && this.playerCar.score > 3000) {
            int angle = 2048;
            final int spread = -2048;
            this.textBuffer.setLength(0);
            // Payout in whole points: raw score times multiplier, shifted right by 8.
            this.textBuffer.insert(0, this.playerCar.score * this.multiplier >> 8);
            final int length = this.textBuffer.length();
            // The angle drops by 2048 / length per digit. Example: a payout of 123 gives length 3
            // and step -682, so the angles are 2048, 1366 and 684, passed on as 8, 5 and 2 after
            // the shift.
            final int step = spread / length;
            for (int i = 0; i < length; ++i) {
                // charAt - 48 + 32 maps a digit character to its glyph, as in drawText.
                Particles.spawn(1, this.scrollX + i * 8, this.hudY + 9, Car.cos(angle >> 8) >> 5, Car.sin(angle >> 8) >> 5, this.textBuffer.charAt(i) - 48 + 32, 5, 1, 0);
                angle += step;
            }
            this.scrollX -= 2;
        }
        this.playerCar.cooldown = 20;
        this.playerCar.drifting = false;
        this.resetDrift();
    }

    /**
     * Banks the drift. Whole points (score >> 8) times the multiplier are added to totalScore, and
     * bestDrift keeps the largest single payout. The digit count is capped at 15, so weight 15
     * - i stays at least 1 and the vertical speed never divides by zero.
     */
    public void showScore() {
        this.textBuffer.setLength(0);
        // Integer insert writes the decimal digits; a negative value would add a '-' that the
        // isDigit test below skips.
        this.textBuffer.insert(0, (this.playerCar.score >> 8) * this.multiplier);
        int length = this.textBuffer.length();
        if (length >= 15) {
            length = 15;
        }
        for (int i = 0; i < length; ++i) {
            final int weight = 15 - i;
            if (Character.isDigit(this.textBuffer.charAt(i))) {
                // Leading digits get larger weights. Example: with screenHeight 200 the first
                // digit's vertical speed is (180 << 8) / 15 = 3072 and the third's is (180 << 8) /
                // 13 = 3544.
                Particles.spawn(1, this.scrollX + i * 8, this.hudY + 9, 0, (RaceCanvas.screenHeight - 20 << 8) / weight, this.textBuffer.charAt(i) - 48 + 32, weight, 1, 1);
            }
        }
        this.banner.setLength(0);
        // Added before resetDrift zeroes the score and multiplier the payout depends on.
        this.totalScore += (this.playerCar.score >> 8) * this.multiplier;
        if ((this.playerCar.score >> 8) * this.multiplier > this.bestDrift) {
            this.bestDrift = (this.playerCar.score >> 8) * this.multiplier;
        }
        this.resetDrift();
    }

    /**
     * Picks the banner word and raises the multiplier from the player's current drift. Thresholds
     * are raw scores with 8 fractional bits: 400000, 1000000 and 2000000 are about 1562, 3906 and
     * 7812 shown points.
     */
    public void updateDrift() {
        // This adds to the multiplier on every call where reversal and driftActive both hold.
        if (this.playerCar.reversal && this.driftActive) {
            ++this.multiplier;
            this.banner.setLength(0);
            this.banner.append("reversal");
        }
        // The else-if chain grants at most one tier per call, and driftStage stops a tier
        // repeating; a score jumping from 0 past 2000000 goes straight to stage 3 with a single
        // multiplier step.
        if (this.playerCar.score > 2000000 && this.driftStage < 3) {
            this.banner.setLength(0);
            this.banner.append("insane drift");
            ++this.multiplier;
            this.driftStage = 3;
        }
        else if (this.playerCar.score > 1000000 && this.driftStage < 2) {
            this.banner.setLength(0);
            this.banner.append("huge drift");
            ++this.multiplier;
            this.driftStage = 2;
        }
        else if (this.playerCar.score > 400000 && this.driftStage < 1) {
            this.banner.setLength(0);
            this.banner.append("big drift");
            ++this.multiplier;
            this.driftStage = 1;
        }
        // The plain word appears only when no other message is set.
        if (this.playerCar.drifting && this.banner.length() == 0) {
            this.banner.setLength(0);
            this.banner.append("drift");
        }
    }

    /**
     * Runs once per frame from drawGame and drives drift scoring as well as drawing: it slides the
     * drift panel, calls updateDrift, banks the drift through showScore or resets it, draws score,
     * lap, position and timer, and steps the start countdown.
     */
    public void drawHud(final Graphics graphics) {
        if ((this.playerCar.drifting || this.driftActive) && !this.finished) {
            // From -48, steps of 2 reach exactly 2 after 25 frames; every value scrollX takes
            // stays even, so the equality test below can hold.
            if (this.scrollX < 2) {
                this.scrollX += 2;
            }
            if (this.scrollX == 2) {
                this.driftActive = true;
            }
        }
        else if (this.scrollX > -48) {
            this.scrollX -= 4;
        }
        this.updateDrift();
        if (this.scrollX > -48 || this.driftActive) {
            this.drawText(graphics, this.banner, this.scrollX, this.hudY, 3);
            this.textBuffer.setLength(0);
            // Shown score is the raw score in whole points; the multiplier tag follows its digits
            // at length * 8 pixels.
            this.textBuffer.insert(0, this.playerCar.score >> 8);
            final int length = this.textBuffer.length();
            final int valueY = this.hudY + 9;
            this.drawText(graphics, this.textBuffer, this.scrollX, valueY, 3);
            if (this.multiplier > 1) {
                this.textBuffer.setLength(0);
                this.textBuffer.append("x");
                this.textBuffer.append(this.multiplier);
                this.drawText(graphics, this.textBuffer, this.scrollX + length * 8, valueY, 0);
            }
        }
        // Banking happens only on the frame the car's cooldown reads exactly 10 while the panel is
        // active.
        if (this.playerCar.cooldown == 10 && this.driftActive) {
            this.showScore();
        }
        // When the car stops drifting, a shown drift keeps its score in lastDriftScore, while one
        // that never reached the shown panel is dropped.
        if (!this.playerCar.drifting && this.playerCar.wasDrifting) {
            if (this.driftActive) {
                this.lastDriftScore = this.playerCar.score;
            }
            else {
                this.resetDrift();
            }
        }
        this.textBuffer.setLength(0);
        this.textBuffer.insert(0, this.totalScore);
        this.drawText(graphics, this.textBuffer, 2, 174, 3);
        graphics.setColor(255, 205, 78);
        graphics.fillRect(27, 193, 8, 8);
        // The lap digit is capped at track.laps.
        if (this.playerCar.lap > this.track.laps) {
            this.glyphSprites[0][this.track.laps + 32].draw(graphics, 27, 193, 0);
        }
        else {
            this.glyphSprites[0][this.playerCar.lap + 32].draw(graphics, 27, 193, 0);
        }
        this.glyphSprites[0][35].draw(graphics, 43, 193, 0);
        // Lead compares waypoints passed: 0 with a rival is level (3), ahead or racing alone is 1,
        // behind is 2; once finished, playerLeads decides instead.
        final int lead = this.playerCar.waypointsVisited - this.rivalCar.waypointsVisited;
        this.rivalState = ((lead == 0 && this.hasRival) ? 3 : ((lead > 0 || !this.hasRival) ? 1 : 2));
        if (this.finished) {
            this.rivalState = (this.playerLeads ? 1 : 2);
        }
        graphics.setColor(255, 205, 78);
        graphics.fillRect(155, 193, 8, 8);
        // States 1 and 2 become digit glyphs 33 and 34; level uses glyph 29.
        if (this.rivalState != 1 && this.rivalState != 2) {
            this.rivalState = 29;
        }
        else {
            this.rivalState = this.rivalState + 32;
        }
        this.glyphSprites[0][this.rivalState].draw(graphics, 155, 193, 0);
        // The timer shows only after the countdown. elapsed only decides whether to draw; the
        // seconds come from currentTime minus startTime, clamped to 0..999 so at most three
        // 8-pixel digits sit in the 42-pixel box.
        if (this.countdownStage == 0) {
            this.textBuffer.setLength(0);
            long elapsed = this.currentTime - this.raceStartTime;
            if (this.finished) {
                elapsed = this.finishTime - this.raceStartTime;
            }
            if (elapsed >= 0L) {
                int seconds = (int)(this.currentTime - this.startTime) / 1000;
                if (seconds > 999) {
                    seconds = 999;
                }
                if (seconds < 0) {
                    seconds = 0;
                }
                graphics.setColor(255, 205, 78);
                graphics.fillRect(85, 193, 42, 8);
                this.textBuffer.append(seconds);
                this.drawText(graphics, this.textBuffer, 85, 193, 0);
            }
        }
        if (this.finished) {
            this.textBuffer.setLength(0);
            this.textBuffer.append(SplashScreen.strings[213]);
            // 95 - length * 4 centres a line of 8-pixel glyphs on x = 95; the pause lines below
            // centre on x = 88.
            this.drawText(graphics, this.textBuffer, 95 - SplashScreen.strings[213].length() * 4, 50, 3);
        }
        if (RaceCanvas.midlet.racePaused) {
            this.textBuffer.setLength(0);
            this.textBuffer.append(SplashScreen.strings[214]);
            this.drawText(graphics, this.textBuffer, 88 - SplashScreen.strings[214].length() * 4, 90, 3);
            this.textBuffer.setLength(0);
            // The appended character has code 29, so drawText draws glyph 29 after the text.
            this.textBuffer.append(new StringBuffer().append(SplashScreen.strings[215]).append('\u001d').toString());
            this.drawText(graphics, this.textBuffer, 88 - SplashScreen.strings[215].length() * 4, 100, 3);
            this.messageFlag = 1;
            this.drawBanner(graphics, RaceCanvas.bannerLeft, RaceCanvas.bannerRight);
        }
        // Right after the countdown ends countdownTicks is 35, so the start message shows for 35
        // frames.
        if (this.countdownStage == 0 && this.countdownTicks != 0) {
            this.textBuffer.setLength(0);
            this.textBuffer.append(SplashScreen.strings[216]);
            this.drawText(graphics, this.textBuffer, 88 - this.textBuffer.length() * 4, 40, 2);
            --this.countdownTicks;
        }
        else if (this.countdownStage != 0) {
            this.scrollX = -48;
            if (this.countdownStage < 4) {
                this.glyphSprites[3][this.countdownStage + 32].draw(graphics, 84, 40, 0);
            }
            --this.countdownTicks;
            if (this.countdownTicks == 0) {
                this.countdownTicks = 35;
                --this.countdownStage;
                // On reaching 0 both cars restart at lap 1 and both clocks start from currentTime.
                if (this.countdownStage == 0) {
                    this.playerCar.lap = 1;
                    this.playerCar.lapTicks = 0;
                    this.rivalCar.lap = 1;
                    this.rivalCar.lapTicks = 0;
                    this.raceStartTime = this.currentTime;
                    this.startTime = this.currentTime;
                }
            }
        }
    }

    /**
     * Draws tiles from map cell (startCol, startRow) at pixel (startX, startY) in 24-pixel steps
     * up to endX and endY, wrapping indices with modulo. Callers pass non-negative cells, since
     * Java's % keeps the sign of a negative operand.
     */
    private void drawTileLayer(final Graphics graphics, final int startCol, final int startX, final int endX, final int startRow, final int startY, final int endY) {
        int y = startY;
        int row = startRow;
        while (y < endY) {
            int rowIndex = row % RaceCanvas.track.tileRows;
            int x = startX;
            int col = startCol;
            while (x < endX) {
                final int colIndex = col % RaceCanvas.track.tileCols;
                final int index = rowIndex * RaceCanvas.track.tileCols + colIndex;
                // low six bits pick the tile, bit 6 selects the alternate palette
                final short tile = (short)(TileMap.tiles[index] & 0x3F);
                final int alternate = (TileMap.tiles[index] & 0x40) >> 6;
                graphics.drawImage(this.tileImages[this.paletteOffset * alternate + tile - 1], x, y, 0);
                x += 24;
                ++col;
            }
            y += 24;
            ++row;
        }
    }

    /**
     * Paints a 17-pixel red bar along the bottom with left text at the left edge and right text at
     * the right edge in the large plain system font, then a black line on its top edge. Anchors 4
     * (LEFT) and 8 (RIGHT) are combined with BOTTOM one pixel below the screen.
     */
    public void drawBanner(final Graphics graphics, final String left, final String right) {
        graphics.setColor(255, 0, 0);
        final int barY = RaceCanvas.screenHeight - 17;
        graphics.fillRect(0, barY, RaceCanvas.screenWidth, 17);
        graphics.setFont(Font.getFont(0, 0, 16));
        graphics.setColor(255, 255, 255);
        graphics.drawString(left, 2, RaceCanvas.screenHeight + 1, 4 | Graphics.BOTTOM);
        graphics.drawString(right, RaceCanvas.screenWidth - 2, RaceCanvas.screenHeight + 1, 8 | Graphics.BOTTOM);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(0, RaceCanvas.screenHeight - 17, RaceCanvas.screenWidth, RaceCanvas.screenHeight - 17);
    }

    /**
     * Called when the canvas is shown again; the flag makes the next drawGame repaint the banner
     * and HUD image, which are drawn only on full redraws.
     */
    protected void showNotify() {
        this.needsFullRedraw = true;
        this.repaint();
    }

/**
 * Draws one race frame: places the camera, brings the tile back buffer up to date, draws cars and
 * particles over it, then the HUD. cameraX and cameraY end the method snapped to the tile grid.
 */
public void drawGame(final Graphics g) {
               // frameCount is 0 on the first frame, which requests a full redraw. A full redraw
               // repaints the banner and HUD image; the HUD itself is drawn once per frame, at the end.
               if (this.frameCount == 0) {
                         this.needsFullRedraw = true;
                     }
               if (RaceCanvas.midlet.racePaused) {
                         this.drawBanner(g, RaceCanvas.bannerLeft, RaceCanvas.bannerRight);
                     }
               // Car positions carry 16 fractional bits; the shift gives whole map pixels.
               final int carX = this.playerCar.posX >> 16;
               final int carY = this.playerCar.posY >> 16;
               if (this.needsFullRedraw) {
                         this.drawBanner(g, RaceCanvas.bannerLeft, RaceCanvas.bannerRight);
                 this.needsFullRedraw = false;
                         g.drawImage(this.hudImage, 0, RaceCanvas.screenHeight - this.hudImage.getHeight() - 17, 0);
                         g.setColor(255, 205, 78);
                     }
               RaceCanvas.cameraX = carX - (RaceCanvas.viewWidth >> 1);
               RaceCanvas.cameraY = carY - (RaceCanvas.viewHeight >> 1);
               // Each frame closes a fifth of the gap to velocity >> 5. Example: from 0 toward 50
               // the offset goes 10, 18, 24; integer division leaves it up to 4 short of the
               // target.
               RaceCanvas.smoothOffsetX += ((this.playerCar.velX >> 5) - RaceCanvas.smoothOffsetX) / 5;
               RaceCanvas.smoothOffsetY += ((this.playerCar.velY >> 5) - RaceCanvas.smoothOffsetY) / 5;
               if (RaceCanvas.smoothOffsetX > RaceCanvas.viewWidth >> 1) {
                         RaceCanvas.smoothOffsetX = RaceCanvas.viewWidth >> 1;
                     }
               if (RaceCanvas.smoothOffsetX < -(RaceCanvas.viewWidth >> 1)) {
                         RaceCanvas.smoothOffsetX = -(RaceCanvas.viewWidth >> 1);
                     }
               if (RaceCanvas.smoothOffsetY > RaceCanvas.viewHeight >> 1) {
                         RaceCanvas.smoothOffsetY = RaceCanvas.viewHeight >> 1;
                     }
               if (RaceCanvas.smoothOffsetY < -(RaceCanvas.viewHeight >> 1)) {
                         RaceCanvas.smoothOffsetY = -(RaceCanvas.viewHeight >> 1);
                     }
               RaceCanvas.cameraX += RaceCanvas.smoothOffsetX;
               RaceCanvas.cameraY += RaceCanvas.smoothOffsetY;
               // Wraps the camera to non-negative map pixels so the divisions and modulo below
               // stay non-negative.
               while (RaceCanvas.cameraX < 0) {
                         RaceCanvas.cameraX += 24 * RaceCanvas.track.mapWidth;
                     }
               while (RaceCanvas.cameraY < 0) {
                         RaceCanvas.cameraY += 24 * RaceCanvas.track.mapHeight;
                     }
               final int camX = RaceCanvas.cameraX;
               final int camY = RaceCanvas.cameraY;
               g.setClip(0, 0, RaceCanvas.viewWidth, RaceCanvas.viewHeight);
        // Example: camX 100 gives offsetX 4 and a snapped cameraX of 96; the buffer is later drawn
        // at x = -4 so the view starts at map pixel 100.
        final int offsetX = camX % 24;
        final int offsetY = camY % 24;
                RaceCanvas.cameraX = camX - offsetX;
                RaceCanvas.cameraY = camY - offsetY;
                 this.bufferGraphics.setClip(0, 0, RaceCanvas.bufferWidth, RaceCanvas.bufferHeight);
               // Both are -1 after startRace, so the whole buffer is drawn from the snapped
               // camera.
               if (this.lastCamX == -1 && this.lastCamY == -1) {
                         this.lastCamX = RaceCanvas.cameraX;
                         this.lastCamY = RaceCanvas.cameraY;
                         this.drawTilesAt(this.bufferGraphics, RaceCanvas.bufferWidth, RaceCanvas.bufferHeight);
                     }
               else {
                         // scroll the cached tiles and redraw only the exposed strips
                         final int dx = this.lastCamX - RaceCanvas.cameraX;
                         final int dy = this.lastCamY - RaceCanvas.cameraY;
                         boolean cameraMoved;
                        if (dx != 0 || dy != 0) {
                            // Both camera values are multiples of 24, so the copy moves whole
                            // tiles.
                            this.bufferGraphics.copyArea(0, 0, RaceCanvas.bufferWidth, RaceCanvas.bufferHeight, dx, dy, Graphics.TOP | Graphics.LEFT);
                            cameraMoved = true;
                        }
                        else {
                            cameraMoved = false;
                        }
                        this.cameraMoved = cameraMoved;
                         // Camera moved right: the cache shifted left, and the new strip starts
                         // |dx| pixels before the buffer's right edge.
                         if (dx < 0) {
                                   final int col = (RaceCanvas.cameraX + RaceCanvas.bufferWidth + dx) / 24;
                                   final int row = RaceCanvas.cameraY / 24;
                                   this.drawTileLayer(this.bufferGraphics, col, col * 24 - RaceCanvas.cameraX, RaceCanvas.bufferWidth, row, row * 24 - RaceCanvas.cameraY, RaceCanvas.bufferHeight);
                             }
                         else if (dx > 0) {
                                   final int col = RaceCanvas.cameraX / 24;
                                   final int row = RaceCanvas.cameraY / 24;
                                   this.drawTileLayer(this.bufferGraphics, col, col * 24 - RaceCanvas.cameraX, dx, row, row * 24 - RaceCanvas.cameraY, RaceCanvas.bufferHeight);
                             }
                         // Camera moved down: the new strip is the last |dy| pixels at the bottom;
                         // moving up exposes the first dy pixels at the top.
                         if (dy < 0) {
                                   final int col = RaceCanvas.cameraX / 24;
                                   final int row = (RaceCanvas.cameraY + RaceCanvas.bufferHeight + dy) / 24;
                                   this.drawTileLayer(this.bufferGraphics, col, col * 24 - RaceCanvas.cameraX, RaceCanvas.bufferWidth, row, row * 24 - RaceCanvas.cameraY, RaceCanvas.bufferHeight);
                             }
                         else if (dy > 0) {
                                   final int col = RaceCanvas.cameraX / 24;
                                   final int row = RaceCanvas.cameraY / 24;
                                   this.drawTileLayer(this.bufferGraphics, col, col * 24 - RaceCanvas.cameraX, RaceCanvas.bufferWidth, row, row * 24 - RaceCanvas.cameraY, dy);
                             }
                         this.lastCamX = RaceCanvas.cameraX;
                         this.lastCamY = RaceCanvas.cameraY;
                         this.cameraMoved = true;
                     }
               this.bufferGraphics.setClip(0, 0, RaceCanvas.bufferWidth, RaceCanvas.bufferHeight);
               // Car.draw paints into the cached buffer with the snapped camera, so what it leaves
               // there scrolls with the tiles; drawCar below paints on screen with the exact
               // camera.
               this.playerCar.draw(this.bufferGraphics, RaceCanvas.cameraX, RaceCanvas.cameraY, this.frameCount);
               if (this.hasRival) {
                         this.rivalCar.draw(this.bufferGraphics, RaceCanvas.cameraX, RaceCanvas.cameraY, this.frameCount);
                     }
               g.setClip(0, 0, RaceCanvas.viewWidth, RaceCanvas.viewHeight);
               // Drawn at the negative sub-tile offset so the buffer lines up with the exact
               // camera.
               g.drawImage(this.backBuffer, -offsetX, -offsetY, 0);
               // Particle layer 0 goes under the cars and layer 1 over them.
               Particles.draw(g, camX, camY, 0);
               this.playerCar.drawCar(g, (this.playerCar.posX >> 16) - camX, (this.playerCar.posY >> 16) - camY);
               if (this.hasRival) {
                         this.rivalCar.drawCar(g, (this.rivalCar.posX >> 16) - camX, (this.rivalCar.posY >> 16) - camY);
                     }
               Particles.draw(g, camX, camY, 1);
               // Widened to the full screen so the HUD and banner can draw outside the view area.
               g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
               this.drawHud(g);
               // While paused, the banner is set to strings 47 and 48 and drawn last, over the
               // HUD.
               if (RaceCanvas.midlet.racePaused) {
                         RaceCanvas.bannerLeft = SplashScreen.strings[47];
                         RaceCanvas.bannerRight = SplashScreen.strings[48];
                         this.drawBanner(g, RaceCanvas.bannerLeft, RaceCanvas.bannerRight);
                     }
        }

    /**
     * The painting flag makes a nested call return at once. transitioning skips drawing while
     * openMenu releases the tiles. Drawing exceptions are caught, so after a failed frame the
     * flag is still cleared and the toast is still drawn.
     */
    public void renderFrame(final Graphics g) {

               try {
                         if (this.transitioning) {
                                   return;
                             }
                         if (this.painting) {
                                   return;
                             }
                         else {
                                   this.painting = true;
                                   // The menu takes priority over the race; before midlet.started
                                   // only the loading screen draws.
                                   if (this.menuOpen) {
                                             this.menu.paintScreen(g);
                                         }
                                   else if (RaceCanvas.midlet.started) {
                                                  try {
                                                     this.drawGame(g);
                                                    }
                                                     catch (Exception e) {}
                                         }
                                   else {
                                             this.drawLoadingScreen(g);
                                         }
                             }
                     }
               catch (Exception ex) {
                     }
        // Drawn after a failed frame too: white at y 21, or black at y 45 while LockMenu.busy is
        // set.
        if (RaceCanvas.toast != null) {
            g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            g.setColor(16777215);
            int y = 21;
            if (LockMenu.busy) {
                y = 45;
                g.setColor(0);
            }
            g.drawString(RaceCanvas.toast, 2, y, 0);
        }
               // Cleared so the next paint can draw; the early returns above leave it as it was.
               this.painting = false;
          }



    /**
     * Fills a width by height area from the current camera, one tile per 24 pixels, the first row
     * and column shifted by the camera's sub-tile offset. Negative start cells are raised by whole
     * map sizes and each cell index wraps by modulo; drawGame calls it with a snapped camera, so x
     * and y start at 0.
     */
    private void drawTilesAt(final Graphics graphics, final int width, final int height) {
        int col = RaceCanvas.cameraX / 24;
        int row = RaceCanvas.cameraY / 24;
        int x = -(RaceCanvas.cameraX % 24);
        int y = -(RaceCanvas.cameraY % 24);
        while (col < 0) {
            col += RaceCanvas.track.tileCols;
        }
        while (row < 0) {
            row += RaceCanvas.track.tileRows;
        }
        int rowStep = 0;
        while (y < height) {
            final int rowIndex = row + rowStep;
            int colStep = 0;
            while (x < width) {
                final short tile = (short)(TileMap.tiles[(colStep + col) % RaceCanvas.track.tileCols + rowIndex % RaceCanvas.track.tileRows * RaceCanvas.track.tileCols] & 0x3F);
                final int alternate = (TileMap.tiles[(colStep + col) % RaceCanvas.track.tileCols + rowIndex % RaceCanvas.track.tileRows * RaceCanvas.track.tileCols] & 0x40) >> 6;
                graphics.drawImage(this.tileImages[this.paletteOffset * alternate + tile - 1], x, y, 0);
                x += 24;
                ++colStep;
            }
            // Each new row starts again at the same sub-tile offset.
            x = -(RaceCanvas.cameraX % 24);
            y += 24;
            ++rowStep;
        }
    }

    /**
     * Every repaint request ends here, and all drawing goes through renderFrame.
     */
    public void paint(final Graphics g) {
        this.renderFrame(g);
    }

    /**
     * While the menu is open every key goes to it. Otherwise number keys 2, 8 or 5, 4 and 6 (codes
     * 50, 56, 53, 52, 54) and the configured codes set steering, -7 toggles pause and -6 quits
     * while paused.
     */
    protected void keyPressed(int keyCode) {
        if (this.menuOpen) {
            this.menu.handleKey(keyCode);
            this.repaint();
            return;
        }
        if (keyCode == 50 || keyCode == this.keyUpCode) {
            RaceCanvas.steerY = 1;
        }
        if (keyCode == 56 || keyCode == 53 || keyCode == this.keyDownCode) {
            RaceCanvas.steerY = -1;
        }
        if (keyCode == this.keyLeftCode || keyCode == 52) {
            RaceCanvas.steerX = -1;
        }
        if (keyCode == this.keyRightCode || keyCode == 54) {
            RaceCanvas.steerX = 1;
        }
        // Pausing records when it began and sets the banner to strings 47 and 48.
        if (keyCode == -7 && !RaceCanvas.midlet.racePaused) {
            RaceCanvas.midlet.racePaused = true;
            RaceCanvas.pauseStartTime = System.currentTimeMillis();
            RaceCanvas.bannerLeft = SplashScreen.strings[47];
            RaceCanvas.bannerRight = SplashScreen.strings[48];
            this.repaint();
        }
        else if (keyCode == -7 && RaceCanvas.midlet.racePaused) {
            RaceCanvas.bannerLeft = "";
            RaceCanvas.bannerRight = SplashScreen.strings[219];
            this.needsFullRedraw = true;
            // The pause length is added to startTime so the HUD timer skips paused time. Example:
            // paused at 10000 ms and resumed at 13500 ms, startTime moves 3500 ms later.
            RaceCanvas.pauseDuration = System.currentTimeMillis() - RaceCanvas.pauseStartTime;
            this.startTime += RaceCanvas.pauseDuration;
            RaceCanvas.pauseStartTime = -1L;
            // Cleared last: GameLoop shifts startTime itself while pauseStartTime is set, so it
            // must not run unpaused before that is done.
            RaceCanvas.midlet.racePaused = false;
            this.repaint();
        }
        // -6 quits the race only while paused.
        if (keyCode == -6 && RaceCanvas.midlet.racePaused) {
            RaceCanvas.midlet.quitRace();
        }
    }

    /**
     * Releasing any key of an axis zeroes that axis, even if the opposite key is still held.
     */
    protected void keyReleased(final int keyCode) {
        if (keyCode == 50 || keyCode == 53 || keyCode == 56 || keyCode == this.keyUpCode || keyCode == this.keyDownCode) {
            RaceCanvas.steerY = 0;
        }
        if (keyCode == this.keyLeftCode || keyCode == this.keyRightCode || keyCode == 52 || keyCode == 54) {
            RaceCanvas.steerX = 0;
        }
    }

    /**
     * transitioning stops renderFrame from drawing tiles while TileMap.tiles is freed and the menu
     * is built; once menuOpen is set, paint and key handling go to the menu.
     */
    public void openMenu() {
        this.transitioning = true;
        TileMap.tiles = null;
        System.gc();
        this.menu = new LockMenu(RaceCanvas.midlet, this);
        this.menuOpen = true;
        this.transitioning = false;
    }

    /**
     * Black screen, loading image at (3, 60), and a white 104 by 22 outline centred 40 pixels
     * above the bottom, filled in red loadProgress pixels wide from 2 pixels inside its left edge.
     */
    public void drawLoadingScreen(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        if (this.loadingImage != null) {
            graphics.drawImage(this.loadingImage, 3, 60, 0);
        }
        graphics.setColor(16777215);
        graphics.drawRect((RaceCanvas.screenWidth >> 1) - 52, RaceCanvas.screenHeight - 40, 104, 22);
        graphics.setColor(16711680);
        graphics.fillRect((RaceCanvas.screenWidth >> 1) - 50, RaceCanvas.screenHeight - 38, this.loadProgress, 19);
    }

    /**
     * Resets race and drift state, places the player on start slot 0 and the rival on slot 1,
     * rebuilds the back buffer and starts a new GameLoop thread. loadAssets must have run first,
     * since buffer size uses its viewHeight and drawing needs the loaded tiles.
     */
    public void startRace() {
        this.frameRate = 0L;
        this.framesSinceFinish = 0L;
        this.totalScore = 0;
        this.bestDrift = 0;
        this.multiplier = 1;
        this.scrollX = -48;
        this.hudY = 2;
        this.driftStage = 0;
        this.lastDriftScore = 0;
        this.driftActive = false;
        this.banner.setLength(0);
        this.finished = false;
        this.playerCar.velX = 0;
        this.playerCar.velY = 0;
        this.playerCar.physics.reset();
        this.playerCar.score = 0;
        this.playerCar.drawTrail = false;
        RaceCanvas.steerY = 0;
        RaceCanvas.steerX = 0;
        // Countdown starts at stage 4 with 50 ticks; drawHud steps it each frame.
        this.countdownStage = 4;
        this.countdownTicks = 50;
        this.playerCar.stepPhysics();
        RaceCanvas.track.placeActor(this.playerCar, 0);
        RaceCanvas.track.placeActor(this.rivalCar, 1);
        this.rivalCar.isAi = true;
        this.rivalCar.drawTrail = false;
        this.playerLeads = true;
        this.createBuffers();
        // -1 and frameCount 0 force a full tile fill and a full redraw on the first frame.
        this.lastCamY = -1;
        this.lastCamX = -1;
        this.frameCount = 0;
        (this.gameThread = new GameLoop(this)).start();
        this.transitioning = false;
        this.repaint();
    }

    static {
        // pauseStartTime -1 means no pause is in progress, and the banner strings start empty
        // rather than null.
        RaceCanvas.cameraX = 5;
        RaceCanvas.cameraY = 5;
        RaceCanvas.steerX = 0;
        RaceCanvas.steerY = 0;
        RaceCanvas.smoothOffsetX = 0;
        RaceCanvas.smoothOffsetY = 0;
        RaceCanvas.frameSkip = 0;
        RaceCanvas.pauseStartTime = -1L;
        RaceCanvas.pauseDuration = 0L;
        RaceCanvas.bannerLeft = "";
        RaceCanvas.bannerRight = "";
        RaceCanvas.toast = null;
    }
}
