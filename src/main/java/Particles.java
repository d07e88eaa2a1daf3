/*
 * Keeps a fixed pool of 20 particles in parallel static arrays, and spawn reuses the slots in ring
 * order. init loads the shared sprite sheet, stores the effect sprite sets and deactivates every
 * slot, so it must run before draw. Each draw call handles only the active slots whose state
 * equals the given layer: it draws, ages and moves them, and frees those that reach maxAge.
 */
import javax.microedition.lcdui.Graphics;

public class Particles {
    /**
     * Next slot to write. It wraps from 19 to 0, so the 21st spawn overwrites slot 0 whether or
     * not that slot is still active.
     */
    private static int nextSlot;
    private static int liveCount = 0;
    public static Sprite[][] sprites;
    public static Sprite[][] effectSprites;
    public static int[] posX;
    public static int[] posY;
    public static int[] velX;
    public static int[] velY;
    public static int[] kind;
    public static int[] frame;
    public static int[] age;
    /**
     * Compared with the layer argument in draw. Kind 0 particles move from their starting layer to
     * layer 1 at age 8.
     */
    public static int[] state;
    public static int[] maxAge;
    public static int[] spriteSet;
    public static boolean[] active;

    static {
        posX = new int[20];
        posY = new int[20];
        velX = new int[20];
        velY = new int[20];
        kind = new int[20];
        frame = new int[20];
        age = new int[20];
        state = new int[20];
        maxAge = new int[20];
        spriteSet = new int[20];
        active = new boolean[20];
    }

    public static void init(Sprite[][] effects) {
        nextSlot = 0;
        sprites = new Sprite[1][];
        sprites[0] = Sprite.load("sprites/particles", 0);
        effectSprites = effects;
        deactivateAll();
    }

    public static void spawn(int type, int x, int y, int dx, int dy, int startFrame, int lifetime, int startState, int set) {
        // positions are kept with 8 fractional bits
        posX[nextSlot] = x << 8;
        posY[nextSlot] = y << 8;
        // Velocities are added to those 8-bit-fraction positions on each draw, so a velocity of
        // 256 moves one pixel.
        velX[nextSlot] = dx;
        velY[nextSlot] = dy;
        kind[nextSlot] = type;
        active[nextSlot] = true;
        frame[nextSlot] = startFrame;
        spriteSet[nextSlot] = set;
        age[nextSlot] = 0;
        state[nextSlot] = startState;
        maxAge[nextSlot] = lifetime;
        ++nextSlot;
        nextSlot %= 20;
        ++liveCount;
    }

    public static void deactivateAll() {
        for(int index = 0; index < 20; ++index) {
            active[index] = false;
        }

    }

    public static void draw(Graphics g, int offsetX, int offsetY, int layer) {
        for(int index = 0; index < 20; ++index) {
            if (active[index] && state[index] == layer) {
                // Age grows only when the particle is drawn on its own layer, so the lifetime
                // counts those draw calls.
                ++age[index];
                if (kind[index] == 0) {
                    sprites[0][frame[index]].draw(g, (posX[index] >> 8) - offsetX, (posY[index] >> 8) - offsetY);
                    // Velocity halves before the move below; for example, 512 becomes 256, a
                    // one-pixel step, then 128 on the next draw.
                    velX[index] >>= 1;
                    velY[index] >>= 1;
                    ++frame[index];
                    if (age[index] == 8) {
                        state[index] = 1;
                    }
                } else {
                    // Effect particles are drawn at their map position without subtracting the
                    // offsets.
                    effectSprites[spriteSet[index]][frame[index]].drawWithMode(g, posX[index] >> 8, posY[index] >> 8, 0);
                }

                posX[index] = posX[index] + velX[index];
                posY[index] = posY[index] + velY[index];
                if (age[index] >= maxAge[index]) {
                    active[index] = false;
                    --liveCount;
                }
            }
        }

    }
}
