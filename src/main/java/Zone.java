/**
 * Filled by TileMap.loadMap in field order x1, x2, y1, y2, then three 16-bit low-byte-first
 * values.
 */
public class Zone {
    public byte x1;
    public byte x2;
    public byte y1;
    public byte y2;
    public short speed;
    public short delay;
    public short limit;
}
