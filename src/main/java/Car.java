/*
 * Simulates and draws one race car in fixed point: positions are 16.16 pixels, velocities carry 8
 * fractional bits, and headings are one of 32 steps indexing a shared sine table. Each frame,
 * steer turns the heading, update turns heading, velocity and meter force into new velocity and
 * drift state, saveState moves the car, and draw samples the surface under four wheels to emit
 * skid lines and smoke. tick follows the track's zone chain through advanceWaypoint, and for AI
 * cars it also aims at a point blended between two waypoints and calls update itself. placeOnTrack
 * must run first, since it sets track, physics and the first waypoints.
 */
import javax.microedition.lcdui.Graphics;

public class Car {
	// 32-step sine table in 16.16 fixed point
	public static int[] sinTable = { 0, 12779, 25067, 36393, 46322, 54473, 60532,
			64267, 65535, 64288, 60572, 54531, 46396, 36480, 25163, 12881,
			104, -12676, -24971, -36306, -46248, -54414, -60492, -64247,
			-65535, -64308, -60612, -54588, -46469, -36566, -25260, -12983 };
	/**
	 * The index wraps with & 31, so any int, even a negative sum, maps into the table, and 8 steps
	 * make a quarter turn.
	 */
	public static int sin(int index) {
		return sinTable[index & 31];
	}
	public static int cos(int index) {
		// Cosine is sine read 8 steps later; + binds tighter than &, so index + 8 wraps as a
		// whole, e.g. index 30 reads entry 6.
		return sinTable[index + 8 & 31];
	}
	// integer square root, found one bit at a time
	public static int isqrt(int val) {
		int result = 0;
		// Starting at bit 256 caps results at 511; for inputs below 262144 the result is the exact
		// floor root, e.g. 100 keeps bits 8 and 2 and gives 10, and 120 also gives 10.
		int bitMask = 256;
		do {
			result ^= bitMask;
			if (result * result > val)
				result ^= bitMask;
			bitMask >>= 1;
		} while (bitMask > 0);
		return result;
	}
	/**
	 * Each entry is how many heading steps one steer call turns; physics.steering picks the row
	 * and steerRepeat the column, so rows holding zeros skip some turns while a direction is held.
	 */
	public static byte[][] gripTable = { { 1, 1, 0, 1, 0, 1 }, { 1, 1, 1, 1, 1, 0 },
			{ 1, 1, 1, 1, 1, 1 } };
	public byte steerRepeat = 0;
	public int lastSteer = 0;
	public Meter physics;
	public int raceFinished = 0;
	public Sprite[] sprites = null;
	/**
	 * Car ids 0 to 3 map to sprite paths, and any other id yields null.
	 */
	public static String spritePath(int carId) {
		switch (carId) {
		case 0:
			return "sprites/mk2";
		case 1:
			return "sprites/soar";
		case 2:
			return "sprites/z300";
		case 3:
			return "sprites/pgt";
		default:
			return null;
		}
	}
	/**
	 * Builds a fresh meter from the type's ratings and derives limits from its grip, e.g. grip 5
	 * gives cornerLimit 230 and maxSpeed 95; a lower cornerLimit means update starts a drift only
	 * at a sharper slide.
	 */
	public void applyCarType(int carType) {
		physics = new Meter(LockMenu.speedRatings[carType],
				LockMenu.powerRatings[carType], 1000, LockMenu.handlingRatings[carType]);
		cornerLimit = 240 - physics.grip * 2;
		maxSpeed = 110 - physics.grip * 3;
		lap = 1;
		lapTicks = 101;
	}
	public static void drawSprite(Graphics g, int carType, int x, int y,
			int frame) {
		// Frames are rotated by one, so frame 0 loads sprite frame 3 and frame 1 loads frame 0.
		Sprite.loadFrame(spritePath(carType), (frame + 3) % 4).draw(g, x, y, 0);
	}
	public byte prevHeading;
	public byte driftSteer;
	public int prevPosX;
	public int prevPosY;
	public int[] prevWheelX = new int[4];
	public int[] prevWheelY = new int[4];
	public int score = 0;
	public boolean isAi = false;
	public int frameTimer = 0;
	public TileMap track;
	public int targetX;
	public int targetY;
	public boolean lapped = false;
	public int avgGrip = 2;
	public int avgMaxSpeed = 100;
	public static long tickTotal = 0l;
	public long lastWaypointOrder = 0l;
	public int maxSpeed = 100;
	public int cornerLimit = 240;
	public static int[] headingSlopes = { 0, 13036, 27146, 43790, 65536, 98082,
			158218, 329472 };
	// index of the first threshold not below |ratio|, carrying the sign
	public static int slopeToHeading(int ratio) {
		int sign = 1;
		if (ratio < 0) {
			sign = -1;
			ratio = -ratio;
		}
		// Thresholds rise, so the first match is the smallest step that fits: ratio 50000 first
		// fits under 65536 and gives 4, and ratio -200000 fits under 329472 and gives -7.
		for (int step = 0; step < headingSlopes.length; step++) {
			if (ratio <= headingSlopes[step])
				return sign * step;
		}
		// Ratios beyond the last threshold give a full quarter turn of 8 steps.
		return sign * 8;
	}
	public int waypointIndex;
	public int prevWaypointX;
	public int prevWaypointY;
	public int waypointX;
	public int waypointY;
	public int prevWaypointDist;
	public int waypointDist;
	public int waypointsVisited;
	public int distToTarget;
	public int minDist;
	public int noProgress;
	public int prevWaypointIndex;
	public int stuckTicks = 0;
	public int velY;
	public int velX;
	public byte lap;
	public byte heading;
	public int posY;
	public int posX;
	public byte lapTicks;
	public int speed;
	public int slope = 0;
	public int slopeRatio = 0;
	public int cornerDelta;
	public int cooldown = 100;
	public boolean drifting;
	public boolean wasDrifting;
	public boolean reversal;
	public int[] wheelX = new int[4];
	public int[] wheelY = new int[4];
	public final int[] wheelOffsets = { 3, 13, 19, 29 };
	public int[][][] visitedCells = new int[4][25][3];
	public int trailIndex = 0;
	public static byte[] surfaceType = { 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 1,
			1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 2, 0, 0, 3, 1, 2, 2,
			1, 3, 0, 2, 2, 1, 1, 1, 1, 0, 0, 0, 3, 1, 2, 0, 0, 0, 0, 0, 0, 0, 3 };
	public static final int[] surfaceGrip = { 2, 3, 4, 3 };
	public static final int[] surfaceSpeed = { 100, 150, 150, 130 };
	public static final int[] smokeFrames = { 0, 8, 16, 24 };
	public static final int[] surfaceColors = { 0x3B3330, 0x816202, 0x137F07, 0xA7C9E5 };
	public int smokeThreshold = 97;
	public int smokeAccum = 0;
	public boolean skidMarks = false;
	public boolean drawTrail = false;
	/**
	 * The car starts at 5000 pixels on both axes (5000 << 16), standing still, with heading 16.
	 */
	public Car() {
		posY = 327680000;
		posX = 327680000;
		velY = 0;
		velX = 0;
		heading = 16;
	}
	public void stepPhysics() {
		physics.reset();
	}
	public void drawCar(Graphics g, int screenX, int screenY) {
		// The heading is shifted by 8, so its quarter picks the transform and its low three bits
		// pick one of eight frames; heading 16 gives angle 24, quarter 3 swapped to 1, frame 0,
		// drawn 12 pixels up and left of the point.
		int angle = (16 + heading - 8) % 32;
		int mirror = angle >> 3;
		if (mirror == 1)
			mirror = 3;
		else if (mirror == 3)
			mirror = 1;
		sprites[angle & 7].draw(g, screenX - 12, screenY - 12, mirror);
	}
	public void steer(int steerDir, int throttleState) {
		// Counts consecutive calls in the same direction and restarts at 0 when the direction
		// changes.
		prevHeading = heading;
		if (steerDir == lastSteer) {
			steerRepeat++;
		} else {
			lastSteer = steerDir;
			steerRepeat = 0;
		}
		// The cap keeps steerRepeat within gripTable's six columns, and holding one direction
		// cycles columns 4 and 5. physics.steering must be 0..2.
		if (steerRepeat > 5)
			steerRepeat = 4;
		// Adding 32 keeps the sum non-negative before % 32, since Java's % keeps the sign; heading
		// 0 with steerDir -1 and a table entry of 1 gives 31.
		heading += (32 + steerDir * gripTable[physics.steering][steerRepeat]);
		heading %= 32;
		if (throttleState < 0)
			physics.braking = true;
		else
			physics.braking = false;
	}
	/**
	 * The shift to pixels happens before the camera offset is subtracted.
	 */
	public static void drawTrailSegment(Graphics g, int x1, int y1, int x2,
			int y2, int cameraOffsetX, int cameraOffsetY, boolean enabled) {
		if (enabled) {
			g.drawLine((x1 >> 16) - cameraOffsetX, (y1 >> 16) - cameraOffsetY,
					(x2 >> 16) - cameraOffsetX, (y2 >> 16) - cameraOffsetY);
		}
	}
	public void draw(Graphics g, int cameraOffsetX, int cameraOffsetY,
			int gameTime) {
		// Besides drawing, this recomputes the wheel positions and avgGrip/avgMaxSpeed from the
		// tiles under the wheels, so those values change only when draw runs.
		int[] wheelSurfaces = new int[4];
		int totalGrip = 0;
		int totalMaxSpeed = 0;
		for (int i = 0; i < 4; i++) {
			// Wheels sit at four angles around the heading on an ellipse about 10 pixels across
			// and 4 tall, still in 16.16 units.
			wheelX[i] = (10 * cos(heading + wheelOffsets[i]) + posX);
			wheelY[i] = (4 * sin(heading + wheelOffsets[i]) + posY);
			// Tile ids index surfaceType, which has 60 entries, so tileAt must return 0 to 59.
			wheelSurfaces[i] = surfaceType[track.tileAt(wheelX[i] >> 16,
					wheelY[i] >> 16)];
			totalGrip += surfaceGrip[wheelSurfaces[i]];
			totalMaxSpeed += surfaceSpeed[wheelSurfaces[i]];
		}
		// The shift by 2 averages the four wheels, rounding down: three wheels on surface 0 and
		// one on surface 2 give grip (2+2+2+4) >> 2 = 2.
		avgGrip = totalGrip >> 2;
		avgMaxSpeed = totalMaxSpeed >> 2;
		if (skidMarks) {
			// Skid lines are drawn only above speed 27; otherwise drawTrail drops, so the next
			// trail starts fresh.
			if (speed > 27) {
				for (int i = 0; i < 4; i++) {
					g.setColor(surfaceColors[wheelSurfaces[i]]);
					// prevWheelX/Y hold the wheels' world positions from the last drawn frame.
					// drawTrail is false on the first frame after a gap, so no line is drawn from
					// stale points.
					drawTrailSegment(g, wheelX[i], wheelY[i], prevWheelX[i],
							prevWheelY[i], cameraOffsetX, cameraOffsetY,
							drawTrail);
					prevWheelX[i] = wheelX[i];
					prevWheelY[i] = wheelY[i];
				}
				// trailIndex cycles through 0 to 24, matching the length of visitedCells' middle
				// dimension.
				trailIndex++;
				trailIndex %= 25;
				drawTrail = true;
			} else
				drawTrail = false;
		} else
			drawTrail = false;
		// Each draw emits at most four smoke puffs, each spending smokeThreshold from smokeAccum,
		// and any excess carries over to the next frame; the remainders of smokeAccum vary each
		// puff's angle, wheel and frame.
		for (int i = 0; smokeAccum > smokeThreshold && i < 4; i++) {
			int angle = heading + 9 + smokeAccum % 14;
			int wheel = smokeAccum % 4;
			Particles.spawn(0, (wheelX[wheel] >> 16) - 4,
					(wheelY[wheel] >> 16) - 4,
					velX + 5 * (cos(angle) >> 8),
					velY + 5 * (sin(angle) >> 8),
					smokeFrames[wheelSurfaces[wheel]],
					5 + smokeAccum % 3, 0, 0);
			smokeAccum -= smokeThreshold;
		}
	}
	public void update(int unused) {
		// Forward unit vector in 8.8, so heading 0 gives (255, 0).
		int fwdX = cos(heading) >> 8;
		int fwdY = sin(heading) >> 8;
		// Each axis whose integer part exceeds 50 is set back to exactly 50 (12800); -velX is
		// shifted, so negative speeds clamp the same way.
		if (velX >> 8 > 50)
			velX = 12800;
		if (-velX >> 8 > 50)
			velX = -12800;
		if (velY >> 8 > 50)
			velY = 12800;
		if (-velY >> 8 > 50)
			velY = -12800;
		// speed is the vector length divided by 32: velX 3200 with velY 0 gives isqrt(10000) =
		// 100.
		speed = isqrt(velX * velX + velY * velY >> 10);
		int thrust = (speed >> 4);
		int dragDivisor = 100;
		int drag = ((2 * speed) >> 4);
		int accel = physics.computeForce();
		// Forward component of velocity, halved and floored at 0, so backward motion counts as
		// none.
		int dotProduct = ((fwdX * velX) >> 8) + ((fwdY * velY) >> 8);
		dotProduct = dotProduct >> 1;
		if (dotProduct < 0)
			dotProduct = 0;
		slope = dotProduct;
		physics.update(accel - ((drag * dotProduct) >> 8), speed);
		// Drag rises with forward motion and is capped at 255, under the 256 that would cancel all
		// velocity in one step; braking doubles it later.
		int fwdDrag = drag + ((drag * dotProduct) >> 10);
		if (fwdDrag > 255)
			fwdDrag = 255;
		// The local copy holds the previous drift state for the transition checks below, and the
		// field keeps the same value.
		boolean wasDrifting = drifting;
		this.wasDrifting = drifting;
		drifting = false;
		int accelDelta = 0;
		if (speed > 0) {
			// slopeRatio is near 256 when the car moves straight along its heading: heading 0,
			// velX 3200 and velY 0 give dotProduct 1593, speed 100 and ratio 254, which is no
			// drift at cornerLimit 240. Sliding sideways lowers it.
			slopeRatio = ((dotProduct << 4) / speed);
			// Once drifting, the threshold rises to 250, so the drift lasts until the motion is
			// nearly aligned again.
			int threshold = !wasDrifting ? cornerLimit : 250;
			if (slopeRatio < threshold) {
				drifting = true;
				// A deeper slide earns more score and smoke: ratio 200 under threshold 240 at
				// speed 100 adds 4000 to score and 80 to smokeAccum.
				accelDelta = (threshold - slopeRatio) * speed;
				smokeAccum += 40 + (threshold - slopeRatio);
				cornerDelta = threshold - slopeRatio;
				cooldown = 0;
				skidMarks = true;
			} else
				skidMarks = false;
		} else {
			slopeRatio = 0;
			skidMarks = false;
		}
		// Braking always leaves skid marks and doubles forward drag, which can then pass 255;
		// below speed 20 it also halves velocity each tick.
		if (physics.braking) {
			skidMarks = true;
			fwdDrag <<= 1;
			if (speed < 20) {
				velX >>= 1;
				velY >>= 1;
			}
		}
		reversal = false;
		// dragDivisor sets how fast velocity bends toward the heading: 3 on the tick a drift ends,
		// maxSpeed / 5 while gripping (20 for maxSpeed 100), and 100 through a drift.
		if (wasDrifting && !drifting) {
			dragDivisor = 3;
		} else if (!wasDrifting && drifting) {
			// reversal marks a new drift begun within 15 gripping ticks of the last one and
			// steered the other way; cooldown counts those ticks and is zeroed on every drifting
			// tick.
			if (cooldown < 15 && lastSteer != driftSteer)
				reversal = true;
			// driftSteer keeps the last non-zero direction, so a neutral input does not erase it.
			if (lastSteer != 0)
				driftSteer = (byte) lastSteer;
		} else if (!drifting) {
			dragDivisor = maxSpeed / 5;
			cooldown++;
		}
		score += accelDelta;
		// Velocity moves 1/dragDivisor of the gap toward fwd * (speed >> 4), gains the meter force
		// along the heading, then loses fwdDrag/256 of itself.
		int targetVelX = fwdX * thrust;
		int targetVelY = fwdY * thrust;
		thrust = (targetVelX - velX) / dragDivisor;
		int verticalThrust = (targetVelY - velY) / dragDivisor;
		targetVelX = thrust + (accel * fwdX >> 8);
		targetVelY = verticalThrust + (accel * fwdY >> 8);
		thrust = targetVelX - ((fwdDrag * velX) >> 8);
		verticalThrust = targetVelY - ((fwdDrag * velY) >> 8);
		velX += thrust;
		velY += verticalThrust;
	}
	/**
	 * Stores the old position, then advances it: a velocity of 256 adds 1 << 16, one pixel per
	 * call.
	 */
	public void saveState() {
		prevPosX = posX;
		prevPosY = posY;
		posX += velX << 8;
		posY += velY << 8;
	}
	public void tick(long frameRate) {
		if (isAi) {
			// An AI car that stays on one waypoint for more than 300 ticks is put back at the
			// previous waypoint with zero velocity; stuckTicks is not cleared, so this repeats
			// every tick until the waypoint changes.
			if (waypointIndex == prevWaypointIndex) {
				stuckTicks++;
				if (stuckTicks > 300) {
					velX = (velY = 0);
					posX = prevWaypointX;
					posY = prevWaypointY;
				}
			} else {
				stuckTicks = 0;
			}
			prevWaypointIndex = waypointIndex;
		}
		// tickTotal is static, so all cars add to one counter, and its parity picks branches in
		// advanceWaypoint.
		tickTotal += frameRate + 19l;
		prevHeading = heading;
		distToTarget = manhattanDist(posX >> 16, posY >> 16, prevWaypointX >> 16, prevWaypointY >> 16);
		int backTrackDist = manhattanDist(posX >> 16, posY >> 16, waypointX >> 16, waypointY >> 16);
		// noProgress sums consecutive rises in distance from the previous waypoint and resets on
		// any tick without a rise; more than 5 pixels of rise, or coming within 55, advances the
		// waypoint.
		if (distToTarget > minDist) {
			noProgress += (distToTarget - minDist);
		} else {
			noProgress = 0;
		}
		minDist = distToTarget;
		boolean advanced = false;
		if (noProgress > 5 || distToTarget < 55) {
			advanceWaypoint();
			advanced = true;
		}
		if (!advanced) {
			// Otherwise the waypoint advances once the current waypoint is no farther away than
			// the previous one.
			if (backTrackDist <= distToTarget) {
				advanceWaypoint();
			}
		}
		// Distances are recomputed because an advance replaced prevWaypointX/Y.
		distToTarget = manhattanDist(posX >> 16, posY >> 16, prevWaypointX >> 16, prevWaypointY >> 16);
		minDist = distToTarget;
		if (isAi) {
			// Clamping keeps both blend weights non-negative.
			if (distToTarget > prevWaypointDist)
				distToTarget = prevWaypointDist;
			// The target blends the two waypoints, computed on values shifted down 8 bits to keep
			// the products smaller: distance 30 of 100 places it 30% of the way from the current
			// waypoint toward the previous one.
			targetX = (((distToTarget * (prevWaypointX >> 8) + (prevWaypointDist - distToTarget) * (waypointX >> 8)) / prevWaypointDist) << 8);
			targetY = (((distToTarget * (prevWaypointY >> 8) + (prevWaypointDist - distToTarget) * (waypointY >> 8)) / prevWaypointDist) << 8);
			// dx is in 8.8 while dy stays 16.16, so dy / dx is the slope times 256, and << 8
			// brings it to 16.16; equal pixel offsets give 65536, heading step 4.
			int dx = targetX - posX >> 8;
			int dy = targetY - posY;
			int absDx = dx;
			if (dx < 0) {
				absDx = -dx;
			}
			// With under one pixel of horizontal gap, the car aims straight along y: heading 8 is
			// +y and 24 is -y.
			if (absDx < 256) {
				if (dy < 0) {
					heading = 24;
				} else {
					heading = 8;
				}
			} else {
				heading = (byte) Car.slopeToHeading(((dy / dx) << 8));
				// Targets to the left add a half turn, and adding 32 then masking maps negative
				// steps into 0 to 31.
				if (targetX - posX < 0) {
					heading += 16;
				}
				heading += 32;
				heading &= 31;
			}
			// Only AI cars run update from tick.
			update(0);
		}
	}
	/**
	 * Sum of absolute axis differences; callers pass whole-pixel coordinates.
	 */
	public int manhattanDist(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		return dx + dy;
	}
	public void placeOnTrack(TileMap track, int difficulty, int carType,
			int sprite) {
		waypointIndex = 0;
		this.track = track;
		// Difficulty raises the speed, power and handling ratings and lowers the 1000 argument by
		// the same amount.
		physics = new Meter(LockMenu.speedRatings[carType] + difficulty,
				LockMenu.powerRatings[carType] + difficulty, 1000 - difficulty,
				LockMenu.handlingRatings[carType] + difficulty);
		// Zone 0 is loaded as the current waypoint with waypointDist 20, so the advanceWaypoint
		// below makes it the previous waypoint and 20 the first prevWaypointDist.
		waypointX = (((track.zones[waypointIndex].tileX + track.mapWidth) * 24 + track.zones[waypointIndex].offsetX) << 16);
		waypointY = (((track.zones[waypointIndex].tileY + track.mapHeight) * 24 + track.zones[waypointIndex].offsetY) << 16);
		waypointDist = 20;
		waypointsVisited = 0;
		advanceWaypoint();
		// minDist starts huge, so the first tick counts no rise in distance.
		minDist = 999999;
		noProgress = 0;
		velX = (velY = 0);
		// This is cleared after advanceWaypoint, so the next advance compares zone order against
		// 0.
		lastWaypointOrder = 0l;
		lap = 1;
		lapTicks = 101;
		sprites = Sprite.loadFrames(spritePath(carType), sprite);
		prevWaypointIndex = waypointIndex;
		stuckTicks = 0;
		// Every trail cell is emptied: both coordinates set to -1 and the third slot to 0.
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 25; j++) {
				for (int k = 0; k < 2; k++) {
					visitedCells[i][j][k] = -1;
				}
				visitedCells[i][j][2] = 0;
			}
		}
	}
	public void advanceWaypoint() {
		short nextIndex = track.zones[waypointIndex].next;
		// -1 means no link. A non-AI car takes branch when next is -1, or on an even tickTotal
		// when branch exists. An AI car follows only next.
		if (isAi==false && (track.zones[waypointIndex].branch != -1 && (tickTotal & 1l) == 0l || nextIndex == -1)) {
			nextIndex = track.zones[waypointIndex].branch;
		}
		// With no link either way, the waypoint stays where it is.
		if (nextIndex == -1)
			return;
		// A zone whose order is below the last one's marks a lap.
		if (track.zones[nextIndex].order < lastWaypointOrder) {
			lapped = true;
		}
		waypointsVisited++;
		waypointIndex = nextIndex;
		lastWaypointOrder = track.zones[waypointIndex].order;
		prevWaypointX = waypointX;
		prevWaypointY = waypointY;
		// The world position is the zone tile plus the map size, times 24, plus the zone offset,
		// shifted to 16.16.
		waypointX = (((track.zones[waypointIndex].tileX + track.mapWidth) * 24 + track.zones[waypointIndex].offsetX) << 16);
		waypointY = (((track.zones[waypointIndex].tileY + track.mapHeight) * 24 + track.zones[waypointIndex].offsetY) << 16);
		prevWaypointDist = waypointDist;
		waypointDist = manhattanDist(prevWaypointX >> 16, prevWaypointY >> 16, waypointX >> 16, waypointY >> 16);
		// Kept at least 1 because tick divides by it once it becomes prevWaypointDist.
		if (waypointDist == 0)
			waypointDist = 1;
	}
}
