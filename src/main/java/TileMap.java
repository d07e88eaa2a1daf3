/*
 * Loads a track from a binary map resource and answers the per-frame questions the race asks of
 * it. The map is a grid of 24-pixel tiles. Each tile byte carries a tile number in its low six
 * bits and a wall flag in bit 128. The map also holds a start rectangle in tiles, a start
 * direction and a list of zones. placeActor puts cars on the start grid. Each frame, moveActor
 * stops a car at walls ahead of it and passes the neighbouring tiles to checkCheckpoint, which
 * counts laps, while resolveCollision exchanges velocity between two close cars.
 */
import java.io.DataInputStream;

public class TileMap {
    public int mapWidth;
    public int mapHeight;
    /**
     * Static, so the most recently loaded map is shared by all instances.
     */
    public static byte[] tiles;
    public Zone[] zones;
    public int zoneCount;
    public int laps = 3;
    public int level = 0;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public byte startDirection;
    public int tileCols = 0;
    public int tileRows = 0;

    public void loadMap(String name, int level) {
        System.gc();

        try {
            DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/maps/").append(name).append(".bin").toString()));
            this.mapWidth = input.readByte();
            this.mapHeight = input.readByte();
            this.tileCols = this.mapWidth;
            this.tileRows = this.mapHeight;
            tiles = new byte[this.mapWidth * this.mapHeight];

            // read may return fewer bytes than asked, so the loop repeats until every tile byte is
            // filled.
            for(int remaining = tiles.length; remaining > 0; remaining -= input.read(tiles, tiles.length - remaining, remaining)) {
            }

            // Start rectangle in tile columns and rows, compared with col and row in
            // checkCheckpoint.
            this.minX = input.readByte();
            this.minY = input.readByte();
            this.maxX = input.readByte();
            this.maxY = input.readByte();
            this.startDirection = input.readByte();
            // zone count is stored little-endian
            this.zoneCount = input.readByte() & 255;
            this.zoneCount += input.readByte() << 8;
            this.zones = new Zone[this.zoneCount];

            // Each zone record is 10 bytes: tileX, tileY, offsetX, offsetY, then order, next and
            // branch as 16-bit low-byte-first values.
            for(int index = 0; index < this.zoneCount; ++index) {
                this.zones[index] = new Zone();
                this.zones[index].tileX = input.readByte();
                this.zones[index].tileY = input.readByte();
                this.zones[index].offsetX = input.readByte();
                this.zones[index].offsetY = input.readByte();
                this.zones[index].order = (short)(input.readByte() & 255);
                this.zones[index].order = (short)(this.zones[index].order + (input.readByte() << 8));
                this.zones[index].next = (short)(input.readByte() & 255);
                this.zones[index].next = (short)(this.zones[index].next + (input.readByte() << 8));
                this.zones[index].branch = (short)(input.readByte() & 255);
                this.zones[index].branch = (short)(this.zones[index].branch + (input.readByte() << 8));
            }

            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // level is stored even when loading failed.
        this.level = level;
    }

    public int tileAt(int x, int y) {
        // Pixel coordinates wrap by map size. For example, byte 133 gives 133 & 63 = 5, minus 1 =
        // tile 4, while byte 0 gives -1.
        return (tiles[x / 24 % this.mapWidth + y / 24 % this.mapHeight * this.mapWidth] & 63) - 1;
    }

    // Positions are 16.16 fixed point, offset by one map size in each direction.
    public void placeActor(Car car, int slot) {
        int startY;
        // Slot 3 is placed at the centre of the start rectangle.
        if (slot == 3) {
            car.posX = ((this.minX + this.maxX >> 1) * 24 + 12 + this.mapWidth * 24) * 65536;
            startY = ((this.minY + this.maxY >> 1) * 24 + 12 + this.mapHeight * 24) * 65536;
            car.posY = startY;
            car.heading = this.startDirection;
        } else if (this.startDirection != 8 && this.startDirection != 24) {
            car.posX = ((this.minX + this.maxX >> 1) * 24 + 12 + this.mapWidth * 24) * 65536;
            startY = ((this.minY + this.maxY - 1 + slot * 3 >> 1) * 24 + 12 + this.mapHeight * 24) * 65536;
            car.posY = startY;
            car.heading = this.startDirection;
        } else {
            car.posX = ((this.minX + this.maxX - 1 + slot * 3 >> 1) * 24 + 12 + this.mapWidth * 24) * 65536;
            startY = ((this.minY + this.maxY >> 1) * 24 + 12 + this.mapHeight * 24) * 65536;
            car.posY = startY;
            car.heading = this.startDirection;
        }

    }

    public int distance(int first, int second) {
        int diff;
        return (diff = first - second) < 0 ? -diff : diff;
    }

    /**
     * A lap counts only inside the start rectangle while lapped is set and more than 100 moveActor
     * calls have passed since lapTicks was reset. Reaching the line too early clears lapped instead.
     */
    public boolean checkCheckpoint(Car car, int col, int row) {
        if (col >= this.minX && col <= this.maxX && row >= this.minY && row <= this.maxY && car.lapped) {
            if (car.lapTicks > 100) {
                ++car.lap;
                car.lapTicks = 0;
                // The progress count restarts at 50 per completed lap; for example, it is 100
                // after lap 2.
                car.waypointsVisited = car.lap * 50;
                return true;
            }

            car.lapped = false;
        }

        return false;
    }

    public boolean resolveCollision(Car first, Car second) {
        int absDx;
        int absDy;
        int dx;
        int dy;
        int impact;
        // Distance is Manhattan, in whole pixels after dropping the 16 fraction bits.
        if ((absDx = dx = first.posX - second.posX) < 0) {
            absDx = -dx;
        }

        if ((absDy = dy = first.posY - second.posY) < 0) {
            absDy = -dy;
        }

        if (absDx + absDy >> 16 <= 22) {
            int dist;
            // A zero distance becomes 1 so the divisions below cannot fail.
            if ((dist = absDx + absDy >> 16) == 0) {
                dist = 1;
            }

            // transfer part of each car's velocity along the line between them
            if ((impact = (first.velX * (-dx >> 16) + first.velY * (-dy >> 16)) / dist) > 0) {
                second.velX = second.velX + (first.velX * impact >> 12);
                first.velX = first.velX - (first.velX * impact >> 14);
                second.velY = second.velY + (first.velY * impact >> 12);
                first.velY = first.velY - (first.velY * impact >> 14);
            }

            // The same exchange in the other direction uses the velocities already changed above.
            if ((impact = (second.velX * (dx >> 16) + second.velY * (dy >> 16)) / dist) > 0) {
                first.velX = first.velX + (second.velX * impact >> 12);
                second.velX = second.velX - (second.velX * impact >> 14);
                first.velY = first.velY + (second.velY * impact >> 12);
                second.velY = second.velY - (second.velY * impact >> 14);
            }

            // Contact is reported even when neither car was moving toward the other.
            return true;
        } else {
            return false;
        }
    }

    public boolean moveActor(Car car) {
        boolean blocked = false;
        // Pixel position wrapped to one map size, then converted to its tile column and row.
        int px = (car.posX >> 16) % (this.mapWidth * 24);
        int py = (car.posY >> 16) % (this.mapHeight * 24);
        int col = px / 24;
        int row = py / 24;
        int rpm;
        // On each axis, only the neighbour tile in the direction of travel is tested; a zero
        // velocity tests the left or upper tile.
        if (car.velX > 0) {
            if ((this.tiles[col + 1 + row * this.mapWidth] & 128) != 0) {
                // Since px lies in tile col, the gap to the next tile's centre is 13 to 36, and a
                // gap under 24 means the car has passed its own tile's centre. For example, with
                // col 3 the right centre is 108, so px 85 is blocked and px 84 is not.
                if (this.distance(px, (col + 1) * 24 + 12) < 24) {
                    car.velX = 0;
                    blocked = true;
                }
            }

            // The checkpoint test gets the neighbour tile whether or not a wall stopped the car.
            this.checkCheckpoint(car, col + 1, row);
        } else {
            if ((this.tiles[col - 1 + row * this.mapWidth] & 128) != 0) {
                if (this.distance(px, (col - 1) * 24 + 12) < 24) {
                    car.velX = 0;
                    blocked = true;
                }
            }

            this.checkCheckpoint(car, col - 1, row);
        }

        if (car.velY > 0) {
            if ((this.tiles[col + (row + 1) * this.mapWidth] & 128) != 0) {
                if (this.distance(py, (row + 1) * 24 + 12) < 24) {
                    car.velY = 0;
                    blocked = true;
                }
            }

            this.checkCheckpoint(car, col, row + 1);
        } else {
            if ((this.tiles[col + (row - 1) * this.mapWidth] & 128) != 0) {
                if (this.distance(py, (row - 1) * 24 + 12) < 24) {
                    car.velY = 0;
                    blocked = true;
                }
            }

            this.checkCheckpoint(car, col, row - 1);
        }

        // lapTicks counts calls up to a cap of 120 and is what checkCheckpoint measures against 100.
        if (car.lapTicks < 120) {
            ++car.lapTicks;
        }

        // Every blocked call costs 500 rpm, but never from 4000 or below.
        if (blocked && (rpm = car.physics.rpm) > 4000) {
            car.physics.rpm = rpm - 500;
        }

        return blocked;
    }
}
