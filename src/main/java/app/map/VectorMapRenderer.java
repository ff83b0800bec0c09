/*
 * Draws a vector map stored in a byte array in one of two layouts, chosen by bytes 8 to 11 of the
 * header. Layout 1 is a chain of length-prefixed records from byte 96: renderTo draws them
 * straight to a Graphics, and create draws them into an offscreen image. Layout 2 holds sections
 * of tile-grid paths from byte 64 and then three label tables. create draws those sections in
 * several passes into the offscreen image and records where each kind of section starts and ends.
 * selectLayer uses those section bounds to find the marker path nearest a point, collect matching
 * paths and build a Waypoint. draw then blits the image and overlays the collected paths, so
 * create must run before draw and before selectLayer.
 */
package app.map;

import game.DrawUtil;
import game.GameUtils;
import game.GuiResources;
import game.StringResources;
import game.ADR.Waypoint;
import game.IO.ServerRequest;
import game.UI.BitmapText;
import math.GeoMath;
import math.LongPoint;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one parsed map plus the view, the offscreen image and the selection state, all shared
 * between the drawing passes as fields.
 */
public final class VectorMapRenderer {
   private byte[] data;
   private int dataLength;
   private int format;
   private boolean valid;
   /**
    * Map extent in grid units, read from the header; every grid coordinate is scaled to pixels as
    * size * value / scale.
    */
   private int scaleY;
   private int scaleX;
   /**
    * End offsets of the path sections and of the three label tables in layout 2, read from the
    * header; each table runs from the previous end to its own.
    */
   private int dataEnd;
   private int labelsEnd;
   private int linesEnd;
   private int pointsEnd;
   private int viewX;
   private int viewY;
   private int viewWidth;
   private int viewHeight;
   private int zoomLevel;
   private int[] levelIds;
   private int[][] xs;
   private int[][] ys;
   private int[] pointCounts;
   private int count;
   private String title;
   private int labelSize;
   private String label;
   private String description;
   /**
    * Section bounds found during the mode-0 pass of drawLayers; zero means not yet seen, and
    * selectLayer depends on the marker bounds.
    */
   private int arcStart;
   private int arcEnd;
   private int fillStart;
   private int fillEnd;
   private int lineStart;
   private int lineEnd;
   private int textStart;
   private int textEnd;
   private int markerStart;
   private int markerEnd;
   private int width;
   private int height;
   private int offsetX;
   private int offsetY;
   /**
    * Search state for selectLayer; bestDistance -1 means no segment has been measured yet.
    */
   private int bestDistance;
   private int queryX;
   private int queryY;
   private int bestLevel;
   private int bestIndex;
   /**
    * Current selection; 250 serves as the "no level" value throughout, matching the default level
    * of paths without a level byte.
    */
   private int activeLevel;
   private int activeIndex;
   /**
    * Path identifier that addRecord must match, or -1 to accept every path at the active level.
    */
   private int levelFilter;
   private Waypoint info;
   private Image buffer;
   private int highlightColor;
   private int highlightWidth;
   /**
    * Number of 250-unit tiles across and down the map; tile data is stored row by row in this
    * grid.
    */
   private int tileCols;
   private int tileRows;
   private int tileCount;
   /**
    * Reused scratch points for updateNearest, so the search allocates nothing per segment.
    */
   private LongPoint curPoint;
   private LongPoint prevPoint;
   private LongPoint target;
   private LongPoint result;

   public VectorMapRenderer(byte[] data, int dataLength) {
      this.curPoint = new LongPoint();
      this.prevPoint = new LongPoint();
      this.target = new LongPoint();
      this.result = new LongPoint();
      this.activeIndex = 0;
      // Starts with no selection, so the first selectLayer that finds any path reports a change.
      this.activeLevel = 250;
      this.labelSize = 250;
      this.data = data;
      this.dataLength = dataLength;
      // The result is cached; once false, every public drawing call returns false.
      this.valid = this.parseHeader();
   }

