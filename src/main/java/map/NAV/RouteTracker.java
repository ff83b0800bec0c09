/*
 * Parses a binary route blob and tracks a moving position along the route it describes. load
 * validates the header, then reads a section-type lookup table, the segment records with their
 * optional fields, and the delta-encoded point list; a blob that arrives in two sections can be
 * finished by a later load call with the same array. update takes each position fix, sets speed
 * and tick state, then calls advance. advance slides a window of converted points (screenX,
 * screenY, per-edge lengths in cumTimes, headings), matches the position to the nearest window
 * edge, and derives distances, ETA, arrival mode and packed status codes. The window fields, the
 * segments array and the static scratchPoint are shared by every step, so load must succeed before
 * update, drawRoute or positionAt give useful results.
 */
package map.NAV;

import game.DrawUtil;
import game.GameUtils;
import game.PlatformInfo;
import game.RecordStorage;
import game.IO.ServerRequest;
import game.KRT.MapController;

import javax.microedition.lcdui.Graphics;

import math.GeoMath;
import math.LongPoint;
import math.PlanetPosition;

/**
 * Only load is synchronized; the other methods read and write the same fields without locking.
 */
public final class RouteTracker
{
   /**
    * Set only in the constructor; while true, adjustBuffer and ensureWindow size the window to the
    * whole route instead of sliding it.
    */
   private boolean firstFrame;
   /**
    * Packed code from computeMode; statusCode recomputes it when it is -1, and reset sets 500, the
    * value computeMode returns when no threshold applies.
    */
   public int status;
   public int speedLimit;
   public boolean hasNewData;
   public boolean fullRefresh;
   /**
    * Conversion helper shared by all instances, used by readHeader and refreshBuffer to turn raw
    * coordinates into window coordinates.
    */
   public static PlanetPosition scratchPoint = new PlanetPosition();
   /**
    * Byte width of one delta pair in the point list; readPositions accepts only 2, 4 or 8.
    */
   public int entryWidth;
   /**
    * Route length from the node after the matched edge to the first node of the next segment, from
    * timeBetween.
    */
   public long distanceAfterNode;
   private boolean fastMode;
   public int tick;
   /**
    * timeToEnd plus offset after roundCost; -1 while arriving or after more data for the same blob
    * arrives.
    */
   public long eta;
   /**
    * 10 to 150 from updateDelayOffset; updateMatch adds it to the match radius and, above 40,
    * penalises candidate edges ahead of the current one.
    */
   private int delayOffset;
   /**
    * Index into segments of the matched segment, or -1 when there is no match.
    */
   public int currentIndex;
   public NavItem currentSegment;
   public int segmentScore;
   public LongPoint target;
   /**
    * Absolute point index where the matched edge starts, or -1; the edge runs to point
    * nearestIndex + 1.
    */
   public int nearestIndex;
   public LongPoint matchPoint;
   /**
    * Distance from matchPoint to target, divided by 10 so it matches segment distance units.
    */
   public long offset;
   public LongPoint position;
   public LongPoint scaledPos;
   public LongPoint rawPosition;
   public int currentType;
   /**
    * distanceAfterNode plus offset, so it holds the distance still to go before the next segment
    * starts.
    */
   public long travelled;
   /**
    * travelled minus travelOffset after roundCost, with hysteresis kept only while the segment
    * stays the same.
    */
   public long remainingDist;
   /**
    * Static, so it counts successful loads of new arrays across all instances.
    */
   public static int instanceCount;
   /**
    * Speed from update; updateMatch compares it with 5000, 10000, 40000 and 80000 to pick match
    * tolerances.
    */
   public int speedMeasure;
   public int segmentTime;
   public long timeToEnd;
   public int nextRank;
   public int segmentRank;
   public byte[] data;
   public int dataLength;
   /**
    * Absolute tick change since the previous update, or 0 when the previous run is older than 5 s;
    * above 2000 it starts off-route handling.
    */
   public int tickDelta;
   public int lastFlag;
   /**
    * Result of evaluateMode; 210 and 108 make isRouting true.
    */
   public int lastMode;
   /**
    * Highest level modeFor may report for this segment; advance resets it to -1 when the segment
    * changes, so the level can only fall within a segment.
    */
   public int limit;
   public int checkpointA;
   public int totalLength;
   /**
    * Speed-scaled distances from setSpeed: offsetBack is subtracted in statusCode and computeMode,
    * offsetAhead in modeFor.
    */
   private int offsetBack;
   private int offsetAhead;
   /**
    * Header value; updateArrival subtracts it from the distance to the end, capped at 50 when it
    * exceeds 100.
    */
   private int threshold;
   public int flags;
   public long arrivalDistance;
   public boolean isLoop;
   public long minArrivalDistance;
   /**
    * 0 while following the route; 108 starts arrival, updateArrival moves it to 208, and 308 marks
    * arrival.
    */
   public int mode;
   public int travelOffset;
   /**
    * segmentCount + 1 entries; the last is a sentinel whose offsetY is pointLimit, so segments[i +
    * 1] exists for every real segment.
    */
   public NavItem[] segments;
   /**
    * Set by update; afterwards refresh re-runs advance with the last fix instead of seeding from
    * the route start.
    */
   public boolean rebuildPending;
   private boolean cacheValid;
   private boolean timeValid;
   /**
    * Set by updateEta when the ETA rose more than 100 above its lowest value; updatePosition then
    * drops the match.
    */
   private boolean stopped;
   public int prevTick;
   public long lastLong;
   public int lastIndex;
   /**
    * Window arrays indexed from bufFirst: screenX and screenY have bufferSize + 1 points, headings
    * has one entry per edge.
    */
   public int[] headings;
   public int[] screenX;
   public int[] screenY;
   /**
    * All pointLimit + 1 raw points by absolute index; the last is always routeEnd.
    */
   public int[] rawX;
   public int[] rawY;
   /**
    * Per-edge lengths in the window, ten times the unit of segment distance; timeBetween,
    * positionAt and computeHeading read it.
    */
   private long[] cumTimes;
   private int cachedAngle;
   public boolean hasSpecial;
   public int segmentCount;
   /**
    * Number of segment records read so far; below segmentCount until the second section arrives.
    */
   public int loadedCount;
   public int bufferSize;
   /**
    * Number of window edges already converted by refreshBuffer.
    */
   public int filledCount;
   /**
    * Points usable now: pointLimit once the whole blob is present, else pointLimit minus trimBack.
    */
   public int pointCount;
   public int pointLimit;
   public LongPoint projectedPos;
   /**
    * cooldownEnd holds a cost bound and cooldownDist a time deadline; updateMatch uses them to
    * keep an old match briefly after it is lost.
    */
   public long cooldownEnd;
   public long cooldownDist;
   public boolean cooldown;
   public long lastDistance;
   public long extraDelay;
   public long delayUntil;
   /**
    * Byte cursor into data; each reader advances it, so the read order in load must not change.
    */
   private int readOffset;
   /**
    * bufStart is the window start requested; bufFirst is the absolute index of window element 0
    * for the data already converted.
    */
   public int bufStart;
   public int bufFirst;
   public int lastTickValue;
   /**
    * True when the previous run was under 5 s ago and the position has moved since.
    */
   public boolean recentlyStarted;
   public LongPoint previousPosition = new LongPoint();
   public int lastRunTime;
   public int limitLow;
   public int limitHigh;
   public int cutoffA;
   public int cutoffB;
   /**
    * Counts of trailing segment records (trimFront) and trailing point deltas (trimBack) that sit
    * in the second section of the blob.
    */
   public int trimFront;
   public int trimBack;
   public int sectionOffset;
   public int sectionEnd;
   /**
    * From readLookup: ascending start points and the section type for each; updatePosition picks
    * the entry covering nearestIndex.
    */
   public int[] segmentStarts;
   public int[] segmentTypes;
   private int extraCost;
   /**
    * routeEnd converted like window points and divided by 10, comparable with scaledPos; routeEnd
    * stays in raw units.
    */
   public LongPoint routeEndUnits;
   public LongPoint routeEnd;
   private long cachedTime;
   public int startZ;
   /**
    * Scratch points reused by updateMatch and refreshBuffer to avoid allocating per edge.
    */
   private LongPoint segStart;
   private LongPoint segEnd;
   private LongPoint segResult;
   public int checkpointB;
   public int checkpointC;
   /**
    * Off-route state from updateTick: the segment at the jump, a countdown to clearing, and a
    * short rejoin period.
    */
   public boolean offRoute;
   public int offRouteSegment;
   public int rejoinCountdown;
   public boolean justRejoined;
   public int offRouteCount;
   public boolean updated;
   public boolean active;
   /**
    * Cleared only when the signature matches but the two version bytes do not.
    */
   public boolean headerOk;

   /**
    * Allocates every LongPoint once; later code writes their fields in place.
    */
   public RouteTracker()
   {
      this.matchPoint = new LongPoint();
      this.target = new LongPoint();
      this.rawPosition = new LongPoint();
      this.scaledPos = new LongPoint();
      this.position = new LongPoint();
      this.routeEnd = new LongPoint();
      this.routeEndUnits = new LongPoint();
      this.projectedPos = new LongPoint();
      this.segStart = new LongPoint();
      this.segEnd = new LongPoint();
      this.segResult = new LongPoint();
      this.firstFrame = true;
   }

   /**
    * Sums edge lengths between absolute point indices from and to, using measured window edges
    * near the ends and whole segment distances between them. Example: segments start at 0, 5 and
    * 9, from = 3, to = 9, filledCount 9: startSeg is 0, endSeg is 2, edges 3 and 4 come from
    * cumTimes, segment 1 adds 10 times its distance, and the sum is divided by 10.
    */
   private long timeBetween(int from,int to)
   {
      long total = 0;
      // Empty or reversed ranges give 0.
      if (from >= to) return 0;
      int startSeg = 0;
      while (startSeg + 1 < loadedCount && segments[startSeg + 1].offsetY <= from) startSeg++;
      int endSeg = startSeg;
      while (endSeg < loadedCount && segments[endSeg].offsetY < to) endSeg++;
      // If the range runs past the records read so far, its length is unknown and 0 is returned.
      if (endSeg >= loadedCount && loadedCount != segmentCount) return 0;
      int nodeAfter = segments[startSeg + 1].offsetY;
      // When the next segment start lies beyond the converted edges, the converted part before
      // from is taken off the segment's whole length instead.
      if (nodeAfter > filledCount)
      {
         int partial = 0;
         for (int zIdx = segments[startSeg].offsetY; zIdx < from; zIdx++) partial += cumTimes[zIdx];
         total += 10 * segments[startSeg].distance - partial;
      }
      else
         for (int zIdx = from; zIdx < nodeAfter; zIdx++) total += cumTimes[zIdx];
      // Segment distances are scaled by 10 to match cumTimes units before the final division.
      for (int idx = startSeg + 1; idx < endSeg; idx++) total += 10 * segments[idx].distance;
      if (to <= filledCount)
         for (int zIdx = segments[endSeg].offsetY; zIdx < to; zIdx++) total += cumTimes[zIdx];
      return total / 10;
   }

