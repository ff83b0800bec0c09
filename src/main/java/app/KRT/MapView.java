/*
 * Keeps the map view on screen, fetches new views from a server over HTTP, and turns each response
 * into MapEntity objects. A request clamps the scale and checks the clip. It then either reuses
 * one of up to 12 cached views (findLoadedTile) or sends a form query (startDownload).
 * parseResponse fills the batch that onDone then hands to submit, so parsing must finish before
 * completion is reported. submit caches the results and copies the main entity into currentTile
 * through applyResult. finish then records the view in a 32-entry back/forward ring and saves it
 * to Storage. The state field and the MapScreen listener follow each step.
 */
package app.KRT;

import app.AppUtil;
import app.DeviceInfo;
import app.Storage;
import app.StringResources;
import app.TrackedThread;
import app.ADR.PlaceRecord;
import app.IO.HttpTransfer;
import app.IO.SmsListener;
import app.SCR.MapScreen;
import app.UI.DialogListener;
import app.UI.Dialog;
import math.GeoPoint;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView implements SmsListener, DialogListener, Runnable {
   /**
    * 0 idle, 1 request sent, 2 response header parsed, 3 body fully received or a cached view
    * being prepared on a worker thread; isLoading is true for any non-zero value.
    */
   public int state = 0;
   /**
    * Static zoom limits returned by getLimit per view type; the Alt set and valueForType8 serve
    * pipeline mode, and the constructor raises them by one on narrow screens each time it runs.
    */
   private static int valueForType0 = 0;
   private static int valueForDefault = 0;
   private static int valueForType2 = 0;
   private static int valueForType4 = -2;
   private static int valueForType5 = 2;
   private static int valueForType6 = 0;
   private static int valueForType8 = -1;
   private static int valueForAlt0 = 0;
   private static int valueForAlt2 = 0;
   private static int valueForAlt4 = -2;
   private HttpTransfer request;
   /**
    * Parallel ring arrays of historyCapacity slots holding x, y, type and zoom of each visited
    * view.
    */
   private int[] historyX;
   private int[] historyY;
   private int[] historyType;
   private int[] historyZoom;
   /**
    * Position that back and forward move; slots from historyHead up to historyTail are forward
    * entries.
    */
   private int historyHead;
   /**
    * Next slot to write; equals historyHead when there is nothing to go forward to.
    */
   private int historyTail;
   private int historyCount;
   private int historyCapacity;
   /**
    * Slot of the entry being revisited by goBack or goForward, or -1, so recordHistory does not
    * store that view again.
    */
   private int historyCursor;
   private static MapView instance;
   /**
    * 1024-byte staging buffer, allocated only in low-memory mode, for streaming vector data into
    * record storage.
    */
   private byte[] chunkBuffer;
   /**
    * Offscreen pixel array and image reused by paintCached; both are reallocated only when the
    * first child's size changes.
    */
   private int[] pixelBuffer;
   private Image mapImage;
   /**
    * The view being shown; coordinate conversions, getters and saved state all read from it.
    */
   private MapEntity currentTile;
   /**
    * Entities parsed from the last response; batch[0] is the main view and the rest are overlays
    * or extra views, valid only until clearBatch.
    */
   private MapEntity[] batch;
   private int batchCount;
   /**
    * Cache of at most 12 loaded views; lastTileIndex is the slot last added and is the start point
    * for findNeighbor.
    */
   private MapEntity[] tiles;
   private int tileCount;
   private int lastTileIndex;
   /**
    * Incremented on every addTile to stamp recency for eviction; lruCounter stamps stamp2 only
    * when a slot is newly claimed.
    */
   private long accessCounter;
   private long lruCounter;
   private MapEntity lastTile;
   /**
    * Converts centers between type 8 coordinates and the other types in changeType.
    */
   private GeoPoint projector;
   public int visibleCount;
   public boolean enabled = true;
   /**
    * Oldest live history slot; goBack stops before reaching it.
    */
   private int historyStart;
   /**
    * When non-null, only children whose key matches it are drawn, and a change of it invalidates
    * the cached render.
    */
   public MapEntity targetTile;
   private MapScreen listener;
   /**
    * State of the cached overlay render: the target it was drawn for, the resulting image and a
    * copy of the view it was drawn at.
    */
   private MapEntity renderedTile;
   private Image renderImage;
   private MapEntity renderTile;
   /**
    * Set once paintCached passes its memory check; after that the free-memory test is skipped on
    * later paints.
    */
   private boolean rendering;
   /**
    * Private copy of the cached entity that the worker thread prepares in run.
    */
   private MapEntity pendingTile;
   /**
    * Size used by the last request; prepareTile applies it to every parsed entity.
    */
   private int lastWidth;
   private int lastHeight;
   /**
    * Shared vector handler, used only in low-memory mode, that reads its data from record storage
    * instead of a byte array.
    */
   private VectorMapView imageCache;

   /**
    * Sizes the view to the scaled screen, adjusts zoom limits for small screens, restores the
    * saved view and registers itself as the singleton.
    */
   public MapView() {
      this.projector = new GeoPoint();
      this.currentTile = new MapEntity();
      this.currentTile.sourceWidth = DeviceInfo.scaledWidth;
      this.currentTile.sourceHeight = DeviceInfo.scaledHeight;
      if (DeviceInfo.scaledHeight <= 220) {
         valueForType5 = 1;
      }

      if (DeviceInfo.scaledWidth <= 128) {
         ++valueForType0;
         ++valueForType4;
         ++valueForType2;
         ++valueForType5;
         ++valueForType6;
         ++valueForAlt0;
         ++valueForAlt2;
         ++valueForAlt4;
         ++valueForType8;
         ++valueForDefault;
      }

      // In low-memory mode vector data is streamed through chunkBuffer into storage and drawn
      // through one shared handler.
      if (DeviceInfo.lowMemory) {
         this.imageCache = new VectorMapView();
         this.chunkBuffer = new byte[1024];
      }

      this.initView();
      this.initTiles();
      this.initHistory();
      instance = this;
   }

   /**
    * Drops any parsed batch and reports the request ended with an error flag, without cancelling
    * the transfer itself.
    */
   public final void stop() {
      this.clearBatch();
      this.state = 0;
      if (this.listener != null) {
         this.listener.onRequestEnd(true);
      }

   }

   // Appends the current view to the history ring buffer, dropping any forward entries
   private void recordHistory() {
      int idx;
      // Nothing is recorded when the current view equals the entry being revisited.
      if (this.historyCursor < 0 || this.historyX[this.historyCursor] != this.currentTile.left || this.historyY[this.historyCursor] != this.currentTile.bottom || this.historyType[this.historyCursor] != this.currentTile.type || this.historyZoom[this.historyCursor] != this.currentTile.scale) {
         // Also skips a view identical to the newest entry, which sits just before historyTail
         // with wraparound.
         if (this.historyCount > 0) {
            idx = this.historyTail - 1;
            if (idx < 0) {
               idx = this.historyCapacity - 1;
            }

            if (this.historyX[idx] == this.currentTile.left && this.historyY[idx] == this.currentTile.bottom && this.historyType[idx] == this.currentTile.type && this.historyZoom[idx] == this.currentTile.scale) {
               return;
            }
         }

         // After stepping back, forward entries are discarded; with wraparound, e.g. capacity 32,
         // head 30, tail 2 gives 32-(30-2)=4 removed.
         if (this.historyHead != this.historyTail) {
            int count = this.historyTail > this.historyHead ? this.historyTail - this.historyHead : this.historyCapacity - (this.historyHead - this.historyTail);
            this.historyCount -= count;
            this.historyTail = this.historyHead;
         } else if (this.historyCount == this.historyCapacity) {
            ++this.historyStart;
            if (this.historyStart >= this.historyCapacity) {
               this.historyStart = 0;
            }

            --this.historyCount;
         }

         idx = this.historyTail;
         this.historyX[idx] = this.currentTile.left;
         this.historyY[idx] = this.currentTile.bottom;
         this.historyType[idx] = this.currentTile.type;
         this.historyZoom[idx] = this.currentTile.scale;
         ++this.historyCount;
         ++this.historyTail;
         if (this.historyTail >= this.historyCapacity) {
            this.historyTail = 0;
         }

         // The new entry becomes the latest, so head meets tail and the forward list is empty.
         this.historyHead = this.historyTail;
         this.historyCursor = -1;
      }
   }

   /**
    * Stores a copy of src in the cache: it reuses a drawable slot that matches src, otherwise
    * fills a free slot or evicts one.
    */
   private void addTile(MapEntity src) {
      int idx;

      for(idx = 0; idx < this.tileCount && (!this.tiles[idx].isDrawable() || !this.tiles[idx].matches(src)); ++idx) {
      }

      // Frees other slots' images under memory pressure while keeping the matched slot; with no
      // match no slot is spared.
      this.releaseImages(idx, false);
      if (idx >= this.tileCount) {
         if (this.tileCount >= 12) {
            // Cache is full: reuse the least recently used or discarded slot
            int victim = 0;
            long oldest = this.tiles[0].stamp;

            for(int i = 1; i < this.tileCount; ++i) {
               // The lowest stamp is chosen, but any later slot in state 95 (images already
               // dropped) also takes over regardless of stamp.
               if (this.tiles[i].stamp < oldest || this.tiles[i].state == 95) {
                  victim = i;
                  oldest = this.tiles[i].stamp;
               }
            }

            idx = victim;
         } else {
            idx = this.tileCount++;
            this.tiles[idx] = new MapEntity();
         }

         this.tiles[idx].stamp2 = ++this.lruCounter;
      }

      src.copyTo(this.tiles[idx]);
      // In low-memory mode the downloaded data sits in staging slot 12 (depth), and it is copied
      // to records keyed by this cache slot. The chunk count rounds up, e.g. 2500 bytes gives 3
      // chunks. Clearing depth stops a second copy.
      if (DeviceInfo.lowMemory && this.tiles[idx].handler != null && src.depth != 0) {
         // Copy the stored data chunks into this tile's own storage slot
         int count = (this.tiles[idx].priority + 1024 - 1) / 1024;

         for(int i = 0; i < count; ++i) {
            byte[] chunk = readChunk(src.depth, i);
            if (chunk != null) {
               writeChunk(idx, i, chunk, chunk.length);
            }
         }

         src.depth = 0;
      }

      this.tiles[idx].stamp = ++this.accessCounter;
      this.lastTileIndex = idx;
   }

   public final boolean isLoading() {
      return this.state != 0;
   }

   /**
    * Synchronized with the block in run, so a worker cannot apply its result while the request is
    * being cancelled.
    */
   public final synchronized void cancelRequest() {
      if (this.state != 0) {
         if (this.request != null) {
            this.request.cancel();
            this.request = null;
         }

         this.finish(true);
      }
   }

   /**
    * Acts only when memory is low or when forced. It drops the cached render and every handler
    * image except slot exceptIndex and the one shared with currentTile.
    */
   private void releaseImages(int exceptIndex, boolean force) {
      int i;
      if (isLowMemory() || force) {
         this.renderImage = null;

         for(i = 0; i < this.tileCount; ++i) {
            if (this.tiles[i].handler != null && i != exceptIndex && this.tiles[i].handler != this.currentTile.handler) {
               this.tiles[i].handler.clearImage();
            }
         }

         // Icons are freed only while memory stays low, and each freed slot is marked 95 so
         // navigation skips it and eviction prefers it. The loop stops once memory recovers;
         // isLowMemory runs a garbage collection on each check.
         if (isLowMemory()) {
            for(i = 0; i < this.tileCount; ++i) {
               if (this.tiles[i].icon != null && i != exceptIndex && this.tiles[i].icon != this.currentTile.icon) {
                  this.tiles[i].icon = null;
                  this.tiles[i].state = 95;
                  if (!isLowMemory()) {
                     break;
                  }
               }
            }
         }
      }

   }

   private void clearBatch() {
      this.batch = null;
      this.batchCount = 0;
   }

   /**
    * Releases the current handler's selection resources and resets the count set by nudgeCursor.
    */
   public final void clearVisible() {
      if (this.currentTile.handler != null) {
         this.currentTile.handler.release();
      }

      this.visibleCount = 0;
   }

   /**
    * Gives a parsed entity the size of the last request. It also copies the requested center or
    * rectangle from lastTile when that request was point- or rectangle-based, and marks the entity
    * 0 if drawable, else 96.
    */
   private void prepareTile(MapEntity entity) {
      entity.sourceWidth = this.lastWidth;
      entity.sourceHeight = this.lastHeight;
      entity.updateSize();
      if (this.lastTile != null) {
         if (this.lastTile.coordMode != 0) {
            entity.centerX = this.lastTile.centerX;
            entity.centerY = this.lastTile.centerY;
            entity.rectX1 = this.lastTile.rectX1;
            entity.rectY1 = this.lastTile.rectY1;
            entity.rectX2 = this.lastTile.rectX2;
            entity.rectY2 = this.lastTile.rectY2;
         }

         entity.fixed = this.lastTile.fixed;
      }

      int status;
      if (entity.isDrawable()) {
         status = 0;
      } else {
         status = 96;
      }

      entity.state = status;
   }

   public final void beginLoading() {
      this.state = 1;
      if (this.listener != null) {
         this.listener.onLoadState(this.state);
      }

   }

   public final void copyCurrentTo(MapEntity target) {
      this.currentTile.copyTo(target);
   }

   /**
    * Codes other than 0 and 97 pass through unchanged. For 0 or 97 the handler's bitmap is built;
    * on failure all other images are freed and one retry is made, leaving 97 if it still fails.
    * The entity must have a handler.
    */
   private int resolveTileState(MapEntity entity) {
      if (entity.state != 97 && entity.state != 0) {
         return entity.state;
      } else {
         if (!entity.handler.prepareBitmap(entity.sourceWidth, entity.sourceHeight, entity.scale)) {
            this.releaseImages(-1, true);
            if (!entity.handler.prepareBitmap(entity.sourceWidth, entity.sourceHeight, entity.scale)) {
               entity.state = 97;
               return 97;
            }
         }

         entity.state = 0;
         return 0;
      }
   }

   public final boolean isFixed() {
      return this.currentTile.fixed;
   }

   /**
    * Draws the current icon and/or vector data at the current offsets, then the overlay children;
    * anchor 20 is TOP|LEFT. Otherwise it fills the raw screen with a fixed color and returns
    * false.
    */
   public final boolean paint(Graphics g) {
      int ox = this.currentTile.offsetX;
      int oy = this.currentTile.offsetY;
      if ((this.currentTile.icon != null || this.currentTile.handler != null) && this.currentTile.state == 0) {
         if (this.currentTile.icon != null) {
            g.drawImage(this.currentTile.icon, ox, oy, 20);
         }

         if (this.currentTile.handler != null) {
            this.currentTile.handler.paint(g, ox, oy);
         }

         this.paintTiles(g, ox, oy);
         return true;
      } else {
         g.setColor(16777215);
         g.fillRect(0, 0, DeviceInfo.screenWidthRaw, DeviceInfo.screenHeightRaw);
         return false;
      }
   }

   private void paintTiles(Graphics g, int ox, int oy) {
      // Overlay children are drawn only in fixed mode while enabled, using the cached render first
      // and direct drawing as fallback.
      if (this.enabled && this.currentTile.fixed) {
         if (!this.paintCached(g, ox, oy)) {
            this.paintDirect(g, ox, oy);
         }
      }

   }

   private boolean paintCached(Graphics g, int ox, int oy) {
      // Before the first render, under 2 MiB (2097152 bytes) free skips caching.
      if (!this.rendering && Runtime.getRuntime().freeMemory() < 2097152L) {
         return false;
      } else {
         this.rendering = true;
         MapEntity[] list = this.currentTile.children;
         int count = this.currentTile.childCount;
         if (count <= 0) {
            return false;
         } else {
            AppUtil.currentTimeMillisInt();

            try {
               if (this.renderTile == null) {
                  this.renderTile = new MapEntity();
               }

               // The old render is reused only if the target is unchanged (both null, or same key)
               // and the view has not moved away from where it was drawn.
               boolean reuse = this.targetTile == null ? this.renderedTile == null : this.renderedTile != null && this.renderedTile.sameKey(this.targetTile);
               if (!this.renderTile.nearby(this.currentTile)) {
                  reuse = false;
               }

               if (this.renderImage == null || !reuse) {
                  this.renderImage = null;
                  this.renderedTile = this.targetTile;
                  this.currentTile.copyTo(this.renderTile);
                  int width = list[0].sourceWidth;
                  int height = list[0].sourceHeight;
                  int size = width * height;
                  // Buffers follow the first child's size; old ones are dropped and collected
                  // before allocating to lower peak memory.
                  if (this.pixelBuffer == null || this.pixelBuffer.length < size || this.mapImage == null || this.mapImage.getWidth() != width || this.mapImage.getHeight() != height) {
                     this.pixelBuffer = null;
                     this.mapImage = null;
                     Runtime.getRuntime().gc();
                     this.pixelBuffer = new int[size];
                     this.mapImage = Image.createImage(width, height);
                  }

                  Image local = this.mapImage;
                  Graphics graphics = local.getGraphics();
                  graphics.setColor(16777215);
                  graphics.fillRect(0, 0, width, height);
                  this.paintDirect(graphics, 0, 0);
                  // The children are drawn onto a filled background and passed through
                  // AppUtil.replaceColor into renderImage.
                  this.renderImage = AppUtil.replaceColor(local, -1, 0, true, this.pixelBuffer);
               }

               if (this.renderImage != null) {
                  g.drawImage(this.renderImage, ox, oy, 20);
                  return true;
               } else {
                  // A null result is routed to the catch, so the caller falls back to paintDirect.
                  throw new Exception();
               }
            } catch (Throwable e) {
               System.out.println("Fail " + e);
               return false;
            }
         }
      }
   }

   /**
    * Draws each child that has a handler and matches targetTile, passing the child's index value
    * set by submit.
    */
   private void paintDirect(Graphics g, int ox, int oy) {
      MapEntity[] tiles = this.currentTile.children;
      int count = this.currentTile.childCount;

      for(int i = 0; i < count; ++i) {
         if (tiles[i] != null && tiles[i].handler != null && (this.targetTile == null || tiles[i].sameKey(this.targetTile))) {
            int idx = tiles[i].index;
            tiles[i].handler.renderView(g, idx, 2, ox, oy, tiles[i].sourceWidth, tiles[i].sourceHeight, tiles[i].scale);
         }
      }

   }

   /**
    * Steps from lastTileIndex in the given direction past slots in state 95; e.g. last 3, slot 2
    * discarded, dir -1 gives 1. Returns -1 when it runs off either end.
    */
   private int findNeighbor(int dir) {
      if (this.tileCount == 0) {
         return -1;
      } else {
         int index;
         if (dir < 0) {
            for(index = this.lastTileIndex - 1; index >= 0 && this.tiles[index].state == 95; --index) {
            }
         } else {
            for(index = this.lastTileIndex + 1; index < this.tileCount && this.tiles[index].state == 95; ++index) {
            }
         }

         return index >= 0 && index < this.tileCount ? index : -1;
      }
   }

   /**
    * Code 10002 is ignored. A success code still fails with 96 when the batch is empty, when
    * batch[0] is not drawable, or when batch[0] is type 7.
    */
   public final boolean submit(int code, String text) {
      if (code == 10002) {
         return false;
      } else {
         if (code == 0) {
            if (this.batchCount > 0) {
               this.prepareTile(this.batch[0]);
               if (!this.batch[0].isDrawable()) {
                  code = 96;
               }

               if (this.batch[0].type == 7) {
                  code = 96;
               }
            } else {
               code = 96;
            }
         }

         if (code == 0) {
            // The main entity is cached first. Each later drawable entity gets an index from
            // colorFor if it has none, then becomes a child of batch[0] when it is type 7, or is
            // cached as its own view.
            this.addTile(this.batch[0]);
            this.batch[0].clearChildren();

            for(int i = 1; i < this.batchCount; ++i) {
               this.prepareTile(this.batch[i]);
               if (this.batch[i].isDrawable()) {
                  if (this.batch[i].index <= 1) {
                     this.batch[i].index = colorFor(i - 1);
                  }

                  if (this.batch[i].type == 7) {
                     this.batch[0].addChild(this.batch[i]);
                  } else {
                     this.addTile(this.batch[i]);
                  }
               }
            }

            if (this.batch[0].handler != null) {
               code = this.resolveTileState(this.batch[0]);
            }
         }

         // With an empty batch the code is already 96, so applyResult never uses the null result;
         // finish(false) runs on failure too but caches only a valid view.
         this.applyResult(this.batchCount > 0 ? this.batch[0] : null, code, text);
         this.clearBatch();
         this.finish(false);
         return code == 0;
      }
   }

   /**
    * Returns to idle; only on success with a ready view does it cache the view, add it to history
    * and persist it, in that order.
    */
   private void finish(boolean error) {
      this.state = 0;
      if (this.isTileValid() && !error) {
         this.addTile(this.currentTile);
         this.recordHistory();
         this.saveState();
      }

      if (this.listener != null) {
         this.listener.onRequestEnd(error);
      }

   }

   private int scaleLocal(int px) {
      return this.currentTile.scaleX(px);
   }

   public final int toWorldX(int screenX) {
      return this.currentTile.toWorldX(screenX);
   }

   public final int toWorldY(int screenY) {
      return this.currentTile.toWorldY(screenY);
   }

   /**
    * Cycles through six fixed RGB values; e.g. the third extra entity (i=3) uses index 2, giving
    * 255, and index 6 wraps to the first.
    */
   private static int colorFor(int index) {
      switch(index % 6) {
      case 0:
         return 16711935;
      case 1:
         return 16711680;
      case 2:
         return 255;
      case 3:
         return 32768;
      case 4:
         return 16744448;
      default:
         return 8421376;
      }
   }

   private int getBaseX() {
      return this.currentTile.centerX;
   }

   private int getBaseY() {
      return this.currentTile.centerY;
   }

   /**
    * Zoom limit per view type; types 1, 3, 7 and unknown types return the current scale, so they
    * never force a change. In pipeline mode types 5 and 8 both use valueForType8; otherwise both
    * use valueForType5.
    */
   private int getLimit(int type) {
      if (Storage.pipelineMode && this.enabled) {
         switch(type) {
         case 0:
            return valueForAlt0;
         case 1:
         case 3:
         case 7:
         default:
            return this.currentTile.scale;
         case 2:
            return valueForAlt2;
         case 4:
            return valueForAlt4;
         case 5:
            return valueForType8;
         case 6:
            return valueForDefault;
         case 8:
            return valueForType8;
         }
      } else {
         switch(type) {
         case 0:
            return valueForType0;
         case 1:
         case 3:
         case 7:
         default:
            return this.currentTile.scale;
         case 2:
            return valueForType2;
         case 4:
            return valueForType4;
         case 5:
            return valueForType5;
         case 6:
            return valueForType6;
         case 8:
            return valueForType5;
         }
      }
   }

   public final int getZoomLimit() {
      return this.getLimit(this.currentTile.type);
   }

   // Chunks live in record store 14, one record per (slot, chunk index) pair
   public static byte[] readChunk(int slot, int index) {
      // Record ids interleave 13 slots: 0 to 11 for cache slots and 12 for download staging; e.g.
      // slot 12, chunk 2 is record 38.
      return Storage.readBytes(14, slot + index * 13);
   }

   public final String getMessage() {
      return this.currentTile.text;
   }

   /**
    * Lazily creates the singleton; the constructor also sets it.
    */
   public static MapView getInstance() {
      if (instance == null) {
         instance = new MapView();
      }

      return instance;
   }

   public final String getLabel() {
      return this.currentTile.getLabel();
   }

   public final int getTileCount() {
      return this.currentTile.childCount;
   }

   public final MapEntity[] getTiles() {
      return this.currentTile.children;
   }

   public final MapEntity getTile(int i) {
      return this.currentTile.getChild(i);
   }

   /**
    * Upper scale bound used by requestEntity: 16 for type 8, 10 for any other type.
    */
   public final int getScaleStep() {
      switch(this.currentTile.type) {
      case 4:
      default:
         return 10;
      case 8:
         return 16;
      }
   }

   /**
    * Lower scale bound used by requestEntity; type 8 allows -7 outside pipeline mode.
    */
   public final int getPanLimit() {
      switch(this.currentTile.type) {
      case 4:
         return -4;
      case 8:
         return Storage.pipelineMode && this.enabled ? -4 : -7;
      default:
         return -2;
      }
   }

   public final int getZoomLevel() {
      return this.currentTile.scale;
   }

   public final int getScrollStep(int px) {
      // Special views scroll by 3/5 of the scaled amount, or not at all when wider than 200000;
      // others by 1/10, e.g. a scaled 50 gives 30 or 5.
      return this.isSpecial() ? (this.currentTile.width > 200000 ? 0 : 3 * this.scaleLocal(px) / 5) : this.scaleLocal(px) / 10;
   }

   public final PlaceRecord getOverlay() {
      return this.currentTile.handler != null ? VectorMapView.getSelected() : null;
   }

   /**
    * Values 1000, 1001 and 1002 mean keep current scale, use the type's limit, and use the smaller
    * of the two; any other value passes through.
    */
   public final int clampZoom(int zoom, int type) {
      int limit = this.getLimit(type);
      switch(zoom) {
      case 1000:
         zoom = this.currentTile.scale;
         break;
      case 1001:
         zoom = limit;
         break;
      case 1002:
         zoom = this.currentTile.scale > limit ? limit : this.currentTile.scale;
      }

      return zoom;
   }

   public final int getStatus() {
      return this.currentTile.state;
   }

   public final int getType() {
      return this.currentTile.type;
   }

   /**
    * Moves to the next non-discarded cached view in slot order, so zoomIn and zoomOut step through
    * the cache rather than change scale.
    */
   private void navigate(int dir) {
      int index;
      if ((index = this.findNeighbor(dir)) >= 0) {
         this.requestEntity(this.tiles[index], 0);
      }

   }

   public final boolean hasNext() {
      return this.findNeighbor(1) >= 0;
   }

   public final boolean hasPrevious() {
      return this.findNeighbor(-1) >= 0;
   }

   public final boolean isTileValid() {
      return this.currentTile.isReady();
   }

   private void initHistory() {
      this.historyCapacity = 32;
      this.historyTail = 0;
      this.historyHead = this.historyTail;
      this.historyStart = 0;
      this.historyCount = this.historyTail;
      this.historyCursor = -1;
      this.historyX = new int[this.historyCapacity];
      this.historyY = new int[this.historyCapacity];
      this.historyType = new int[this.historyCapacity];
      this.historyZoom = new int[this.historyCapacity];
   }

   private void initTiles() {
      this.tileCount = 0;
      this.tiles = new MapEntity[12];
   }

   /**
    * Cancels any request and clears lastTile so retry has nothing to repeat, then builds a fixed
    * query carrying the current view size.
    */
   public final String buildQuery() {
      StringBuffer query = new StringBuffer();
      this.cancelRequest();
      this.lastTile = null;
      this.lastWidth = this.currentTile.sourceWidth;
      this.lastHeight = this.currentTile.sourceHeight;
      query.append("i=");
      query.append(0);
      query.append("&w=");
      query.append(this.lastWidth);
      query.append("&h=");
      query.append(this.lastHeight);
      query.append("&nk=");
      query.append(1);
      query.append("&s=");
      query.append(-1);
      query.append("&t=");
      query.append(8);
      return query.toString();
   }

   public final boolean isAtMinZoom() {
      return this.currentTile.scale <= this.getZoomLimit();
   }

   public final boolean containsTile(MapEntity entity) {
      return this.currentTile.nearbyWithOffset(entity);
   }

   public final boolean hasContent() {
      return this.currentTile.isBlocked();
   }

   // True when the bounding box of the two points overlaps the screen
   public static boolean isOnScreen(int x1, int y1, int x2, int y2) {
      // E.g. (-5,10) to (-1,20) lies wholly left of x=0 and is rejected.
      return !(y1 >= DeviceInfo.scaledHeight && y2 >= DeviceInfo.scaledHeight || y1 < 0
            && y2 < 0 || x1 >= DeviceInfo.scaledWidth && x2 >= DeviceInfo.scaledWidth || x1 < 0
            && x2 < 0);
   }

   public final boolean isSpecial() {
      return this.currentTile.isSpecial();
   }

   public final void onDialogResult(Dialog dialog, int command) {
      if (command == 22) {
         this.request.startRequest();
      } else {
         this.stop();
      }
   }

   /**
    * Runs a collection first, then reports low when free memory is under a tenth of the total or
    * under width*height*3 bytes, e.g. 230400 for 240x320.
    */
   private static boolean isLowMemory() {
      Runtime.getRuntime().gc();
      long total = Runtime.getRuntime().totalMemory();
      long free = Runtime.getRuntime().freeMemory();
      long need = DeviceInfo.scaledWidth * DeviceInfo.scaledHeight * 3;
      return free < total / 10L || need > free;
   }

   public final boolean panBy(int dx, int dy, boolean smooth) {
      // Moves by half the view per unit of dx/dy; option 4 makes startDownload ask for
      // confirmation before sending.
      return this.currentTile.isReady() ? this.requestWithMode(this.currentTile.left + dx * (this.currentTile.width / 2), this.currentTile.bottom + dy * (this.currentTile.height / 2), this.currentTile.scale, this.currentTile.type, smooth ? 4 : 0) : false;
   }

   /**
    * Only when idle and the current view is not ready does it re-request a copy of it.
    */
   public final boolean centerView() {
      if (this.isLoading()) {
         return false;
      } else if (this.isTileValid()) {
         return false;
      } else {
         MapEntity center = new MapEntity(this.currentTile);
         return this.requestEntity(center, 0);
      }
   }

   private boolean requestEntity(MapEntity entity, int options) {
      // Clamps scale to [getPanLimit, getScaleStep]; e.g. 12 on type 4 becomes 10, -5 on type 0
      // becomes -2.
      if (entity.scale < this.getPanLimit()) {
         entity.scale = this.getPanLimit();
      }

      if (entity.scale > this.getScaleStep()) {
         entity.scale = this.getScaleStep();
      }

      entity.sourceWidth = DeviceInfo.scaledWidth;
      entity.sourceHeight = DeviceInfo.scaledHeight;
      entity.fixed = Storage.pipelineMode && this.enabled;
      if (entity.sourceWidth > 1 && entity.sourceHeight > 1) {
         if (!entity.isInsideClip()) {
            return false;
         } else if (this.state != 0) {
            return false;
         } else if (!this.findLoadedTile(entity) && !this.startDownload(entity, options)) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   public final boolean request(int x1, int y1, int x2, int y2, int scale, int type, int options) {
      // Option bit 2 gives mode 1, else bit 1 gives mode 2; e.g. options 3 gives mode 1. The full
      // options still reach startDownload.
      int mod = (options & 2) != 0 ? 1 : ((options & 1) != 0 ? 2 : 0);
      MapEntity request = new MapEntity(x1, y1, x2, y2, scale, type, mod);
      request.group = this.currentTile.group;
      request.kind = this.currentTile.kind;
      return this.requestEntity(request, options);
   }

   public final boolean requestWithMode(int x, int y, int scale, int type, int options) {
      return this.request(x, y, 0, 0, scale, type, options);
   }

   /**
    * On a hit, a view with content or with no vector handler is applied at once; otherwise its
    * bitmap is prepared on a worker thread. The shared low-memory handler is first pointed at this
    * slot's records.
    */
   private boolean findLoadedTile(MapEntity entity) {
      for(int i = 0; i < this.tileCount; ++i) {
         if (this.tiles[i].isDrawable() && this.tiles[i].matches(entity)) {
            if (DeviceInfo.lowMemory && this.tiles[i].handler != null) {
               this.tiles[i].handler.setSource(i, this.tiles[i].priority);
            }

            if (this.tiles[i].hasContent() || this.tiles[i].handler == null) {
               this.applyResult(this.tiles[i], this.tiles[i].state, "");
               this.finish(false);
            } else {
               this.releaseImages(i, false);
               this.startWorker(this.tiles[i]);
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Remembers the tile for retry and its size for prepareTile. It sends the center, the rectangle
    * or left/bottom depending on coordMode, plus option flags in hex. Grid alone gives 10000 and
    * both flags give 30000.
    */
   private boolean startDownload(MapEntity tile, int options) {
      int x2 = 0;
      int y2 = 0;
      this.state = 1;
      if (this.listener != null) {
         this.listener.onLoadState(this.state);
      }

      this.lastTile = tile;
      this.lastWidth = tile.sourceWidth;
      this.lastHeight = tile.sourceHeight;
      int x1;
      int y1;
      switch(tile.coordMode) {
      case 1:
         x1 = tile.centerX;
         y1 = tile.centerY;
         break;
      case 2:
         x1 = tile.rectX1;
         y1 = tile.rectY1;
         x2 = tile.rectX2;
         y2 = tile.rectY2;
         break;
      default:
         x1 = tile.left;
         y1 = tile.bottom;
      }

      int flags = 0;
      if (Storage.showGrid) {
         flags |= 65536;
      }

      if (tile.fixed && tile.scale <= 1) {
         flags |= 131072;
      }

      String url = "/j2me/J2MEKaart.asp";
      StringBuffer data = new StringBuffer();
      data.append("t=");
      data.append(tile.type);
      data.append("&s=");
      data.append(tile.scale);
      data.append("&i=");
      data.append(0);
      data.append("&x1=");
      data.append(x1);
      data.append("&y1=");
      data.append(y1);
      data.append("&x2=");
      data.append(x2);
      data.append("&y2=");
      data.append(y2);
      data.append("&w=");
      data.append(this.lastWidth);
      data.append("&h=");
      data.append(this.lastHeight);
      data.append("&rw=");
      data.append(DeviceInfo.screenWidthRaw);
      data.append("&rh=");
      data.append(DeviceInfo.screenHeightRaw);
      data.append("&c=");
      data.append(tile.coordMode);
      data.append("&cp=");
      data.append(Integer.toString(flags, 16));
      this.request = new HttpTransfer(url, data.toString(), true, this);
      // With option 4 the request waits for the dialog; onDialogResult starts it on command 22 or
      // stops otherwise.
      if ((options & 4) != 0) {
         Dialog.createFromString(StringResources.getString(62), null, 1025, this);
      } else {
         this.request.startRequest();
      }

      return true;
   }

   public final void zoomIn() {
      this.navigate(1);
   }

   /**
    * Needs a forward entry. It requests the entry at head and advances past it, setting the cursor
    * so recordHistory will not add it again.
    */
   public final boolean goForward() {
      if (this.historyCount <= 1) {
         return false;
      } else if (this.historyHead == this.historyTail) {
         return false;
      } else {
         int idx = this.historyHead;
         ++this.historyHead;
         if (this.historyHead >= this.historyCapacity) {
            this.historyHead = 0;
         }

         this.historyCursor = idx;
         return this.requestWithMode(this.historyX[idx], this.historyY[idx], this.historyZoom[idx], this.historyType[idx], 0);
      }
   }

   public final void zoomOut() {
      this.navigate(-1);
   }

   /**
    * The entry just before head is the view shown. It steps head back onto that entry and requests
    * the one before it. With entries 0,1,2, head 3 and start 0, this requests 1 then 0 and then
    * refuses.
    */
   public final boolean goBack() {
      if (this.historyCount <= 1) {
         return false;
      } else {
         int idx = this.historyHead - 1;
         if (idx < 0) {
            idx = this.historyCapacity - 1;
         }

         if (idx == this.historyStart) {
            return false;
         } else {
            this.historyHead = idx;
            --idx;
            if (idx < 0) {
               idx = this.historyCapacity - 1;
            }

            this.historyCursor = idx;
            return this.requestWithMode(this.historyX[idx], this.historyY[idx], this.historyZoom[idx], this.historyType[idx], 0);
         }
      }
   }

   /**
    * Reads a count, then per entry a path line, data size, scale, type, four bounds, group, a
    * char, label and text lines, and an index. Four more lines follow, then each entry's data in
    * order. It returns 10016 on malformed input, 10013 on a storage write failure and 10015 on
    * memory exhaustion.
    */
   public final int parseResponse(HttpTransfer transfer) {
      this.clearBatch();
      this.batchCount = transfer.readIntN(0);
      if (this.batchCount < 0) {
         this.batchCount = 0;
         return 10016;
      }

      if (this.batch == null || this.batchCount > this.batch.length) {
         this.batch = new MapEntity[this.batchCount];
      }

      int[] sizes = new int[this.batchCount];

      int k;
      for(k = 0; k < this.batchCount; ++k) {
         if (this.batch[k] == null) {
            this.batch[k] = new MapEntity();
         }

         this.batch[k].state = -1;
         String name;
         if ((name = transfer.readLineText()) == null) {
            return 10016;
         }

         // The name is the text between the last '/' and the last '.', e.g. maps/a12.png gives
         // a12; other paths leave it unset.
         int slash = name.lastIndexOf(47);
         int dot = name.lastIndexOf(46);
         if (slash >= 0 && dot >= 0 && dot > slash) {
            this.batch[k].name = name.substring(slash + 1, dot);
         }

         sizes[k] = transfer.readIntN(0);
         if (sizes[k] < 0) {
            return 10016;
         }

         this.batch[k].scale = transfer.readIntN(0);
         this.batch[k].type = transfer.readIntN(0);
         this.batch[k].left = transfer.readIntN(0);
         this.batch[k].bottom = transfer.readIntN(0);
         this.batch[k].right = transfer.readIntN(0);
         this.batch[k].top = transfer.readIntN(0);
         this.batch[k].group = transfer.readIntN(0);
         this.batch[k].kind = transfer.readChar();
         this.batch[k].label = transfer.readLineText();
         this.batch[k].text = transfer.readLineText();
         this.batch[k].index = transfer.readIntN(0);
         this.batch[k].hidden = this.batch[k].index != 0;
      }

      transfer.readLineText();
      transfer.readLineText();
      transfer.readLineText();
      transfer.readLineText();
      this.state = 2;
      if (this.listener != null) {
         this.listener.setProgressStatus(this.state, 0, 0);
      }

      for(k = 0; k < this.batchCount; ++k) {
         // Types 4, 5, 6, 8 and 7 are vector data and anything else is decoded as an image;
         // overlays (7) are always kept in memory.
         boolean overlay = this.batch[k].type == 7;
         boolean raster = this.batch[k].type != 4 && this.batch[k].type != 6 && !overlay && this.batch[k].type != 8 && this.batch[k].type != 5;
         int len = sizes[k];
         byte[] data;
         if (DeviceInfo.lowMemory && !overlay && !raster) {
            // Stream the data into record storage in chunks instead of holding it in memory
            byte[] buf = this.chunkBuffer;
            data = buf;
            int sequence = 0;
            int index = 0;

            // E.g. 2500 bytes are written as chunks of 1024, 1024 and 452 under sequence 0 to 2 of
            // staging slot 12.
            do {
               int size;
               if (index >= len) {
                  break;
               }

               if ((size = len - index) > buf.length) {
                  size = buf.length;
               }

               if (!transfer.readFully(buf, 0, size)) {
                  return 10016;
               }

               if (!writeChunk(12, sequence, buf, size)) {
                  return 10013;
               }

               index += size;
               ++sequence;
            } while(true);
         } else if ((data = transfer.readBytes(len)) == null) {
            return 10016;
         }

         // The byte length is kept, sizing later chunk copies in addTile and setSource in
         // findLoadedTile.
         this.batch[k].priority = len;

         try {
            if (this.batch[k].type != 4 && this.batch[k].type != 6 && this.batch[k].type != 7 && this.batch[k].type != 8 && this.batch[k].type != 5) {
               this.batch[k].icon = Image.createImage(data, 0, data.length);
            } else {
               if (DeviceInfo.lowMemory && !overlay) {
                  this.batch[k].handler = this.imageCache;
                  this.imageCache.setSource(12, len);
                  this.batch[k].depth = 12;
               } else {
                  this.batch[k].handler = new VectorMapView(data, len);
               }

               // A handler that cannot read its data is dropped, leaving the entity without vector
               // content.
               if (!this.batch[k].handler.isReady()) {
                  this.batch[k].handler = null;
               }
            }
         } catch (Throwable e) {
            return e instanceof OutOfMemoryError ? 10015 : 96;
         }
      }

      return 0;
   }

   public final boolean reload() {
      return this.requestWithMode(this.currentTile.left, this.currentTile.bottom, this.currentTile.scale, this.currentTile.type, 0);
   }

   /**
    * Clears an error state when the view can still be drawn.
    */
   public final boolean markReady() {
      if (!this.currentTile.isDrawable()) {
         return false;
      } else {
         this.currentTile.state = 0;
         return true;
      }
   }

   // Restores the last saved view, or falls back to the default center
   private void initView() {
      int type;
      // Saved type is stored plus one, so 0 means nothing was saved and the fixed default center,
      // scale -1 and type 5 apply.
      if (Storage.mapType != 0) {
         this.currentTile.centerX = Storage.mapBaseX;
         this.currentTile.centerY = Storage.mapBaseY;
         this.currentTile.scale = Storage.mapScale;
         type = Storage.mapType - 1;
      } else {
         this.currentTile.centerX = 1972120;
         this.currentTile.centerY = 4828710;
         this.currentTile.scale = -1;
         type = 5;
      }

      this.currentTile.type = type;
      this.currentTile.coordMode = 1;
      this.currentTile.left = this.currentTile.centerX;
      this.currentTile.bottom = this.currentTile.centerY;
      this.currentTile.right = this.currentTile.centerX;
      this.currentTile.top = this.currentTile.centerY;
      if (!Storage.keepMapType) {
         this.currentTile.type = 5;
      }

   }

   public final boolean retry() {
      if (this.state != 0) {
         return false;
      } else if (this.lastTile == null) {
         return false;
      } else {
         return this.startDownload(this.lastTile, 0);
      }
   }

   /**
    * Runs on the worker thread. The possibly slow preparation happens outside the lock, and the
    * result is applied only if state is still 3, so a cancelRequest in between discards it.
    */
   public final void run() {
      int code = this.resolveTileState(this.pendingTile);
      synchronized (this) {
         if (this.state == 3) {
            this.applyResult(this.pendingTile, code, "");
            this.finish(false);
         }
      }
   }

   /**
    * Saves the center and the type plus one, matching initView.
    */
   private void saveState() {
      Storage.mapBaseX = this.getBaseX();
      Storage.mapBaseY = this.getBaseY();
      Storage.mapScale = this.currentTile.scale;
      Storage.mapType = this.currentTile.type + 1;
      Storage.saveMapState();
   }

   /**
    * Locks children whose nearest item to (x, y) is under 64 away. It returns 0 if none are near
    * or the view is not ready, 1 if the same set as before, and 2 if any lock changed.
    */
   public final int nudgeCursor(int x, int y) {
      int found = 0;
      MapEntity[] tiles = this.currentTile.children;
      int count = this.currentTile.childCount;
      int ox = this.currentTile.offsetX;
      int oy = this.currentTile.offsetY;
      if (this.currentTile.state != 0) {
         return 0;
      } else {
         boolean changed = false;

         for(int i = 0; i < count; ++i) {
            if (tiles[i] != null && tiles[i].handler != null) {
               boolean visible;
               int dist = tiles[i].handler.findNearest(ox, oy, x, y);
               visible = dist >= 0 && dist < 64;
               if (visible != tiles[i].locked) {
                  changed = true;
                  tiles[i].locked = visible;
               }

               if (visible) {
                  ++found;
               }
            }
         }

         this.visibleCount = found;
         if (found == 0) {
            return 0;
         } else {
            return changed ? 2 : 1;
         }
      }
   }

   public final boolean hasImageAt(int px, int py) {
      if (this.currentTile.state != 0) {
         return false;
      } else if (this.currentTile.handler == null) {
         return false;
      } else {
         int ox = this.currentTile.offsetX;
         int oy = this.currentTile.offsetY;
         return this.currentTile.handler.selectAt(ox, oy, px, py);
      }
   }

   /**
    * On success the result replaces the current view; on failure the old view stays but takes the
    * error state and message, with 96 and 97 getting standard text.
    */
   private void applyResult(MapEntity result, int state, String text) {
      if (state == 0) {
         result.copyTo(this.currentTile);
         if (this.currentTile.handler != null) {
            this.currentTile.handler.release();
         }

         this.currentTile.state = 0;
      } else {
         if (state == 96 || state == 97) {
            text = HttpTransfer.errorMessageForCode(state);
         }

         this.currentTile.state = state;
         this.currentTile.text = text;
      }

      this.centerInView();
   }

   /**
    * Centers the view on the raw screen, e.g. screen 240 and view 200 give offset 20.
    */
   private void centerInView() {
      if (this.currentTile.state == 0) {
         this.currentTile.offsetX = (DeviceInfo.screenWidthRaw - this.currentTile.sourceWidth) / 2;
         this.currentTile.offsetY = (DeviceInfo.screenHeightRaw - this.currentTile.sourceHeight) / 2;
      }

   }

   private static boolean writeChunk(int slot, int index, byte[] data, int len) {
      return Storage.writeBytesRange(14, slot + index * 13, data, 0, len);
   }

   /**
    * Only sets the geometry of a view that is not ready, using a center (mode 1) or rectangle
    * (mode 2); no request is sent.
    */
   public final boolean requestTile(int x, int y, int scale, int type) {
      if (this.currentTile.isReady()) {
         return false;
      } else {
         this.currentTile.setGeometry(x, y, 0, 0, scale, type, 1);
         return true;
      }
   }

   public final boolean requestTileAt(int x1, int y1, int x2, int y2, int type) {
      if (this.currentTile.isReady()) {
         return false;
      } else {
         this.currentTile.setGeometry(x1, y1, x2, y2, 0, type, 2);
         return true;
      }
   }

   public final boolean requestScaled(int x, int y, int scale) {
      if (!this.currentTile.isReady()) {
         return false;
      } else {
         return this.requestWithMode(x, y, scale, this.currentTile.type, 2);
      }
   }

   public final boolean requestOffset(int x, int y, int dx, int dy) {
      if (!this.currentTile.isReady()) {
         return false;
      } else {
         // Moves by a quarter of the view per unit of dx/dy.
         return this.requestWithMode(x + dx * (this.currentTile.width / 4), y + dy * (this.currentTile.height / 4), this.currentTile.scale, this.currentTile.type, 2);
      }
   }

   public final void setListener(MapScreen listener) {
      this.listener = listener;
   }

   /**
    * Works on a private copy, so later changes to the cache slot do not affect the worker.
    */
   private void startWorker(MapEntity entity) {
      this.state = 3;
      if (this.pendingTile == null) {
         this.pendingTile = new MapEntity();
      }

      entity.copyTo(this.pendingTile);
      if (this.listener != null) {
         this.listener.onLoadState(this.state);
      }

      TrackedThread.create(this).start();
   }

   public final int toScreenX(int worldX) {
      return this.currentTile.toScreenX(worldX);
   }

   public final int toScreenY(int worldY) {
      return this.currentTile.toScreenY(worldY);
   }

   /**
    * If the current scale differs from the new type's limit, the scale snaps to it and the center
    * moves to (x, y), which is what the return reports. The request's own result is not returned.
    */
   public final boolean changeType(int type, int x, int y) {
      if (!this.currentTile.isReady()) {
         return false;
      } else if (this.currentTile.type == type) {
         return false;
      } else {
         boolean centerChange = false;
         int cx = this.getBaseX();
         int cy = this.getBaseY();
         int zoom = this.currentTile.scale;
         int limit = this.getLimit(type);
         if (zoom != limit) {
            zoom = limit;
            cx = x;
            cy = y;
            centerChange = true;
         }

         // Type 8 uses its own coordinate system, so convert the center when switching
         if (this.currentTile.type == 8 && type != 8) {
            this.projector.setPoint(cx, cy);
            cx = this.projector.getStoredA();
            cy = this.projector.getStoredB();
         } else if (this.currentTile.type != 8 && type == 8) {
            this.projector.setStored(cx, cy);
            cx = this.projector.getX();
            cy = this.projector.getY();
         }

         this.requestWithMode(cx, cy, zoom, type, 2);
         return centerChange;
      }
   }

   public final int panView(int dx, int dy) {
      if (this.state != 0) {
         return 0;
      } else if (!this.currentTile.isReady()) {
         return 0;
      } else if (this.currentTile.sourceWidth >= DeviceInfo.scaledWidth && this.currentTile.sourceHeight >= DeviceInfo.scaledHeight) {
         int left = this.currentTile.offsetX;
         int top = this.currentTile.offsetY;
         if (dx >= DeviceInfo.scaledWidth) {
            this.currentTile.offsetX -= dx - DeviceInfo.scaledWidth / 2;
         }

         if (dy >= DeviceInfo.scaledHeight) {
            this.currentTile.offsetY -= dy - DeviceInfo.scaledHeight / 2;
         }

         if (this.currentTile.offsetX < DeviceInfo.scaledWidth - this.currentTile.sourceWidth) {
            this.currentTile.offsetX = DeviceInfo.scaledWidth - this.currentTile.sourceWidth;
         }

         if (this.currentTile.offsetY < DeviceInfo.scaledHeight - this.currentTile.sourceHeight) {
            this.currentTile.offsetY = DeviceInfo.scaledHeight - this.currentTile.sourceHeight;
         }

         if (left == this.currentTile.offsetX && top == this.currentTile.offsetY) {
            return 0;
         } else {
            return 1;
         }
      } else {
         // A view no larger than the screen is refetched, reported as 2.
         this.reload();
         return 2;
      }
   }

   public final void onDone(HttpTransfer transfer, int code) {
      this.request = null;
      this.submit(code, transfer.getFullErrorText());
   }

   public final int processResponse(HttpTransfer transfer) {
      return this.parseResponse(transfer);
   }

   /**
    * Marks state 3 once all bytes are in; returning true keeps the transfer going.
    */
   public final boolean onProgress(HttpTransfer transfer, int current, int total) {
      if (total > 0 && current >= total) {
         this.state = 3;
      }

      if (this.listener != null) {
         this.listener.setProgressStatus(this.state, current, total);
      }

      return true;
   }

   public final boolean requestType(int scale, int x, int y) {
      if (!this.currentTile.isReady()) {
         return false;
      } else {
         return this.requestWithMode(x, y, scale, this.currentTile.type, 2);
      }
   }
}
