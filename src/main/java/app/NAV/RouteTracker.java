/*
 * Tracks a moving position against a route held as a binary blob, supplying distances, turn
 * announcements, map drawing and persisted progress. loadRoute or restore runs loadBytes to parse
 * a fixed header and its stop, turn and extra tables, then commit builds an item index and primes
 * a sliding buffer of decoded route points. Points are stored as deltas in 125-point blocks with a
 * scale pair every 20 points and are read through seekTo/nextPoint; items are parsed on demand via
 * loadAt/loadNext into a four-slot cache. Each fix flows start → update → updatePosition →
 * advance, which snaps the fix to the nearest buffered edge within a tolerance before the status,
 * icon and finish state are derived. Cursor reads share recordCount, blockData and rawBuffer and
 * are done inside synchronized (lock) blocks.
 */
package app.NAV;

import app.AppUtil;
import app.CMidlet;
import app.DeviceInfo;
import app.Painter;
import app.Storage;
import app.ADR.PlaceRecord;
import app.IO.HttpTransfer;
import app.KRT.MapEntity;
import app.KRT.MapView;

import javax.microedition.lcdui.Graphics;

import math.GeoPoint;
import math.GeoPoint2;
import math.Geodesy;
import math.IntPoint;

public final class RouteTracker {
	/**
	 * Capacity of the point buffer arrays, minus one; static, so every tracker shares it, and
	 * ensureCapacity raises it to pointCount + 16 in compact format before allocateArrays runs
	 * again.
	 */
	public static int maxSegments = 20;
	private boolean fixUsable;
	public boolean ready;
	private boolean audioPlaying;
	public int navStatus;
	public int speedCap;
	public boolean searching;
	/**
	 * Cached copy of store record 10 (the route header); loadSegmentData and loadBlock set it to
	 * null when they read other records from the store, so the next headerBuffer call reads record
	 * 10 again.
	 */
	private byte[] cachedHeader;
	public boolean dirty;
	public boolean loaded;
	/**
	 * bytes per stored route point
	 */
	public int stride;
	/**
	 * Shared helper used by scaledSquaredDistance only when scale.x is zero; being static,
	 * concurrent trackers would overwrite each other's coordinates in it.
	 */
	public static GeoPoint solver = new GeoPoint();
	public int baseCost;
	private boolean recentlyResumed;
	public int heading;
	public int lastSegment;
	private int extraDelay;
	/**
	 * index of the current route item
	 */
	public int currentIndex;
	public NavItem currentSeg;
	public int progress;
	public GeoPoint2 curPos;
	/**
	 * index of the current route point
	 */
	public int segIndex;
	public GeoPoint2 targetPos;
	public int offsetDist;
	public GeoPoint2 origin;
	public int speedLimit;
	/**
	 * distance to the next turn
	 */
	public int distance;
	public int cost;
	public static int frameCounter;
	public int speed;
	/**
	 * Five decoded fields of the active zone, filled by updateZone; reset sets it to null and
	 * readTurnTable recreates it, and updateZone only reads it once a zone matches.
	 */
	public int[] scratch;
	public int turnDist;
	public int activeZone;
	public int endDist;
	public int startDist;
	public int baseOffset;
	public int totalDist;
	public int lastDist;
	public int lastOffset;
	public int pendingIdx;
	public int nextDist;
	public int nextCost;
	/**
	 * In-memory point and item blocks indexed by block number; appendPointBlock and
	 * appendItemBlock store at count - 1 and widen these arrays through growBlocks.
	 */
	private byte[][] pointBlocks;
	private byte[][] itemBlocks;
	private byte[] trailData;
	public byte[] routeData;
	private boolean compactFormat;
	/**
	 * Guards the shared decoding cursors (recordCount, blockData, blockPos, rawBuffer, readPos) so
	 * drawing and tracking do not interleave their reads.
	 */
	private Object lock = new Object();
	public int headingDelta;
	private boolean initialized;
	public int turnExcess;
	public int turnMode;
	public int turnLevel;
	private int offsetA;
	private int offsetB;
	private int offsetC;
	private int finishRadius;
	public int headerFlags;
	public int finishDistance;
	public boolean secondaryFlag;
	public int minFinishDistance;
	public int finishState;
	/**
	 * Reused synthetic item placed at the destination; updatePosition uses it as nextSeg when the
	 * cache holds no item after the current one.
	 */
	private NavItem pointerSeg;
	private int sinceWeakFix;
	public int speedOffset;
	private int blockIndex;
	private byte[] rawBuffer;
	private boolean compactMode;
	private int readPos;
	private int segOffset;
	private int loadIndex;
	private boolean indexed;
	/**
	 * itemPoints[n] is the first route point of item n and itemOffsets[n] its byte offset, both
	 * filled by buildIndex; itemPoints[itemCount] holds pointCount so a lookup of item + 1 works
	 * for the last item.
	 */
	private short[] itemPoints;
	private short[] itemOffsets;
	/**
	 * Four-slot item cache: slot s holds item segBase + s and segCount slots are valid;
	 * ensureSegments must run for an item before segments[item - segBase] is read.
	 */
	private NavItem[] segments;
	private int segCount;
	private int segBase;
	public int startItem;
	public boolean started;
	private boolean distanceCached;
	private int parsePos;
	private boolean movingAway;
	public int lastHeading;
	public int minRemaining;
	public GeoPoint2 scale;
	public int lastPointIndex;
	private int warningTime;
	/**
	 * Sliding point buffer: slot s holds route point bufferStart + s, and segLengths[s] and
	 * segAngles[s] describe the edge from slot s to slot s + 1.
	 */
	public int[] segAngles;
	public short[] segScaleX;
	public short[] segScaleY;
	public int[] segX;
	public int[] segY;
	private int blockIdx;
	private byte[] blockData;
	private int blockPos;
	private int recordCount;
	private boolean hasPending;
	private int pendingX;
	private int pendingY;
	private int curX;
	private int curY;
	private int[] segLengths;
	public int bufferCount;
	public int bufferStart;
	/**
	 * saved* values describe the points dropped from the buffer front by skipSegments:
	 * savedDistance is their summed length, savedOffset how far into item savedItem the new
	 * bufferStart lies, and savedStart the first kept point.
	 */
	public int savedStart;
	public int savedOffset;
	public int savedItem;
	public int savedDistance;
	private boolean targetActive;
	private NavItem targetSeg;
	private boolean targetAhead;
	private Navigator navigator;
	public NavItem nextSeg;
	public boolean directMode;
	private boolean inMemory;
	public int itemCount;
	private int loadedPoints;
	public int pointCount;
	public long offRouteSlack;
	public int offRouteDeadline;
	public boolean offRouteArmed;
	public int cachedDistance;
	public long lastResidual;
	public int extraTolerance;
	public int toleranceDeadline;
	public long holdResidual;
	public long holdLimit;
	public int holdTime;
	public int stallStart;
	private boolean cacheValid;
	private int cacheFrom;
	private int cacheTo;
	private MapEntity viewBox;
	private int cachedScaleX;
	private int cachedScaleY;
	private int cachedX;
	private int cachedY;
	public NavItem prevSeg;
	public int lastHeadingMark;
	public boolean moving;
	/**
	 * Position and heading of the last fix that advance actually processed; advance compares
	 * against them to skip work while the vehicle barely moves.
	 */
	public GeoPoint2 lastPos = new GeoPoint2();
	public int lastMoveTime;
	public int growCount;
	public long lastGrowResidual;
	public int headerItems;
	public int headerPoints;
	public int pointsOffset;
	public int itemsOffset;
	private int recoveryStart;
	private int recoveryEnd;
	private int recoveryItem;
	public int trailMaxX;
	public int trailMaxY;
	public int trailMinX;
	public int trailMinY;
	private boolean recovering;
	private boolean recoveryAdvance;
	private boolean exitWatch;
	private int exitStart;
	public boolean rejoining;
	private int rejoinStart;
	public int windowSize;
	public int windowStart;
	public NavItem[] itemWindow;
	public int blockItems;
	public int blockPoints;
	public int trailEnd;
	public int headerSize;
	public int itemsEnd;
	private int trailRangeY;
	private int trailZoom;
	private int trailLength;
	private int trailRangeX;
	public int zoneCount;
	public int[] zoneData;
	public short[] zoneRanges;
	public short[] limitStarts;
	public short[] limitValues;
	public int startX;
	public int startY;
	private int startBonus;
	public int startScaleX;
	public int startScaleY;
	private int pointBlockCount;
	private int itemBlockCount;
	private boolean savedReady;
	private int savedVersion;
	private int startPassed;
	private int storedStart;
	private int storedOffset;
	private int storedItem;
	private int storedDistance;
	private PlaceRecord place;
	private SymbolRenderer renderer;
	public GeoPoint2 destination;
	public int totalTime;
	private GeoPoint2 segEnd;
	private GeoPoint2 segStart;
	private GeoPoint2 anglePoint;
	private GeoPoint2 projection;
	public int totalLength;
	public boolean jumping;
	public int jumpItem;
	public int jumpHold;
	public boolean jumpPenalty;
	public int jumpFrames;
	public int noticeIndex;
	public int noticeState;
	public boolean updated;
	public boolean valid;
	public boolean formatOk;
	public int extraBlocks;

	/**
	 * Builds the reusable geometry holders; the point buffer arrays are created later by
	 * initArrays, which loadBytes calls before any parsing.
	 */
	public RouteTracker(Navigator navigator) {
		targetPos = new GeoPoint2();
		curPos = new GeoPoint2();
		scale = new GeoPoint2();
		scratch = new int[5];
		origin = new GeoPoint2();
		pendingIdx = -1;
		destination = new GeoPoint2();
		pointerSeg = new NavItem();
		segEnd = new GeoPoint2();
		segStart = new GeoPoint2();
		anglePoint = new GeoPoint2();
		projection = new GeoPoint2();
		this.navigator = navigator;
		renderer = SymbolRenderer.getInstance();
		// Both the compact point buffer and in-memory block storage follow the same device check;
		// when set, route blocks live in pointBlocks/itemBlocks instead of store records 11 and
		// 12.
		compactFormat = inMemory = DeviceInfo.deviceModel == 901;
		if (inMemory) {
			pointBlocks = new byte[32][];
			itemBlocks = new byte[32][];
		}
	}

	private void allocateArrays() {
		segX = new int[maxSegments + 1];
		segY = new int[maxSegments + 1];
		segScaleX = new short[maxSegments + 1];
		segScaleY = new short[maxSegments + 1];
		segLengths = new int[maxSegments + 1];
		segAngles = new int[maxSegments + 1];
	}

	/**
	 * Squared distance between two points: with no scale set it squares the plain distance from
	 * solver, otherwise it uses the scaled Geodesy form divided by 100.
	 */
	public final long scaledSquaredDistance(GeoPoint2 from, GeoPoint2 to) {
		if (scale.x == 0L) {
			solver.setX((int) to.x);
			solver.setY((int) to.y);
			long d;
			return (d = solver.distanceTo(new IntPoint(from))) * d;
		} else {
			return Geodesy.scaledSquaredDistance(from, to, scale) / 100L;
		}
	}

	/**
	 * Returns route length left from the point after segIndex: either to the route end (target ==
	 * pointCount) or, only when target equals the next item's start, to that item. It adds the
	 * rest of the current item (currentSeg.speed minus buffered edges already behind) to ten times
	 * nextSeg.reach and divides by ten. Example: reach 50, speed 1200, 300 of edges behind → (500
	 * + 1200 - 300) / 10 = 140 to the end, or (1200 - 300) / 10 = 90 to the next item. Any other
	 * target yields 0.
	 */
	private int remainingCost(int target) {
		if (currentIndex < 0) {
			return 0;
		}
		int nextPoint = segIndex + 1;
		int total = 10 * nextSeg.reach;
		if (nextPoint < nextSeg.index) {
			// When the current item's first points were dropped from the buffer, their length is
			// already in savedOffset, so summing starts at bufferStart instead of at
			// currentSeg.index, which would index before slot 0.
			if (savedOffset > 0 && savedItem == currentIndex) {
				total += currentSeg.speed - savedOffset;
				for (int point = bufferStart; point < nextPoint; point++) {
					total -= segLengths[point - bufferStart];
				}

			} else {
				total += currentSeg.speed;
				for (int point = currentSeg.index; point < nextPoint; point++) {
					total -= segLengths[point - bufferStart];
				}

			}
		}
		if (target < pointCount) {
			if (target != nextSeg.index) {
				return 0;
			}
			total -= 10 * nextSeg.reach;
		}
		if (total < 0) {
			return 0;
		}
		return total / 10;
	}

	/**
	 * Runs after each advance pass. While matched it clears recovery; once unmatched for over 10 s
	 * with a residual that is negative or above 1,000,000, it starts a full-route recovery scan
	 * and sets rejoining and exitWatch, which updateProgress later clears.
	 */
	private void checkStall() {
		if (segIndex >= 0) {
			recovering = false;
			stallStart = 0;
			return;
		}
		if (stallStart == 0) {
			stallStart = AppUtil.currentTimeMillisInt();
		}
		if (!recovering && (lastResidual < 0L || lastResidual > 1000000L)
				&& AppUtil.currentTimeMillisInt() - stallStart > 10000) {
			recovering = true;
			recoveryStart = 0;
			recoveryEnd = pointCount;
			rejoining = true;
			rejoinStart = -1;
			exitWatch = true;
			exitStart = -1;
			updateCost();
		}
		// recoveryAdvance asks updatePosition for another advance pass; in compact format that is
		// only worthwhile while the buffer does not yet hold every point.
		if (compactFormat) {
			recoveryAdvance = bufferCount < pointCount;
		} else {
			recoveryAdvance = true;
		}
	}

	private void clearRaw() {
		rawBuffer = null;
	}

	/**
	 * Drops the parsed tables and route bytes and asks for garbage collection; valid goes false so
	 * draw and advance stop until a new commit.
	 */
	public final void reset() {
		valid = false;
		routeData = null;
		limitStarts = null;
		limitValues = null;
		zoneRanges = null;
		zoneData = null;
		scratch = null;
		CMidlet.collectGarbage();
	}

	/**
	 * Clears the persisted counters for a new route and writes them right away so a later restore
	 * cannot pick up blocks or progress from the previous route.
	 */
	public final void prepare(PlaceRecord placerecord) {
		savedVersion = 0;
		itemBlockCount = 0;
		pointBlockCount = 0;
		savedReady = false;
		startPassed = 0;
		place = placerecord;
		saveState();
	}

	private void invalidateDistance() {
		distanceCached = false;
	}

	/**
	 * rawBuffer must have been set by loadAt or loadNext first; compactMode picks the index-only
	 * parser used by buildIndex.
	 */
	private boolean loadRecord(NavItem rec) {
		if (rawBuffer == null) {
			return false;
		}
		if (compactMode) {
			return loadCompactRecord(rec);
		} else {
			return loadFullRecord(rec);
		}
	}