   public final void deactivate()
   {
      this.active = false;
   }

   /**
    * Forces computeHeading and computeTime to recompute on their next call.
    */
   private void clearCaches()
   {
      this.timeValid = false;
      this.cacheValid = false;
   }

   /**
    * Fills rawX and rawY from the point list and then sets each segment's end coordinates; returns
    * false for an unknown entryWidth. A partial call reads only the trailing trimBack deltas,
    * continuing from the last point of the first section.
    */
   private boolean readPositions(boolean partial)
   {
      // A route with no points has nothing to read and succeeds.
      if (this.pointLimit == 0) return true;
      int startIdx;
      int endIndex;
      if (partial)
      {
         startIdx = this.pointLimit - this.trimBack;
         endIndex = this.pointLimit;
      }
      else
      {
         // The first point is stored as two absolute ints; every later point is a delta from the
         // one before.
         this.rawX = new int[this.pointLimit + 1];
         this.rawY = new int[this.pointLimit + 1];
         this.rawX[0] = ServerRequest.readInt(this.data, this.readOffset + 0);
         this.rawY[0] = ServerRequest.readInt(this.data, this.readOffset + 4);
         this.readOffset += 8;
         startIdx = 1;
         endIndex = this.pointLimit - this.trimBack;
         // The last slot is filled from the header's route end rather than from the point list.
         this.rawX[this.pointLimit] = (int)this.routeEnd.x;
         this.rawY[this.pointLimit] = (int)this.routeEnd.y;
      }
      for (int idx = startIdx; idx < endIndex; idx++)
      {
         int deltaX;
         int deltaY;
         switch (this.entryWidth)
         {
            case 2:
               deltaX = ServerRequest.readByte(this.data,this.readOffset + 0);
               deltaY = ServerRequest.readByte(this.data,this.readOffset + 1);
               break;
            case 4:
               deltaX = ServerRequest.readShort(this.data,this.readOffset + 0);
               deltaY = ServerRequest.readShort(this.data,this.readOffset + 2);
               break;
            case 8:
               deltaX = ServerRequest.readInt(this.data,this.readOffset + 0);
               deltaY = ServerRequest.readInt(this.data,this.readOffset + 4);
               break;
            default:
               return false;
         }
         this.rawX[idx] = this.rawX[idx - 1] + deltaX;
         this.rawY[idx] = this.rawY[idx - 1] + deltaY;
         this.readOffset += this.entryWidth;
      }
      // Each segment ends where the next starts; the last real segment ends at routeEnd.
      for (int idx = 0; idx < this.segmentCount; idx++)
      {
         if (idx + 1 < this.segmentCount)
         {
            int nextZ0 = this.segments[idx + 1].offsetY;
            this.segments[idx].endX = this.rawX[nextZ0];
            this.segments[idx].endY = this.rawY[nextZ0];
         }
         else
         {
            this.segments[idx].endX = (int)this.routeEnd.x;
            this.segments[idx].endY = (int)this.routeEnd.y;
         }
      }
      return true;
   }

   /**
    * Reads segment records in order; a full call allocates the array and reads the first
    * segmentCount - trimFront records, a partial call reads the remaining trimFront records.
    * Returns false when a record's first point index is outside 0 to pointLimit.
    */
   private boolean readSegments(boolean partial)
   {
      int startIdx;
      int endIdx;
      if (!partial)
      {
         this.segments = new NavItem[this.segmentCount + 1];
         for (int idx = 0; idx < this.segmentCount + 1; idx++) this.segments[idx] = new NavItem();
         startIdx = 0;
         endIdx = this.segmentCount - this.trimFront;
      }
      else
      {
         startIdx = this.segmentCount - this.trimFront;
         endIdx = this.segmentCount;
      }
      for (int idx = startIdx; idx < endIdx; idx++)
      {
         // Fixed 20-byte part: two one-byte codes, a 4-byte bit mask (nodeCount), two one-byte
         // counts, a 2-byte rank, a 4-byte length in tenths, a 2-byte radius and the 4-byte first
         // point index.
         this.segments[idx].kind = ServerRequest.readUnsignedByte(this.data,this.readOffset + 0);
         this.segments[idx].symbolType = ServerRequest.readUnsignedByte(this.data,this.readOffset + 1);
         this.segments[idx].nodeCount = ServerRequest.readInt(this.data,this.readOffset + 2);
         this.segments[idx].laneCount = ServerRequest.readUnsignedByte(this.data,this.readOffset + 6);
         this.segments[idx].laneIndex = ServerRequest.readUnsignedByte(this.data,this.readOffset + 7);
         this.segments[idx].rank = ServerRequest.readUnsignedShort(this.data,this.readOffset + 8);
         this.segments[idx].durationTenths = ServerRequest.readInt(this.data,this.readOffset + 10);
         this.segments[idx].radius = ServerRequest.readUnsignedShort(this.data,this.readOffset + 14);
         this.segments[idx].offsetY = ServerRequest.readInt(this.data,this.readOffset + 16);
         this.segments[idx].distance = this.segments[idx].durationTenths / 10;
         this.segments[idx].isEnabled = false;
         this.segments[idx].flags = this.segments[idx].kind;
         // Records shorter than 500 tenths get kind 23 mapped to 16 and kind 31 to 24 in flags;
         // kind itself keeps the value read.
         if (this.segments[idx].durationTenths < 500)
            if (this.segments[idx].flags == 23) this.segments[idx].flags = 16; else if (this.segments[idx].kind == 31) this.segments[idx].flags = 24;
         if (this.segments[idx].offsetY < 0 || this.segments[idx].offsetY > this.pointLimit) return false;
         this.readOffset += 20;
         // Bits of nodeCount give boolean attributes; other bits select optional blocks that
         // follow in a fixed order.
         this.segments[idx].isHidden = (this.segments[idx].nodeCount & 256) != 0;
         this.segments[idx].isVisible = (this.segments[idx].nodeCount & 512) != 0;
         this.segments[idx].isReversed = (this.segments[idx].nodeCount & 131072) != 0;
         this.segments[idx].isExpanded = (this.segments[idx].nodeCount & 262144) != 0;
         this.segments[idx].isFerry = (this.segments[idx].nodeCount & 4096) != 0;
         this.segments[idx].isSeasonal = (this.segments[idx].nodeCount & 65536) != 0;
         this.segments[idx].isOneWay = (this.segments[idx].nodeCount & 8192) != 0;
         this.segments[idx].isToll = (this.segments[idx].nodeCount & 524288) != 0;
         int len3;
         // Bit 1: nine bytes, then minZoom three-byte entries of one 2-byte value and one
         // character.
         if ((this.segments[idx].nodeCount & 1) != 0)
         {
            this.segments[idx].iconId = ServerRequest.readUnsignedByte(this.data,this.readOffset + 0);
            this.segments[idx].minZoom = ServerRequest.readUnsignedByte(this.data,this.readOffset + 1);
            this.segments[idx].angle = ServerRequest.readUnsignedShort(this.data,this.readOffset + 2);
            this.segments[idx].weight = ServerRequest.readUnsignedShort(this.data,this.readOffset + 4);
            this.segments[idx].maxZoom = ServerRequest.readUnsignedShort(this.data,this.readOffset + 6);
            this.segments[idx].priority = ServerRequest.readUnsignedByte(this.data,this.readOffset + 8);
            this.segments[idx].isClockwise = (this.segments[idx].priority & 1) != 0;
            this.segments[idx].isHighway = (this.segments[idx].priority & 2) != 0;
            // Priority bit 4 sets isHidden when bit 1 is set and isVisible otherwise.
            if ((this.segments[idx].priority & 4) != 0)
               if (this.segments[idx].isClockwise) this.segments[idx].isHidden = true; else this.segments[idx].isVisible = true;
            this.readOffset += 9;
            this.segments[idx].turnAngles = new int[this.segments[idx].minZoom];
            this.segments[idx].nameChars = new char[this.segments[idx].minZoom];
            for (int k0 = 0; k0 < this.segments[idx].minZoom; k0++)
            {
               this.segments[idx].turnAngles[k0] = ServerRequest.readUnsignedShort(this.data,this.readOffset);
               this.segments[idx].nameChars[k0] = (char)ServerRequest.readUnsignedByte(this.data,this.readOffset + 2);
               this.readOffset += 3;
            }
         }
         // Bits 2 and 4 carry length bytes followed by strings; strings not kept are still stepped
         // over so the cursor stays aligned.
         if ((this.segments[idx].nodeCount & 2) != 0)
         {
            this.segments[idx].isRouteSign = true;
            int len0 = ServerRequest.readUnsignedByte(this.data,this.readOffset + 0);
            int len1 = ServerRequest.readUnsignedByte(this.data,this.readOffset + 1);
            int len2 = ServerRequest.readUnsignedByte(this.data,this.readOffset + 2);
            len3 = ServerRequest.readUnsignedByte(this.data,this.readOffset + 3);
            int len4 = ServerRequest.readUnsignedByte(this.data,this.readOffset + 4);
            this.readOffset += 5;
            ServerRequest.readString(this.data,this.readOffset,len0);
            this.readOffset += len0;
            ServerRequest.readString(this.data,this.readOffset,len1);
            this.readOffset += len1;
            this.readOffset += len2;
            this.segments[idx].exitSuffix = ServerRequest.readString(this.data,this.readOffset,len3);
            this.readOffset += len3;
            this.segments[idx].exitLabel = ServerRequest.readString(this.data,this.readOffset,len4);
            this.readOffset += len4;
         }
         if ((this.segments[idx].nodeCount & 4) != 0)
         {
            this.segments[idx].hasExit = true;
            int len0 = ServerRequest.readUnsignedByte(this.data,this.readOffset + 0);
            int len1 = ServerRequest.readUnsignedByte(this.data,this.readOffset + 1);
            int len2 = ServerRequest.readUnsignedByte(this.data,this.readOffset + 2);
            len3 = ServerRequest.readUnsignedByte(this.data,this.readOffset + 3);
            int len4 = ServerRequest.readUnsignedByte(this.data,this.readOffset + 4);
            int len5 = ServerRequest.readUnsignedByte(this.data,this.readOffset + 5);
            int len6 = ServerRequest.readUnsignedByte(this.data,this.readOffset + 6);
            this.readOffset += 7;
            ServerRequest.readString(this.data,this.readOffset,len0);
            this.readOffset += len0;
            this.segments[idx].exitRef = ServerRequest.readString(this.data,this.readOffset,len1);
            this.readOffset += len1;
            ServerRequest.readString(this.data,this.readOffset,len2);
            this.readOffset += len2;
            this.readOffset += len3;
            ServerRequest.readString(this.data,this.readOffset,len4);
            this.readOffset += len4;
            this.segments[idx].primaryName = ServerRequest.readString(this.data,this.readOffset,len5);
            this.readOffset += len5;
            this.segments[idx].routeCode = ServerRequest.readString(this.data,this.readOffset,len6);
            this.readOffset += len6;
         }
         // Bit 16384: four one-byte counts and two length-prefixed strings.
         if ((this.segments[idx].nodeCount & 16384) != 0)
         {
            this.segments[idx].hasRoadName = true;
            this.segments[idx].isLocked = (this.segments[idx].nodeCount & 1048576) != 0;
            this.segments[idx].signalCount = ServerRequest.readUnsignedByte(this.data,this.readOffset + 0);
            this.segments[idx].sequence = ServerRequest.readUnsignedByte(this.data,this.readOffset + 1);
            this.segments[idx].sectionCount = ServerRequest.readUnsignedByte(this.data,this.readOffset + 2);
            this.segments[idx].crossCount = ServerRequest.readUnsignedByte(this.data,this.readOffset + 3);
            int len0 = ServerRequest.readUnsignedByte(this.data,this.readOffset + 4);
            int len1 = ServerRequest.readUnsignedByte(this.data,this.readOffset + 5);
            this.readOffset += 6;
            this.segments[idx].roadSuffix = ServerRequest.readString(this.data,this.readOffset,len0);
            this.readOffset += len0;
            this.segments[idx].roadName = ServerRequest.readString(this.data,this.readOffset,len1);
            this.readOffset += len1;
         }
         if ((this.segments[idx].nodeCount & 16) != 0)
         {
            this.segments[idx].offsetX = ServerRequest.readUnsignedShort(this.data,this.readOffset);
            this.readOffset += 2;
         }
         // Bit 32: a count byte, then that many 19-byte entries each followed by a string.
         if ((this.segments[idx].nodeCount & 32) != 0)
         {
            this.segments[idx].extra = ServerRequest.readUnsignedByte(this.data,this.readOffset + 0);
            this.readOffset += 1;
            this.segments[idx].altNames = new String[this.segments[idx].extra];
            this.segments[idx].laneTypes = new int[this.segments[idx].extra];
            this.segments[idx].mapIds = new int[this.segments[idx].extra];
            this.segments[idx].laneWidths = new int[this.segments[idx].extra];
            this.segments[idx].mapXs = new int[this.segments[idx].extra];
            this.segments[idx].mapYs = new int[this.segments[idx].extra];
            for (int k0 = 0; k0 < this.segments[idx].extra; k0++)
            {
               this.segments[idx].laneTypes[k0] = ServerRequest.readInt(this.data,this.readOffset + 0);
               this.segments[idx].mapIds[k0] = ServerRequest.readUnsignedShort(this.data,this.readOffset + 4);
               this.segments[idx].laneWidths[k0] = ServerRequest.readInt(this.data,this.readOffset + 6);
               this.segments[idx].mapXs[k0] = ServerRequest.readInt(this.data,this.readOffset + 10);
               this.segments[idx].mapYs[k0] = ServerRequest.readInt(this.data,this.readOffset + 14);
               int len0 = ServerRequest.readUnsignedByte(this.data,this.readOffset + 18);
               this.readOffset += 19;
               this.segments[idx].altNames[k0] = ServerRequest.readString(this.data,this.readOffset,len0);
               this.readOffset += len0;
            }
         }
         // Bit 2097152 marks eight bytes that are skipped.
         if ((this.segments[idx].nodeCount & 2097152) != 0) this.readOffset += 8;
         if ((this.segments[idx].nodeCount & 32768) != 0)
         {
            int len = ServerRequest.readUnsignedByte(this.data,this.readOffset);
            this.readOffset += 1;
            this.segments[idx].note = ServerRequest.readString(this.data,this.readOffset,len);
            this.readOffset += len;
         }
      }
      // The sentinel gives the last real segment an end index for loops that read segments[idx +
      // 1].
      this.segments[this.segmentCount].offsetY = this.pointLimit;
      return true;
   }

