/*
 * Shows splash images on a full-screen canvas, then hands control to the midlet's game screen,
 * either when the sequence ends or at any key press. Static helpers load resources, first from a
 * packed table of names, offsets and sizes into one byte array, and otherwise from the class path.
 * They also split the language file into the strings table that other screens index. sizeGameArea
 * copies the canvas size into RaceCanvas, keeping 12 pixels of height out of the view.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class SplashScreen extends GameCanvas implements Runnable {
    public SkidLock midlet;
    /**
     * Number of valid entries in the packed arrays; 0 sends every lookup to the class path.
     */
    public static int resourceCount = 0;
    public static byte[] packedData;
    public static String[] packedNames;
    public static int[] packedSizes;
    public static int[] packedOffsets;
    public static Vector languageLines;
    public static String[] strings;
    public String[] splashPaths = new String[]{"/1.png"};
    public int[] splashDelays = new int[]{2000, 3000, 4000};
    public Image splashImage;
    public int currentIndex = -1;

    public SplashScreen(SkidLock midlet) {
        super(false);
        this.setFullScreenMode(true);
        this.midlet = midlet;
    }

    public static void loadLanguage() {
        languageLines = new Vector();

        try {
            byte[] data = loadResource("/language.iso");
            int lineStart = 0;

            // one string per newline-terminated line
            for(int pos = 0; pos < data.length; ++pos) {
                // Byte 10 ends a line, so bytes after the last newline form no string.
                if (data[pos] == 10) {
                    int length = pos - lineStart;
                    byte[] line = new byte[length];
                    System.arraycopy(data, lineStart, line, 0, length);
                    languageLines.addElement(new String(line, "ISO8859_1"));
                    lineStart = pos + 1;
                }
            }

            // strings[i] is line i of the file counting from 0, so strings[47] is the 48th line.
            strings = new String[languageLines.size()];

            for(int index = 0; index < languageLines.size(); ++index) {
                strings[index] = (String)languageLines.elementAt(index);
            }

            languageLines = null;
        } catch (Exception e) {
        }

    }

    /**
     * Packed names are searched in order, and the first match is copied out, so each caller gets
     * its own array.
     */
    public static byte[] loadResource(String name) {
        for(int index = 0; index < resourceCount; ++index) {
            if (name.equals(packedNames[index])) {
                byte[] result = new byte[packedSizes[index]];
                System.arraycopy(packedData, packedOffsets[index], result, 0, packedSizes[index]);
                return result;
            }
        }

        InputStream stream = (new TileMap()).getClass().getResourceAsStream(name);
        // The class-path fallback reads at most 15000 bytes. When the buffer fills, read is asked
        // for 0 bytes, returns 0 and ends the loop.
        byte[] buffer = new byte[15000];
        int offset = 0;
        int read = 0;

        // A missing resource gives a null stream. The resulting exceptions are caught, offset
        // stays 0 and an empty array is returned.
        try {
            do {
                read = stream.read(buffer, offset, buffer.length - offset);
                if (read > 0) {
                    offset += read;
                }
            } while(read > 0);
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }

        byte[] result = new byte[offset];
        System.arraycopy(buffer, 0, result, 0, offset);
        return result;
    }

    public void sizeGameArea() {
        RaceCanvas.screenWidth = this.getWidth();
        RaceCanvas.screenHeight = this.getHeight();
        RaceCanvas.viewWidth = RaceCanvas.screenWidth;
        RaceCanvas.viewHeight = RaceCanvas.screenHeight - 12;
    }

    public void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 300, 300);
        if (this.splashImage != null) {
            g.drawImage(this.splashImage, 0, 20, 0);
        }

    }

    public void run() {
        // Each path is shown for the delay at the same index, and then the game is shown.
        for(int index = 0; index < this.splashPaths.length; ++index) {
            try {
                this.splashImage = Image.createImage(this.splashPaths[index]);
                this.repaint();
                this.serviceRepaints();
                Thread.sleep(this.splashDelays[index]);
            } catch (Exception e) {
            }
        }

        this.splashImage = null;
        this.midlet.showGame();
    }

    /**
     * Any key skips the rest of the splash by showing the game at once.
     */
    public void keyPressed(int keyCode) {
        this.splashImage = null;
        this.midlet.showGame();
    }
}
