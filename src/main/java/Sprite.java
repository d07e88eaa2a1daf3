import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame cut from a PNG sheet "/<path>.png". A sheet holds one set a row (a font, a colour, a
 * particle set), its frames side by side, so the frame count of a row is the sheet width over the
 * frame size.
 */
public class Sprite {
    public static Image sheet;
    // Mirror codes 0..3 turn a frame by 0, 270, 180 and 90 degrees clockwise, so a frame facing
    // up faces up, left, down and right.
    private static final int[] turns = {javax.microedition.lcdui.game.Sprite.TRANS_NONE,
            javax.microedition.lcdui.game.Sprite.TRANS_ROT270, javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
            javax.microedition.lcdui.game.Sprite.TRANS_ROT90};
    public Image image;

    public Sprite(Image image) {
        this.image = image;
    }

    /**
     * Called before anything is loaded: drops the sheet of an earlier start.
     */
    public static void init(RaceCanvas canvas) {
        sheet = null;
    }

    /**
     * A missing sheet throws an unchecked exception, since callers such as Car.placeOnTrack catch
     * none.
     */
    public static Image load(String path) {
        try {
            return Image.createImage("/" + path + ".png");
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    public static Image[] loadTiles() {
        return cut("sprites/tiles", 24, 0);
    }

    public static Sprite[] load(String path, int set) {
        return wrap(cut(path, 8, set));
    }

    public static Sprite[] loadFont(String path, int font) {
        return wrap(cut(path, 8, font));
    }

    public static Sprite[] loadFrames(String path, int colour) {
        return wrap(cut(path, 24, colour));
    }

    public static Sprite loadFrame(String path, int colour) {
        return loadFrames(path, colour)[0];
    }

    // the frames of row `row`, each size x size
    private static Image[] cut(String path, int size, int row) {
        Image image = load(path);
        Image[] frames = new Image[image.getWidth() / size];
        for (int i = 0; i < frames.length; ++i) {
            frames[i] = Image.createImage(image, i * size, row * size, size, size, 0);
        }
        return frames;
    }

    private static Sprite[] wrap(Image[] frames) {
        Sprite[] sprites = new Sprite[frames.length];
        for (int i = 0; i < frames.length; ++i) {
            sprites[i] = new Sprite(frames[i]);
        }
        return sprites;
    }

    public void draw(Graphics g, int x, int y) {
        this.draw(g, x, y, 0);
    }

    public void draw(Graphics g, int x, int y, int mirror) {
        g.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), turns[mirror], x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    public void drawWithMode(Graphics g, int x, int y, int mode) {
        this.draw(g, x, y, mode);
    }
}