   /**
    * Reads fixed-offset header fields and checks the counts against each other; the cursor is then
    * set to 135, the header length that checkHeader requires as a minimum.
    */
   private boolean readHeader()
   {
      this.flags = ServerRequest.readUnsignedByte(this.data,10);
      this.entryWidth = ServerRequest.readUnsignedByte(this.data,15);
      this.checkpointA = ServerRequest.readInt(this.data,16);
      this.checkpointB = ServerRequest.readInt(this.data,24);
      this.checkpointC = ServerRequest.readInt(this.data,28);
      this.segmentCount = ServerRequest.readUnsignedShort(this.data,32);
      this.pointLimit = ServerRequest.readInt(this.data,34);
      this.sectionOffset = ServerRequest.readUnsignedShort(this.data,38);
      this.sectionEnd = ServerRequest.readUnsignedShort(this.data,40);
      this.trimFront = ServerRequest.readUnsignedShort(this.data,42);
      this.trimBack = ServerRequest.readInt(this.data,44);
      this.extraCost = ServerRequest.readUnsignedShort(this.data,48);
      this.threshold = ServerRequest.readUnsignedShort(this.data,50);
      this.routeEnd.x = ServerRequest.readInt(this.data,52);
      this.routeEnd.y = ServerRequest.readInt(this.data,56);
      this.cutoffA = ServerRequest.readInt(this.data,60);
      this.cutoffB = ServerRequest.readInt(this.data,64);
      this.limitLow = ServerRequest.readInt(this.data,68);
      this.limitHigh = ServerRequest.readInt(this.data,72);
      // pointLimit may not exceed the array length, which also bounds the rawX allocation.
      if (this.pointLimit < 0 || this.pointLimit > this.data.length) return false;
      // trimBack must leave at least one point in the first section when there are points, since
      // the first point is read absolutely and partial reads continue from index pointLimit -
      // trimBack - 1.
      if (this.trimBack < 0 || this.trimBack > this.pointLimit || (this.pointLimit > 0 && this.trimBack == this.pointLimit)) return false;
      if (this.trimFront > this.segmentCount) return false;
      this.isLoop = (this.flags & 2) != 0;
      this.hasSpecial = (this.flags & 4) != 0;
      // routeEndUnits gets the same conversion as window points, divided by 10, so
      // GeoMath.distance can compare it with scaledPos.
      RouteTracker.scratchPoint.setCoords((int)this.routeEnd.x, (int)this.routeEnd.y);
      this.routeEndUnits.x = RouteTracker.scratchPoint.getDegreesA() / 10;
      this.routeEndUnits.y = RouteTracker.scratchPoint.getDegreesB() / 10;
      this.readOffset = 135;
      return true;
   }

   /**
    * Reads a count of type bytes, a count of packed entries, the type bytes, then 3-byte packed
    * entries; returns false when an entry's type index is beyond the table.
    */
   private boolean readLookup()
   {
      int countA = ServerRequest.readUnsignedByte(this.data,this.readOffset + 0);
      int countB = ServerRequest.readUnsignedShort(this.data,this.readOffset + 1);
      this.readOffset += 3;
      int[] table = new int[countA];
      this.segmentStarts = new int[countB];
      this.segmentTypes = new int[countB];
      for (int idx = 0; idx < countA; idx++) table[idx] = ServerRequest.readUnsignedByte(this.data,this.readOffset++);
      for (int idx = 0; idx < countB; idx++)
      {
         int packed = ServerRequest.readUInt24(this.data,this.readOffset);
         this.readOffset += 3;
         // Example: packed 0x400010 gives type index 2 and start point 16.
         if (((packed >> 21) & 255) >= countA) return false;
         // top bits index the type table, low 21 bits hold the start point
         this.segmentTypes[idx] = table[(packed >> 21) & 255];
         this.segmentStarts[idx] = packed & 2097151;
      }
      return true;
   }

   /**
    * Draws the route as thick black lines plus a red dot at the last point; returns false when
    * inactive or with fewer than two points.
    */
   public final boolean drawRoute(Graphics graphics, MapController map)
   {
      int spare0 = 0;
      int spare1 = 0;
      int prevSrcX = 0;
      int prevSrcY = 0;
      int spare2 = 0;
      int spare3 = 0;
      int prevScreenX = 0;
      int prevScreenY = 0;
      int spare4 = 0;
      int spare5 = 0;
      if (!(this.active && this.pointCount >= 2))
         return false;
      graphics.setColor(0);
      int[] xs;
      int[] ys;
      // In the map's special mode raw coordinates are drawn; otherwise the window is first widened
      // to the whole route and converted points are drawn.
      if (map.isSpecial())
      {
         xs = this.rawX;
         ys = this.rawY;
      }
      else
      {
         this.syncBuffer();
         xs = this.screenX;
         ys = this.screenY;
      }
      int[] srcY = ys;
      int screenXv;
      int screenYv;
      // Runs to pointCount inclusive so the final point is drawn too.
      for (int idx = 0; idx < this.pointCount + 1; idx++)
      {
         int srcX = xs[idx];
         int srcYv = srcY[idx];
         screenXv = map.toMapX(srcX);
         screenYv = map.toMapY(srcYv);
         // An edge is drawn only when the map reports it in view.
         if (idx > 0 && map.isInView(srcX,srcYv,prevSrcX,prevSrcY))
            DrawUtil.drawThickLine(graphics,4,screenXv,screenYv,prevScreenX,prevScreenY);
         prevSrcX = srcX;
         prevSrcY = srcYv;
         prevScreenX = screenXv;
         prevScreenY = screenYv;
      }
      int lastX = prevScreenX;
      int lastY = prevScreenY;
      graphics.setColor(16711680);
      graphics.fillArc(lastX - 4,lastY - 4,8,8,0,360);
      return true;
   }

