/**
 * Filled by TileMap.loadMap in field order tileX, tileY, offsetX, offsetY, then three 16-bit
 * low-byte-first values.
 */
public class Zone {
    public byte tileX;
    public byte tileY;
    public byte offsetX;
    public byte offsetY;
    public short order;
    public short next;
    public short branch;
}