	/**
	 * Index-only parse: reads kind, flags, first point, total and reach, then skips every optional
	 * section by its length bytes. It must consume exactly the bytes loadFullRecord does so
	 * offsets recorded by buildIndex line up with later full reads. Example: flag bit 1 with
	 * lastIndex 3 takes 34 + 9 + 9 = 52 bytes.
	 */
	private boolean loadCompactRecord(NavItem rec) {
		int start = readPos;
		rec.slot = segOffset;
		rec.kind = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 0);
		rec.queued = HttpTransfer.readIntLE(rawBuffer, readPos + 2);
		rec.index = HttpTransfer.readIntLE(rawBuffer, readPos + 16);
		rec.total = HttpTransfer.readUnsignedShort(rawBuffer, readPos + 8);
		rec.reach = HttpTransfer.readIntLE(rawBuffer, readPos + 20);
		// A first-point index outside 0..pointCount makes the whole route invalid, not just this
		// record.
		if (rec.index < 0 || rec.index > pointCount) {
			valid = false;
			return false;
		}
		readPos += 34;
		if ((rec.queued & 1) != 0) {
			rec.lastIndex = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 1);
			// Section for flag 1: a 9-byte head, then lastIndex entries of 3 bytes each (a short
			// and a byte).
			readPos += 9 + rec.lastIndex * 3;
		}
		if ((rec.queued & 2) != 0) {
			int firstLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 0);
			int detailLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 3);
			int nameLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 4);
			readPos += 5;
			readPos += firstLen;
			readPos += detailLen;
			readPos += nameLen;
		}
		if ((rec.queued & 4) != 0) {
			int firstLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 0);
			int headerLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 1);
			int thirdLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 4);
			int secondaryLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 5);
			int primaryLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 6);
			readPos += 7;
			readPos += firstLen;
			readPos += headerLen;
			readPos += thirdLen;
			readPos += secondaryLen;
			readPos += primaryLen;
		}
		if ((rec.queued & 0x4000) != 0) {
			int detailLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 4);
			int nameLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 5);
			readPos += 6;
			readPos += detailLen;
			readPos += nameLen;
		}
		if ((rec.queued & 0x10) != 0) {
			// Each flag bit adds its section in a fixed order; the order here must match
			// loadFullRecord and the blob layout or every later offset shifts.
			readPos += 2;
		}
		if ((rec.queued & 0x20) != 0) {
			rec.sideCount = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 0);
			readPos++;
			for (int idx = 0; idx < rec.sideCount; idx++) {
				int labelLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 18);
				readPos += 19;
				readPos += labelLen;
			}

		}
		if ((rec.queued & 0x200000) != 0) {
			readPos += 8;
		}
		if ((rec.queued & 0x8000) != 0) {
			// Flag 0x8000 section is a length byte followed by that many bytes.
			readPos += 1 + HttpTransfer.readUnsignedByte(rawBuffer, readPos);
		}
		if ((rec.queued & 0x400000) != 0) {
			int fallbackLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 0);
			int extraLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 1);
			int detailLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 2);
			int codeLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 3);
			int tailLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 4);
			int endLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 5);
			readPos += 6;
			readPos += fallbackLen;
			readPos += extraLen;
			readPos += detailLen;
			readPos += codeLen;
			readPos += tailLen;
			readPos += endLen;
		}
		// segOffset advances by exactly the bytes consumed, so it is the start offset of the next
		// record, relative to the header buffer or to the start of the block area.
		segOffset += readPos - start;
		return true;
	}

	/**
	 * Full parse of one item into rec, with the same section order and sizes as loadCompactRecord
	 * plus all fields and strings.
	 */
	private boolean loadFullRecord(NavItem rec) {
		int start = readPos;
		rec.slot = segOffset;
		rec.kind = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 0);
		rec.status = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 1);
		rec.queued = HttpTransfer.readIntLE(rawBuffer, readPos + 2);
		rec.heading = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 6);
		rec.rank = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 7);
		rec.total = HttpTransfer.readUnsignedShort(rawBuffer, readPos + 8);
		rec.speed = HttpTransfer.readIntLE(rawBuffer, readPos + 10);
		rec.bearing = HttpTransfer.readUnsignedShort(rawBuffer, readPos + 14);
		rec.index = HttpTransfer.readIntLE(rawBuffer, readPos + 16);
		rec.reach = HttpTransfer.readIntLE(rawBuffer, readPos + 20);
		rec.column = HttpTransfer.readIntLE(rawBuffer, readPos + 24);
		rec.row = HttpTransfer.readIntLE(rawBuffer, readPos + 28);
		// distance is speed / 10 with integer division, e.g. speed 1234 → 123; computeNavStatus,
		// classifyTurn and updateProgress work in these units.
		rec.distance = rec.speed / 10;
		rec.angle = rec.kind;
		// Items shorter than 500 have kinds 23 and 31 shown with the angle of kinds 16 and 24;
		// kind itself stays unchanged for classifyTurn.
		if (rec.speed < 500) {
			if (rec.angle == 23) {
				rec.angle = 16;

			} else if (rec.kind == 31) {
				rec.angle = 24;

			}
		}
		if (rec.index < 0 || rec.index > pointCount) {
			valid = false;
			return false;
		}
		readPos += 34;
		rec.selected = (rec.queued & 0x100) != 0;
		rec.marked = (rec.queued & 0x200) != 0;
		rec.isFlagged = (rec.queued & 0x20000) != 0;
		rec.enabled = (rec.queued & 0x40000) != 0;
		rec.isBlocked = (rec.queued & 0x1000) != 0;
		rec.isCurrent = (rec.queued & 0x10000) != 0;
		rec.isHighlighted = (rec.queued & 0x2000) != 0;
		rec.isRouted = (rec.queued & 0x80000) != 0;
		rec.forceShowAll = (rec.queued & 0x800000) != 0;
		if ((rec.queued & 1) != 0) {
			rec.stepValue = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 0);
			rec.lastIndex = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 1);
			rec.facing = HttpTransfer.readUnsignedShort(rawBuffer, readPos + 2);
			rec.maxValue = HttpTransfer.readUnsignedShort(rawBuffer, readPos + 4);
			rec.span = HttpTransfer.readUnsignedShort(rawBuffer, readPos + 6);
			rec.parentIndex = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 8);
			rec.reversed = (rec.parentIndex & 1) != 0;
			rec.pending = (rec.parentIndex & 2) != 0;
			// Bit 4 of parentIndex sets selected when the reversed bit is also set, otherwise
			// marked.
			if ((rec.parentIndex & 4) != 0) {
				if (rec.reversed) {
					rec.selected = true;

				} else {
					rec.marked = true;
				}
			}
			readPos += 9;
			rec.angles = new int[rec.lastIndex];
			rec.code = new char[rec.lastIndex];
			for (int idx = 0; idx < rec.lastIndex; idx++) {
				rec.angles[idx] = HttpTransfer.readUnsignedShort(rawBuffer, readPos);
				rec.code[idx] = (char) HttpTransfer.readUnsignedByte(rawBuffer, readPos + 2);
				readPos += 3;
			}

		}
		if ((rec.queued & 2) != 0) {
			rec.hasAltText = true;
			int firstLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 0);
			int detailLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 3);
			int nameLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 4);
			readPos += 5;
			// The first string is read without being stored; only the position advance that
			// follows matters.
			HttpTransfer.readString(rawBuffer, readPos, firstLen);
			readPos += firstLen;
			rec.altDetail = HttpTransfer.readString(rawBuffer, readPos, detailLen);
			readPos += detailLen;
			rec.altTitle = HttpTransfer.readString(rawBuffer, readPos, nameLen);
			readPos += nameLen;
		}
		if ((rec.queued & 4) != 0) {
			rec.hasText = true;
			int firstLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 0);
			int headerLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 1);
			rec.mode = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 2);
			int thirdLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 4);
			int secondaryLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 5);
			int primaryLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 6);
			readPos += 7;
			HttpTransfer.readString(rawBuffer, readPos, firstLen);
			readPos += firstLen;
			rec.detailText = HttpTransfer.readString(rawBuffer, readPos, headerLen);
			readPos += headerLen;
			HttpTransfer.readString(rawBuffer, readPos, thirdLen);
			readPos += thirdLen;
			rec.labelText = HttpTransfer.readString(rawBuffer, readPos, secondaryLen);
			readPos += secondaryLen;
			rec.titleText = HttpTransfer.readString(rawBuffer, readPos, primaryLen);
			readPos += primaryLen;
		}
		if ((rec.queued & 0x4000) != 0) {
			rec.hasExtraText = true;
			rec.expanded = (rec.queued & 0x100000) != 0;
			rec.countA = (short) HttpTransfer.readUnsignedByte(rawBuffer, readPos + 0);
			rec.countD = (short) HttpTransfer.readUnsignedByte(rawBuffer, readPos + 1);
			rec.countB = (short) HttpTransfer.readUnsignedByte(rawBuffer, readPos + 2);
			rec.countC = (short) HttpTransfer.readUnsignedByte(rawBuffer, readPos + 3);
			int detailLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 4);
			int nameLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 5);
			readPos += 6;
			rec.extraDetail = HttpTransfer.readString(rawBuffer, readPos, detailLen);
			readPos += detailLen;
			rec.extraTitle = HttpTransfer.readString(rawBuffer, readPos, nameLen);
			readPos += nameLen;
		}
		if ((rec.queued & 0x10) != 0) {
			rec.depth = HttpTransfer.readUnsignedShort(rawBuffer, readPos);
			readPos += 2;
		}
		if ((rec.queued & 0x20) != 0) {
			rec.sideCount = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 0);
			readPos++;
			rec.labels = new String[rec.sideCount];
			rec.levels = new int[rec.sideCount];
			rec.weights = new int[rec.sideCount];
			rec.values = new int[rec.sideCount];
			rec.pointsX = new int[rec.sideCount];
			rec.pointsY = new int[rec.sideCount];
			for (int idx = 0; idx < rec.sideCount; idx++) {
				rec.levels[idx] = HttpTransfer.readIntLE(rawBuffer, readPos + 0);
				rec.weights[idx] = HttpTransfer.readUnsignedShort(rawBuffer, readPos + 4);
				rec.values[idx] = HttpTransfer.readIntLE(rawBuffer, readPos + 6);
				rec.pointsX[idx] = HttpTransfer.readIntLE(rawBuffer, readPos + 10);
				rec.pointsY[idx] = HttpTransfer.readIntLE(rawBuffer, readPos + 14);
				int labelLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 18);
				readPos += 19;
				rec.labels[idx] = HttpTransfer.readString(rawBuffer, readPos, labelLen);
				readPos += labelLen;
			}

		}
		if ((rec.queued & 0x200000) != 0) {
			readPos += 8;
		}
		if ((rec.queued & 0x8000) != 0) {
			readPos += 1 + HttpTransfer.readUnsignedByte(rawBuffer, readPos);
		}
		if ((rec.queued & 0x400000) != 0) {
			int fallbackLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 0);
			int extraLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 1);
			int detailLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 2);
			int codeLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 3);
			int tailLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 4);
			int endLen = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 5);
			readPos += 6;
			rec.extraLabel = HttpTransfer.readString(rawBuffer, readPos, fallbackLen);
			readPos += fallbackLen;
			rec.primaryText = HttpTransfer.readString(rawBuffer, readPos, extraLen);
			readPos += extraLen;
			rec.secondaryText = HttpTransfer.readString(rawBuffer, readPos, detailLen);
			readPos += detailLen;
			// elevation is taken from the first byte of the fourth string, and the remaining three
			// lengths are then skipped together.
			rec.elevation = HttpTransfer.readUnsignedByte(rawBuffer, readPos + 0);
			readPos += codeLen + tailLen + endLen;
		}
		segOffset += readPos - start;
		return true;
	}

	/**
	 * Reads the fixed little-endian header fields from routeData. headerPoints and headerItems are
	 * the points and items held in the header record itself; the rest come in blocks. Example:
	 * pointCount 400 with blockPoints 300 gives headerPoints 100. The checks at the end reject
	 * counts that would make either of these negative.
	 */
	private boolean readHeader() {
		headerFlags = HttpTransfer.readUnsignedByte(routeData, 0xa);
		stride = HttpTransfer.readUnsignedByte(routeData, 0xf);
		totalLength = HttpTransfer.readIntLE(routeData, 0x18);
		totalTime = HttpTransfer.readIntLE(routeData, 0x1c);
		itemCount = HttpTransfer.readUnsignedShort(routeData, 0x20);
		pointCount = HttpTransfer.readIntLE(routeData, 0x22);
		headerSize = HttpTransfer.readUnsignedShort(routeData, 0x26);
		trailEnd = HttpTransfer.readUnsignedShort(routeData, 0x28);
		blockItems = HttpTransfer.readUnsignedShort(routeData, 0x2a);
		blockPoints = HttpTransfer.readIntLE(routeData, 0x2c);
		headerPoints = pointCount - blockPoints;
		headerItems = itemCount - blockItems;
		startBonus = HttpTransfer.readUnsignedShort(routeData, 0x30);
		finishRadius = HttpTransfer.readUnsignedShort(routeData, 0x32);
		destination.x = HttpTransfer.readIntLE(routeData, 0x34);
		destination.y = HttpTransfer.readIntLE(routeData, 0x38);
		trailMinX = HttpTransfer.readIntLE(routeData, 0x3c);
		trailMinY = HttpTransfer.readIntLE(routeData, 0x40);
		trailMaxX = HttpTransfer.readIntLE(routeData, 0x44);
		trailMaxY = HttpTransfer.readIntLE(routeData, 0x48);
		itemsOffset = HttpTransfer.readUnsignedShort(routeData, 0x5f);
		pointsOffset = HttpTransfer.readUnsignedShort(routeData, 0x61);
		itemsEnd = HttpTransfer.readUnsignedShort(routeData, 0x63);
		trailLength = HttpTransfer.readUnsignedShort(routeData, 0x65);
		trailRangeX = HttpTransfer.readUnsignedShort(routeData, 0x67);
		trailRangeY = HttpTransfer.readUnsignedShort(routeData, 0x69);
		// The zoom byte is stored with a bias of 128, so a stored 131 means zoom 3.
		trailZoom = HttpTransfer.readUnsignedByte(routeData, 0x6b) - 128;
		extraBlocks = HttpTransfer.readUnsignedByte(routeData, 0x6f);
		secondaryFlag = (headerFlags & 2) != 0;
		directMode = (headerFlags & 4) != 0;
		// 135 is the minimum header size parseHeader requires; the optional tables follow from
		// here in the order loadBytes reads them.
		parsePos = 135;
		if (pointCount < 0 || blockPoints < 0 || blockPoints > pointCount || blockItems > itemCount) {
			return false;
		}
		return true;
	}

	/**
	 * Zone table, present only with header flag 0x40: a count, then 7-byte entries of a packed int
	 * and a 24-bit value. The packed int's low 21 bits are the first point and the bits above are
	 * the span, so (5 << 21) | 1000 gives range 1000..1005. The bounds check runs before any array
	 * is built.
	 */
	private boolean readTurnTable() {
		if ((headerFlags & 0x40) == 0) {
			zoneCount = 0;
			return true;
		}
		int count;
		zoneCount = count = HttpTransfer.readUnsignedShort(routeData, parsePos);
		parsePos += 2;
		if (parsePos + count * 7 > routeData.length) {
			zoneCount = 0;
			return false;
		}
		zoneRanges = null;
		zoneData = null;
		zoneRanges = new short[count * 2];
		zoneData = new int[count];
		scratch = new int[5];
		for (int idx = 0; idx < count; idx++) {
			int packed = HttpTransfer.readIntLE(routeData, parsePos);
			int value = HttpTransfer.readInt24(routeData, parsePos + 4);
			parsePos += 7;
			// low 21 bits: first point, high bits: span
			int first = packed & 0x1fffff;
			int span = packed >> 21;
			zoneRanges[idx * 2] = (short) first;
			zoneRanges[idx * 2 + 1] = (short) (first + span);
			zoneData[idx] = value;
		}
		return true;
	}

	/**
	 * Speed-limit table: a value count byte, an entry count short, the signed-short values, then
	 * 24-bit entries whose bits 19-23 index a value and low 19 bits give a start point. Example:
	 * (2 << 19) | 500 → from point 500 the limit is values[2]. An out-of-range value index fails
	 * the whole load.
	 */
	private boolean readStopTable() {
		if (parsePos + 3 > routeData.length) {
			return false;
		}
		int valueCount = HttpTransfer.readUnsignedByte(routeData, parsePos + 0);
		int entryCount = HttpTransfer.readUnsignedShort(routeData, parsePos + 1);
		parsePos += 3;
		if (parsePos + valueCount * 2 + entryCount * 3 > routeData.length) {
			return false;
		}
		limitStarts = null;
		limitValues = null;
		limitStarts = new short[entryCount];
		limitValues = new short[entryCount];
		int[] values = new int[valueCount];
		for (int idx = 0; idx < valueCount; idx++) {
			values[idx] = HttpTransfer.readShortSigned(routeData, parsePos);
			parsePos += 2;
		}
		for (int idx = 0; idx < entryCount; idx++) {
			int packed = HttpTransfer.readInt24(routeData, parsePos);
			parsePos += 3;
			int valueIdx = packed >> 19 & 0x1f;
			if (valueIdx >= valueCount) {
				return false;
			}
			limitValues[idx] = (short) values[valueIdx];
			limitStarts[idx] = (short) (packed & 0x7ffff);
		}
		return true;
	}

	/**
	 * With header flag 0x10 a 64-byte block follows, of which only the first 10 bytes are read
	 * into Storage's static fields.
	 */
	private boolean readExtras() {
		if ((headerFlags & 0x10) != 0) {
			if (parsePos + 64 > routeData.length) {
				return false;
			}
			Storage.extraId = HttpTransfer.readUnsignedShort(routeData, parsePos + 0);
			Storage.extraX = HttpTransfer.readIntLE(routeData, parsePos + 2);
			Storage.extraY = HttpTransfer.readIntLE(routeData, parsePos + 6);
			Storage.hasExtra = true;
			parsePos += 64;
		}
		return true;
	}

	/**
	 * Skips extraBlocks records of 16 bytes each; it has no bounds check, and the next reader
	 * checks against routeData.length.
	 */
	private boolean skipPayload() {
		parsePos += extraBlocks * 16;
		return true;
	}

	/**
	 * Chooses the drawing mode: direct routes show only a straight pointer, other routes show the
	 * coarse trail when zoomed far enough and a trail exists, and otherwise the decoded point
	 * path.
	 */
	public final boolean draw(Graphics g, MapView view, boolean showPointer) {
		if (!valid) {
			return false;
		}
		g.setColor(0);
		if (directMode) {
			if (showPointer) {
				drawPointer(g, view);
			}
		} else {
			int zoom;
			if ((zoom = view.getZoomLevel()) > 3 && view.getZoomLevel() >= trailZoom - 1
					&& trailLength > 0 && view.isSpecial()) {
				drawTrail(g, view);
			} else {
				drawPath(g, view);
			}
		}
		return true;
	}

	/**
	 * Draws a direction symbol beside the segment midpoint, shifted 16 units perpendicular to it
	 * (angle - 9000 centidegrees); the symbol's angle is that of the segment.
	 */
	private void drawArrow(Graphics g, int x1, int y1, int x2, int y2,
			int zoom) {
		int angle;
		int dx = Geodesy.longitudeOffset(
				(angle = Geodesy.atan2Centideg(y2 - y1, x1 - x2)) - 9000, 16, false);
		int dy = Geodesy.longitudeDistance(
				angle - 9000, 16, false);
		int x = (x1 + x2) / 2 + dx;
		int y = (y1 + y2) / 2 - dy;
		renderer.drawAngleSet(g, true, angle, x, y, 16, 0);
	}

	/**
	 * Draws decoded route edges that fall on screen. It caches the first visible edge's start
	 * point and decoder state (coordinates and scale), so while the view stays inside viewBox the
	 * next frame resumes through seekPoint instead of decoding from point 0.
	 */
	private boolean drawPath(Graphics graphics, MapView mapview) {
		int prevX = 0;
		int prevY = 0;
		int prevScreenX = 0;
		int prevScreenY = 0;
		int prevScaleX = 0;
		int prevScaleY = 0;
		int drawn = 0;
		int arrowX1 = 0;
		int arrowY1 = 0;
		int arrowX2 = 0;
		int arrowY2 = 0;
		if (loadedPoints < 2) {
			return false;
		}
		boolean flag = mapview.isSpecial();
		int zoom;
		// The arrow goes on the visible edge at position arrowLimit, or on the last visible one if
		// fewer are drawn; at zoom 2 arrowLimit is 3, so the fourth visible edge gets it.
		int arrowLimit = (zoom = mapview.getZoomLevel()) > 0 ? 1 + zoom : 1;
		if (viewBox == null) {
			viewBox = new MapEntity();
		}
		int from;
		int to;
		if (cacheValid && mapview.containsTile(viewBox)) {
			// A cached range of -1 means the previous pass drew nothing in this view, so the frame
			// is skipped.
			if (cacheFrom < 0) {
				return true;
			}
			from = cacheFrom;
			to = cacheTo;
		} else {
			cacheValid = false;
			from = 0;
			to = loadedPoints;
			cacheValid = false;
			mapview.copyCurrentTo(viewBox);
		}
		// Reset before drawing so a pass that finds nothing visible leaves -1 for the next frame.
		cacheFrom = -1;
		synchronized (lock) {
			if (!flag) {
				return false;
			}
			seekPoint(from, cachedX, cachedY, cachedScaleX, cachedScaleY);
			for (int point = from; point <= to; point++) {
				int x;
				int y;
				int scaleX;
				int scaleY;
				if (flag) {
					if (!nextPoint()) {
						break;
					}
					x = curX;
					y = curY;
					scaleX = pendingX;
					scaleY = pendingY;
				} else {
					x = ((int[]) null)[point];
					y = ((int[]) null)[point];
					scaleX = 0;
					scaleY = 0;
				}
				int screenX = mapview.toScreenX(x);
				int screenY = mapview.toScreenY(y);
				if (point > from && MapView.isOnScreen(screenX, screenY, prevScreenX, prevScreenY)) {
					if (drawn <= arrowLimit) {
						arrowX1 = screenX;
						arrowY1 = screenY;
						arrowX2 = prevScreenX;
						arrowY2 = prevScreenY;
					}
					// The first visible edge records its start point and decoder state for the
					// cache used by the next frame.
					if (drawn++ == 0) {
						cacheFrom = point - 1;
						cachedX = prevX;
						cachedY = prevY;
						cachedScaleX = prevScaleX;
						cachedScaleY = prevScaleY;
					}
					cacheTo = point;
					Painter.drawThickLine(graphics, 4, screenX, screenY, prevScreenX, prevScreenY);
				}
				prevScreenX = screenX;
				prevScreenY = screenY;
				prevX = x;
				prevY = y;
				prevScaleX = scaleX;
				prevScaleY = scaleY;
			}

		}
		if (drawn > 0) {
			drawArrow(graphics, arrowX1, arrowY1, arrowX2, arrowY2, zoom);
		}
		cacheValid = true;
		return true;
	}

	/**
	 * Draws a straight line from the navigator's start point, or origin when there is none, to the
	 * destination, with a direction arrow whether or not the line was on screen.
	 */
	private boolean drawPointer(Graphics g, MapView map) {
		boolean flag = map.isSpecial();
		int zoom = map.getZoomLevel();
		if (flag) {
			int fromX;
			int fromY;
			if (navigator.startPoint != null) {
				fromX = navigator.startPoint.location.getX();
				fromY = navigator.startPoint.location.getY();
			} else {
				fromX = (int) origin.x;
				fromY = (int) origin.y;
			}
			int destX = (int) destination.x;
			int destY = (int) destination.y;
			int screenDestX = map.toScreenX(destX);
			int screenDestY = map.toScreenY(destY);
			int screenFromX = map.toScreenX(fromX);
			int screenFromY = map.toScreenY(fromY);
			System.out.println((new StringBuffer("A1 = ")).append(destX).append(" ")
					.append(destY).toString());
			System.out.println((new StringBuffer("B1 = ")).append(fromX).append(" ")
					.append(fromY).toString());
			System.out.println((new StringBuffer("A2 = ")).append(screenDestX).append(" ")
					.append(screenDestY).toString());
			System.out.println((new StringBuffer("B2 = ")).append(screenFromX).append(" ")
					.append(screenFromY).toString());
			if (MapView.isOnScreen(screenDestX, screenDestY, screenFromX, screenFromY)) {
				Painter.drawThickLine(g, 4, screenDestX, screenDestY, screenFromX, screenFromY);
			}
			drawArrow(g, screenDestX, screenDestY, screenFromX, screenFromY, zoom);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Draws the coarse trail: the first point is two unsigned shorts, each later point is a pair
	 * of bytes biased by 128 added to the previous one. Trail units map linearly onto the trail's
	 * bounding box, e.g. rangeX units 1000, minX 0, maxX 50000 and px 200 give x = 10000. Fewer
	 * than 4 bytes cannot hold even the first point.
	 */
	private boolean drawTrail(Graphics graphics, MapView mapview) {
		long px = 0L;
		long py = 0L;
		int prevX = 0;
		int prevY = 0;
		int drawn = 0;
		int lastX = 0;
		int lastY = 0;
		int firstX = 0;
		int firstY = 0;

		if (trailLength < 4) {
			return false;
		}
		byte[] data;
		if ((data = trailBuffer()) == null) {
			return false;
		}
		boolean flag;
		if (!(flag = mapview.isSpecial())) {
			return false;
		}
		int minX = trailMinX;
		int minY = trailMinY;
		long rangeX = trailMaxX - trailMinX;
		long rangeY = trailMaxY - trailMinY;
		long unitsX = trailRangeX;
		long unitsY = trailRangeY;
		int pos = 0;
		int count = 0;
		while (pos < trailLength) {
			// the first point is absolute, the rest are byte deltas
			if (pos == 0) {
				px = HttpTransfer.readUnsignedShort(data, pos);
				py = HttpTransfer.readUnsignedShort(data, pos + 2);
				pos += 4;
			} else {
				px += (long) (HttpTransfer.readUnsignedByte(data, pos++) - 128);
				py += (long) (HttpTransfer.readUnsignedByte(data, pos++) - 128);
			}
			int x = minX + (int) (px * rangeX / unitsX);
			int y = minY + (int) (py * rangeY / unitsY);
			int screenX = mapview.toScreenX(x);
			int screenY = mapview.toScreenY(y);
			if (count > 0 && MapView.isOnScreen(screenX, screenY, prevX, prevY)) {
				if (drawn++ == 0) {
					firstX = screenX;
					firstY = screenY;
				}
				lastX = screenX;
				lastY = screenY;
				Painter.drawThickLine(graphics, 4, screenX, screenY, prevX, prevY);
			}
			prevX = screenX;
			prevY = screenY;
			count++;
		}

		if (drawn > 0) {
			// The arrow spans from the last to the first visible edge endpoint, at a fixed size.
			drawArrow(graphics, lastX, lastY, firstX, firstY, 6);
		}
		return true;
	}

	/**
	 * Snaps origin to the nearest buffered route edge and returns true when the match changed. It
	 * keeps two candidates: the nearest edge overall and the nearest among the last matched point
	 * and the two after it, which wins when within 30 of the best. The best distance is then
	 * tested against a tolerance widened by speed, fix quality, hold, growth and off-route grace
	 * rules; a loss sets segIndex and currentIndex to -1.
	 */
	private boolean advance() {
		if (valid && loadedPoints >= 2) {
			int covered;
			int left;
			if (currentSeg != null) {
				covered = distance;
				left = currentSeg.distance - distance;
			} else {
				covered = -1;
				left = -1;
			}
			// nearEnds is 1 within 100 of either end of the current item, or with no item;
			// midSegment is 1 when more than 200 from both ends.
			int nearEnds = covered >= 100 && left >= 100 ? 0 : 1;
			int midSegment = covered > 200 && left > 200 ? 1 : 0;
			int bestItem = -1;
			int bestPoint = -1;
			long bestDist = 0L;
			int bestX = 0;
			int bestY = 0;
			int nextItem = -1;
			int nextPoint = -1;
			long nextBest = 0L;
			int nextX = 0;
			int nextY = 0;
			int item = 0;
			int moveHeading = Geodesy.bearing(lastPos, origin, scale);
			// While slow, matched and not turning sharply, a fix under 100 scaled squared units
			// from the last one with a heading change under 45 degrees is ignored and the old
			// match kept.
			if (speed < 10000 && segIndex >= 0 && !jumping) {
				int turn = heading - lastHeadingMark;
				if (Geodesy.scaledSquaredDistance(lastPos, origin, scale) / 100L < 100L && turn > -4500
						&& turn < 4500) {
					return false;
				}
			}
			lastPos.x = origin.x;
			lastPos.y = origin.y;
			lastHeadingMark = heading;
			lastMoveTime = AppUtil.currentTimeMillisInt();
			int wrongWay = 0;
			anglePoint.x = segX[0];
			anglePoint.y = segY[0];
			fillNext(false);
			int first = bufferStart;
			int end = bufferCount;
			// In compact format the whole route is buffered, so the scan is narrowed to at most 40
			// points starting one before the last match, unless recovery needs the full range.
			if (compactFormat && first == 0 && !recovering) {
				if (lastPointIndex > 0 && first < lastPointIndex - 1) {
					first = lastPointIndex - 1;
				}
				if (end > first + 40) {
					end = first + 40;
				}
			}
			// Advances item to the one containing the first scanned point so the per-edge item
			// tracking starts correctly.
			for (int point = 0; point < first; point++) {
				if (item < itemCount - 1 && itemPoints[item + 1] == point) {
					item++;
				}
			}
			for (int slot = first - bufferStart; slot < end - 1; slot++) {
				int point = slot + bufferStart;
				if (item + 1 < itemCount && itemPoints[item + 1] == point) {
					item++;
				}
				segStart.x = segX[slot];
				segStart.y = segY[slot];
				segEnd.x = segX[slot + 1];
				segEnd.y = segY[slot + 1];
				// Zero-length edges are skipped; they have no direction or projection.
				if (segEnd.x != segStart.x || segEnd.y != segStart.y) {
					long dx = segScaleX[slot] * (segEnd.x - anglePoint.x) / 1000L;
					long dy = segScaleY[slot] * (segEnd.y - anglePoint.y) / 1000L;
					// The wrong-way test is only redone when the edge end lies more than 20 scaled
					// units from the last reference point, so short jitter edges inherit the
					// previous verdict.
					if (dx < -20L || dx > 20L || dy < -20L || dy > 20L) {
						wrongWay = moving && headingDiffers(moveHeading, segAngles[slot]) ? 1 : 0;
						anglePoint.x = (int) segEnd.x;
						anglePoint.y = (int) segEnd.y;
					}
					Geodesy.projectOntoSegment(origin, segEnd, segStart, projection);
					long offX = segScaleX[slot] * (projection.x - origin.x) / 10000L;
					long offY = segScaleY[slot] * (projection.y - origin.y) / 10000L;
					long dist2 = offX * offX + offY * offY;
					// While rejoining, wrong-way edges are excluded from both candidates, not only
					// from the nearest-edge pick.
					if (!rejoining || wrongWay == 0) {
						if ((bestPoint == -1 || dist2 <= bestDist) && wrongWay == 0) {
							bestItem = item;
							bestPoint = point;
							bestDist = dist2;
							bestX = (int) projection.x;
							bestY = (int) projection.y;
						}
						// Continuity candidate: the last matched point is always eligible, the
						// next two only if not wrong-way.
						if (lastPointIndex >= 0 && (point == lastPointIndex || wrongWay == 0
								&& (point == lastPointIndex + 1 || point == lastPointIndex + 2))) {
							if (point != lastPointIndex) {
								// During a heading jump near an item's start, moving forward gets
								// a 100-unit discount; under poor fix history (extraDelay over 40)
								// moving forward costs 100 more.
								if (jumping && covered < 100) {
									dist2 = dist2 < 100L ? 0L : dist2 - 100L;
								}
								if (extraDelay > 40) {
									dist2 += 100L;
								}
							}
							if (nextPoint == -1 || dist2 <= nextBest) {
								nextItem = item;
								nextPoint = point;
								nextBest = dist2;
								nextX = (int) projection.x;
								nextY = (int) projection.y;
							}
						}
					}
				}
			}
			if (bestItem >= 0) {
				ensureSegments(bestItem);
			}
			// Base tolerance is the matched item's heading field plus the fix-quality delay; the
			// lookup relies on ensureSegments having just loaded that item.
			int tolerance = (bestItem >= 0 ? segments[bestItem - segBase].heading : 0) + extraDelay;
			if (speed < 5000) {
				tolerance += 20;
			}
			if (jumping && nearEnds == 0) {
				tolerance = Storage.announceMin;
			}
			if (jumpPenalty && tolerance > 20) {
				tolerance -= 20;
			}
			if (bestItem == 0 && (covered < 0 || covered > 20)) {
				tolerance += startBonus;
			}
			// The continuity candidate replaces the nearest one when there is no nearest or when
			// it is within 30 of it, which keeps the match from hopping to a nearby parallel edge.
			if (bestPoint < 0 || nextPoint >= 0 && nextBest < bestDist + 30L) {
				bestItem = nextItem;
				bestPoint = nextPoint;
				bestDist = nextBest;
				bestX = nextX;
				bestY = nextY;
				if (bestItem >= 0) {
					ensureSegments(bestItem);
				}
			}
			int lost = bestPoint < 0 ? 1 : 0;
			if (!rejoining) {
				tolerance += Storage.announceAngle;
				if (bestItem >= 0 && segments[bestItem - segBase].isBlocked) {
					tolerance += 150;
					if (sinceWeakFix < 5000) {
						tolerance += 100;
					}
				}
			}
			// Hold rule: while still matched, a residual over tolerance records a reference of
			// residual + 440 and a limit of (40 + tolerance)², e.g. tolerance 60 gives 10000. For
			// 20 s a residual below both gets tolerance 40 + tolerance; after the match is lost
			// the reference stays frozen.
			if (lost == 0 && bestDist > tolerance * tolerance) {
				long margin = 20L;
				long limit = 40 + tolerance;
				if (segIndex >= 0) {
					holdResidual = bestDist + 2L * margin + margin * margin;
					holdLimit = limit * limit;
					holdTime = AppUtil.currentTimeMillisInt();
				}
				if (bestDist < holdResidual && bestDist < holdLimit
						&& AppUtil.currentTimeMillisInt() - holdTime < 20000) {
					tolerance = (int) limit;
				}
			}
			// Growth rule: each fix whose residual grows more than 16 over the last recorded one
			// counts; after three such steps the extra margin drops to 0. The margin depends on
			// resume state and speed and, once granted, applies for 10 s.
			if (lost == 0 && bestDist > tolerance * tolerance) {
				if (lastGrowResidual > 0L) {
					if (bestDist - lastGrowResidual > 16L) {
						growCount++;
						lastGrowResidual = bestDist;
					}
				} else {
					growCount = 0;
					lastGrowResidual = bestDist;
				}
				int extra = 0;
				if (recentlyResumed) {
					extra = 500;
				} else if (midSegment != 0) {
					extra = 50;
				} else if (speed < 10000) {
					extra = 5;
				} else if (speed < 40000) {
					extra = 15;
				} else if (speed < 80000) {
					extra = 30;
				}
				if (growCount > 2) {
					extra = 0;
				}
				if (extra > 0 && extraTolerance == 0) {
					toleranceDeadline = AppUtil.currentTimeMillisInt() + 10000;
				}
				extraTolerance = extra;
				if (toleranceDeadline - AppUtil.currentTimeMillisInt() > 0) {
					tolerance += extraTolerance;
				}
				if (bestDist > tolerance * tolerance) {
					lost = 1;
				}
			} else {
				extraTolerance = 0;
				lastGrowResidual = 0L;
			}
			// Off-route grace: the first loss arms a 1.5 s deadline and a slack 2500 above the
			// current excess; within both, the match is kept, and with no candidate at all advance
			// returns true without touching the match.
			if (lost != 0 && segIndex >= 0) {
				long excess = bestDist - tolerance * tolerance;
				if (!offRouteArmed) {
					offRouteDeadline = 1500 + AppUtil.currentTimeMillisInt();
					offRouteSlack = 2500L + excess;
					offRouteArmed = true;
				}
				if (offRouteDeadline - AppUtil.currentTimeMillisInt() >= 0 && offRouteSlack >= excess) {
					if (bestPoint < 0) {
						return true;
					}
					lost = 0;
				}
			} else {
				offRouteArmed = false;
			}
			if (lost != 0) {
				bestPoint = -1;
				bestItem = -1;
			}
			// A change is also reported on every pass while rejoining outside recovery, and
			// whenever an unmatched residual moves.
			boolean changed = bestPoint != segIndex || rejoining && !recovering;
			if (bestPoint < 0 && lastResidual != bestDist) {
				changed = true;
			}
			lastResidual = bestDist;
			distanceCached = false;
			currentIndex = bestItem;
			segIndex = bestPoint;
			targetPos.x = bestX;
			targetPos.y = bestY;
			// curPos and scale come from the end point of the matched edge; updatePosition
			// measures the remaining distance on this edge from targetPos to curPos.
			if (segIndex >= 0) {
				curPos.x = segX[segIndex - bufferStart + 1];
				curPos.y = segY[segIndex - bufferStart + 1];
				scale.x = segScaleX[segIndex - bufferStart + 1];
				scale.y = segScaleY[segIndex - bufferStart + 1];
				lastPointIndex = segIndex;
			}
			return changed;
		}
		return false;
	}

	/**
	 * Point block i from memory or from store record 12; in store mode the cached header is
	 * cleared as well.
	 */
	private byte[] loadSegmentData(int i) {
		if (inMemory) {
			return pointBlocks[i];
		} else {
			cachedHeader = null;
			return Storage.readBytesSafe(12, i);
		}
	}

	/**
	 * Returns the header record, read from store record 10 only when no cached copy is held.
	 */
	private byte[] headerBuffer() {
		byte[] buf;
		if ((buf = cachedHeader) == null) {
			buf = Storage.readBytesSafe(10, 0);
			cachedHeader = buf;
		}
		return buf;
	}

	private byte[] trailBuffer() {
		if (inMemory) {
			return trailData;
		} else {
			return Storage.readBytesSafe(13, 0);
		}
	}

	private byte[] loadBlock(int i) {
		if (inMemory) {
			return itemBlocks[i];
		} else {
			cachedHeader = null;
			return Storage.readBytesSafe(11, i);
		}
	}

	/**
	 * Returns the item kind to present, or a replacement kind when the vehicle is far enough into
	 * the item. covered is dist minus the speed lead offsetC; each kind group has its own length
	 * and covered thresholds. Example: kind 16, length 2500, dist - offsetC 1200 → level 3 with
	 * overrun 200, returning 210. With record set, the level can only fall while the item stays
	 * the same, because update resets turnLevel to -1 on each item change.
	 */
	private int classifyTurn(NavItem navitem, int dist, boolean record) {
		int overrun = -1;
		int covered = dist - offsetC;
		int length = navitem.distance;
		int kind = navitem.kind;
		int level = 0;
		switch (kind) {
			case 6:
			case 7:
			case 8:
			case 9: {
				int rest = length - navitem.depth;
				covered -= navitem.depth;
				if (rest >= 5500 && covered >= 5000) {
					level = 3;
					overrun = covered - 5000;
				}
				break;
			}

			case 16:
			case 18:
			case 19:
			case 21:
			case 22:
			case 23:
			case 24:
			case 26:
			case 27:
			case 29:
			case 30:
			case 31:
			case 38:
			case 39:
				if (length >= 2000 && covered >= 1000) {
					level = 3;
					overrun = covered - 1000;
					break;
				}
				if (length >= 800 && covered >= 600) {
					level = 1;
				}
				break;

			case 17:
			case 20:
			case 25:
			case 28:
				if (length >= Storage.updateInterval && covered >= Storage.minUpdateInterval) {
					level = 3;
					overrun = covered - Storage.minUpdateInterval;
				}
				break;

			case 33:
			case 34:
			case 35:
			case 36:
			case 37: {
				int laneCovered = covered - navitem.maxValue;
				int laneRest;
				if ((laneRest = length - navitem.maxValue) >= 2000 && laneCovered >= 1000) {
					level = 3;
					overrun = laneCovered - 1000;
				}
				break;
			}

			case 41:
			case 42:
			case 50:
			case 51:
				if (length >= 4500 && covered >= 4000) {
					level = 3;
					overrun = covered - 4000;
					break;
				}
				if (navitem.bearing > 0 && covered + 50 > navitem.bearing) {
					level = 2;
				}
				break;

			case 48:
			case 49:
			case 55:
			case 56:
				if (length >= Storage.maxUpdateInterval && covered >= 4000) {
					level = 3;
					overrun = covered - 4000;
				}
				break;

			case 53:
			case 54:
				if (length >= 2000 && covered >= 1500) {
					level = 3;
					overrun = covered - 1500;
				}
				break;

			case 72:
				if (length >= 5500 && covered >= 5000) {
					level = 3;
					overrun = covered - 5000;
				}
				break;

			default:
				break;
		}
		if (record) {
			if (turnLevel >= 0 && level > turnLevel) {
				level = turnLevel;
			}
			turnLevel = level;
			turnExcess = overrun;
		}
		// While the last side notice of an item that is enabled or flagged is active, no
		// replacement is made.
		if (isOnTurn() && noticeIndex == navitem.sideCount - 1
				&& (navitem.enabled || navitem.isFlagged)) {
			level = 0;
		}
		if (level == 1) {
			switch (kind) {
				case 16:
				case 23:
					kind = 316;
					break;

				case 18:
					kind = 318;
					break;

				case 19:
					kind = 319;
					break;

				case 24:
				case 31:
					kind = 324;
					break;

				case 26:
					kind = 326;
					break;

				case 27:
					kind = 327;
					break;

				default:
					break;
			}
		}
		if (level == 2) {
			switch (kind) {
				case 41:
				case 50:
					kind = 402;
					break;

				case 42:
				case 51:
					kind = 401;
					break;

				default:
					break;
			}
		}
		if (level == 3) {
			kind = 210;
		}
		return kind;
	}

	public final int routeState() {
		if (rejoining) {
			return 2;
		} else {
			return turnMode;
		}
	}

	/**
	 * Priority: the active last side notice's value, then the finish distance, then -1 when off
	 * route, else the current cost.
	 */
	public final int currentTurn() {
		if (noticeState != 0 && currentSeg != null && noticeIndex == currentSeg.sideCount - 1) {
			return currentSeg.values[noticeIndex];
		}
		if (finishState != 0) {
			return finishDistance;
		}
		if (isOffRoute()) {
			return -1;
		}
		if (currentSeg == null) {
			return -1;
		} else {
			return cost;
		}
	}

	public final NavItem pointerSegment() {
		pointerSeg.column = (int) destination.x;
		pointerSeg.row = (int) destination.y;
		pointerSeg.index = pointCount;
		return pointerSeg;
	}

	/**
	 * Classifies an item as if its full length were covered, without recording the level.
	 */
	public final int classifyDistance(NavItem navitem) {
		if (navitem == null) {
			return -1;
		} else {
			return classifyTurn(navitem, navitem.distance, false);
		}
	}

	/**
	 * Builds an icon code from the cached nav status, recomputed when it is -1. Within 30 of the
	 * maneuver point only kinds 16 and 24 keep a flagged form and other statuses are masked to
	 * their low 15 bits. A later window of 100..210 adds stepValue. Special turn mode, finish
	 * state and kind 4 override the result, and status 500 falls back to the plain kind with flag
	 * bits.
	 */
	public final int computeIcon(boolean full) {
		if (navStatus == -1) {
			navStatus = computeNavStatus();
		}
		if (navStatus != 0 && navStatus != 2 && currentSeg != null) {
			int icon = navStatus;
			int kind = currentSeg.angle;
			int past;
			if ((past = distance - offsetA - (currentSeg.maxValue + currentSeg.depth)) <= 30) {
				switch (kind) {
					case 16:
					case 24:
						icon = kind | 0x10000000;
						break;

					default:
						icon = icon & 0x7fff;
						break;
				}
			} else if (icon != currentSeg.angle && full) {
				icon = kind | 0x18000000;
			} else if (past >= 100 && past <= 210) {
				icon = kind | 0x320000 | currentSeg.stepValue << 10;
			}
			if (isSpecialTurn()) {
				icon = 11;
			} else if (finishState != 0) {
				icon = finishState;
			} else if (kind == 4) {
				icon = 208;
			} else {
				if (icon != 500) {
					return icon;
				}
				icon = kind | 0x18000000;
			}
			return icon;
		} else {
			return 0;
		}
	}

	/**
	 * Finds the point dist units along the route by walking buffered edge lengths from
	 * savedDistance, refilling from the route start when dist lies before it. searching stops
	 * fillNext from moving the buffer during the walk. Example: 30 into an edge of length 100 from
	 * (0, 0) to (200, 100) gives (60, 30).
	 */
	protected final boolean positionAt(int dist, GeoPoint2 out) {
		searching = true;
		int fillFrom = segIndex >= 0 ? segIndex : 0;
		if (dist - savedDistance < 0) {
			fillSegments(true, true, 0);
			fillFrom = 0;
		} else {
			fillSegments(false, true, fillFrom);
		}
		int left = dist - savedDistance;
		int startAt = 0;
		while (true) {
			for (int slot = startAt; slot < bufferCount; slot++) {
				if (left < segLengths[slot]) {
					long x1 = segX[slot];
					long y1 = segY[slot];
					long x2 = segX[slot + 1];
					long y2 = segY[slot + 1];
					out.x = x1 + left * (x2 - x1) / segLengths[slot];
					out.y = y1 + left * (y2 - y1) / segLengths[slot];
					searching = false;
					return true;
				}
				left -= segLengths[slot];
			}
			if (bufferStart + bufferCount >= pointCount) {
				break;
			}
			fillFrom += bufferCount;
			int next = bufferStart + bufferCount;
			if (fillSegments(false, true, fillFrom) == 0) {
				break;
			}
			startAt = next - bufferStart;
		}
		searching = false;
		return false;
	}

	public final NavItem alternateSegment() {
		return targetSeg;
	}

	/**
	 * Appends up to the last five matched points as query parameters, the first absolute and the
	 * rest as deltas, then the count. Example: points (100, 200) and (103, 198) give
	 * &rx0=100&ry0=200&rx1=3&ry1=-2&rxyn=2.
	 */
	public final void appendRoute(StringBuffer stringbuffer) {
		int prevX = 0;
		int prevY = 0;
		if (lastPointIndex < 0) {
			return;
		}
		int from = lastPointIndex > 4 ? lastPointIndex - 4 : 0;
		int count = 0;
		synchronized (lock) {
			seekTo(from);
			for (int point = from; point <= lastPointIndex && nextPoint(); point++) {
				int x = curX;
				int y = curY;
				if (count == 0) {
					stringbuffer.append((new StringBuffer("&rx"))
							.append(count).append("=")
							.append(x).append("&ry").append(count)
							.append("=").append(y).toString());
				} else {
					stringbuffer.append((new StringBuffer("&rx"))
							.append(count).append("=")
							.append(x - prevX).append("&ry")
							.append(count).append("=")
							.append(y - prevY).toString());
				}
				count++;
				prevX = x;
				prevY = y;
			}

		}
		stringbuffer.append((new StringBuffer("&rxyn=")).append(count)
				.toString());
	}

	/**
	 * Returns the next item for a combined announcement when its distance fits the Storage limit
	 * for its type; a limit of 0 disables it, a reclassified current turn blocks it, and a gated
	 * match passes regardless of the limit.
	 */
	public final NavItem nextSegment() {
		if (currentIndex >= 0 && currentIndex + 1 < itemCount) {
			int limit;
			if (nextSeg.isCurrent) {
				limit = !currentSeg.hasExtraText ? Storage.announceFar : Storage.announceMid;
			} else if (nextSeg.isRouted) {
				limit = Storage.announceNearAlt;
			} else {
				limit = Storage.announceNear;
			}

			if (limit == 0) {
				return null;
			}
			if (turnMode != currentSeg.kind) {
				return null;
			}
			if (nextSegmentGated() == null && nextSeg.distance > limit) {
				return null;
			}
			return nextSeg;
		} else {
			return null;
		}
	}

	/**
	 * Stricter variant: both thresholds must be set, the current turn must not be reclassified,
	 * the kind pairing tests must pass, and both distance to the turn and the next item's length
	 * must fit.
	 */
	public final NavItem nextSegmentGated() {
		if (currentIndex >= 0 && currentIndex + 1 < itemCount) {
			int maxDistance;
			int maxLength;
			if (nextSeg.isCurrent) {
				maxDistance = Storage.gatedDistanceCurrent;
				maxLength = Storage.gatedLengthCurrent;
			} else {
				maxDistance = Storage.announceMinAlt;
				maxLength = Storage.announceMax;
			}

			if (maxDistance != 0 && maxLength != 0) {
				if (turnMode != currentSeg.kind) {
					return null;
				}
				if (NavItem.isColorFlag(currentSeg.kind) && !NavItem.isSpecialKind(nextSeg.kind)) {
					return null;
				}
				if (NavItem.isStatusFlag(nextSeg.kind)) {
					return null;
				}
				if (distance > maxDistance) {
					return null;
				}
				if (nextSeg.distance > maxLength) {
					return null;
				}
				return nextSeg;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Square root of the last snap residual, computed once per invalidation; advance, commit and
	 * update clear the cache.
	 */
	public final int distanceRemaining() {
		if (!distanceCached) {
			cachedDistance = (int) Geodesy.squareRoot(lastResidual);
			distanceCached = true;
		}
		return cachedDistance;
	}

	public final int segmentId() {
		if (currentSeg != null) {
			return currentSeg.rank;
		} else {
			return -1;
		}
	}

	/**
	 * Rounds i up to a step of 10 below 500 (1000 with legacySwitch) and of 100 above, clamps
	 * negatives to 0 and caps at j when j is not negative. Examples: 437 → 440, 1234 → 1300, and
	 * 1234 with cap 1250 → 1250.
	 */
	private static int clampSpeed(int i, int j) {
		long step;
		int rounded;
		if ((rounded = (int) ((step = i < (Storage.legacySwitch ? 1000 : 500) ? 10L : 100L)
				* ((i + step - 1L) / step))) < 0) {
			rounded = 0;
		}
		if (j >= 0 && rounded > j) {
			rounded = j;
		}
		return rounded;
	}

	/**
	 * Turns the distance to the next turn into a displayed value: it subtracts the fixed offsets,
	 * kind 72's extra 100 and the item depth, then rounds with clampSpeed capped at the previous
	 * value, so the value only falls within an item. Example: distance 255 → 250 → 240 (under 300)
	 * → 240.
	 */
	private int computeSpeedFactor(int i) {
		int left;
		if ((left = distance - speedOffset) - offsetB > 80) {
			left -= offsetB;
		}
		if (currentSeg.kind == 72) {
			if (left > 100) {
				left -= 100;
			} else {
				left = 0;
			}
		}
		if (currentSeg.depth > 0) {
			left = left > currentSeg.depth ? left - currentSeg.depth : 0;
		}
		if (left >= 10 && left < 300) {
			left -= 10;
		}
		if (DeviceInfo.deviceModel == 503 && left <= 60 && left > 10) {
			if (left >= 30) {
				left -= 20;
			} else {
				left = 10;
			}
		}
		return clampSpeed(left, i);
	}

	/**
	 * Keeps a four-item window starting two items before i, reusing the items that overlap and
	 * loading the rest under lock. Example: window 3..6 and i = 6 → start 4, slots shift down by
	 * one, and only item 7 is parsed. Near the route end fewer than four are loaded.
	 */
	private void ensureSegments(int i) {
		if (i < 2) {
			i = 0;
		} else {
			i -= 2;
		}
		int kept;
		int count;
		int base;
		if (segBase >= 0 && i >= segBase) {
			if ((kept = segBase + segCount - i) > segCount) {
				kept = segCount;
			}
			if (kept > 0) {
				count = segCount;
				base = segBase;
			} else {
				kept = 0;
				count = 0;
				base = i;
			}
		} else {
			kept = 0;
			count = 0;
			base = i;
		}
		int start = base;
		int toLoad = 4 - kept;
		if (i + toLoad > itemCount && (toLoad = itemCount - i) < 0) {
			toLoad = 0;
		}
		if (toLoad <= 0) {
			return;
		}
		if (kept >= 4) {
			if (!ready) {
				return;
			}
			toLoad = 1;
		} else if (toLoad > 4) {
			toLoad = 4;
		}
		if (toLoad > 4 - count) {
			int shift;
			if ((shift = i - start) > 0 && shift < count) {
				System.arraycopy(segments, shift, segments, 0, count - shift);
				count -= shift;
				start = start + shift;
			} else {
				count = 0;
				start = i;
			}
		}
		int loadedCount;
		synchronized (lock) {
			for (int slot = 0; slot < toLoad; slot++) {
				segments[count + slot] = null;
			}

			loadAt(start + count);
			int slot;
			for (slot = 0; slot < toLoad; slot++) {
				segments[count + slot] = new NavItem();
				if (!loadNext(segments[count + slot])) {
					break;
				}
			}

			loadedCount = count + slot;
			clearRaw();
		}
		segBase = start;
		segCount = loadedCount;
	}

	/**
	 * Keeps itemWindow holding j items from item i, shifting overlapping entries and parsing only
	 * the new ones. Example: window 10..14 moving to 12 copies items 12..14 to slots 0..2 and
	 * loads items 15 and 16. The array grows (with a collection) only when it is too short.
	 */
	public final void setBuffers(int i, int j) {
		if (itemWindow == null || itemWindow.length < j) {
			itemWindow = null;
			CMidlet.collectGarbage();
			itemWindow = new NavItem[j];
		}
		if (windowStart == i) {
			return;
		}
		int newStart = i;
		int newSize = j;
		int offset = 0;
		if (windowStart >= 0) {
			int shift;
			if ((shift = windowStart - i) > 0 && shift < windowSize) {
				System.arraycopy(itemWindow, 0, itemWindow, shift, windowSize - shift);
				j = shift;
			} else if (shift < 0 && -shift < windowSize) {
				shift = -shift;
				System.arraycopy(itemWindow, shift, itemWindow, 0, windowSize - shift);
				offset = windowSize - shift;
				i += offset;
				j = shift;
			}
		}
		if (j > 0) {
			synchronized (lock) {
				loadAt(i);
				for (int slot = 0; slot < j; slot++) {
					itemWindow[offset + slot] = null;
				}

				for (int slot = 0; slot < j; slot++) {
					itemWindow[offset + slot] = new NavItem();
					if (!loadNext(itemWindow[offset + slot])) {
						break;
					}
				}

				clearRaw();
			}
		}
		windowStart = newStart;
		windowSize = newSize;
	}

	public final boolean isOnTurn() {
		if (noticeState > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creates the item cache and point buffer once per tracker; later loads reuse them.
	 */
	private void initArrays() {
		if (!initialized) {
			segments = new NavItem[4];
			allocateArrays();
			initialized = true;
		}
	}

	/**
	 * Sets the decoder to the compact, index-only parse and to the first item, as buildIndex
	 * needs.
	 */
	private void resetLoad() {
		loadIndex = 0;
		compactMode = true;
	}

	/**
	 * Positions the item parser at item j for full parsing. Header items use their offset inside
	 * the header record; block items use 768-byte blocks, so offset 2000 gives readPos 464 in
	 * block 2 and blockIndex 3, one ahead for loadNext. Past the last item rawBuffer stays null
	 * and loadRecord returns false.
	 */
	private void loadAt(int j) {
		rawBuffer = null;
		compactMode = false;
		if (j < headerItems) {
			rawBuffer = headerBuffer();
			blockIndex = 0;
			segOffset = itemOffsets[j];
			readPos = itemOffsets[j];
		} else if (j < itemCount) {
			segOffset = itemOffsets[j];
			readPos = segOffset % 768;
			blockIndex = 1 + segOffset / 768;
			rawBuffer = loadBlock(blockIndex - 1);
		} else {
			rawBuffer = null;
			blockIndex = 0;
			segOffset = 0;
			readPos = 0;
		}
		loadIndex = j;
	}

	/**
	 * Restores the point decoder to just after point j from cached coordinates and scale, so the
	 * next nextPoint replays that point through hasPending. The byte position counts j deltas plus
	 * one 4-byte scale entry per 20 points. Example in the header: j = 45, stride 2 → pointsOffset
	 * + 8 + 90 + 3 * 4 = pointsOffset + 110.
	 */
	private void seekPoint(int j, int x, int y, int scaleX, int scaleY) {
		if (j == 0) {
			seekTo(0);
			return;
		}
		curX = x;
		curY = y;
		pendingX = scaleX;
		pendingY = scaleY;
		hasPending = true;
		recordCount = j + 1;
		// a scale entry precedes every 20 points
		int scaleEntries = j / 20 + 1;
		int pos;
		if (j < headerPoints) {
			blockData = headerBuffer();
			blockIdx = 0;
			pos = pointsOffset + 8 + j * stride;
		} else {
			// Block points are counted from headerPoints in groups of 125; scale entries are
			// counted from the block's first point, with one more when that point falls on a
			// multiple of 20.
			blockIdx = 1 + (j - headerPoints) / 125;
			int blockStart = headerPoints + (blockIdx - 1) * 125;
			int inBlock = (recordCount - headerPoints) % 125;
			scaleEntries -= blockStart / 20 + 1;
			if (blockStart % 20 == 0) {
				scaleEntries++;
			}
			blockData = loadSegmentData(blockIdx - 1);
			pos = inBlock * stride;
		}
		blockPos = pos + scaleEntries * 4;
	}

	/**
	 * Leaves the decoder so the next nextPoint yields point i. It keeps the cursor when it is not
	 * past i, replaying point i when it was the last decoded, and otherwise restarts at point 0
	 * and decodes forward.
	 */
	private void seekTo(int i) {
		boolean flag;
		if (i + 1 >= recordCount && recordCount != 0) {
			flag = i + 1 == recordCount;
		} else {
			recordCount = 0;
			flag = false;
		}
		hasPending = flag;
		while (recordCount < i && nextPoint()) {
		}
	}

	/**
	 * Reprocesses the last fix, or before the first fix runs start at the route's first point with
	 * neutral speed and heading so status and distances exist at once.
	 */
	public final void refresh() {
		if (started) {
			update();
		} else if (loadedPoints > 1) {
			start(startX, startY, 0, 0, false, false, true, 0, 0);
			lastMoveTime = 0;
		}
	}

	/**
	 * Parses a route blob in layout order (header, skipped payload, extras, stop table, turn
	 * table), then reads the 12-byte start record: two scale shorts and two coordinate ints.
	 * routeData is dropped at the end; later reads go through headerBuffer.
	 */
	private boolean loadBytes(byte data[]) {
		loaded = false;
		dirty = false;
		valid = false;
		initArrays();
		reset();
		frameCounter++;
		resetFlags();
		resetState();
		routeData = data;
		if (data == null) {
			return false;
		}
		parsePos = 0;
		boolean flag;
		if (flag = parseHeader(routeData)) {
			flag = readHeader();
		}
		if (flag) {
			flag = skipPayload();
		}
		if (flag) {
			flag = readExtras();
		}
		if (flag) {
			flag = readStopTable();
		}
		if (flag) {
			flag = readTurnTable();
		}
		if (flag && pointCount > 0 && pointsOffset + 12 > routeData.length) {
			flag = false;
		}
		if (flag && pointCount > 0) {
			startScaleX = HttpTransfer.readShortSigned(routeData, pointsOffset + 0);
			startScaleY = HttpTransfer.readShortSigned(routeData, pointsOffset + 2);
			startX = HttpTransfer.readIntLE(routeData, pointsOffset + 4);
			startY = HttpTransfer.readIntLE(routeData, pointsOffset + 8);
			scale.x = startScaleX;
			scale.y = startScaleY;
		}
		routeData = null;
		return flag;
	}

	private boolean isEmpty() {
		if (itemCount == 0) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isRouteHighway() {
		if (finishState == 308 || finishState == 208) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isMotorway() {
		if (finishState == 308) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Normalises the difference to ±18000 centidegrees and compares it with 10 degrees while
	 * rejoining, else 45. Example: 35000 vs 1000 → -2000, 20 degrees, which differs only while
	 * rejoining.
	 */
	private boolean headingDiffers(int i, int j) {
		int diff;
		if ((diff = i - j) < -18000) {
			diff += 36000;
		}
		if (diff > 18000) {
			diff -= 36000;
		}
		int limit = rejoining ? 1000 : 4500;
		if (diff >= -limit && diff <= limit) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * An empty route is never off route; otherwise a valid current index with a loaded item is
	 * required.
	 */
	public final boolean isOffRoute() {
		if (isEmpty()) {
			return false;
		}
		if (currentIndex >= 0 && currentIndex < itemCount && currentSeg != null) {
			return false;
		}
		return true;
	}

	public final boolean hasWarning() {
		if (currentSeg != null && currentSeg.isBlocked) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isPending() {
		return targetAhead;
	}

	private boolean isSpecialTurn() {
		if (turnMode == 210 || turnMode == 108) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only when the same place is given and the route's start item has already been passed.
	 */
	public final boolean matchesRoute(PlaceRecord placerecord) {
		if (place == null) {
			return false;
		}
		if (placerecord.compareDefault(place) != 0) {
			return false;
		}
		if (startPassed > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Extends the point buffer and returns how many edges were added. With a start point it
	 * appends after the buffered range; with restart it rebuilds from the route start or the
	 * recovery start. In recovery it resumes from the buffer end, restarting from findNearest's
	 * item once the recovery range is used up. Far ahead of start it adds only a trickle, 1 point
	 * (10 compact) and none when not ready; otherwise it drops points more than 4 behind start and
	 * aims 10 ahead.
	 */
	private int fillSegments(boolean restart, boolean fillAll, int from) {
		int start = 0;
		int resumed = 0;
		int recover = 0;
		ensureCapacity();
		// In compact format the arrays hold the whole route, so filling always counts from point
		// 0.
		if (compactFormat) {
			from = 0;
		}
		if (from >= 0 && !restart) {
			start = from;
		} else {
			if (from < 0 && !restart && recovering) {
				if (recoveryAdvance && !compactFormat) {
					if ((start = bufferCount > 0 ? bufferStart + bufferCount - 1 : bufferStart) >= recoveryEnd) {
						restart = true;
						updateCost();
						recover = 1;
					} else {
						skipSegments(start - bufferStart);
						resumed = 1;
						fillAll = true;
					}
				} else {
					start = bufferStart;
					resumed = 1;
				}
				recoveryAdvance = false;
			}
			if (resumed == 0) {
				if (bufferCount > 0 && !restart) {
					return 0;
				}
				bufferStart = 0;
				bufferCount = 0;
				savedOffset = 0;
				savedDistance = 0;
				savedStart = 0;
				savedItem = 0;
				start = 0;
				if (recover != 0) {
					findNearest();
					start = bufferStart = recoveryStart;
					savedStart = recoveryStart;
					savedItem = recoveryItem;
				}
			}
		}
		int end;
		if ((end = bufferStart + bufferCount) >= pointCount) {
			return 0;
		}
		int ahead = end - start;
		int room = maxSegments - bufferCount;
		if (ahead < 0) {
			ahead = 0;
		}
		if (ahead > 10) {
			if (room <= 0) {
				return 0;
			}
			if (!fillAll) {
				if (compactFormat) {
					if (room > 10) {
						room = 10;
					}
				} else if (room > 1) {
					room = 1;
				}
				if (!ready) {
					return 0;
				}
			}
		} else {
			int drop;
			if ((room < 10 || end == start) && (drop = start - bufferStart - 4) > 0) {
				skipSegments(drop);
				room += drop;
			}
			if (!fillAll && (room = 10 - ahead) <= 0) {
				room = 1;
			}
		}
		int added;
		synchronized (lock) {
			seekTo(end);
			int count;
			// The loop reads one point more than it counts, so the last counted edge has its end
			// point; that extra point is read again as the first point on the next call.
			for (count = 0; count <= room && nextPoint(); count++) {
				int slot = bufferCount + count;
				segX[slot] = curX;
				segY[slot] = curY;
				segScaleX[slot] = (short) pendingX;
				segScaleY[slot] = (short) pendingY;
			}

			if (count >= room) {
				count--;
			}
			for (int k = 0; k < count; k++) {
				int slot;
				if ((slot = bufferCount + k) == pointCount) {
					segLengths[slot] = 0;
					segAngles[slot] = 0;
				} else {
					long dx = segX[slot + 1] - segX[slot];
					long dy = segY[slot + 1] - segY[slot];
					long kx = segScaleX[slot] * dx / 1000L;
					long ky = segScaleY[slot] * dy / 1000L;
					// Edge length and angle use deltas scaled by the point's scale pair over 1000;
					// advance and positionAt both rely on these values.
					segLengths[slot] = (int) Geodesy.squareRoot(kx * kx + ky * ky);
					segAngles[slot] = Geodesy.atan2Centideg((int) ky, (int) kx);
				}
			}

			added = count;
		}
		bufferCount += added;
		return added;
	}

	/**
	 * Buffer top-up for tracking; skipped while positionAt is walking the buffer.
	 */
	private int fillNext(boolean restart) {
		if (searching) {
			return 0;
		} else {
			return fillSegments(restart, false, segIndex);
		}
	}

	/**
	 * Parses the next item into rec. The first call starts at itemsOffset in the header; items
	 * past the header come from 768-byte blocks and only once dirty is set by activate or
	 * reactivate. Crossing a block boundary carries the position over, e.g. segOffset 1540 with
	 * blockIndex 2 → readPos 4 in block 2.
	 */
	private boolean loadNext(NavItem rec) {
		if (loadIndex >= itemCount) {
			return false;
		}
		if (loadIndex == 0) {
			loadIndex++;
			rawBuffer = null;
			rawBuffer = headerBuffer();
			blockIndex = 0;
			segOffset = itemsOffset;
			readPos = itemsOffset;
			return loadRecord(rec);
		}
		if (loadIndex >= headerItems) {
			if (!dirty) {
				return false;
			}
			if (blockIndex == 0) {
				rawBuffer = null;
				segOffset = 0;
				readPos = 0;
				rawBuffer = loadBlock(blockIndex++);
			} else if (segOffset >= blockIndex * 768) {
				rawBuffer = null;
				readPos = segOffset - blockIndex * 768;
				rawBuffer = loadBlock(blockIndex++);
			}
		}
		loadIndex++;
		return loadRecord(rec);
	}

	/**
	 * Decodes the next route point into curX/curY and its scale into pendingX/pendingY. Point 0
	 * comes from the start record; points at or past pointCount yield the destination once and
	 * then stop. Header points precede 125-point blocks, a scale pair precedes every 20th point,
	 * and deltas are 2, 4 or 8 bytes by stride, e.g. stride 2 bytes (3, -2) move the point by (3,
	 * -2). Points whose block has not arrived (loadedPoints) stop the read.
	 */
	private boolean nextPoint() {
		if (hasPending) {
			hasPending = false;
			return true;
		}
		if (recordCount == 0) {
			recordCount++;
			curX = startX;
			curY = startY;
			pendingX = startScaleX;
			pendingY = startScaleY;
			blockData = null;
			blockData = headerBuffer();
			blockIdx = 0;
			blockPos = pointsOffset + 12;
			return true;
		}
		if (recordCount >= pointCount) {
			if (recordCount++ > pointCount) {
				return false;
			}
			curX = (int) destination.x;
			curY = (int) destination.y;
			return true;
		}
		if (recordCount == headerPoints) {
			if (!loaded) {
				return false;
			}
			blockData = null;
			blockData = loadSegmentData(0);
			blockIdx = 1;
			blockPos = 0;
		}
		if (recordCount - headerPoints >= blockIdx * 125) {
			blockData = null;
			blockData = loadSegmentData(blockIdx++);
			blockPos = 0;
		}
		if (blockData == null) {
			return false;
		}
		if (recordCount >= loadedPoints) {
			return false;
		}
		if (recordCount % 20 == 0) {
			pendingX = HttpTransfer.readShortSigned(blockData, blockPos + 0);
			pendingY = HttpTransfer.readShortSigned(blockData, blockPos + 2);
			blockPos += 4;
		}
		int dx;
		int dy;
		switch (stride) {
			case 2:
				dx = HttpTransfer.readSignedByte(blockData, blockPos + 0);
				dy = HttpTransfer.readSignedByte(blockData, blockPos + 1);
				break;

			case 4:
				dx = HttpTransfer.readShortSigned(blockData, blockPos + 0);
				dy = HttpTransfer.readShortSigned(blockData, blockPos + 2);
				break;

			case 8:
				dx = HttpTransfer.readIntLE(blockData, blockPos + 0);
				dy = HttpTransfer.readIntLE(blockData, blockPos + 4);
				break;

			default:
				return false;
		}
		curX += dx;
		curY += dy;
		blockPos += stride;
		recordCount++;
		return true;
	}

	public final boolean hasAlternateRoad() {
		if (prevSeg == null) {
			return false;
		}
		if (prevSeg.kind != 41 && prevSeg.kind != 42) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Scans all decodable points for the one nearest origin by unscaled squared distance. Recovery
	 * then starts at the start of that point's item and ends at the last point within squared
	 * distance 100,000,000 or tying the nearest. Example: item starts {0, 50, 120} and nearest
	 * point 70 → recovery item 1 from point 50.
	 */
	private void findNearest() {
		recoveryItem = 0;
		recoveryStart = 0;
		recoveryEnd = pointCount;
		int nearest;
		int farthest;
		synchronized (lock) {
			seekTo(0);
			nearest = -1;
			long nearestDist = 0L;
			farthest = 0;
			int point = 0;
			while (nextPoint()) {
				long dx = curX - origin.x;
				long dy = curY - origin.y;
				long dist2 = dx * dx + dy * dy;
				if (nearest < 0 || dist2 < nearestDist) {
					nearest = point;
					nearestDist = dist2;
				}
				if (dist2 <= 100000000L || dist2 <= nearestDist) {
					farthest = point;
				}
				point++;
			}
		}
		if (nearest < 0) {
			return;
		}
		int item;
		for (item = 0; item < itemCount && itemPoints[item] <= nearest; item++) {
		}
		if (item <= 0) {
			return;
		}
		recoveryItem = item - 1;
		recoveryStart = itemPoints[item - 1];
		recoveryEnd = farthest;
	}

	/**
	 * Parses every item in compact mode, recording byte offset and first point, the start item
	 * (kind 5), and total and reach of the item after it. Arrays hold at least 100 entries plus
	 * the sentinel; indexed stays false when items are missing, so the next commit parses again.
	 * windowStart = -1 makes setBuffers reload its window.
	 */
	private void buildIndex() {
		NavItem rec = new NavItem();
		if (indexed) {
			return;
		}
		startItem = -1;
		int size;
		if ((size = itemCount + 1) < 100) {
			size = 100;
		}
		if (itemPoints == null || itemPoints.length < size) {
			itemOffsets = null;
			itemPoints = null;
			CMidlet.collectGarbage();
			itemOffsets = new short[size];
			itemPoints = new short[size];
		}
		synchronized (lock) {
			resetLoad();
			int idx = 0;
			for (; loadNext(rec); idx++) {
				itemOffsets[idx] = (short) rec.slot;
				itemPoints[idx] = (short) rec.index;
				if (rec.kind == 5) {
					startItem = idx;
				}
				if (startItem > 0 && idx == startItem + 1) {
					nextCost = rec.total;
					lastDist = rec.reach;
				}
			}

			clearRaw();
			itemPoints[itemCount] = (short) pointCount;
			indexed = idx >= itemCount;
		}
		windowStart = -1;
	}

	/**
	 * Rebuilds the route from store record 10 and the saved progress; in memory mode the blocks
	 * live only in this object, so without a cached header there is nothing to restore. Saved
	 * buffer offsets are applied after commit so the buffer resumes where it left off.
	 */
	public final boolean restore(PlaceRecord placerecord) {
		loaded = false;
		dirty = false;
		valid = false;
		readSaveRecord();
		place = placerecord;
		if (!savedReady) {
			return false;
		}
		if (inMemory && cachedHeader == null) {
			return false;
		}
		if (!commit(loadBytes(headerBuffer()), true)) {
			return false;
		}
		savedStart = storedStart;
		savedItem = storedItem;
		savedOffset = storedOffset;
		savedDistance = storedDistance;
		if (!activate()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Drops i points from the buffer front, adding each edge length to savedDistance and tracking
	 * how far into its item the new first point lies; progress is written to the store when the
	 * item changes. Item boundaries come from itemPoints, starting from the current item when
	 * known.
	 */
	private void skipSegments(int i) {
		int previousItem = savedItem;
		int item;
		int itemStart;
		if (currentIndex < 0 || currentSeg == null) {
			for (item = 0; item < itemCount - 1 && itemPoints[item + 1] < bufferStart; item++) {
			}
			itemStart = itemPoints[item];
		} else {
			item = currentIndex;
			itemStart = currentSeg.index;
		}
		int start = itemStart;
		int next = item + 1 <= itemCount ? (int) itemPoints[item + 1] : start;
		for (int k = 0; k < i; k++) {
			savedDistance += segLengths[k];
			savedItem = item;
			int offset;
			if (bufferStart + k < start) {
				offset = 0;
			} else if (bufferStart + k >= next) {
				start = next;
				if (item < itemCount) {
					item++;
				}
				next = item + 1 <= itemCount ? (int) itemPoints[item + 1] : start;
				offset = segLengths[k];
			} else {
				offset = savedOffset + segLengths[k];
			}
			savedOffset = offset;
		}

		savedStart = bufferStart + i;
		if (previousItem != savedItem) {
			saveState();
		}
		System.arraycopy(segX, i, segX, 0, bufferCount - i);
		System.arraycopy(segY, i, segY, 0, bufferCount - i);
		System.arraycopy(segScaleX, i, segScaleX, 0, bufferCount - i);
		System.arraycopy(segScaleY, i, segScaleY, 0, bufferCount - i);
		System.arraycopy(segLengths, i, segLengths, 0, bufferCount - i);
		System.arraycopy(segAngles, i, segAngles, 0, bufferCount - i);
		bufferStart += i;
		bufferCount -= i;
	}

	/**
	 * startDist becomes the distance to the route end, 0 when unmatched; minRemaining restarts so
	 * movingAway measures from here.
	 */
	private void updateCost() {
		minRemaining = -1;
		int i;
		if (segIndex >= 0) {
			i = remainingCost(pointCount);
		} else {
			i = 0;
		}
		startDist = i;
	}

	/**
	 * Clears matching and motion history for a fresh route; navStatus 500 is the value
	 * computeNavStatus gives when no announcement level applies.
	 */
	protected final void resetState() {
		updated = false;
		clearState();
		lastPointIndex = -1;
		lastGrowResidual = 0L;
		offRouteArmed = false;
		minRemaining = -1;
		movingAway = false;
		windowStart = -1;
		segBase = -1;
		recordCount = 0;
		lastMoveTime = 0;
		lastPos.x = origin.x;
		lastPos.y = origin.y;
		lastHeadingMark = heading;
		finishState = 0;
		navStatus = 500;
	}

	private void resetFlags() {
		speedLimit = 0;
		activeZone = -1;
		bufferCount = 0;
		bufferStart = 0;
		indexed = false;
		recovering = false;
		ready = true;
		pendingIdx = -1;
		startItem = -1;
	}

	/**
	 * Widens the block array to i + 32 slots when it is shorter than i, keeping existing entries.
	 */
	private static byte[][] growBlocks(byte[][] buffers, int i) {
		if (buffers.length < i) {
			byte[][] renewed = new byte[i + 32][];
			System.arraycopy(buffers, 0, renewed, 0, buffers.length);
			buffers = renewed;
		}
		return buffers;
	}

	/**
	 * Reads the nine progress values in the exact order saveState writes them; changing one
	 * requires changing the other.
	 */
	private void readSaveRecord() {
		Storage recordStore;
		(recordStore = new Storage()).restore(10, 3, false);
		savedVersion = recordStore.readInt();
		itemBlockCount = recordStore.readInt();
		pointBlockCount = recordStore.readInt();
		savedReady = recordStore.readBoolean();
		storedStart = recordStore.readInt();
		storedItem = recordStore.readInt();
		storedOffset = recordStore.readInt();
		storedDistance = recordStore.readInt();
		startPassed = recordStore.readInt();
		recordStore.flushWrites();
	}

	/**
	 * Marks block data usable (dirty and loaded enable block reads in loadNext and nextPoint),
	 * persists the ready state and recommits without refilling.
	 */
	public final boolean activate() {
		savedReady = valid;
		saveState();
		dirty = true;
		loaded = true;
		return commit(valid, false);
	}

	/**
	 * Parses a new route, resets persisted counters and stores the header as record 10; the
	 * counters start at 1 so the first appended block goes to index 0. Block items stay unreadable
	 * until activate or reactivate sets dirty.
	 */
	public final boolean loadRoute(byte data[], int length, PlaceRecord place) {
		loaded = false;
		dirty = false;
		valid = false;
		boolean flag;
		if (flag = loadBytes(data)) {
			prepare(place);
			cachedHeader = null;
			if (!Storage.writeBytesForced(10, 0, data, 0, length)) {
				return false;
			}
			itemBlockCount++;
			pointBlockCount++;
		}
		return commit(flag, true);
	}

	public final boolean reactivate() {
		dirty = true;
		return commit(valid, false);
	}

	/**
	 * Appends the next point block, in memory or in store record 12; each block adds 125 decodable
	 * points at the next commit.
	 */
	public final boolean appendPointBlock(byte data[], int length) {
		int k = pointBlockCount - 1;
		if (inMemory) {
			pointBlocks = growBlocks(pointBlocks, k + 1);
			pointBlocks[k] = AppUtil.copyOfRange(data, 0, length);
		} else if (!Storage.writeBytesForced(12, k, data, 0, length)) {
			return false;
		}
		pointBlockCount++;
		return true;
	}

	public final boolean appendItemBlock(byte data[], int length) {
		int k = itemBlockCount - 1;
		if (inMemory) {
			itemBlocks = growBlocks(itemBlocks, k + 1);
			itemBlocks[k] = AppUtil.copyOfRange(data, 0, length);
		} else if (!Storage.writeBytesForced(11, k, data, 0, length)) {
			return false;
		}
		itemBlockCount++;
		return true;
	}

	/**
	 * Stores the coarse trail used by drawTrail, in memory or in store record 13.
	 */
	public final boolean setTrailBlock(byte data[], int length) {
		if (inMemory) {
			trailData = AppUtil.copyOfRange(data, 0, length);
		} else if (!Storage.writeBytesForced(13, 0, data, 0, length)) {
			return false;
		}
		return true;
	}

	/**
	 * Recomputes how many points are decodable from the received blocks, e.g. headerPoints 100 and
	 * pointBlockCount 3 → 350, capped at pointCount. When ok it builds the index, optionally
	 * rebuilds the buffer, reprocesses the last fix and updates the remaining cost; valid is set
	 * last.
	 */
	private boolean commit(boolean ok, boolean fill) {
		lastSegment = -1;
		endDist = -1;
		invalidateDistance();
		loadedPoints = headerPoints + (pointBlockCount - 1) * 125;
		if (loadedPoints > pointCount) {
			loadedPoints = pointCount;
		}
		if (ok) {
			buildIndex();
			if (fill) {
				fillNext(true);
			}
			refresh();
			updateCost();
		}
		valid = ok;
		return valid;
	}

	private void clearState() {
		currentIndex = -1;
		segIndex = -1;
		currentSeg = null;
		nextSeg = null;
		prevSeg = null;
	}

	private boolean checkHighwayExit() {
		if (exitWatch && prevSeg != null && (prevSeg.hasAltText || prevSeg.hasExtraText || currentSeg.hasText)
				&& turnMode == 210) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean hasAlternateRoadFlag() {
		return targetActive;
	}

	private void saveState() {
		Storage recordStore;
		if ((recordStore = new Storage()).restore(10, 3, true)) {
			recordStore.writeInt(savedVersion);
			recordStore.writeInt(itemBlockCount);
			recordStore.writeInt(pointBlockCount);
			recordStore.writeBool(savedReady);
			recordStore.writeInt(savedStart);
			recordStore.writeInt(savedItem);
			recordStore.writeInt(savedOffset);
			recordStore.writeInt(savedDistance);
			recordStore.writeInt(startPassed);
			recordStore.flushWrites();
		}
	}

	private void ensureCapacity() {
		if (compactFormat && maxSegments < pointCount + 1) {
			maxSegments = pointCount + 16;
			allocateArrays();
		}
	}

	/**
	 * ready goes false while audio plays or within 1000 of the next turn (3000 for blocked items);
	 * fillSegments and ensureSegments then defer loading.
	 */
	private void updateSafety() {
		boolean isReady = !audioPlaying;
		if (currentSeg != null) {
			int i = currentSeg.isBlocked ? 3000 : 1000;
			if (distance < i) {
				isReady = false;
			}
		}
		ready = isReady;
	}

	/**
	 * Picks an announcement level from the item kind, how far through it the vehicle is and the
	 * Storage option flags; 9999 means none and yields 500. Levels only fall within an item
	 * through speedCap, which update resets on item change. The level maps to a code packed as
	 * kind | code << 15 | mask with mask bits cleared by rules. Example: kind 16, no lanes, length
	 * 800, rest 380, only optD[2] on → level 400, status 16 | 400 << 15 | 0x80000000.
	 */
	private int computeNavStatus() {
		int roundabout = 0;
		int hasLanes = 0;
		int noLanes = 0;
		if (!valid) {
			return 0;
		}
		if (!isOffRoute() && !rejoining) {
			if (finishState != 0) {
				return finishState;
			}
			int covered = distance - offsetA;
			int lastNotice = isOnTurn() && noticeIndex == currentSeg.sideCount - 1 ? 1 : 0;
			int length = currentSeg.distance;
			if (currentSeg.sideCount > 0) {
				// With side entries the effective length runs to 100 before the last entry's
				// value, or 0 for a flagged item.
				length = currentSeg.isFlagged ? 0 : currentSeg.values[currentSeg.sideCount - 1] - 100;
			}
			if (lastNotice != 0) {
				covered = currentSeg.values[noticeIndex];
			}
			int kind;
			// Kinds 38 and 39 take one of two kinds depending on the item's status value.
			if ((kind = currentSeg.angle) == 38) {
				kind = currentSeg.status < 13 ? 24 : 29;
			}
			if (kind == 39) {
				kind = currentSeg.status < 13 ? 16 : 21;
			}
			int level = 9999;
			switch (kind) {
				case 6:
				case 7:
				case 8:
				case 9:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39: {
					length -= currentSeg.depth + currentSeg.maxValue;
					int rest = covered - (currentSeg.depth + currentSeg.maxValue);
					int current = prevSeg != null && prevSeg.isCurrent ? 1 : 0;
					noLanes = (hasLanes = currentSeg.maxValue > 0 ? 1 : 0) == 0 ? 1 : 0;
					if (current != 0) {
						if (rest <= 100 && (Storage.optH[0] || Storage.optH[1])) {
							level = 1;
						}
						if (level == 9999 && Storage.optH[3]) {
							if (length > 610 && rest < 610) {
								level = 600;
							} else if (length > 510 && rest < 510) {
								level = 500;
							} else if (length > 410 && rest < 410) {
								level = 400;
							} else if (length > 310 && rest < 310) {
								level = 300;
							}
						}
						if (level < 9999 && length >= 610 && rest < 310 && Storage.optH[2]) {
							level = 300;
						}
						if (level == 9999 && length >= 2000 && rest < 1510 && Storage.optH[4]) {
							level = 8888;
						}
					} else if (hasLanes != 0) {
						if (rest <= 85 && Storage.optF[0]) {
							level = 1;
						}
						if (level == 9999 && length > 210 && rest < 210 && Storage.optF[1]) {
							level = 200;
						}
						if (level == 9999 && length > 410 && rest < 410 && Storage.optF[2]) {
							level = 400;
						}
						if (level == 9999 && Storage.optF[3]) {
							if (length > 710 && rest < 710) {
								level = 700;
							} else if (length > 610 && rest < 610) {
								level = 600;
							}
						}
						if (level == 9999 && length >= 2000 && rest < 1510 && Storage.optF[4]) {
							level = 8888;
						}
					} else {
						if (rest <= 50 && Storage.optD[0]) {
							level = 1;
						}
						if (level == 9999 && length > 210 && rest < 210 && Storage.optD[1]
								&& (!Storage.legacyOption || length <= 410 || !Storage.optD[2])) {
							level = 200;
						}
						if (level == 9999 && length > 410 && rest < 410 && Storage.optD[2]) {
							level = 400;
						}
						if (level == 9999 && Storage.optD[3]) {
							if (length > 710 && rest < 710) {
								level = 700;
							} else if (length > 610 && rest < 610) {
								level = 600;
							}
						}
						if (level == 9999 && length >= 2000 && rest < 1510 && Storage.optD[4]) {
							level = 8888;
						}
					}
					if (level < 9999 && currentSeg.depth > 20 && Storage.legacyCheck
							&& rest < (currentSeg.depth > 100 ? 50 : currentSeg.depth - 5)) {
						level = 0;
					}
					if (level < 9999 && hasLanes != 0 && Storage.showLanes
							&& rest < (currentSeg.span < 12 ? 10
									: currentSeg.span > 100 ? 50 : currentSeg.span - 5)) {
						level = 0;
					}
					break;
				}

				case 41:
				case 42:
				case 50:
				case 51:
					roundabout = 1;
					if (covered <= 300 && Storage.optA[0]) {
						level = 1;
					}
					if (level == 9999 && covered <= 700 && Storage.optA[1]) {
						level = 2;
					}
					if (level == 9999 && length > 1520 && covered <= 1520 && Storage.optA[2]) {
						level = 1500;
					}
					if (level == 9999 && length >= 3020 && covered < 3020 && covered > 1600
							&& Storage.optA[3]) {
						level = 3000;
					}
					break;

				case 48:
				case 49:
				case 55:
				case 56:
					if (currentSeg.expanded) {
						if (length >= 110 && covered < 110 && Storage.optC[0]) {
							level = 1;
						}
						if (level == 9999 && Storage.optC[2]) {
							if (length >= 610 && covered < 610) {
								level = 600;
							} else if (length >= 510 && covered < 510) {
								level = 500;
							} else if (length >= 410 && covered < 410) {
								level = 400;
							} else if (length < 410 && covered >= 160) {
								level = 1;
							}
						}
						if (level < 9999 && length >= 610 && covered < 310 && Storage.optC[1]) {
							level = 300;
						}
						if (level == 9999 && length >= 3000 && covered <= 3500 && covered > 2000
								&& Storage.optC[3]) {
							level = 8888;
						}
						break;
					}
					if (Storage.optG[1]) {
						if (length >= 710 && covered < 710) {
							level = 700;
						} else if (length >= 610 && covered < 610) {
							level = 600;
						} else if (length >= 510 && covered < 510) {
							level = 500;
						} else if (length >= 410 && covered < 410) {
							level = 400;
						} else if (length < 410 && covered >= 160) {
							level = 1;
						}
					}
					if (level < 9999 && length >= 610 && covered < 310 && Storage.optG[0]) {
						level = 300;
					}
					if (level == 9999 && length > 1520 && covered <= 1520 && covered > 800
							&& Storage.optG[2]) {
						level = 1500;
					}
					if (level == 9999 && length >= 3000 && covered <= 3500 && covered > 2000
							&& Storage.optG[3]) {
						level = 3000;
					}
					break;

				case 53:
				case 54:
					if (length >= 210 && covered < 210 && Storage.optE[0]) {
						level = 200;
					}
					if (level == 9999 && length >= 410 && covered < 410 && Storage.optE[1]) {
						level = 400;
					}
					if (level == 9999 && length >= 610 && covered < 610 && Storage.optE[2]) {
						level = 600;
					}
					if (level == 9999 && length >= 2000 && covered < 1510 && Storage.optE[3]) {
						level = 8888;
					}
					break;

				case 72:
					if (length >= 110 && covered < 110 && Storage.optB[0]) {
						level = 1;
					}
					if (level == 9999 && length >= 210 && covered < 210 && Storage.optB[1]) {
						level = 2;
					}
					if (level == 9999 && length >= 410 && covered < 410 && Storage.optB[2]) {
						level = 4;
					}
					if (level == 9999 && length >= 610 && covered < 610 && Storage.optB[3]) {
						level = 6;
					}
					if (level == 9999 && length >= 3000 && covered < 1510 && Storage.optB[4]) {
						level = 8888;
					}
					break;

				default:
					break;
			}
			// An active last side notice forces level 7777 unless a level at or above it was found
			// on an item of at least 1000.
			if (lastNotice != 0 && (level < 7777 || length < 1000)) {
				level = 7777;
			}
			if (speedCap >= 0 && level > speedCap) {
				level = speedCap;
			}
			speedCap = level;
			int status;
			if (level == 9999) {
				status = 500;
			} else {
				int code;
				switch (level) {
					case 0:
						code = 2;
						break;
					case 1:
						code = 0;
						break;
					case 2:
						code = 5;
						break;
					case 7777:
						code = 0;
						break;
					case 8888:
						code = 1;
						break;
					default:
						code = level;
						break;
				}
				int mask = -1073741824;
				if (code <= 400 && code != 1 && lastNotice == 0 && level != 7777) {
					mask &= 0xbfffffff;
				}
				if (hasLanes == 0 && roundabout == 0) {
					if ((code < 10 || code > 800) && length >= 100) {
						mask &= 0x7fffffff;
					}
					if (noLanes != 0 && (currentSeg.rank <= 2 ? code != 0 && code != 400
							: code != 0 && code != 200 && code != 400)) {
						mask &= 0x7fffffff;
					}
				} else if (code != 0) {
					mask &= 0x7fffffff;
				}
				int withStep = level != 0 && kind == 33 ? 1 : 0;
				status = kind | (code << 15 | mask);
				if (withStep == 0) {
					return status;
				}
				status = status | currentSeg.stepValue << 10;
			}
			return status;
		}
		return 2;
	}

	/**
	 * Records the new heading; a change over 20 degrees while moving starts a two-update jump.
	 * When the jump ends on the same item within 20 at speed over 10000, a penalty lasts up to
	 * five updates or until the item changes.
	 */
	private void updateHeading(int j) {
		heading = j;
		if (!moving) {
			headingDelta = 0;
		} else {
			headingDelta = heading - lastHeading;
		}
		if (headingDelta < 0) {
			headingDelta = -headingDelta;
		}
		if (headingDelta > 2000) {
			jumping = true;
			jumpFrames = 2;
			jumpItem = currentIndex;
		}
		if (jumping && jumpFrames-- <= 0) {
			jumping = false;

			jumpPenalty = jumpItem == currentIndex && distance < 20 && speed > 10000;
			jumpHold = 5;
		}
		if (jumpPenalty && jumpHold-- <= 0 || jumpItem != currentIndex) {
			jumpPenalty = false;
		}
		lastHeading = heading;
	}

	/**
	 * Updates fix usability, re-evaluates side notices and reports whether a notice is active.
	 */
	public final boolean setFixUsable(boolean usable) {
		fixUsable = usable;
		checkWarning();
		return isOnTurn();
	}

	/**
	 * Turn mode: 0 when invalid, 2 when off route, the finish state when finishing, else the
	 * recorded classification of the current item.
	 */
	private int computeMode() {
		if (!valid) {
			return 0;
		}
		if (isOffRoute()) {
			return 2;
		}
		if (finishState != 0) {
			return finishState;
		} else {
			return classifyTurn(currentSeg, distance, true);
		}
	}

	/**
	 * progress scales totalDist by the fraction of the item left, e.g. totalDist 800, distance 50,
	 * item distance 200 → 200. Remaining route distance feeds minRemaining, the rejoin end (75
	 * gained, 750 for blocked items), the exit watch end and movingAway, which is set once
	 * remaining grows more than 20 over its minimum.
	 */
	private void updateProgress() {
		int j;
		if (currentSeg.distance > 0) {
			j = (int) ((long) distance * totalDist / currentSeg.distance);
		} else {
			j = 0;
		}
		progress = j;
		endDist = baseOffset + progress;
		lastSegment = startDist + offsetDist;
		if (minRemaining < 0 || minRemaining > lastSegment) {
			minRemaining = lastSegment;
		}
		if (rejoining) {
			if (rejoinStart < 0) {
				rejoinStart = lastSegment;
			}
			int i = currentSeg != null && currentSeg.isBlocked ? 750 : 75;
			if (rejoinStart - lastSegment > i) {
				rejoining = false;
			}
		} else if (exitWatch) {
			if (exitStart < 0) {
				exitStart = lastSegment;
			}
			if (turnMode != 210 || exitStart - lastSegment > 1000) {
				exitWatch = false;
			}
		}
		movingAway = lastSegment - minRemaining > 20;
		lastSegment = clampSpeed(lastSegment, -1);
	}

	/**
	 * Finish state machine: 108 becomes 208, which tracks the closest approach to the destination
	 * and becomes 308 within 5 or after receding more than 5 while under 100. Example: radius 30,
	 * raw 90 → d 60; with a minimum of 40 it switches to 308. Returns whether state or distance
	 * changed.
	 */
	private boolean updateRouteState() {
		int oldState = finishState;
		int oldDistance = finishDistance;
		int raw = (int) Geodesy.distance(destination, origin, scale) / 10;
		int d = raw - (finishRadius > 100 ? 50 : finishRadius);
		if (finishState == 108) {
			finishState = 208;
			minFinishDistance = d;
		}
		if (finishState == 208) {
			if (d >= 5) {
				if (minFinishDistance > d) {
					minFinishDistance = d;
				}
				if (d - minFinishDistance > 5 && d < 100) {
					finishState = 308;
				}
			} else {
				finishState = 308;
			}
		}
		lastSegment = -1;
		finishDistance = raw;
		if (oldState == finishState && oldDistance == finishDistance) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * extraDelay grows with recent unusable and weak fixes. Example: 30000 ms since unusable and
	 * 9000 since weak → 20 + 40 = 60.
	 */
	private void setSpeedTolerance(int sinceUnusableFix, int sinceWeakFix) {
		this.sinceWeakFix = sinceWeakFix;
		int tolerance = 0;
		if (sinceUnusableFix < 5000) {
			tolerance = 200;
		} else if (sinceUnusableFix < 10000) {
			tolerance += 70;
		} else if (sinceUnusableFix < 20000) {
			tolerance += 40;
		} else if (sinceUnusableFix < 45000) {
			tolerance += 20;
		} else {
			tolerance += 10;
		}
		if (sinceUnusableFix >= 20000) {
			if (sinceWeakFix < 8000) {
				tolerance += 150;
			} else if (sinceWeakFix < 10000) {
				tolerance += 40;
			} else if (sinceWeakFix < 20000) {
				tolerance += 20;
			}
		}
		extraDelay = tolerance;
	}

	/**
	 * Runs advance, repeating up to five times only while recovery wants more passes and within 3
	 * s. On a change it reloads current, next and previous items from the cache that advance
	 * filled, then derives distances, cost, progress and start-item state. It returns whether
	 * item, cost or direction changed.
	 */
	private boolean updatePosition() {
		int oldIndex = currentIndex;
		int oldCost = cost;
		boolean oldAway = movingAway;
		boolean flag = false;
		int deadline = AppUtil.currentTimeMillisInt() + 3000;
		for (int j = 0; j < 5; j++) {
			if (advance()) {
				flag = true;
			}
			checkStall();
			if (!recovering || !recoveryAdvance
					|| deadline - AppUtil.currentTimeMillisInt() <= 0) {
				break;
			}
		}

		if (flag) {
			if (currentIndex >= 0) {
				int slot = currentIndex - segBase;
				currentSeg = segments[slot];
				nextSeg = slot + 1 < segCount ? segments[slot + 1]
						: pointerSegment();
				prevSeg = slot > 0 ? segments[slot - 1] : null;
				baseCost = remainingCost(nextSeg.index);
				startDist = remainingCost(pointCount);
				if (currentIndex + 1 < itemCount) {
					baseOffset = nextSeg.total;
					totalDist = currentSeg.total - baseOffset;
				} else {
					baseOffset = 0;
					totalDist = currentSeg.total;
				}
				progress = totalDist;
				updateSpeedLimit();
				updateZone();
			} else {
				clearState();
				speedLimit = 0;
				activeZone = -1;
			}
		}
		if (isOffRoute()) {
			offsetDist = 0;
			distance = 0;
		} else {
			// distance = distance left on the matched edge plus the stored remainder to the next
			// item (baseCost).
			offsetDist = (int) Geodesy.distance(targetPos, curPos,
					scale) / 10;
			distance = baseCost + offsetDist;
			// Clearing oldCost lets the cost rise again only on an item change; within an item
			// computeSpeedFactor caps it at the previous value.
			if (oldIndex != currentIndex) {
				oldCost = -1;
			}
			cost = computeSpeedFactor(oldCost);
			updateProgress();
			if (startItem > 0 && startPassed == 0) {
				if (currentIndex <= startItem) {
					pendingIdx = 0;
					updateOffsets();
				} else {
					startPassed = 1;
					saveState();
					pendingIdx = -1;
				}
			} else {
				pendingIdx = -1;
			}
			// Moving away from the route clears the match, so the next pass reports off route.
			if (movingAway) {
				clearState();
			}
			flag = oldIndex != currentIndex || oldCost != cost
					|| oldAway != movingAway;
		}
		return flag;
	}

	/**
	 * Processes the current fix in a fixed order: readiness, motion, matching or finish tracking,
	 * per-item reset, status, warnings, then mode and alternate item. Returned bits: 2 status
	 * changed, 0x40 notice, 8 any change, 7 item change, 1 mode change only.
	 */
	protected final int update() {
		updateSafety();
		moving = lastMoveTime != 0 && AppUtil.currentTimeMillisInt() - lastMoveTime < 5000;
		if (origin.x == lastPos.x && origin.y == lastPos.y) {
			moving = false;
		}
		int oldMode = turnMode;
		int oldNavStatus = navStatus;
		int oldIndex = currentIndex;
		boolean changed = false;
		if (isEmpty()) {
			// An empty route goes straight into finish tracking.
			finishState = 108;
		}
		if (finishState == 0) {
			fillNext(false);
			if (updatePosition()) {
				changed = true;
				if (!isOffRoute() && currentSeg.kind == 4) {
					// Reaching kind 4 within 100 (or 100 plus a radius up to 100) starts finish
					// tracking.
					int limit = finishRadius > 100 ? 100 : 100 + finishRadius;
					if (distance < limit) {
						finishState = 108;
						updateRouteState();
					}
				}
			}
		} else {
			changed = updateRouteState();
		}
		if (oldIndex != currentIndex) {
			turnLevel = -1;
			speedCap = -1;
			turnExcess = -1;
		}
		int flags = 0;
		navStatus = computeNavStatus();
		if (oldNavStatus != navStatus) {
			flags = 2;
		}
		if (checkWarning() || isOnTurn()) {
			flags |= 0x40;
			changed = true;
			warningTime = AppUtil.currentTimeMillisInt();
		}
		if (changed) {
			invalidateDistance();
			turnMode = computeMode();
			updateAlternate();
			flags |= 8;
			if (oldIndex != currentIndex) {
				flags |= 7;
			} else if (oldMode != turnMode) {
				flags |= 1;
			}
		}
		updated = true;
		return flags;
	}

	/**
	 * Loads a new fix; tolerance, speed offsets and heading must be set before update because
	 * advance and the classifiers read them.
	 */
	protected final int start(int x, int y, int newHeading, int newSpeed, boolean resumed,
			boolean playing, boolean usable, int sinceUnusableFix, int sinceWeakFix) {
		recentlyResumed = resumed;
		audioPlaying = playing;
		fixUsable = usable;
		setSpeedTolerance(sinceUnusableFix, sinceWeakFix);
		origin.x = x;
		origin.y = y;
		setSpeed(newSpeed);
		updateHeading(newHeading);
		int flags = update();
		started = true;
		return flags;
	}

	/**
	 * Chooses an alternate-text item: the previous item on a watched exit, else the first item
	 * within 4000 ahead with alternate or extra text that comes before one with main text, else
	 * the current item when it has text outside mode 210.
	 */
	private void updateAlternate() {
		NavItem segment = null;
		boolean ahead = false;
		boolean active = false;
		if (currentIndex >= 0) {
			if (checkHighwayExit()) {
				segment = prevSeg;
				ahead = true;
				active = true;
			} else if (!currentSeg.hasText) {
				int i = 0;
				for (int j = currentIndex - segBase; j < segCount; j++) {
					i += j == currentIndex - segBase ? distance : segments[j].distance;
					if (i > 4000 || segments[j].hasText) {
						break;
					}
					if (segments[j].hasAltText || segments[j].hasExtraText) {
						segment = segments[j];
						break;
					}
				}

				if (segment != null) {
					active = true;
					if (segment != currentSeg) {
						ahead = true;
					}
				}
			} else if (turnMode != 210) {
				segment = currentSeg;
				active = true;
			}
		}
		targetSeg = segment;
		targetAhead = ahead;
		targetActive = active;
	}

	/**
	 * Uses the last entry whose start is not after segIndex, e.g. starts {0, 100, 250} and point
	 * 180 → entry 1; values above 250 show as 0.
	 */
	private void updateSpeedLimit() {
		if (limitValues.length == 0) {
			speedLimit = 0;
			return;
		}
		int i;
		for (i = 0; i < limitStarts.length - 1 && segIndex >= limitStarts[i + 1]; i++) {
		}
		speedLimit = limitValues[i] > 250 ? 0 : limitValues[i];
	}

	/**
	 * Caps speed at 200000, and at 70000 for 10 s after a notice, then derives lead offsets
	 * proportional to it, e.g. k = 3 at 36000 → offsetA 30.
	 */
	private void setSpeed(int j) {
		if (j > 200000) {
			j = 200000;
		}
		if (j > 70000 && warningTime != 0
				&& AppUtil.currentTimeMillisInt() - warningTime < 10000) {
			j = 70000;
		}
		speed = j;

		int i = Storage.legacyValue > 0 ? Storage.legacyValue : 3;
		int k;
		if (Storage.legacyIndex > 0) {
			k = Storage.legacyIndex;
		} else {
			switch (DeviceInfo.deviceModel) {
				case 151:
				case 156:
				case 157:
					k = 5;
					break;

				case 181:
					k = 4;
					break;

				case 315:
					k = 5;
					break;

				default:
					k = DeviceInfo.isSonyEricsson ? 5 : 3;
					break;
			}
		}
		offsetB = 0 * j / 3600;
		offsetC = i * j / 3600;
		offsetA = k * j / 3600;
		speedOffset = 5;
	}

	/**
	 * Finds the zone whose point range holds segIndex and unpacks its value into 11, 8, 3 and 2
	 * bit fields only when the zone changes; turnDist is the distance to the point in the first
	 * field, or -1 once passed.
	 */
	private void updateZone() {
		int i;
		for (i = 0; i < zoneCount * 2 && (segIndex < zoneRanges[i] || segIndex > zoneRanges[i + 1]); i += 2) {
		}
		if ((i /= 2) >= zoneCount) {
			activeZone = -1;
			return;
		}
		if (i != activeZone) {
			activeZone = i;
			int j = zoneData[i];
			scratch[0] = j & 0x7ff;
			scratch[1] = j >> 11 & 0xff;
			scratch[2] = j >> 19 & 0x7;
			scratch[3] = j >> 22 & 0x3;
			scratch[4] = 0;
		}
		turnDist = segIndex >= scratch[0] ? -1 : remainingCost(scratch[0]);
	}

	/**
	 * Finds the side entry whose window holds the covered distance, widened by 1000 each side when
	 * the fix is unusable. The first hit latches noticeState with its index, which is released
	 * only when nothing matches and the fix is usable. Returns true only on the latching update.
	 */
	private boolean checkWarning() {
		int found = 0;
		boolean triggered = false;
		if (currentSeg != null && currentSeg.sideCount != 0) {
			int covered = currentSeg.distance - distance;
			int idx;
			for (idx = 0; idx < currentSeg.sideCount
					&& (found = covered > currentSeg.levels[idx]
							&& covered < currentSeg.levels[idx] + currentSeg.weights[idx] ? 1 : 0) == 0; idx++) {
			}
			if (found == 0 && !fixUsable) {
				for (idx = 0; idx < currentSeg.sideCount
						&& (found = covered > currentSeg.levels[idx] - 1000
								&& covered < currentSeg.levels[idx] + currentSeg.weights[idx] + 1000
										? 1 : 0) == 0; idx++) {
				}
			}
			if (noticeState == 0 && found != 0) {
				noticeState++;
				noticeIndex = idx;
				triggered = true;
			}
			if (found == 0 && noticeState == 1 && fixUsable) {
				noticeState = 0;
			}
			return triggered;
		} else {
			noticeState = 0;
			return false;
		}
	}

	/**
	 * Offsets relative to the start item: nextDist from the item progress and lastOffset from the
	 * remaining route, the latter rounded by clampSpeed.
	 */
	private void updateOffsets() {
		nextDist = (baseOffset + progress) - nextCost;
		lastOffset = (startDist + offsetDist) - lastDist;
		lastOffset = clampSpeed(lastOffset, -1);
	}

	/**
	 * Accepts only blobs of at least 135 bytes with the expected 8-byte signature and two version
	 * bytes; formatOk goes false only on a version mismatch, so callers can tell a wrong version
	 * from a non-route blob.
	 */
	public final boolean parseHeader(byte header[]) {
		formatOk = true;
		if (header == null) {
			return false;
		}
		if (header.length < 135) {
			return false;
		}
		if (header[0] != 71 || header[1] != 69 || header[2] != 79 || header[3] != 86 || header[4] != 82
				|| header[5] != 79 || header[6] != 85 || header[7] != 84) {
			return false;
		}
		if (header[8] != 31 || header[9] != 1) {
			formatOk = false;
			return false;
		} else {
			headerSize = HttpTransfer.readUnsignedShort(header, 0x26);
			trailEnd = HttpTransfer.readUnsignedShort(header, 0x28);
			itemsOffset = HttpTransfer.readUnsignedShort(header, 0x5f);
			pointsOffset = HttpTransfer.readUnsignedShort(header, 0x61);
			itemsEnd = HttpTransfer.readUnsignedShort(header, 0x63);
			return true;
		}
	}
}