   /**
    * Finds the window edge nearest the position and decides whether to move the match there;
    * returns true when the match or its distance changed, or while a lost match is held during
    * cooldown.
    */
   private boolean updateMatch()
   {
      if (this.active && this.pointCount >= 2)
      {
         long travelledNow;
         long remaining;
         if (this.currentSegment != null)
         {
            travelledNow = this.travelled;
            remaining = this.currentSegment.distance - this.travelled;
         }
         else
         {
            travelledNow = -1L;
            remaining = -1L;
         }
         // farFlag is 1 within 100 of either end of the current segment or with no segment;
         // veryFarFlag is 1 only when both distances exceed 200.
         int farFlag = (travelledNow >= 100L && remaining >= 100L) ? 0 : 1;
         int veryFarFlag = (travelledNow > 200L && remaining > 200L) ? 1 : 0;
         int bestIdx = -1;
         int bestNode = -1;
         long bestCost = 0L;
         long bestX = 0L;
         long bestY = 0L;
         int nearIdx = -1;
         int nearNode = -1;
         long nearCost = 0L;
         long nearX = 0L;
         long nearY = 0L;
         int segCursor = 0;
         int dx = (int)(this.position.x - this.previousPosition.x);
         int dy = (int)(this.position.y - this.previousPosition.y);
         GeoMath.angleOf(dy,dx);
         // When slow, matched and on route, a move under 100 units (squared length over 100 below
         // 100) with a tick change under 4500 skips the search and leaves previousPosition
         // unchanged.
         if (this.speedMeasure < 10000 && this.nearestIndex >= 0 && !this.offRoute)
         {
            int tickDiff = this.tick - this.lastTickValue;
            long moved;
            if ((moved = (dx * dx + dy * dy) / 100L) < 100L && tickDiff > -4500 && tickDiff < 4500)
               return false;
         }
         this.previousPosition.x = this.position.x;
         this.previousPosition.y = this.position.y;
         this.lastTickValue = this.tick;
         this.lastRunTime = GameUtils.currentTimeMillis();
         // Advances segCursor over points before the window so it names the segment holding the
         // window's first edge.
         for (int idx = 0; idx < this.bufFirst; idx++)
            if (segCursor < this.loadedCount - 1 && this.segments[segCursor + 1].offsetY == idx) segCursor++;
         for (int idx = 0; idx < this.filledCount - 1; idx++)
         {
            int node = idx + this.bufFirst;
            if (segCursor < this.loadedCount - 1 && this.segments[segCursor + 1].offsetY == node) segCursor++;
            this.segEnd.x = this.screenX[idx];
            this.segEnd.y = this.screenY[idx];
            this.segStart.x = this.screenX[idx + 1];
            this.segStart.y = this.screenY[idx + 1];
            // Zero-length edges are skipped, since projecting onto them gives no direction.
            if (this.segStart.x == this.segEnd.x && this.segStart.y == this.segEnd.y) continue;
            GeoMath.projectOntoSegment(this.position,this.segStart,this.segEnd,this.segResult);
            // Cost is squared distance to the projection divided by 100; ties go to the later edge
            // because of the <= test.
            long cost = GeoMath.squaredDistance(this.position,this.segResult) / 100L;
            if (bestNode == -1 || cost <= bestCost)
            {
               bestIdx = segCursor;
               bestNode = node;
               bestCost = cost;
               bestX = this.segResult.x;
               bestY = this.segResult.y;
            }
            // A second candidate is taken only from the matched edge and the two after it, so the
            // match tends to stay near where it was.
            if (this.nearestIndex >= 0 && (node == this.nearestIndex || node == this.nearestIndex + 1 || node == this.nearestIndex + 2))
            {
               if (node != this.nearestIndex)
               {
                  // Edges ahead are favoured by up to 100 just after going off route and penalised
                  // by 100 when delayOffset exceeds 40.
                  if (this.offRoute && travelledNow < 100L) cost = cost < 100L ? 0L : (cost - 100L);
                  if (this.delayOffset > 40) cost += 100L;
               }
               if (nearNode == -1 || cost <= nearCost)
               {
                  nearIdx = segCursor;
                  nearNode = node;
                  nearCost = cost;
                  nearX = this.segResult.x;
                  nearY = this.segResult.y;
               }
            }
         }
         // Match radius: the segment's laneCount plus delayOffset, plus 20 when slow, replaced by
         // jumpRadius when off route away from segment ends, less 20 just after rejoining, plus
         // extraCost on the first segment.
         int limitBase = bestIdx >= 0 ? this.segments[bestIdx].laneCount : 0;
         limitBase += this.delayOffset;
         if (this.speedMeasure < 5000) limitBase += 20;
         if (this.offRoute && farFlag == 0) limitBase = RecordStorage.jumpRadius;
         if (this.justRejoined && limitBase > 20) limitBase -= 20;
         if (bestIdx == 0 && (travelledNow < 0L || travelledNow > 20L)) limitBase += this.extraCost;
         // The nearby candidate wins when inside the radius and less than 30 worse than the global
         // best. Example: radius 50 gives 2500; near cost 2000 against best 1980 passes both
         // tests.
         if (bestNode < 0 || (nearNode >= 0 && nearCost <= limitBase * limitBase && nearCost < bestCost + 30L))
         {
            bestIdx = nearIdx;
            bestNode = nearNode;
            bestCost = nearCost;
            bestX = nearX;
            bestY = nearY;
         }
         // Ferry segments get 150 more radius, affecting only the rejection test below.
         if (bestIdx >= 0 && this.segments[bestIdx].isFerry) limitBase += 150;
         int ax0 = 0;
         int ay0 = 0;
         if (bestNode >= 0)
         {
            ax0 = (int)(this.position.x - bestX);
            ay0 = (int)(this.position.y - bestY);
            GeoMath.angleOf(ay0,ax0);
         }
         // Beyond the radius, a speed- or mode-based bonus may widen it; the first non-zero bonus
         // opens a 10 s window in which the bonus is added, and a candidate still outside is
         // dropped.
         if (bestNode >= 0 && bestCost > limitBase * limitBase)
         {
            long bonus = 0L;
            if (this.fastMode) bonus = 500L;
            else if (veryFarFlag != 0) bonus = 50L;
            else if (this.speedMeasure < 10000) bonus = 5L;
            else if (this.speedMeasure < 40000) bonus = 15L;
            else if (this.speedMeasure < 80000) bonus = 30L;
            if (bonus > 0L && this.extraDelay == 0L) this.delayUntil = GameUtils.currentTimeMillis() + 10000;
            this.extraDelay = bonus;
            if (this.delayUntil > GameUtils.currentTimeMillis()) limitBase = (int)(limitBase + this.extraDelay);
            if (bestCost > limitBase * limitBase)
            {
               bestNode = -1;
               bestIdx = -1;
            }
         }
         else this.extraDelay = 0L;
         // When the match is lost, the old one is kept for 1.5 s unless the gap grows more than
         // 2500 beyond its size at the first loss.
         if (bestNode < 0 && this.nearestIndex >= 0)
         {
            long gap = bestCost - limitBase * limitBase;
            if (!this.cooldown)
            {
               this.cooldownDist = 1500 + GameUtils.currentTimeMillis();
               this.cooldownEnd = 2500L + gap;
               this.cooldown = true;
            }
            if (this.cooldownDist >= GameUtils.currentTimeMillis() && this.cooldownEnd >= gap) return true;
         }
         else this.cooldown = false;
         // A lost match still counts as a change when its distance differs from the last call.
         boolean changed = bestNode != this.nearestIndex;
         if (bestNode < 0 && this.lastDistance != bestCost) changed = true;
         this.lastDistance = bestCost;
         // projectedPos is kept at one tenth of the match point, in scaledPos units.
         this.projectedPos.x = bestX / 10L;
         this.projectedPos.y = bestY / 10L;
         this.currentIndex = bestIdx;
         this.nearestIndex = bestNode;
         this.matchPoint.x = bestX;
         this.matchPoint.y = bestY;
         if (this.nearestIndex >= 0)
         {
            // target is the end point of the matched edge, converted from absolute to window
            // index.
            this.target.x = this.screenX[this.nearestIndex - this.bufFirst + 1];
            this.target.y = this.screenY[this.nearestIndex - this.bufFirst + 1];
            this.lastIndex = this.nearestIndex;
         }
         return changed;
      }
      return false;
   }