   // Checks the file signature and version and reads the section offsets and the tile grid size.
   private boolean parseHeader() {
      // dataLength may be shorter than the array, but the array must hold at least dataLength
      // bytes.
      if(this.data != null && this.data.length >= this.dataLength) {
         if(this.dataLength < 12) {
            return false;
         }

         byte[] header = this.data;
         // The first eight bytes must match a fixed signature, and bytes 8 to 11 then select
         // layout 1 or layout 2.
         if(header[0] == 71 && header[1] == 69 && header[2] == 79 && header[3] == 83 && header[4] == 80 && header[5] == 68 && header[6] == 65 && header[7] == 84) {
            if(header[8] == 84 && header[9] == 81 && header[10] == 80 && header[11] == 81) {
               this.format = 1;
               // Layout 1 records begin at byte 96, so a shorter buffer cannot hold even the
               // header.
               if(this.dataLength < 96) {
                  return false;
               }

               // Bytes 12 and 13 must carry the exact version pair expected for each layout.
               if(header[12] != 2 || header[13] != 1) {
                  return false;
               }
            } else {
               if(header[8] != 84 || header[9] != 81 || header[10] != 80 || header[11] != 50) {
                  return false;
               }

               this.format = 2;
               // Layout 2 sections begin at byte 64.
               if(this.dataLength < 64) {
                  return false;
               }

               if(header[12] != 4 || header[13] != 1) {
                  return false;
               }

               // Four consecutive four-byte offsets that end the path sections and the three label
               // tables.
               this.dataEnd = ServerRequest.readInt(header, 39);
               this.labelsEnd = ServerRequest.readInt(header, 43);
               this.linesEnd = ServerRequest.readInt(header, 47);
               this.pointsEnd = ServerRequest.readInt(header, 51);
            }

            // Both layouts read their map extent from the same header position.
            this.scaleX = ServerRequest.readUnsignedShort(header, 35);
            this.scaleY = ServerRequest.readUnsignedShort(header, 37);
            // Ceiling division into 250-unit tiles; for example, scaleX 600 gives (600 + 249) /
            // 250 = 3 columns.
            this.tileCols = (this.scaleX + 250 - 1) / 250;
            this.tileRows = (this.scaleY + 250 - 1) / 250;
            this.tileCount = this.tileCols * this.tileRows;
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Returns the combined byte size of an x,y pair for a coordinate width code: two 1-byte, two
    * 2-byte or two 4-byte values.
    */
   private static int lineStyleFor(int sizeCode) {
      switch(sizeCode) {
      case 1:
         return 2;
      case 2:
         return 4;
      case 3:
         return 8;
      default:
         return 0;
      }
   }

   /**
    * Reads the first value of a pair, with the width chosen by the code; code 0 yields 0.
    */
   private int readValue(int offset, int sizeCode) {
      switch(sizeCode) {
      case 1:
         return ServerRequest.readUnsignedByte(this.data, offset);
      case 2:
         return ServerRequest.readUnsignedShort(this.data, offset);
      case 3:
         return ServerRequest.readInt(this.data, offset);
      default:
         return 0;
      }
   }

   /**
    * Reads the second value of a pair by skipping one value of the same width.
    */
   private int readValueAt(int offset, int sizeCode) {
      switch(sizeCode) {
      case 1:
         return ServerRequest.readUnsignedByte(this.data, offset + 1);
      case 2:
         return ServerRequest.readUnsignedShort(this.data, offset + 2);
      case 3:
         return ServerRequest.readInt(this.data, offset + 4);
      default:
         return 0;
      }
   }

   /**
    * A section kind that started but saw no later section of another kind runs to dataEnd.
    */
   private void updateOffsets() {
      if(this.arcStart > 0 && this.arcEnd <= 0) {
         this.arcEnd = this.dataEnd;
      }

      if(this.fillStart > 0 && this.fillEnd <= 0) {
         this.fillEnd = this.dataEnd;
      }

      if(this.lineStart > 0 && this.lineEnd <= 0) {
         this.lineEnd = this.dataEnd;
      }

      if(this.textStart > 0 && this.textEnd <= 0) {
         this.textEnd = this.dataEnd;
      }

      if(this.markerStart > 0 && this.markerEnd <= 0) {
         this.markerEnd = this.dataEnd;
      }

   }

   /**
    * Runs for each section header during the mode-0 pass, so the first section of a kind sets its
    * start and the next section of another kind sets its end. Header 74 has top bits 64, so it
    * opens the fill, text and marker ranges at once. Sections of one kind must therefore be
    * contiguous.
    */
   private void updateMarkers(int header, int offset) {
      int kind = header & 192;
      if(kind == 128) {
         if(this.arcStart <= 0) {
            this.arcStart = offset;
         }
      } else if(this.arcStart > 0 && this.arcEnd <= 0) {
         this.arcEnd = offset;
      }

      if(kind == 64) {
         if(this.fillStart <= 0) {
            this.fillStart = offset;
         }
      } else if(this.fillStart > 0 && this.fillEnd <= 0) {
         this.fillEnd = offset;
      }

      if(kind == 0) {
         if(this.lineStart <= 0) {
            this.lineStart = offset;
         }
      } else if(this.lineStart > 0 && this.lineEnd <= 0) {
         this.lineEnd = offset;
      }

      if(header == 74) {
         if(this.textStart <= 0) {
            this.textStart = offset;
         }
      } else if(this.textStart > 0 && this.textEnd <= 0) {
         this.textEnd = offset;
      }

      if(header >= 69 && header <= 74) {
         if(this.markerStart <= 0) {
            this.markerStart = offset;
         }
      } else if(this.markerStart > 0 && this.markerEnd <= 0) {
         this.markerEnd = offset;
      }

   }

   private boolean drawBuffer(Graphics g, int x, int y) {
      if(!this.valid) {
         return false;
      } else if(this.buffer == null) {
         return false;
      } else {
         // Anchor 20 is TOP | LEFT, so x,y places the image's top-left corner.
         g.drawImage(this.buffer, x, y, 20);
         return true;
      }
   }

   private boolean drawOverlay(Graphics g, int x, int y) {
      if(!this.valid) {
         return false;
      } else {
         // The overlay exists only for layout 2, after selectLayer has collected paths.
         if(this.buffer != null && this.format == 2) {
            if(this.count <= 0) {
               return false;
            }

            // Shifts the shared offsets so that collected paths land on the blitted image rather
            // than at the view origin.
            this.offsetX = x + this.viewX;
            this.offsetY = y + this.viewY;

            for(int index = 0; index < this.count; ++index) {
               // Mode 4 draws every collected path as a plain polyline in a fixed colour, whatever
               // its type.
               this.drawStyledPath(g, 4, this.levelIds[index], this.xs[index], this.ys[index], this.pointCounts[index]);
            }

            return true;
         }

         return false;
      }
   }

   private void drawBase(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, this.width, this.height);

      // drawRecord returns -1 at the end of the data or on an unknown record type, which ends the
      // loop.
      int offset = 96;
      while((offset = this.drawRecord(g, offset)) >= 0) {
      }

   }

   private void drawLayers(Graphics g) {
      g.setColor(12513470);
      g.fillRect(0, 0, this.width, this.height);
      // The mode-0 pass below rebuilds all section bounds, so stale ones must be cleared first.
      this.resetOffsets();

      // The first pass walks every section, draws fills and outlines, and records section bounds.
      int offset = 64;
      while((offset = this.drawSection(g, offset, 0)) >= 0) {
      }

      // Closes any range left open by the last section before the later passes use the end values.
      this.updateOffsets();
      if(this.fillStart > 0) {
         // The second pass repeats only the fill-kind sections in mode 1, drawing lines over the
         // outlines from pass one.
         offset = this.fillStart;

         while(offset >= 0 && offset < this.fillEnd) {
            offset = this.drawSection(g, offset, 1);
         }
      }

      if(this.textStart > 0) {
         // The third pass covers only the sections with header 74, in mode 2.
         offset = this.textStart;

         while(offset >= 0 && offset < this.textEnd) {
            offset = this.drawSection(g, offset, 2);
         }
      }

      // The label tables follow the path sections: arc texts, then boxed labels, then the third
      // table, each drawn after all paths.
      offset = this.dataEnd;

      while(offset >= 0 && offset < this.labelsEnd) {
         offset = this.drawLabelRecord(0, g, offset, this.labelsEnd);
      }

      offset = this.labelsEnd;

      while(offset >= 0 && offset < this.linesEnd) {
         offset = this.drawLabelRecord(1, g, offset, this.linesEnd);
      }

      offset = this.linesEnd;

      while(offset >= 0 && offset < this.pointsEnd) {
         offset = this.drawLabelRecord(2, g, offset, this.pointsEnd);
      }

   }

   private int drawRecord(Graphics g, int offset) {
      // Each record starts with a two-byte length that counts itself; for example, a stored 10
      // gives 8 payload bytes, and the next record starts at offset + 2 + 8.
      if(offset + 2 >= this.dataLength) {
         return -1;
      } else {
         int recordLength = ServerRequest.readUnsignedShort(this.data, offset) - 2;
         offset += 2;
         if(offset + recordLength > this.dataLength) {
            return -1;
         } else {
            // The low nibble of the first payload byte selects text records or stroke records; any
            // other value stops the walk.
            switch(this.data[offset] & 15) {
            case 1:
            case 2:
            case 5:
               this.drawTextRecord(g, offset);
               break;
            case 8:
            case 11:
            case 13:
            case 15:
               this.drawStrokes(g, offset);
               break;
            default:
               return -1;
            }

            return offset + recordLength;
         }
      }
   }

   private int drawSection(Graphics g, int offset, int mode) {
      // A section is one header byte followed by tile-grid blocks up to a 255 byte.
      if(offset + 2 >= this.dataEnd) {
         return -1;
      } else {
         int header = ServerRequest.readUnsignedByte(this.data, offset);
         // The top two bits of the header choose the section kind; kind 192 aborts the walk.
         int kind = header & 192;
         if(mode == 0) {
            this.updateMarkers(header, offset);
         }

         ++offset;

         while(offset < this.dataEnd) {
            // drawFills and skipSection stop on the terminating 255 without consuming it; it is
            // consumed here. A block that finishes its whole grid loops back for another grid.
            if(ServerRequest.readUnsignedByte(this.data, offset) == 255) {
               ++offset;
               break;
            }

            switch(kind) {
            case 0:
            case 64:
               offset = this.drawFills(g, offset, mode, header);
               break;
            case 128:
               // Kind-128 sections use the same byte grammar but are only skipped, in every mode.
               offset = this.skipSection(offset, mode);
               break;
            default:
               return -1;
            }

            if(offset < 0) {
               return -1;
            }
         }

         return offset;
      }
   }

   private void resetOffsets() {
      this.arcStart = 0;
      this.arcEnd = 0;
      this.fillStart = 0;
      this.fillEnd = 0;
      this.lineStart = 0;
      this.lineEnd = 0;
      this.textStart = 0;
      this.textEnd = 0;
      this.markerStart = 0;
      this.markerEnd = 0;
   }

   private boolean drawTextRecord(Graphics g, int offset) {
      // The first byte packs the record type in bits 0 to 3, the coordinate width in bits 4 and 5,
      // and the text encoding in bits 6 and 7. For example, 0x95 gives type 5, width code 1 and
      // text code 2.
      int sizeCode = this.data[offset] >> 4 & 3;
      int textCode = this.data[offset] >> 6 & 3;
      int start = offset + 1;
      int x = this.readValue(start, sizeCode);
      int y = this.readValueAt(start, sizeCode);
      // The angle follows the coordinate pair and is multiplied by 10 when drawn.
      int position = start + lineStyleFor(sizeCode);
      int angle = ServerRequest.readUnsignedShort(this.data, position);
      position += 2;
      StringBuffer text;
      switch(textCode) {
      case 0:
         // Codes 0 and 1 render a number rather than characters: a byte plus 1 gives 1 to 256, and
         // a short plus 257 gives 257 to 65792.
         text = new StringBuffer().append(ServerRequest.readUnsignedByte(this.data, position) + 1);
         break;
      case 1:
         text = new StringBuffer().append(ServerRequest.readUnsignedShort(this.data, position) + 257);
         break;
      case 2:
         text = new StringBuffer();

         // 7-bit characters, the last one has the high bit set
         for(int index = 0; index < 256; ++index) {
            text.append((char)(this.data[position + index] & 127));
            if(this.data[position + index] < 0) {
               break;
            }
         }
         break;
      default:
         return false;
      }

      // screenY is measured from the bottom, so the draw call flips it with height - screenY;
      // larger y appears higher on screen.
      int screenX = this.width * x / this.scaleX + this.offsetX;
      int screenY = this.height * y / this.scaleY - this.offsetY;
      GuiResources.getUiItem(2).drawArcText(g, screenX, this.height - screenY, 10 * angle, text.toString());
      return true;
   }

   /**
    * Walks the same grammar as drawFills without building paths. Bytes up to 250 start a two-byte
    * pair, 254 ends a tile, 251 to 253 are single bytes, and 255 returns with the offset still on
    * it.
    */
   private int skipSection(int offset, int mode) {
      for(int row = 0; row < this.tileRows; ++row) {
         int col = 0;

         while(col < this.tileCols) {
            while(true) {
               if(offset >= this.dataEnd) {
                  return -1;
               }

               int value = ServerRequest.readUnsignedByte(this.data, offset);
               if(value > 250) {
                  if(value == 255) {
                     return offset;
                  }

                  ++offset;
                  if(value == 254) {
                     ++col;
                     break;
                  }

                  continue;
               }

               ++offset;
               ++offset;
            }
         }
      }

      return offset;
   }

   private int drawFills(Graphics g, int offset, int mode, int type) {
      // Scratch buffers reused for every path in the call; a path reaching 4095 points aborts the
      // whole section with -1.
      int[] pathXs = new int[4096];
      int[] pathYs = new int[4096];
      // marker paths carry a level byte before their first point
      boolean hasLevel = type >= 69 && type <= 74;

      for(int row = 0; row < this.tileRows; ++row) {
         int col = 0;

         while(col < this.tileCols) {
            int pointCount = 0;
            // Paths without a level byte keep 250, the "no level" value.
            int level = 250;
            int recordOffset = 0;

            while(true) {
               if(offset >= this.dataEnd) {
                  return -1;
               }

               int value = ServerRequest.readUnsignedByte(this.data, offset);
               // Any byte above 250 ends the current path, which is then measured (mode 100),
               // collected (mode 101) or drawn (other modes), even if it has no points.
               if(value > 250) {
                  switch(mode) {
                  case 100:
                     this.updateNearest(level, recordOffset, pathXs, pathYs, pointCount);
                     break;
                  case 101:
                     this.addRecord(type, level, recordOffset, pathXs, pathYs, pointCount);
                     break;
                  default:
                     this.drawStyledPath(g, mode, type, pathXs, pathYs, pointCount);
                     break;
                  }

                  // 255 returns with its offset unconsumed for drawSection; 254 moves to the next
                  // tile; 251 to 253 start another path in the same tile.
                  pointCount = 0;
                  if(value == 255) {
                     return offset;
                  }

                  ++offset;
                  if(value == 254) {
                     ++col;
                     break;
                  }

                  continue;
               }

               if(pointCount == 0) {
                  if(hasLevel) {
                     // For marker paths the first byte is the level and the next byte is skipped,
                     // so the first point starts two bytes later.
                     level = value;
                     ++offset;
                     ++offset;
                     value = ServerRequest.readUnsignedByte(this.data, offset);
                  }

                  pathXs[pointCount] = value;
                  ++offset;
                  pathYs[pointCount] = ServerRequest.readUnsignedByte(this.data, offset++);
                  // The first point is absolute within its tile; for example, bytes 10,20 in
                  // column 2, row 1 give (510, 270).
                  pathXs[pointCount] += col * 250;
                  pathYs[pointCount] += row * 250;
                  // The offset just past the first point identifies the path; selectLayer stores
                  // it as bestIndex and compares it in addRecord.
                  recordOffset = offset;
               } else {
                  // following points are deltas biased by 124
                  pathXs[pointCount] = pathXs[pointCount - 1] + value;
                  ++offset;
                  pathYs[pointCount] = pathYs[pointCount - 1] + ServerRequest.readUnsignedByte(this.data, offset++);
                  // For example, bytes 130,120 after (510, 270) give (516, 266).
                  pathXs[pointCount] -= 124;
                  pathYs[pointCount] -= 124;
               }

               if(++pointCount >= 4095) {
                  return -1;
               }
            }
         }
      }

      return offset;
   }

   private void drawStrokes(Graphics g, int offset) {
      int tableOffset = offset + 1;
      // After the type byte comes a table of two-byte data sizes, one per tile in row-major order,
      // and the tile data follows in the same order.
      int position = offset + 1 + this.tileCount * 2;
      int lineWidth = 1;
      int color;
      switch(this.data[offset] & 15) {
      case 8:
         color = 16744512;
         break;
      case 11:
         color = 4210752;
         break;
      case 13:
         color = 16728128;
         break;
      case 15:
         // Type 15 uses the colour and width from renderTo, or gray width 1 when drawn by create.
         color = this.highlightColor;
         lineWidth = this.highlightWidth;
         break;
      default:
         color = 0;
         break;
      }

      g.setColor(color);

      for(int row = 0; row < this.tileRows; ++row) {
         for(int col = 0; col < this.tileCols; ++col) {
            int size = ServerRequest.readUnsignedShort(this.data, tableOffset);
            tableOffset += 2;
            // A zero size means the tile has no strokes, and position does not move.
            if(size != 0) {
               boolean inLine = false;
               int y = 0;
               int x = 0;
               int prevY = 0;
               int prevX = 0;
               int segments = 0;
               int end = position + size;

               while(position < end) {
                  // A line starts with an absolute pair inside the tile. Delta pairs biased by 124
                  // follow, and byte 251 ends the line so the next pair starts a new one.
                  if(!inLine) {
                     int startX = ServerRequest.readUnsignedByte(this.data, position++);
                     int startY = ServerRequest.readUnsignedByte(this.data, position++);
                     segments = 0;
                     inLine = true;
                     x = startX + col * 250;
                     y = startY + row * 250;
                  } else {
                     int value = ServerRequest.readUnsignedByte(this.data, position++);
                     switch(value) {
                     case 251:
                        inLine = false;
                        break;
                     default:
                        x += value;
                        y += ServerRequest.readUnsignedByte(this.data, position++);
                        x -= 124;
                        y -= 124;
                        break;
                     }
                  }

                  // A segment is drawn from the previous point once the current line has at least
                  // one earlier point.
                  if(segments >= 1) {
                     int x1 = this.width * prevX / this.scaleX + this.offsetX;
                     // y is flipped as in drawTextRecord, so larger map y sits higher on screen.
                     int y1 = this.height - this.height * prevY / this.scaleY + this.offsetY;
                     int x2 = this.width * x / this.scaleX + this.offsetX;
                     int y2 = this.height - this.height * y / this.scaleY + this.offsetY;
                     if(lineWidth == 1) {
                        g.drawLine(x1, y1, x2, y2);
                     } else {
                        DrawUtil.drawThickLine(g, lineWidth, x1, y1, x2, y2);
                     }
                  }

                  prevX = x;
                  prevY = y;
                  if(inLine) {
                     ++segments;
                  }
               }
            }
         }
      }

   }

   /**
    * Draws screen-space points as thick segments in one colour.
    */
   private void drawPolyline(Graphics g, int lineWidth, int[] pathXs, int[] pathYs, int pointCount, int color) {
      g.setColor(color);

      for(int index = 1; index < pointCount; ++index) {
         // Skips a segment that does not move along an axis while lying at 0 or at or beyond the
         // last pixel of that axis, that is, one running along the image border.
         if((pathXs[index] != pathXs[index - 1] || pathXs[index] != 0 && pathXs[index] < this.width - 1) && (pathYs[index] != pathYs[index - 1] || pathYs[index] != 0 && pathYs[index] < this.height - 1)) {
            DrawUtil.drawThickLine(g, lineWidth, pathXs[index - 1], pathYs[index - 1], pathXs[index], pathYs[index]);
         }
      }

   }

   private void drawLabelBox(Graphics g, int x, int y, String text, boolean bold, int borderColor, int backgroundColor) {
      // Boxed labels appear only at zoom level 5 or below.
      if(this.zoomLevel <= 5) {
         BitmapText font = GuiResources.getUiItem(bold?4:3);
         int textWidth = font.measureString(text) - 1;
         int textHeight = font.getBodyHeight() + 1;
         // The box adds 2 pixels of padding on each side and is centred on x,y.
         int boxWidth = textWidth + 4;
         int boxHeight = textHeight + 4;
         g.setColor(backgroundColor);
         g.fillRect(x - boxWidth / 2, y - boxHeight / 2, boxWidth, boxHeight);
         g.setColor(borderColor);
         g.drawRect(x - boxWidth / 2, y - boxHeight / 2, boxWidth, boxHeight);
         font.drawString(g, text, x - textWidth / 2, y - textHeight / 2, 20);
      }
   }

   private int drawLabelRecord(int kind, Graphics g, int offset, int end) {
      // Each record has an 11-byte head: x and y shorts, area width and height bytes, an angle
      // short, a text length byte, a link byte and a style byte. UTF-8 text follows.
      if(offset + 11 >= end) {
         return -1;
      } else {
         int x = ServerRequest.readUnsignedShort(this.data, offset + 0);
         int y = ServerRequest.readUnsignedShort(this.data, offset + 2);
         int areaWidth = this.data[offset + 4] & 255;
         int areaHeight = this.data[offset + 5] & 255;
         int angle = ServerRequest.readUnsignedShort(this.data, offset + 6);
         int textLength = this.data[offset + 8] & 255;
         int style = this.data[offset + 10] & 255;
         String text = GameUtils.decodeUtf8(this.data, offset + 11, textLength);
         // For example, a text length of 5 puts the next record 16 bytes on.
         int next = offset + (11 + textLength);
         int screenX = this.width * x / this.scaleX + this.offsetX;
         int screenY = this.height * y / this.scaleY + this.offsetY;
         int screenWidth = this.width * areaWidth / this.scaleX;
         int screenHeight = this.height * areaHeight / this.scaleY;
         switch(kind) {
         case 0:
            // Arc text is drawn only below zoom 3, and only when the scaled area is as wide or as
            // tall as the text.
            if(this.zoomLevel < 3) {
               BitmapText font = GuiResources.getUiItem(2);
               int textWidth = font.measureString(text) - 2;
               if(screenWidth >= textWidth || screenHeight >= textWidth) {
                  font.drawArcText(g, screenX, screenY, 10 * angle, text);
               }
            }
            break;
         case 1:
            // The style byte selects the box and border colours and whether the bold font is used.
            switch(style) {
            case 1:
               this.drawLabelBox(g, screenX, screenY, text, true, 16777215, '\uc000');
               break;
            case 2:
               this.drawLabelBox(g, screenX, screenY, text, true, 16777215, 160);
               break;
            case 3:
               this.drawLabelBox(g, screenX, screenY, text, false, 8421504, 16776960);
               break;
            default:
               this.drawLabelBox(g, screenX, screenY, text, false, 0, 16777215);
               break;
            }
            break;
         default:
            break;
         }

         return next;
      }
   }

   /**
    * Draws layout 1 straight into g with the given view and stroke highlight; layout 2 is rejected
    * here.
    */
   public final boolean renderTo(Graphics g, int highlightColor, int highlightWidth, int viewX, int viewY, int viewWidth, int viewHeight, int zoomLevel) {
      if(!this.valid) {
         return false;
      } else if(this.format != 1) {
         return false;
      } else {
         this.viewX = viewX;
         this.viewY = viewY;
         this.viewWidth = viewWidth;
         this.viewHeight = viewHeight;
         this.zoomLevel = zoomLevel;
         this.offsetX = this.viewX;
         this.offsetY = this.viewY;
         this.width = this.viewWidth;
         this.height = this.viewHeight;
         this.highlightColor = highlightColor;
         this.highlightWidth = highlightWidth;
         int offset = 96;

         try {
            while((offset = this.drawRecord(g, offset)) >= 0) {
            }
         } catch (Throwable e) {
            this.valid = false;
         }

         return this.valid;
      }
   }

   private void drawStyledPath(Graphics g, int mode, int type, int[] pathXs, int[] pathYs, int pointCount) {
      // One spare slot lets closed shapes repeat their first point.
      int[] screenXs = new int[pointCount + 1];
      int[] screenYs = new int[pointCount + 1];

      for(int index = 0; index < pointCount; ++index) {
         screenXs[index] = this.width * pathXs[index] / this.scaleX + this.offsetX;
         screenYs[index] = this.height * pathYs[index] / this.scaleY + this.offsetY;
      }

      // closed shapes repeat their first point
      if((type & 192) == 0) {
         screenXs[pointCount] = screenXs[0];
         screenYs[pointCount] = screenYs[0];
         ++pointCount;
      }

      int lineColor = -1;
      int outlineColor = -1;
      int fillColor = -1;
      int defaultOutline = 8421504;
      boolean dualPass = false;
      int lineWidth;
      int outlineWidth;
      if(this.zoomLevel < 0) {
         // Outlines widen below zoom 0; for example, zoom -2 gives a line width of 7 and an
         // outline width of 9.
         lineWidth = 3 + 2 * (0 - this.zoomLevel);
         outlineWidth = 5 + 2 * (0 - this.zoomLevel);
      } else if(this.zoomLevel < 4) {
         lineWidth = 3;
         outlineWidth = 5;
      } else {
         lineWidth = 3;
         outlineWidth = 0;
         // At zoom 4 and above, outlines that use defaultOutline are turned off by setting it to
         // -1.
         defaultOutline = -1;
      }

      switch(type) {
      case 2:
      case 11:
         outlineColor = 1144593;
         fillColor = 6340720;
         break;
      case 3:
      case 9:
         outlineColor = 12546909;
         fillColor = 15181182;
         break;
      case 5:
      case 21:
         outlineColor = 6316272;
         fillColor = 6316272;
         break;
      case 7:
         fillColor = 12905668;
         break;
      case 13:
         outlineColor = 8421504;
         fillColor = 11776947;
         break;
      case 15:
         outlineColor = 1144593;
         fillColor = 9431183;
         break;
      case 17:
         fillColor = 15724527;
         outlineColor = defaultOutline;
         break;
      case 65:
         outlineColor = 0;
         outlineWidth = 1;
         break;
      case 66:
         outlineColor = 6316272;
         outlineWidth = 1;
         break;
      case 67:
         lineColor = 16764352;
         lineWidth = 1;
         break;
      case 68:
         lineColor = 0;
         lineWidth = 2;
         break;
      case 69:
         outlineColor = defaultOutline;
         lineColor = 13405154;
         break;
      case 70:
         outlineColor = defaultOutline;
         lineColor = 15724527;
         break;
      case 71:
         outlineColor = defaultOutline;
         lineColor = 16382253;
         break;
      case 72:
         outlineColor = defaultOutline;
         lineColor = 14093067;
         break;
      case 74:
         dualPass = true;
         outlineColor = 14093067;
         lineColor = 16382253;
         if(this.zoomLevel < 0) {
            lineWidth = 3 + 2 * (0 - this.zoomLevel);
            outlineWidth = 9 + 2 * (0 - this.zoomLevel);
         } else if(this.zoomLevel < 4) {
            lineWidth = 3;
            outlineWidth = 9;
         } else if(this.zoomLevel < 7) {
            lineWidth = 2;
            outlineWidth = 6;
         } else {
            lineWidth = 1;
            outlineWidth = 3;
         }
         break;
      default:
         // Types without a style are not drawn at all.
         return;
      }

      if(lineColor >= -1 || outlineColor >= -1 || fillColor >= -1) {
         // Mode 4 is the selection overlay.
         if(mode == 4) {
            this.drawPolyline(g, lineWidth, screenXs, screenYs, pointCount, 16711935);
         } else if(fillColor >= 0) {
            // Filled types are drawn only in the first pass, with their outline on top.
            if(mode == 0) {
               DrawUtil.fillPolygon(g, screenXs, screenYs, pointCount, fillColor, true);
               if(outlineColor >= 0) {
                  DrawUtil.drawPolygon(g, screenXs, screenYs, pointCount, outlineColor, 0);
                  return;
               }
            }
         } else if(dualPass) {
            // Type 74 draws its wide outline in pass 1 and its line in passes 1 and 2, so it ends
            // up above other lines.
            if(outlineColor >= 0 && mode == 1) {
               this.drawPolyline(g, outlineWidth, screenXs, screenYs, pointCount, outlineColor);
            }

            if(lineColor >= 0 && (mode == 1 || mode == 2)) {
               this.drawPolyline(g, lineWidth, screenXs, screenYs, pointCount, lineColor);
            }
         } else {
            // Other types draw the outline in pass 0 and the line in pass 1, so every line covers
            // every outline.
            if(outlineColor >= 0 && mode == 0) {
               this.drawPolyline(g, outlineWidth, screenXs, screenYs, pointCount, outlineColor);
            }

            if(lineColor >= 0 && mode == 1) {
               this.drawPolyline(g, lineWidth, screenXs, screenYs, pointCount, lineColor);
            }
         }
      }

   }

   /**
    * Renders the whole map once into a bufferWidth by bufferHeight image. For layout 2 it also
    * fills the section bounds that selectLayer reads. A failure discards the image and disables
    * the renderer.
    */
   public final boolean create(int viewX, int viewY, int viewWidth, int viewHeight, int bufferWidth, int bufferHeight, int zoomLevel) {
      if(!this.valid) {
         return false;
      } else {
         try {
            this.viewX = viewX;
            this.viewY = viewY;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.zoomLevel = zoomLevel;
            this.offsetX = this.viewX;
            this.offsetY = this.viewY;
            this.width = this.viewWidth;
            this.height = this.viewHeight;
            this.buffer = Image.createImage(bufferWidth, bufferHeight);
            Graphics bufferGraphics = this.buffer.getGraphics();
            if(this.format == 1) {
               this.highlightColor = 8421504;
               this.highlightWidth = 1;
               this.drawBase(bufferGraphics);
            } else {
               this.drawLayers(bufferGraphics);
            }
         } catch (Throwable e) {
            this.valid = false;
            this.buffer = null;
         }

         return this.valid;
      }
   }

   public final boolean draw(Graphics g, int x, int y) {
      // Returns false only when there is no image or the renderer is invalid; an empty overlay
      // still counts as drawn.
      if(!this.drawBuffer(g, x, y)) {
         return false;
      }

      this.drawOverlay(g, x, y);
      return true;
   }

   /**
    * Keeps a path only if it has the active level and, when levelFilter is set, the matching
    * identifier. The first 32 accepted paths are copied, because drawFills reuses its buffers, and
    * any further paths are dropped.
    */
   private void addRecord(int type, int level, int index, int[] pathXs, int[] pathYs, int pointCount) {
      if(level != this.activeLevel) {
         return;
      }

      if(this.levelFilter >= 0 && index != this.levelFilter) {
         return;
      }

      if(this.count < 32) {
         int slot = this.count++;
         this.levelIds[slot] = type;
         this.pointCounts[slot] = pointCount;
         this.xs[slot] = new int[pointCount];
         this.ys[slot] = new int[pointCount];
         System.arraycopy(pathXs, 0, this.xs[slot], 0, pointCount);
         System.arraycopy(pathYs, 0, this.ys[slot], 0, pointCount);
      }
   }

   /**
    * Projects the query point onto each segment and keeps the smallest squared distance. A
    * single-point path has no segments and cannot be chosen.
    */
   private void updateNearest(int level, int index, int[] pathXs, int[] pathYs, int pointCount) {
      this.target.x = this.queryX;
      this.target.y = this.queryY;

      for(int point = 1; point < pointCount; ++point) {
         this.curPoint.x = pathXs[point];
         this.curPoint.y = pathYs[point];
         this.prevPoint.x = pathXs[point - 1];
         this.prevPoint.y = pathYs[point - 1];
         GeoMath.projectOntoSegment(this.target, this.curPoint, this.prevPoint, this.result);
         int distance = (int)GeoMath.squaredDistance(this.target, this.result);
         if(this.bestDistance < 0 || distance < this.bestDistance) {
            this.bestDistance = distance;
            this.bestLevel = level;
            this.bestIndex = index;
         }
      }

   }

   // Selects the marker path nearest to the given map point and collects the paths that belong to it.
   public final synchronized boolean selectLayer(int x, int y) {
      if(this.format != 2) {
         return false;
      } else if(this.markerStart < 0) {
         return false;
      } else {
         this.queryX = x;
         this.queryY = y;
         // -1 lets the first measured segment win.
         this.bestDistance = -1;
         this.bestIndex = 0;
         this.bestLevel = 250;

         int offset = this.markerStart;
         // Mode 100 routes every marker path to updateNearest, so no Graphics is needed.
         while(offset < this.markerEnd && (offset = this.drawSection(null, offset, 100)) >= 0) {
         }

         // Returns false when nothing changes: the same level, or, for paths without a level, the
         // same path identifier.
         if(this.bestLevel == this.activeLevel && (this.bestLevel != 250 || this.bestIndex == this.activeIndex)) {
            return false;
         } else {
            this.activeLevel = this.bestLevel;
            this.activeIndex = this.bestIndex;
            this.labelSize = 250;
            this.title = null;
            this.label = null;
            this.description = null;
            this.info = null;
            // Fresh slot arrays for addRecord, which holds at most 32 paths.
            this.levelIds = new int[32];
            this.xs = new int[32][];
            this.ys = new int[32][];
            this.pointCounts = new int[32];
            this.count = 0;
            // The title is record activeLevel of the first label table. Its link byte sets
            // labelSize, which then indexes the third table for the label.
            if(this.activeLevel != 250 && this.readTextField(0, this.dataEnd, this.labelsEnd, this.activeLevel) && this.labelSize != 250) {
               this.readTextField(2, this.linesEnd, this.pointsEnd, this.labelSize);
            }

            // Without a title, a resource string is used and collection is limited to the chosen
            // path; otherwise every path at the level is collected.
            if(this.title == null) {
               this.title = StringResources.getLabel(63);
               this.levelFilter = this.activeIndex;
            } else {
               this.levelFilter = -1;
            }

            offset = this.markerStart;
            // Mode 101 sends each marker path to addRecord.
            while(offset < this.markerEnd && (offset = this.drawSection(null, offset, 101)) >= 0) {
            }

            // Defaults keep the Waypoint fields non-null.
            if(this.label == null) {
               this.label = " ";
            }

            if(this.description == null) {
               this.description = "";
            }

            this.info = new Waypoint();
            this.info.title = this.title;
            this.info.description = this.description;
            this.info.label = this.label;
            return true;
         }
      }
   }

   public final void clearBuffer() {
      // draw returns false until create builds a new image.
      this.buffer = null;
   }

   public final boolean hasBuffer() {
      return this.buffer != null;
   }

   public final boolean isValid() {
      return this.valid;
   }

   public final Waypoint getInfo() {
      return this.info;
   }

   /**
    * Clears the selection; count 0 makes drawOverlay return before it touches the nulled arrays.
    */
   public final synchronized void reset() {
      this.activeLevel = 250;
      this.labelSize = 250;
      this.title = null;
      this.label = null;
      this.description = null;
      this.info = null;
      this.count = 0;
      this.levelIds = null;
      this.pointCounts = null;
      this.xs = null;
      this.ys = null;
   }

   /**
    * Skips index records of 11 bytes plus their text length, then reads one record. It returns
    * false if a record head would reach end; for example, index 2 skips two records before reading
    * the third.
    */
   private boolean readTextField(int field, int start, int end, int index) {
      int offset = start;

      for(int skipped = 0; skipped < index; ++skipped) {
         if(offset + 11 >= end) {
            return false;
         }

         offset += 11 + (this.data[offset + 8] & 255);
      }

      if(offset + 11 >= end) {
         return false;
      } else {
         int textLength = this.data[offset + 8] & 255;
         // Byte 9 links a title record to a record index in another table, as selectLayer uses it.
         int linkedIndex = this.data[offset + 9] & 255;
         String text = GameUtils.decodeUtf8(this.data, offset + 11, textLength);
         switch(field) {
         case 0:
            this.title = text;
            this.labelSize = linkedIndex;
            break;
         case 2:
            this.label = text;
            break;
         case 3:
            this.description = text;
            break;
         default:
            break;
         }

         return true;
      }
   }
}