   /**
    * Maps a segment kind and distance travelled to a display code: 210 when the maneuver is still
    * far off (level 2), a 3xx variant for some kinds in a middle band (level 1), else the kind.
    * Example: kind 16, distance 2500, elapsed 1500, offsetAhead 100 gives diff 1400, level 2 and
    * 210; with distance 900 and diff 700 it gives level 1 and 316.
    */
   private int modeFor(NavItem seg,int elapsed,boolean apply)
   {
      int best = -1;
      // Subtracting the speed-based lead makes faster travel reach the lower levels sooner.
      int diff = elapsed - this.offsetAhead;
      int dist = seg.distance;
      int kind = seg.kind;
      int level = 0;
      switch (kind)
      {
         case 6:
         case 7:
         case 8:
         case 9:
         {
            // Kinds 6 to 9 measure from offsetX, and kinds 33 to 37 from weight, rather than from
            // the segment start.
            int adjusted = dist - seg.offsetX;
            diff -= seg.offsetX;
            if (adjusted >= 5500 && diff >= 5000)
            {
               level = 2;
               best = diff - 5000;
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
            if (dist >= 2000 && diff >= 1000)
            {
               level = 2;
               best = diff - 1000;
               break;
            }
            if (dist >= 800 && diff >= 600) level = 1;
            break;
         case 17:
         case 20:
         case 25:
         case 28:
            if (dist >= RecordStorage.hitRange && diff >= RecordStorage.hitRadius)
            {
               level = 2;
               best = diff - RecordStorage.hitRadius;
            }
            break;
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         {
            int adjusted2 = diff - seg.weight;
            int span;
            if ((span = dist - seg.weight) >= 2000 && adjusted2 >= 1000)
            {
               level = 2;
               best = adjusted2 - 1000;
            }
            break;
         }
         case 41:
         case 42:
         case 50:
         case 51:
            if (dist >= 4500 && diff >= 4000)
            {
               level = 2;
               best = diff - 4000;
            }
            break;
         case 48:
         case 49:
         case 55:
         case 56:
            if (dist >= RecordStorage.rewardHigh && diff >= 4000)
            {
               level = 2;
               best = diff - 4000;
            }
            break;
         case 53:
         case 54:
            if (dist >= 2000 && diff >= 1500)
            {
               level = 2;
               best = diff - 1500;
            }
            break;
         case 72:
            if (dist >= 5500 && diff >= 5000)
            {
               level = 2;
               best = diff - 5000;
            }
            break;
      }
      // Only evaluateMode applies; the level is clamped to the stored limit so it cannot rise
      // within a segment, and the distance past the threshold is kept in lastFlag.
      if (apply)
      {
         if (this.limit >= 0 && level > this.limit) level = this.limit;
         this.limit = level;
         this.lastFlag = best;
      }
      if (level == 1)
         switch (kind)
         {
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
         }
      if (level == 2) return 210;
      return kind;
   }

   /**
    * Distance shown for the current maneuver: straight-line or arrival distance while arriving or
    * unmatched, otherwise remainingDist reduced by 100 for kind 72 or by offsetX when positive,
    * floored at 0. Example: 350 with offsetX 100 gives 250.
    */
   public final long remainingDistance()
   {
      if (this.mode != 0 || this.isNoSegment()) return this.computeTime();
      if (this.currentSegment != null)
      {
         if (this.currentSegment != null && this.currentSegment.kind == 72)
         {
            if (this.remainingDist > 100L) return this.remainingDist - 100L;
            return 0;
         }
         if (this.currentSegment.offsetX > 0)
         {
            if (this.remainingDist > this.currentSegment.offsetX) return this.remainingDist - this.currentSegment.offsetX;
            return 0;
         }
      }
      return this.remainingDist;
   }

   /**
    * Evaluates a segment as if fully travelled, without changing limit state; null gives -1.
    */
   public final int modeOf(NavItem seg)
   {
      if (seg == null) return -1;
      return modeFor(seg,seg.distance,false);
   }

   /**
    * Builds the status for display from the stored status and current segment; codes 0 and 2 and
    * an unmatched state all give 0.
    */
   public final int statusCode(boolean apply)
   {
      if (this.status == -1) this.status = this.computeMode();
      if (this.status == 0 || this.status == 2) return 0;
      if (this.currentSegment == null) return 0;
      int st = this.status;
      int kindNow = this.currentSegment.flags;
      int elapsed;
      int span;
      // span is the displayed distance less offsetBack and the segment weight. Example: weight 0,
      // distance 25, offsetBack 0 gives span 25, which is close enough to tag kinds 16 and 24 with
      // bit 28.
      if ((span = (elapsed = (int)this.remainingDistance() - this.offsetBack) - this.currentSegment.weight) <= 30)
         switch (kindNow)
         {
            case 16 : st = kindNow | 268435456; break;
            case 24 : st = kindNow | 268435456; break;
            // Other kinds keep only the low 15 bits, dropping the mode bits computeMode put at bit
            // 15 and above.
            default : st = st & 0x7fff; break;
         }
      else if (st != this.currentSegment.flags && apply) st = kindNow | 402653184;
      else if (span >= 100 && span <= 210) st = kindNow | 0x320000 | (this.currentSegment.iconId << 10);
      // Arrival and routing states override the flag-based code, and the plain 500 from
      // computeMode becomes the kind with bits 27 and 28 set.
      if (isRouting()) st = 11;
      else if (this.mode != 0) st = this.mode;
      else if (kindNow == 4) st = 208;
      else if (st == 500) st = kindNow | 0x18000000;
      return st;
   }

   /**
    * Returns the point a given distance from the window start by walking edges and interpolating;
    * false when the distance runs past the converted edges. Example: edges of 30 and 50 with
    * distance 40 land one fifth of the way along the second edge.
    */
   protected final boolean positionAt(long offsetDist,LongPoint out)
   {
      // Converts at most 20 more edges first, so a far distance may not yet be reachable.
      this.syncBuffer();
      this.refreshBuffer(false);
      for (int idx = 0; idx < this.filledCount + 1; idx++)
      {
         if (offsetDist < this.cumTimes[idx])
         {
            long x0;
            long y0;
            long x1;
            long y1;
            // At the route's final index the end point is taken from routeEndUnits, scaled back by
            // 10.
            if (idx == this.pointLimit)
            {
               x0 = this.screenX[this.pointLimit - 1];
               y0 = this.screenY[this.pointLimit - 1];
               x1 = 10L * this.routeEndUnits.x;
               y1 = 10L * this.routeEndUnits.y;
            }
            else
            {
               x0 = this.screenX[idx];
               y0 = this.screenY[idx];
               x1 = this.screenX[idx + 1];
               y1 = this.screenY[idx + 1];
            }
            out.x = x0 + offsetDist * (x1 - x0) / this.cumTimes[idx];
            out.y = y0 + offsetDist * (y1 - y0) / this.cumTimes[idx];
            return true;
         }
         offsetDist -= this.cumTimes[idx];
      }
      return false;
   }

   /**
    * Returns the current segment when it has an exit (unless lastMode is 210), else the first
    * segment with a route sign or road name within 3000 ahead. Example: travelled 800, then
    * lengths 1500 and 900: totals 800, 2300, then 3200 stops the scan before the third segment.
    */
   public final NavItem currentSegmentOrNull()
   {
      if (this.currentIndex < 0) return null;
      if (this.segments[this.currentIndex].hasExit)
      {
         if (this.lastMode == 210) return null;
         return this.segments[this.currentIndex];
      }
      int dist = 0;
      for (int idx = this.currentIndex; idx < this.loadedCount; idx++)
      {
         if (idx == this.currentIndex) dist += this.travelled;
         else dist += this.segments[idx].distance;
         if (dist > 3000) break;
         if (this.segments[idx].isRouteSign || this.segments[idx].hasRoadName) return this.segments[idx];
      }
      return null;
   }

   /**
    * Returns the next segment when it is shorter than a threshold chosen from its seasonal and
    * toll flags and the current road-name flag; a zero threshold or a lastMode other than the
    * current kind gives null.
    */
   public final NavItem findNextTurn()
   {
      if (this.currentIndex < 0 || this.currentIndex + 1 >= this.loadedCount) return null;
      int thresh;
      if ((thresh = this.segments[this.currentIndex + 1].isSeasonal ? (!this.currentSegment.hasRoadName ? RecordStorage.entryRank : RecordStorage.entryTag) : (this.segments[this.currentIndex + 1].isToll ? RecordStorage.entryNote : RecordStorage.entryName)) == 0) return null;
      if (this.lastMode != this.currentSegment.kind) return null;
      if (this.segments[this.currentIndex + 1].distance > thresh) return null;
      return this.segments[this.currentIndex + 1];
   }

   /**
    * Heading about 50 units ahead of the match point, cached until clearCaches. Example: offset 20
    * and next edge 300 (30 after dividing by 10) reach 50 at that edge, so its heading is used.
    */
   public final int computeHeading()
   {
      if (!this.cacheValid)
      {
         int idx = this.nearestIndex - this.bufFirst;
         long remain = this.offset;
         // walk ahead about 50 units along the route
         for (long next = 50; (next -= remain) > 0L && idx + 1 < this.filledCount; remain = this.cumTimes[++idx] / 10L);
         this.cachedAngle = GeoMath.complementAngle(this.headings[idx],this.tick);
         this.cacheValid = true;
      }
      return this.cachedAngle;
   }

   /**
    * Like findNextTurn, but also needs the current segment nearly done (travelled at most maxDist)
    * and rejects a left-turn kind followed by a non-right-turn kind.
    */
   public final NavItem findNextJunction()
   {
      if (this.currentIndex < 0 || this.currentIndex + 1 >= this.loadedCount) return null;
      int maxDist;
      int maxTime;
      if (this.segments[this.currentIndex + 1].isSeasonal)
      {
         maxDist = RecordStorage.fireDelay;
         maxTime = RecordStorage.spawnInterval;
      }
      else
      {
         maxDist = RecordStorage.moveDelay;
         maxTime = RecordStorage.spawnDelay;
      }
      int timeLimit = maxTime;
      if (maxDist == 0 || timeLimit == 0) return null;
      if (this.lastMode != this.currentSegment.kind) return null;
      if (NavItem.isLeftTurnType(this.currentSegment.kind) && !NavItem.isRightTurnType(this.segments[this.currentIndex + 1].kind)) return null;
      if (this.travelled > maxDist) return null;
      if (this.segments[this.currentIndex + 1].distance > timeLimit) return null;
      return this.segments[this.currentIndex + 1];
   }

   /**
    * Rounds a length up to 10s below 500 and to 100s otherwise, negatives to 0, and keeps prev
    * when the rise is under two steps. Example: 1234 becomes 1300, but with prev 1200 the result
    * stays 1200.
    */
   private static long roundCost(long length,long prev)
   {
      int step;
      long rounded;
      if ((rounded = (step = (length < 500L ? 10 : 100)) * ((length + step - 1L) / step)) < 0L) rounded = 0L;
      if (prev >= 0L && rounded > prev && rounded - prev < 2 * step) rounded = prev;
      return rounded;
   }

   /**
    * Distance used while arriving or unmatched: arrivalDistance in arrival modes, else
    * straight-line from scaledPos to the route end; cached until clearCaches.
    */
   private long computeTime()
   {
      if (!this.timeValid)
      {
         this.cachedTime = this.mode != 0 ? this.arrivalDistance : GeoMath.distance(this.routeEndUnits,this.scaledPos);
         this.timeValid = true;
      }
      return this.cachedTime;
   }

   /**
    * Resets the window to the first 100 points (or all, if fewer) when the current one starts
    * later, is more than 30 points short, or is empty.
    */
   private void adjustBuffer(int rawXArg,int rawYArg)
   {
      if (this.firstFrame)
      {
         this.syncBuffer();
         return;
      }
      int window = (100 < this.pointCount) ? 100 : (this.pointCount - 0);
      if (0 == this.bufStart && window == this.bufferSize) return;
      int shift = 0 - this.bufStart;
      int tail = 0 + window - (this.bufStart + this.bufferSize);
      if (shift > 10 || shift < 0 || tail > 30 || this.bufferSize == 0)
      {
         this.bufStart = 0;
         this.bufferSize = window;
         this.reallocBuffers();
      }
   }

   /**
    * Re-runs tracking after new data: with a previous fix it calls advance, otherwise it seeds the
    * tracker at the first route point through update.
    */
   public final void refresh()
   {
      if (!this.active) return;
      if (this.rebuildPending) this.advance();
      else if (this.pointCount > 1)
      {
         this.adjustBuffer(this.rawX[0],this.rawY[0]);
         this.refreshBuffer(false);
         this.update(this.rawX[0],this.rawY[0],this.screenX[0],this.screenY[0],0,0,false,0L,0L);
         // Clearing lastRunTime keeps the seed fix from counting as a recent run.
         this.lastRunTime = 0;
      }
      this.updateRemaining();
   }

   public final boolean isNavigating()
   {
      return this.mode == 308 || this.mode == 208;
   }

   public final boolean isArrived()
   {
      return this.mode == 308;
   }

   /**
    * True when the match index is unset or outside the loaded segments, or no segment is held.
    */
   public final boolean isNoSegment()
   {
      return this.currentIndex < 0 || this.currentIndex >= this.segmentCount || this.currentSegment == null;
   }

   public final boolean isSpecial()
   {
      return this.currentSegment != null && this.currentSegment.isFerry;
   }

   private boolean isRouting()
   {
      return this.lastMode == 210 || this.lastMode == 108;
   }

   /**
    * Makes the window cover the whole route from index 0, reallocating only when it does not
    * already.
    */
   private void syncBuffer()
   {
      if (this.bufferSize == this.pointCount && this.bufStart == 0) return;
      this.bufferSize = this.pointCount;
      this.bufStart = 0;
      this.reallocBuffers();
   }

   /**
    * Converts up to 20 more window points per call (all when full), computing edge lengths and
    * headings, then fixes segment distances from measured edges and recomputes route totals.
    */
   public final void refreshBuffer(boolean full)
   {
      int count;
      if ((count = this.bufferSize - this.filledCount) <= 0) return;
      if (count > 20 && !full) count = 20;
      int from = this.filledCount;
      int to = this.filledCount + count;
      this.filledCount = to;
      // Point to is converted too, because edge to - 1 ends there; the arrays have bufferSize + 1
      // slots for it.
      for (int idx = from; idx < to + 1; idx++)
      {
         RouteTracker.scratchPoint.setCoords(this.rawX[idx], this.rawY[idx]);
         this.screenX[idx] = RouteTracker.scratchPoint.getDegreesA();
         this.screenY[idx] = RouteTracker.scratchPoint.getDegreesB();
      }
      for (int idx = from; idx < to; idx++)
      {
         this.segStart.x = this.screenX[idx + 1];
         this.segStart.y = this.screenY[idx + 1];
         this.segEnd.x = this.screenX[idx];
         this.segEnd.y = this.screenY[idx];
         this.cumTimes[idx] = (int)GeoMath.distance(this.segStart,this.segEnd);
      }
      // Once the window reaches the end, the extra slot repeats the last edge length for
      // positionAt's final-index case.
      if (to >= this.pointCount) this.cumTimes[this.pointCount] = this.cumTimes[this.pointCount - 1];
      for (int idx = from; idx < to; idx++)
      {
         int dxs = this.screenX[idx + 1] - this.screenX[idx];
         int dys = this.screenY[idx + 1] - this.screenY[idx];
         this.headings[idx] = GeoMath.angleOf(dys,dxs);
      }
      // A segment's distance is replaced by its measured length once all its edges are converted.
      // Example: points 10 to 14 with 15 filled sum cumTimes[10..13] and divide by 10; isEnabled
      // stops repeats.
      for (int idx = 0; idx < this.loadedCount; idx++)
         if (!this.segments[idx].isEnabled && (idx + 1 < this.loadedCount || this.loadedCount == this.segmentCount) && this.segments[idx].offsetY >= this.bufFirst && this.segments[idx + 1].offsetY <= this.bufFirst + this.filledCount)
         {
            int sum = 0;
            for (int zIdx = this.segments[idx].offsetY; zIdx < this.segments[idx + 1].offsetY; zIdx++) sum += this.cumTimes[zIdx];
            this.segments[idx].distance = sum / 10;
            this.segments[idx].isEnabled = true;
         }
      // Walks from the last segment back, so startIndex is the distance from a segment's end to
      // the route end.
      int running = 0;
      for (int idx = this.segmentCount - 1; idx >= 0; idx--)
      {
         this.segments[idx].startIndex = running;
         running += this.segments[idx].distance;
         this.segments[idx].score = this.segments[idx].rank - this.segments[idx + 1].rank;
      }
      this.totalLength = running;
      this.startZ = this.segments[0].rank;
      this.updateRemaining();
   }

   /**
    * Allocates window arrays for bufferSize; converted data is copied only when the window start
    * is unchanged and still fits, otherwise conversion restarts at bufStart.
    */
   private void reallocBuffers()
   {
      int[] newX = new int[this.bufferSize + 1];
      int[] newY = new int[this.bufferSize + 1];
      long[] newT = new long[this.bufferSize + 1];
      int[] newH = new int[this.bufferSize];
      if (this.filledCount > 0 && this.bufFirst == this.bufStart && this.filledCount <= this.bufferSize)
         for (int idx = 0; idx < this.filledCount; idx++)
         {
            newX[idx] = this.screenX[idx];
            newY[idx] = this.screenY[idx];
            newT[idx] = this.cumTimes[idx];
            newH[idx] = this.headings[idx];
         }
      else
      {
         this.bufFirst = this.bufStart;
         this.filledCount = 0;
      }
      this.screenX = newX;
      this.screenY = newY;
      this.cumTimes = newT;
      this.headings = newH;
      this.refreshBuffer(false);
   }

   /**
    * Resets the ETA minimum so stopped is judged afresh, and recomputes timeToEnd from the node
    * after the match.
    */
   private void updateRemaining()
   {
      this.lastLong = -1L;
      if (this.nearestIndex >= 0) this.timeToEnd = this.timeBetween(this.nearestIndex + 1, this.pointLimit);
   }

   /**
    * Drops the match and arrival state; copying position into previousPosition makes the next
    * movement check start from here.
    */
   protected final void reset()
   {
      this.updated = false;
      this.currentIndex = -1;
      this.nearestIndex = -1;
      this.lastIndex = -1;
      this.cooldown = false;
      this.lastLong = -1L;
      this.stopped = false;
      this.lastRunTime = 0;
      this.previousPosition.x = this.position.x;
      this.previousPosition.y = this.position.y;
      this.lastTickValue = this.tick;
      this.mode = 0;
      this.status = 500;
   }

   /**
    * Empties the window so the next buffer call reallocates it.
    */
   private void clearState()
   {
      this.currentType = 0;
      this.bufferSize = 0;
      this.bufStart = 0;
      this.filledCount = 0;
      this.bufFirst = 0;
   }

   /**
    * Parses bytes as a route blob, or resumes the second section when called again with the same
    * array; returns whether the tracker is active afterwards.
    */
   public final synchronized boolean load(byte[] bytes,int length)
   {
      boolean ok;
      // Identity, not content, decides whether this is a new blob.
      boolean newData = this.data != bytes;
      this.data = bytes;
      this.dataLength = length;
      if (newData)
      {
         // Each parse step runs only if the previous one succeeded, since each starts where the
         // last left the cursor.
         this.readOffset = 0;
         if (ok = checkHeader(bytes)) ok = this.readHeader();
         if (ok) ok = this.readLookup();
         if (ok) ok = this.readSegments(false);
         if (ok) ok = this.readPositions(false);
      }
      else
      {
         // Same array: resume at the second section without reparsing the header.
         this.readOffset = this.sectionOffset;
         ok = this.active;
      }
      // The blob counts as whole when the data passes sectionEnd or sectionEnd is the array
      // length. Example: array 12000, sectionOffset 4000, sectionEnd 9000, length 5000 gives all
      // segments but only pointLimit - trimBack points.
      boolean wholeData = (this.dataLength > this.sectionEnd || this.sectionEnd == this.data.length);
      boolean partial;
      if (partial = (this.dataLength > this.sectionOffset || wholeData))
      {
         if (ok && this.trimFront > 0) ok = this.readSegments(true);
         this.loadedCount = this.segmentCount;
      }
      else this.loadedCount = this.segmentCount - this.trimFront;
      if (wholeData)
      {
         if (ok && this.trimBack > 0) ok = this.readPositions(true);
         this.pointCount = this.pointLimit;
      }
      else this.pointCount = this.pointLimit - this.trimBack;
      // A new blob restarts tracking; more of the same blob only invalidates derived values.
      if (ok)
         if (newData)
         {
            instanceCount++;
            this.clearState();
            this.reset();
         }
         else
         {
            this.eta = -1L;
            this.segmentTime = -1;
            this.clearCaches();
         }
      this.hasNewData = partial;
      this.fullRefresh = wholeData;
      this.active = ok;
      // Called even when parsing failed; refresh returns at once when inactive.
      this.refresh();
      return this.active;
   }

   /**
    * Says whether a segment's announcement is still due: exit segments always are; otherwise it
    * must be the current segment, or the next one if that is at most 3000 long with at most 500
    * left on the current one, and no more than 3000 may remain.
    */
   public final boolean isPassed(NavItem seg)
   {
      if (seg == null) return false;
      if (seg.hasExit) return true;
      // Expects currentIndex to be a valid index here.
      if (seg != this.segments[this.currentIndex])
      {
         if (seg.distance > 3000 || seg != this.segments[this.currentIndex + 1]) return false;
         if (this.travelled > 500L) return false;
      }
      if (this.travelled > 3000L) return false;
      return true;
   }

   /**
    * Builds the packed status: type in the low bits, a mode code from bit 15, the sign bit as a
    * flag, and for type 33 the icon id from bit 10. Returns 0 when inactive, 2 when unmatched, and
    * the arrival mode when set.
    */
   private int computeMode()
   {
      int modeCode = 0;
      int flagBits = 0;
      int hasMarker = 0;
      int noMarker = 0;
      int spareA = 0;
      int spareB = 0;
      if (!this.active) return 0;
      if (this.isNoSegment()) return 2;
      if (this.mode != 0) return this.mode;
      // Distance left less the speed-based lead, so faster travel reaches thresholds earlier.
      int elapsed = (int)this.travelled - this.offsetBack;
      int segLen = this.currentSegment.distance;
      int type;
      if ((type = this.currentSegment.flags) == 38)
         type = this.currentSegment.symbolType < 13 ? 24 : 26;
      if (type == 39)
         type = this.currentSegment.symbolType < 13 ? 16 : 18;
      // With traffic, reversed segments count as reached and expanded ones use their first lane
      // width.
      if (RouteNavigator.getInstance().hasTraffic())
      {
         if (this.currentSegment.isReversed) elapsed = 0;
         else if (this.currentSegment.isExpanded) elapsed = this.currentSegment.laneWidths[0];
      }
      int limitCode = 9999;
      switch (type)
      {
         case 6 :
         case 7 :
         case 8 :
         case 9 :
         case 16 :
         case 17 :
         case 18 :
         case 19 :
         case 20 :
         case 21 :
         case 22 :
         case 23 :
         case 24 :
         case 25 :
         case 26 :
         case 27 :
         case 28 :
         case 29 :
         case 30 :
         case 31 :
         case 33 :
         case 34 :
         case 35 :
         case 36 :
         case 37 :
         case 38 :
         case 39 : {
            // Both distances are measured from offsetX plus weight. Example: distA 800, distB 650
            // with only levelOpen[3] set gives 700.
            int distA = segLen - (this.currentSegment.offsetX + this.currentSegment.weight);
            int distB = elapsed - (this.currentSegment.offsetX + this.currentSegment.weight);
            int prevSign = this.currentIndex > 0 && this.segments[this.currentIndex - 1].isSeasonal ? 1 : 0;
            noMarker = (hasMarker = this.currentSegment.weight > 0 ? 1 : 0) == 0 ? 1 : 0;
            if (prevSign != 0)
            {
               if (distB <= 100 && (RecordStorage.chestOpened[0] || RecordStorage.chestOpened[1])) limitCode = 1;
               if (limitCode == 9999 && RecordStorage.chestOpened[3]) if (distA > 610 && distB < 610) limitCode = 600; else if (distA > 510 && distB < 510) limitCode = 500; else if (distA > 410 && distB < 410) limitCode = 400; else if (distA > 310 && distB < 310) limitCode = 300;
               if (limitCode < 9999 && distA >= 610 && distB < 310 && RecordStorage.chestOpened[2]) limitCode = 300;
               if (limitCode == 9999 && distA >= 2000 && distB < 1510 && RecordStorage.chestOpened[3]) limitCode = 8888;
            }
            else if (hasMarker != 0)
            {
               if (distB <= 85 && RecordStorage.levelOpen[0]) limitCode = 1;
               if (limitCode == 9999 && distA > 210 && distB < 210 && RecordStorage.levelOpen[1]) limitCode = 200;
               if (limitCode == 9999 && distA > 410 && distB < 410 && RecordStorage.levelOpen[2]) limitCode = 400;
               if (limitCode == 9999 && RecordStorage.levelOpen[3]) if (distA > 710 && distB < 710) limitCode = 700; else if (distA > 610 && distB < 610) limitCode = 600;
               if (limitCode == 9999 && distA >= 2000 && distB < 1510 && RecordStorage.levelOpen[4]) limitCode = 8888;
            }
            else
            {
               if (distB <= 50 && RecordStorage.levelClear[0]) limitCode = 1;
               if (limitCode == 9999 && distA > 210 && distB < 210 && RecordStorage.levelClear[1]) limitCode = 200;
               if (limitCode == 9999 && distA > 410 && distB < 410 && RecordStorage.levelClear[2]) limitCode = 400;
               if (limitCode == 9999 && RecordStorage.levelClear[3]) if (distA > 710 && distB < 710) limitCode = 700; else if (distA > 610 && distB < 610) limitCode = 600;
               if (limitCode == 9999 && distA >= 2000 && distB < 1510 && RecordStorage.levelClear[4]) limitCode = 8888;
            }
            // A threshold is cancelled to 0 when close to offsetX or maxZoom and the matching
            // option is on.
            if (limitCode < 9999 && this.currentSegment.offsetX > 20 && RecordStorage.offsetLimitEnabled && distB < (this.currentSegment.offsetX > 100 ? 50 : (this.currentSegment.offsetX - 5))) limitCode = 0;
            if (limitCode < 9999 && hasMarker != 0 && RecordStorage.helpShown && distB < (this.currentSegment.maxZoom < 12 ? 10 : (this.currentSegment.maxZoom > 100 ? 50 : (this.currentSegment.maxZoom - 5)))) limitCode = 0;
            break;
         }
         case 41 :
         case 42 :
         case 50 :
         case 51 :
            if (elapsed <= 300 && RecordStorage.wallBlocks[0]) limitCode = 1;
            if (limitCode == 9999 && elapsed <= 700 && RecordStorage.wallBlocks[1]) limitCode = 2;
            if (limitCode == 9999 && segLen > 1520 && elapsed <= 1520 && RecordStorage.wallBlocks[2]) limitCode = 1500;
            if (limitCode == 9999 && segLen >= 3020 && elapsed < 3020 && RecordStorage.wallBlocks[3]) limitCode = 3000;
            break;
         case 48 :
         case 49 :
         case 55 :
         case 56 :
            if (this.currentSegment.isLocked)
            {
               if (segLen >= 110 && elapsed < 110 && RecordStorage.itemsEquipped[0]) limitCode = 1;
               if (limitCode == 9999 && RecordStorage.itemsEquipped[2])
               {
                  if (segLen >= 610 && elapsed < 610) limitCode = 600;
                  else if (segLen >= 510 && elapsed < 510) limitCode = 500;
                  else if (segLen >= 410 && elapsed < 410) limitCode = 400;
               }
               if (limitCode < 9999 && segLen >= 610 && elapsed < 310 && RecordStorage.itemsEquipped[1]) limitCode = 300;
               if (limitCode == 9999 && segLen >= 3000 && elapsed <= 3500 && RecordStorage.itemsEquipped[3]) limitCode = 8888;
            }
            else
            {
               if (RecordStorage.bossDefeated[1])
               {
                  if (segLen >= 710 && elapsed < 710) limitCode = 700;
                  else if (segLen >= 610 && elapsed < 610) limitCode = 600;
                  else if (segLen >= 510 && elapsed < 510) limitCode = 500;
                  else if (segLen >= 410 && elapsed < 410) limitCode = 400;
               }
               if (limitCode < 9999 && segLen >= 610 && elapsed < 310 && RecordStorage.bossDefeated[0]) limitCode = 300;
               if (limitCode == 9999 && segLen > 1520 && elapsed <= 1520 && RecordStorage.bossDefeated[2]) limitCode = 1500;
               if (limitCode == 9999 && segLen >= 3000 && elapsed <= 3500 && RecordStorage.bossDefeated[3]) limitCode = 3000;
            }
            break;
         case 53 :
         case 54 :
            if (segLen >= 210 && elapsed < 210 && RecordStorage.levelStars[0]) limitCode = 200;
            if (limitCode == 9999 && segLen >= 410 && elapsed < 410 && RecordStorage.levelStars[1]) limitCode = 400;
            if (limitCode == 9999 && segLen >= 610 && elapsed < 610 && RecordStorage.levelStars[2]) limitCode = 600;
            if (limitCode == 9999 && segLen >= 2000 && elapsed < 1510 && RecordStorage.levelStars[3]) limitCode = 8888;
            break;
         case 72 :
            if (segLen >= 110 && elapsed < 110 && RecordStorage.itemsOwned[0]) limitCode = 1;
            if (limitCode == 9999 && segLen >= 210 && elapsed < 210 && RecordStorage.itemsOwned[1]) limitCode = 2;
            if (limitCode == 9999 && segLen >= 410 && elapsed < 410 && RecordStorage.itemsOwned[2]) limitCode = 4;
            if (limitCode == 9999 && segLen >= 610 && elapsed < 610 && RecordStorage.itemsOwned[3]) limitCode = 6;
            if (limitCode == 9999 && segLen >= 3000 && elapsed < 1510 && RecordStorage.itemsOwned[4]) limitCode = 8888;
            break;
      }
      // Limits only decrease within a segment; advance resets speedLimit when the segment changes.
      if (this.speedLimit >= 0 && limitCode > this.speedLimit) limitCode = this.speedLimit;
      this.speedLimit = limitCode;
      // 0 maps to 2, 1 to 0, 2 to 5, 8888 to 1, other limits to themselves; 9999 replaces the type
      // with 500, so the result is exactly 500 with no flag.
      switch (limitCode)
      {
         case 0 :
            modeCode = 2;
            break;
         case 1 :
            modeCode = 0;
            break;
         case 2 :
            modeCode = 5;
            break;
         case 8888 :
            modeCode = 1;
            break;
         case 9999 :
            type = 500;
            break;
         default :
            modeCode = limitCode;
            break;
      }
      // The sign bit is set unless the mode code is one allowed for the marker state: 0 or 400
      // without a marker on lanes 0 to 2, otherwise 0, 200 or 400.
      if (noMarker != 0)
         if (this.currentSegment.laneIndex <= 2)
         {
            if (modeCode != 0
               && modeCode != 400) flagBits = Integer.MIN_VALUE;
         }
         else if (modeCode != 0 && modeCode != 200 && modeCode != 400) flagBits = Integer.MIN_VALUE;
      if (hasMarker != 0)
         if (modeCode != 0
            && modeCode != 200
            && modeCode != 400) flagBits = Integer.MIN_VALUE;
      int iconFlag = (limitCode != 0 && type == 33) ? 1 : 0;
      int result = type | (modeCode << 15 | flagBits);
      if (iconFlag != 0) result |= this.currentSegment.iconId << 10;
      return result;
   }

   /**
    * Moves the window so the match stays away from its end; without a match it falls back to
    * adjustBuffer.
    */
   private void ensureWindow()
   {
      if (this.firstFrame)
      {
         this.syncBuffer();
         return;
      }
      if (this.nearestIndex < 0)
      {
         this.adjustBuffer((int)this.rawPosition.x,(int)this.rawPosition.y);
         return;
      }
      // Example: match 95, window 0 to 100, 300 points: 105 exceeds 100, so the window restarts at
      // 85 with 100 points.
      if (this.nearestIndex + 10 > this.bufStart + this.bufferSize && this.nearestIndex > 10 && this.bufStart + this.bufferSize < this.pointCount)
      {
         int start;
         int len = ((start = this.nearestIndex - 10) + 100 < this.pointCount) ? 100 : (this.pointCount - start);
         this.bufStart = start;
         this.bufferSize = len;
         this.reallocBuffers();
      }
   }

   /**
    * Records the tick and runs off-route and rejoin countdowns; it reads recentlyStarted from the
    * previous advance because update calls it first.
    */
   private void updateTick(int tick)
   {
      this.tick = tick;
      if (!this.recentlyStarted) this.tickDelta = 0;
      else this.tickDelta = this.tick - this.prevTick;
      if (this.tickDelta < 0) this.tickDelta = -this.tickDelta;
      // A jump over 2000 keeps offRoute for this update and the next, clearing on the one after.
      if (this.tickDelta > 2000)
      {
         this.offRoute = true;
         this.offRouteCount = 2;
         this.offRouteSegment = this.currentIndex;
      }
      // On clearing, justRejoined holds for five more updates if still on the same segment, within
      // 20 of its end and fast.
      if (this.offRoute && this.offRouteCount-- <= 0)
      {
         this.offRoute = false;
         this.justRejoined = this.offRouteSegment == this.currentIndex && this.travelled < 20L && this.speedMeasure > 10000;
         this.rejoinCountdown = 5;
      }
      // Leaving the segment where the jump happened also ends the rejoin period.
      if (this.justRejoined && this.rejoinCountdown-- <= 0 || this.offRouteSegment != this.currentIndex) this.justRejoined = false;
      this.prevTick = this.tick;
   }

   /**
    * Same guards as computeMode, then modeFor with the stored limit updated.
    */
   private int evaluateMode()
   {
      if (!this.active) return 0;
      if (this.isNoSegment()) return 2;
      if (this.mode != 0) return this.mode;
      return this.modeFor(this.currentSegment,(int)this.travelled,true);
   }

   /**
    * Interpolates the segment's rank span by the share left. Example: 500 left of 1000 with span
    * 40 gives 20, added to the next segment's rank.
    */
   private void updateEta()
   {
      if (this.currentSegment.distance > 0) this.segmentScore = (int)(this.remainingDist * this.segmentRank / this.currentSegment.distance);
      else this.segmentScore = 0;
      this.segmentTime = this.nextRank + this.segmentScore;
      this.eta = this.timeToEnd + this.offset;
      // lastLong keeps the lowest ETA since updateRemaining reset it.
      if (this.lastLong < 0L || this.lastLong > this.eta) this.lastLong = this.eta;
      this.stopped = this.eta - this.lastLong > 100L;
      this.eta = roundCost(this.eta, -1L);
   }

   /**
    * Advances arrival modes from the straight-line distance to the end and returns true when mode
    * or distance changed.
    */
   private boolean updateArrival()
   {
      long prevMode = this.mode;
      long prevDistance = this.arrivalDistance;
      long dist = GeoMath.distance(this.routeEndUnits,this.scaledPos);
      long remaining = dist - (this.threshold > 100 ? 50L : this.threshold);
      // 108 becomes 208 and the current distance becomes the minimum.
      if (this.mode == 108)
      {
         this.mode = 208;
         this.minArrivalDistance = remaining;
      }
      if (this.mode == 208)
      {
         if (remaining >= 5L)
         {
            if (this.minArrivalDistance > remaining) this.minArrivalDistance = remaining;
            // Within 5 of the end, or moving more than 5 away from the minimum while under 100,
            // counts as arrived.
            if (remaining - this.minArrivalDistance > 5L && remaining < 100L) this.mode = 308;
         }
         else this.mode = 308;
      }
      this.eta = -1L;
      this.arrivalDistance = dist;
      if (prevMode == this.mode && prevDistance == this.arrivalDistance) return false;
      return true;
   }

   /**
    * Sets delayOffset from the two distances. Example: 30000 and 8000 give 20 + 40 = 60.
    */
   private void updateDelayOffset(long distance,long nextDistance)
   {
      int value = 0;
      if (distance < 5000L) value += 100;
      else if (distance < 10000L) value += 70;
      else if (distance < 20000L) value += 40;
      else if (distance < 45000L) value += 20;
      else value += 10;
      if (distance >= 20000L)
      {
         if (nextDistance < 5000L) value += 50;
         else if (nextDistance < 10000L) value += 40;
         else if (nextDistance < 20000L) value += 20;
      }
      this.delayOffset = value;
   }

   /**
    * Runs matching, refreshes segment-derived values when the match changed, then recomputes
    * distances and ETA; returns true when segment, distance or stopped state changed.
    */
   private boolean updatePosition()
   {
      int prevIndex = this.currentIndex;
      long prevRemaining = this.remainingDist;
      boolean prevStopped = this.stopped;
      boolean changed;
      if (changed = this.updateMatch())
      {
         if (this.currentIndex >= 0)
         {
            this.currentSegment = this.segments[this.currentIndex];
            // The sentinel record makes currentIndex + 1 valid for the last segment.
            int nextStart = this.segments[this.currentIndex + 1].offsetY;
            this.distanceAfterNode = this.timeBetween(this.nearestIndex + 1, nextStart);
            this.timeToEnd = this.timeBetween(this.nearestIndex + 1, this.pointLimit);
            if (this.currentIndex + 1 < this.segmentCount)
            {
               this.nextRank = this.segments[this.currentIndex + 1].rank;
               this.segmentRank = this.currentSegment.rank - this.nextRank;
            }
            else
            {
               this.nextRank = 0;
               this.segmentRank = this.currentSegment.rank;
            }
            this.segmentScore = this.segmentRank;
            int typeIdx;
            // Picks the last lookup entry whose start is at or before the match.
            for (typeIdx = 0; typeIdx < this.segmentStarts.length - 1 && this.nearestIndex >= this.segmentStarts[typeIdx + 1]; typeIdx++);
            this.currentType = this.segmentTypes[typeIdx];
         }
         else
         {
            this.currentIndex = -1;
            this.currentSegment = null;
            this.nearestIndex = -1;
            this.currentType = 0;
         }
      }
      if (this.isNoSegment())
      {
         this.offset = 0L;
         this.travelled = 0L;
      }
      else
      {
         // Remaining edge length from the projection to the edge end, scaled to segment units.
         this.offset = GeoMath.distance(this.matchPoint,this.target) / 10L;
         this.travelled = this.distanceAfterNode + this.offset;
         // Rounding hysteresis applies only within one segment; a new segment rounds fresh.
         this.remainingDist = roundCost(this.travelled - this.travelOffset, prevIndex != this.currentIndex ? -1L : prevRemaining);
         this.updateEta();
         // A rising ETA drops the match so the next update searches without the nearby-edge
         // preference.
         if (this.stopped)
         {
            this.currentIndex = -1;
            this.currentSegment = null;
            this.nearestIndex = -1;
         }
         changed = prevIndex != this.currentIndex || prevRemaining != this.remainingDist || prevStopped != this.stopped;
      }
      return changed;
   }

   /**
    * One tracking step: follows the route in mode 0, otherwise updates arrival. Returns bits: 2
    * when status changed, 8 on any change, 7 on a segment change, 1 when only lastMode changed; a
    * segment change with new status gives 15.
    */
   private int advance()
   {
      this.recentlyStarted = this.lastRunTime != 0 && GameUtils.currentTimeMillis() - this.lastRunTime < 5000;
      if (this.position.x == this.previousPosition.x && this.position.y == this.previousPosition.y) this.recentlyStarted = false;
      int prevLastMode = this.lastMode;
      int prevStatus = this.status;
      int prevIndex = this.currentIndex;
      boolean changed = false;
      if (this.mode == 0)
      {
         this.ensureWindow();
         this.refreshBuffer(false);
         if (this.updatePosition())
         {
            changed = true;
            if (!this.isNoSegment() && this.currentSegment.kind == 4)
            {
               // Arrival starts on a kind 4 segment when the ETA falls under 100 (plus threshold
               // if at most 100) and the latest load read past the first section.
               int arriveLimit = this.threshold > 100 ? 100 : 100 + this.threshold;
               if (this.eta < arriveLimit && this.hasNewData)
               {
                  this.mode = 108;
                  this.updateArrival();
               }
            }
         }
      }
      else changed = this.updateArrival();
      // A new segment resets the limit clamps used by modeFor and computeMode.
      if (prevIndex != this.currentIndex)
      {
         this.limit = -1;
         this.speedLimit = -1;
         this.lastFlag = -1;
      }
      int result = 0;
      this.status = this.computeMode();
      if (prevStatus != this.status) result = 2;
      if (changed)
      {
         this.clearCaches();
         this.lastMode = this.evaluateMode();
         result |= 8;
         if (prevIndex != this.currentIndex) result |= 7;
         else if (prevLastMode != this.lastMode) result |= 1;
      }
      this.updated = true;
      return result;
   }

   /**
    * Feeds one position fix; speed and delay offsets are set before advance so matching uses them.
    */
   protected final int update(int rawXv,int rawYv,int posX,int posY,int tick,int speed,boolean fast,long distance,long nextDistance)
   {
      this.fastMode = fast;
      this.updateDelayOffset(distance,nextDistance);
      this.rawPosition.x = rawXv;
      this.rawPosition.y = rawYv;
      this.position.x = posX;
      this.position.y = posY;
      this.scaledPos.x = posX / 10L;
      this.scaledPos.y = posY / 10L;
      this.setSpeed(speed);
      this.updateTick(tick);
      int result = this.advance();
      // Later refresh calls re-run advance instead of seeding from the route start.
      this.rebuildPending = true;
      return result;
   }

   /**
    * Derives the speed-scaled leads: rate times speed over 3600, from stored counts when positive,
    * otherwise from defaults chosen by device model. Example: speed 36000 with rate 3 gives 30.
    */
   private void setSpeed(int n)
   {
      this.speedMeasure = n;
      int lifeBase = RecordStorage.lifeCount > 0 ? RecordStorage.lifeCount : 3;
      int baseRate;
      if (RecordStorage.coinCount > 0)
      {
         baseRate = RecordStorage.coinCount;
      }
      else
      {
         switch (PlatformInfo.modelCode)
         {
            case 151:
            case 155:
            case 156:
               baseRate = 5;
               break;
            case 183:
               baseRate = 4;
               break;
            case 307:
               baseRate = 5;
               break;
            default:
               baseRate = 3;
               break;
         }
      }
      int rateValue = baseRate;
      this.offsetAhead = lifeBase * n / 3600;
      this.offsetBack = rateValue * n / 3600;
      this.travelOffset = 5;
   }

   /**
    * Accepts only arrays of at least 135 bytes that start with a fixed eight-byte signature and
    * two fixed version bytes, and reads the section offsets early so load can judge partial data.
    */
   public final boolean checkHeader(byte[] bytes)
   {
      this.headerOk = true;
      if (bytes == null) return false;
      if (bytes.length < 135) return false;
      if (bytes[0] != 71 || bytes[1] != 69 || bytes[2] != 79 || bytes[3] != 86 || bytes[4] != 82 || bytes[5] != 79 || bytes[6] != 85 || bytes[7] != 84)
         return false;
      if (bytes[8] != 27 || bytes[9] != 1)
      {
         this.headerOk = false;
         return false;
      }
      this.sectionOffset = ServerRequest.readUnsignedShort(bytes, 38);
      this.sectionEnd = ServerRequest.readUnsignedShort(bytes, 40);
      return true;
   }

}
