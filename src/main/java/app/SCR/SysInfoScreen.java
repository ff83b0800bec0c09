/*
 * Builds and shows a scrollable list of device and runtime diagnostics as alternating label and
 * value text lines. On the first paint, paintContent starts a background thread that waits 50 ms
 * and then calls collectLines, which fills the lines array, publishes lineCount and asks for a
 * repaint; until then a "..." placeholder is drawn. Entries starting with a space are values,
 * drawn indented in one font, and the rest are labels in another. Key scrolling goes through
 * scrollBy, which wraps around between 0 and maxTop, while onScrollTick sets the top index
 * directly; paintContent recomputes maxTop on every paint.
 */
package app.SCR;

import app.AppUtil;
import app.CMidlet;
import app.DateTime;
import app.DeviceInfo;
import app.GPS.BluetoothHelper;
import app.GPS.TrackingController;
import app.GuiResources;
import app.IO.FileStore;
import app.IO.SmsSender;
import app.MEDIA.AudioPlayer;
import app.MEDIA.CaptureScreen;
import app.NavBridge;
import app.Storage;
import app.ScreenRouter;
import app.TrackedThread;
import app.UI.BacklightController;
import app.UI.BitmapFont;
import app.UI.TextFont;
import app.UI.UiScreen;
import math.IntPoint;

import java.util.Enumeration;
import java.util.TimeZone;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SysInfoScreen extends UiScreen {
   /**
    * Highest topIndex that scrollBy allows. paintContent derives it from lineCount and the number
    * of visible rows, and raises it when the last page has wrapped lines.
    */
   private int maxTop;
   /**
    * Index into lines of the first entry drawn below the separator.
    */
   private int topIndex;
   /**
    * Set on the first paint so the collection thread starts only once per instance; it is never
    * cleared, so the data is not collected again on later paints.
    */
   private boolean refreshStarted;
   /**
    * Fixed capacity of 384 entries, filled in order by collectLines; slots at or past lineCount
    * are not drawn, and null slots below it are skipped when painting.
    */
   private String[] lines = new String[384];
   /**
    * Stays 0 until collectLines has written every entry; while it is 0, paintContent draws the
    * placeholder instead of the list.
    */
   private int lineCount;

   public SysInfoScreen() {
      super();
      // Back maps to command 3, which onCommand answers by restoring the previous screen.
      this.acceptKeys = false;
      this.backAction = 3;
   }

   /**
    * Only command 3 does anything and returns to the screen saved in ScreenRouter; every other
    * command is ignored.
    */
   protected final void onCommand(int command) {
      switch(command) {
      case 3:
         ScreenRouter.restoreScreen();
         break;
      default:
         break;
      }
   }

   // Collects the system information lines; runs once on a background thread.
   private void collectLines() {
      // Next free slot in lines; every write uses count++, so each label and its value sit in
      // consecutive slots.
      int count = 0;

      // Any Throwable from the queries below lands in the outer catch, which adds the exception
      // text as one more line, so everything collected before the failure is still shown.
      try {
         this.lines[count++] = "Model:";
         this.lines[count++] = " " + DeviceInfo.platform;
         this.lines[count++] = "TypeCode:";
         this.lines[count++] = " " + DeviceInfo.deviceModel;
         String platformName = DeviceInfo.getPlatformName();
         if(platformName != null) {
            this.lines[count++] = "OS:";
            this.lines[count++] = " " + platformName;
         }

         if(DeviceInfo.extraInfo.length() > 0) {
            this.lines[count++] = "Model via Sys:";
            this.lines[count++] = " " + DeviceInfo.extraInfo;
         }

         // NavBridge.connectState values -2 to 1 each add one value line; any other state adds the
         // label with no value line under it.
         if(DeviceInfo.useSmallFont || DeviceInfo.isWindowsMobile) {
            this.lines[count++] = "RouteKitSys:";
            switch(NavBridge.connectState) {
            case -2:
               this.lines[count++] = " wrong version " + NavBridge.getVersionLabel();
               break;
            case -1:
               this.lines[count++] = " not installed";
               break;
            case 0:
               this.lines[count++] = " unknown";
               break;
            case 1:
               this.lines[count++] = " version " + NavBridge.getProductCode();
               break;
            default:
               break;
            }
         }

         // When the IMEI equals the generated id, one combined entry is shown; otherwise IDENT is
         // always listed and IMEI only when it is non-empty.
         if(DeviceInfo.imei.equals(DeviceInfo.generatedId)) {
            this.lines[count++] = "IMEI/IDENT:";
            this.lines[count++] = " " + DeviceInfo.generatedId;
         } else {
            this.lines[count++] = "IDENT:";
            this.lines[count++] = " " + DeviceInfo.generatedId;
            if(DeviceInfo.imei.length() > 0) {
               this.lines[count++] = "IMEI:";
               this.lines[count++] = " " + DeviceInfo.imei;
            }
         }

         if(DeviceInfo.imsi.length() > 0) {
            this.lines[count++] = "IMSI:";
            this.lines[count++] = " " + DeviceInfo.imsi;
         }

         if(DeviceInfo.deviceId.length() > 0) {
            this.lines[count++] = "DeviceID:";
            this.lines[count++] = " " + DeviceInfo.deviceId;
         }

         if(DeviceInfo.osId.length() > 0) {
            this.lines[count++] = "OS Serialnr:";
            this.lines[count++] = " " + DeviceInfo.osId;
         }

         this.lines[count++] = "Display:";
         this.lines[count++] = " " + DeviceInfo.screenWidthRaw + "x" + DeviceInfo.screenHeightRaw + " (" + GuiResources.screenWidth
               + " DPI) (" + DeviceInfo.colorCount + ")";
         if(DeviceInfo.screenDepth > 0) {
            // This appends to the previous slot (count - 1) instead of taking a new one, so the
            // depth and DPI pair ends up on the same Display value line.
            this.lines[count - 1] = this.lines[count - 1] + " (" + DeviceInfo.screenDepth + "," + DeviceInfo.screenDpi + ")";
         }

         // The serviceUnlocked flag gates the extra diagnostics throughout; these two sizes are
         // listed only when they differ from the raw screen size.
         if(Storage.serviceUnlocked) {
            if(DeviceInfo.screenWidthRaw != DeviceInfo.layoutWidth || DeviceInfo.screenHeightRaw != DeviceInfo.layoutHeight) {
               this.lines[count++] = "DisplayDownload:";
               this.lines[count++] = " " + DeviceInfo.layoutWidth + "x" + DeviceInfo.layoutHeight;
            }

            if(DeviceInfo.screenWidthRaw != DeviceInfo.scaledWidth || DeviceInfo.screenHeightRaw != DeviceInfo.scaledHeight) {
               this.lines[count++] = "DisplayMap:";
               this.lines[count++] = " " + DeviceInfo.scaledWidth + "x" + DeviceInfo.scaledHeight;
            }
         }

         // Physical size is derived from the raw pixel size through GuiResources.pixelsToMils and
         // printed with AppUtil.formatScaled using the arguments 10 and 1.
         int widthMils = GuiResources.pixelsToMils(DeviceInfo.screenWidthRaw);
         int heightMils = GuiResources.pixelsToMils(DeviceInfo.screenHeightRaw);
         this.lines[count++] = "DisplayPhys:";
         this.lines[count++] = " " + AppUtil.formatScaled(widthMils, 10, 1) + "x" + AppUtil.formatScaled(heightMils, 10, 1) + " mm";
         if(Storage.serviceUnlocked) {
            this.lines[count++] = "DoubleBuffered:";
            this.lines[count++] = " " + (DeviceInfo.customLayout ? "yes" : "no");
            this.lines[count++] = "AlhaBlending:";
            this.lines[count++] = " " + (DeviceInfo.hasAlphaBlend ? "yes" : "no");
         }

         // The collection runs before totalMemory and freeMemory are read, so the free figure
         // reflects the state after it; the time it took is shown in parentheses in ms.
         int gcStart = AppUtil.currentTimeMillisInt();
         Runtime.getRuntime().gc();
         int gcTime = AppUtil.currentTimeMillisInt() - gcStart;
         this.lines[count++] = "Memory:";
         this.lines[count++] = " " + Runtime.getRuntime().totalMemory() + " " + Runtime.getRuntime().freeMemory() + " (" + gcTime
               + " ms) " + Storage.retryCount;
         this.lines[count++] = " " + CMidlet.initialFreeMemory;
         if(Storage.serviceUnlocked) {
            this.lines[count++] = "RMS:";
            this.lines[count++] = " " + Storage.freeSpace();
         }

         if(Storage.serviceUnlocked) {
            this.lines[count++] = "SIP:";
            this.lines[count++] = " " + (DeviceInfo.hasSoftInput ? "yes" : "no");
            this.lines[count++] = "Locale:";
            this.lines[count++] = " " + System.getProperty("microedition.locale");
            this.lines[count++] = "CharEncoding:";
            this.lines[count++] = " " + System.getProperty("microedition.encoding");
            this.lines[count++] = "OtherCharsets: " + (TextFont.measureGlyphs ? "*" : "");
            // This entry is built in place at lines[count] and only committed by the count++
            // below. If nothing was appended, only the leading space is left (length 1) and "None
            // " is added, giving " None ".
            this.lines[count] = " ";
            if(DeviceInfo.hasCjkInput) {
               this.lines[count] = this.lines[count] + "Chineese ";
            }

            if(this.lines[count].length() == 1) {
               this.lines[count] = this.lines[count] + "None ";
            }

            count++;
         }

         // The nested catch keeps a time zone or DateTime failure from ending the whole
         // collection; lines written before the failure stay, and count keeps its advanced value.
         try {
            TimeZone zone = TimeZone.getDefault();
            this.lines[count++] = "TimeZone:";
            this.lines[count++] = " " + zone.getID();
            if(Storage.serviceUnlocked) {
               this.lines[count++] = "TzDaylightSav:";
               this.lines[count++] = " " + zone.useDaylightTime();
               this.lines[count++] = "TzRawOffset:";
               this.lines[count++] = " " + zone.getRawOffset();
               this.lines[count++] = "TzOffset:";
               this.lines[count++] = " " + DateTime.getTimezoneOffset() + " " + DateTime.getTimezoneDiff();
            }

            this.lines[count++] = "Local Time:";
            this.lines[count++] = " " + DateTime.fromTimeInt(2).formatIsoDateTime();
            this.lines[count++] = "UTC Time:";
            this.lines[count++] = " " + DateTime.fromTimeInt(1).formatIsoDateTime();
         } catch (Throwable ignored) {
         }

         if(Storage.sunTimesKnown) {
            // One DateTime object is reused for sunrise and sunset; each stored minute value is
            // converted with adjustTimezone(1, 2) before being formatted as a time of day.
            DateTime time = new DateTime();
            time.setFromMinutes(Storage.sunriseMinute);
            time.adjustTimezone(1, 2);
            this.lines[count++] = "SunRiseTime:";
            this.lines[count++] = " " + time.formatTimeOfDay() + " (localtime)";
            time.setFromMinutes(Storage.sunsetMinute);
            time.adjustTimezone(1, 2);
            this.lines[count++] = "SunSetTime:";
            this.lines[count++] = " " + time.formatTimeOfDay() + " (localtime)";
         }

         if(Storage.serviceUnlocked) {
            this.lines[count++] = "LightAPI:";
            this.lines[count++] = " " + BacklightController.getStatus();
            this.lines[count++] = "Server:";
            this.lines[count++] = " " + Storage.serverIndex;
            this.lines[count++] = "InstallSrc:";
            this.lines[count++] = " " + DeviceInfo.installSource;
            this.lines[count++] = "CDLC/MIDP:";
            this.lines[count++] = " " + DeviceInfo.configuration;
            this.lines[count++] = " " + DeviceInfo.profiles;
            this.lines[count++] = "API:";
            // Built in place like the charsets line, but it always gets either "MIDP-2 " or
            // "MIDP-1 ", so it never stays a lone space. Bit 1 of audioCapabilities adds MMAPI and
            // bit 2 adds MMEXT.
            this.lines[count] = " ";
            if(DeviceInfo.hasMidp2) {
               this.lines[count] = this.lines[count] + "MIDP-2 ";
            } else {
               this.lines[count] = this.lines[count] + "MIDP-1 ";
            }

            if(DeviceInfo.hasGps) {
               this.lines[count] = this.lines[count] + "BTAPI ";
            }

            if((DeviceInfo.audioCapabilities & 1) != 0) {
               this.lines[count] = this.lines[count] + "MMAPI ";
            }

            if((DeviceInfo.audioCapabilities & 2) != 0) {
               this.lines[count] = this.lines[count] + "MMEXT ";
            }

            if(DeviceInfo.hasLocationVersion) {
               this.lines[count] = this.lines[count] + "LAPI ";
            }

            if(Storage.mode4Unlocked) {
               this.lines[count] = this.lines[count] + "(InternLAPI-Auto) ";
            }

            if(DeviceInfo.isSxg75Like) {
               this.lines[count] = this.lines[count] + "(InternLAPI) ";
            }

            if(DeviceInfo.hasGpsPort) {
               this.lines[count] = this.lines[count] + "(InternCOMM) ";
            }

            if(DeviceInfo.hasPimApi) {
               this.lines[count] = this.lines[count] + "PIM ";
            }

            if(DeviceInfo.hasFileConnection) {
               this.lines[count] = this.lines[count] + "FILE ";
            }

            if(DeviceInfo.hasSmsCenter) {
               this.lines[count] = this.lines[count] + "WMA ";
               if(SmsSender.isReceiving()) {
                  this.lines[count] = this.lines[count] + "SMSRX ";
               }
            }

            count++;
         }

         this.lines[count++] = "GPS Type: ";
         // Only modes 2, 3, 4, 6 and 8 have names; any other value shows " None".
         switch(Storage.gpsMode) {
         case 2:
            this.lines[count++] = " Bluetooth" + (DeviceInfo.isMidRangeOrWindows ? "*" : "");
            break;
         case 3:
            this.lines[count++] = " Serial";
            break;
         case 4:
            this.lines[count++] = " Internal (LAPI)";
            break;
         case 6:
            this.lines[count++] = " Internal (Serial)";
            break;
         case 8:
            this.lines[count++] = " LAPI";
            break;
         default:
            this.lines[count++] = " None";
            break;
         }

         if(Storage.serviceUnlocked) {
            // The Bluetooth name, address, device class and URL are shown only for mode 2, and the
            // comm port only for mode 3.
            if(Storage.gpsMode == 2) {
               this.lines[count++] = "GPS Name: ";
               this.lines[count++] = " " + Storage.gpsName;
               this.lines[count++] = "GPS HW-Addr.: ";
               this.lines[count++] = " " + AppUtil.formatMac(Storage.gpsAddress);
               this.lines[count++] = "GPS DevClass: ";
               this.lines[count++] = " " + AppUtil.toHexPadded(Storage.gpsDeviceClass, 6);
               this.lines[count++] = "GPS URL: ";
               this.lines[count++] = " " + Storage.gpsUrl;
            }

            if(Storage.gpsMode == 3) {
               this.lines[count++] = "GPS CommPort: ";
               this.lines[count++] = " " + Storage.gpsCommPort;
            }

            if(DeviceInfo.gpsPort != null) {
               this.lines[count++] = "GPS internal port: ";
               this.lines[count++] = " " + DeviceInfo.gpsPort;
            }

            if(DeviceInfo.hasGps) {
               this.lines[count++] = "Local BT HW-Addr.: ";
               this.lines[count++] = " " + AppUtil.formatMac(BluetoothHelper.getLocalAddress());
            }

            if(DeviceInfo.hasGps) {
               this.lines[count++] = "BT-Radio status: ";
               switch(NavBridge.getBluetoothState()) {
               case 0:
                  this.lines[count++] = " off";
                  break;
               case 1:
                  this.lines[count++] = " on";
                  break;
               default:
                  this.lines[count++] = " unknown";
                  break;
               }
            }

            TrackingController.getInstance();
            IntPoint lastPosition = TrackingController.getTargetPosition();
            // A null target position leaves out the coordinate lines; otherwise the raw X and Y
            // integers are printed.
            if(lastPosition != null) {
               this.lines[count++] = "Last coord.: ";
               this.lines[count++] = " (" + lastPosition.getX() + "," + lastPosition.getY() + ")";
            }

            String commPorts = System.getProperty("microedition.commports");
            this.lines[count++] = "CommPorts: ";
            // A null microedition.commports property is shown as "no".
            this.lines[count++] = " " + (commPorts != null ? commPorts : "no");
            if(DeviceInfo.hasFileConnection) {
               this.lines[count++] = "FILE roots:";

               // Listing roots has its own catch, so a failure puts the exception text in as a
               // value line and collection goes on with the RouteKit root.
               try {
                  Enumeration roots = FileSystemRegistry.listRoots();
                  int rootIndex = 0;

                  while(roots.hasMoreElements()) {
                     String root = (String)roots.nextElement();
                     this.lines[count++] = " [" + rootIndex++ + "] " + root;
                  }
               } catch (Throwable e) {
                  this.lines[count++] = " " + e;
               }

               this.lines[count++] = "RouteKit root:";
               this.lines[count++] = " " + FileStore.getBaseDir();
            }

            // The whole audio section appears only when audioCapabilities is non-zero.
            if(DeviceInfo.audioCapabilities != 0) {
               AudioPlayer player = AudioPlayer.getInstance();
               this.lines[count++] = "MMAPI version:";
               this.lines[count++] = " " + System.getProperty("microedition.media.version");
               this.lines[count++] = "AudioAvail: ";
               this.lines[count] = " ";
               int capabilities = player.getCapabilities();
               // Each capability bit adds one name. For example, 0x102 gives " MIDI TONE ", and 0
               // gives " no".
               if(capabilities != 0) {
                  if((capabilities & 0x100) != 0) {
                     this.lines[count] = this.lines[count] + "MIDI ";
                  }

                  if((capabilities & 2) != 0) {
                     this.lines[count] = this.lines[count] + "TONE ";
                  }

                  if((capabilities & 0x40) != 0) {
                     this.lines[count] = this.lines[count] + "AMR ";
                  }

                  if((capabilities & 0x200) != 0) {
                     this.lines[count] = this.lines[count] + "AMR-WB ";
                  }

                  if((capabilities & 1) != 0) {
                     this.lines[count] = this.lines[count] + "WAVE-PCM ";
                  }

                  if((capabilities & 4) != 0) {
                     this.lines[count] = this.lines[count] + "WAVE-GSM ";
                  }

                  if((capabilities & 8) != 0) {
                     this.lines[count] = this.lines[count] + "MP3 ";
                  }
               } else {
                  this.lines[count] = this.lines[count] + "no";
               }

               // Commits the AudioAvail line built in place above.
               count++;
               this.lines[count++] = "AudioFormat: ";
               this.lines[count++] = " " + player.getFormatName(false) + "/" + player.getFormatName(true);
               this.lines[count++] = "AudioMode: ";
               this.lines[count++] = " " + player.getPlaybackMode();
               if(DeviceInfo.mediaFlags != 0) {
                  if(CaptureScreen.previewParams != null) {
                     this.lines[count++] = "NativeSize: ";
                     this.lines[count++] = " " + CaptureScreen.previewParams;
                  }

                  this.lines[count++] = "PhotoFormat: ";
                  this.lines[count++] = " " + CaptureScreen.getInstance().imageQuery();
                  this.lines[count++] = "VideoFormat: ";
                  this.lines[count++] = " " + CaptureScreen.getInstance().videoQuery();
                  this.lines[count++] = "AudioFormat: ";
                  this.lines[count++] = " " + CaptureScreen.getInstance().audioQuery();

                  // kind 0, 1 and 2 stand for photo, video and audio capture; a null encoding
                  // array leaves out that heading and its entries.
                  for(int kind = 0; kind < 3; ++kind) {
                     String[] encodings = CaptureScreen.supportedEncodings[kind];
                     if(encodings != null) {
                        this.lines[count++] = kind == 0 ? "CapturePhoto: " : kind == 1 ? "CaptureVideo: " : "CaptureAudio: ";

                        for(int index = 0; index < encodings.length; ++index) {
                           this.lines[count++] = " [" + index + "] " + encodings[index];
                        }
                     }
                  }
               }

               // Pass 0 lists player content types with suffix A and pass 1 lists server types
               // with suffix B; each header shows the array length, and a null array is skipped.
               for(int pass = 0; pass < 2; ++pass) {
                  String[] contentTypes;
                  String suffix;
                  if(pass == 0) {
                     contentTypes = player.getPlayerTypes();
                     suffix = "A";
                  } else {
                     contentTypes = player.getServerTypes();
                     suffix = "B";
                  }

                  if(contentTypes != null) {
                     this.lines[count++] = "ContentTypes" + suffix + " (" + contentTypes.length + "):";

                     for(int index = 0; index < contentTypes.length; ++index) {
                        this.lines[count++] = " [" + index + "] " + contentTypes[index];
                     }
                  }
               }
            }
         }
      } catch (Throwable e) {
         this.lines[count++] = "" + e;
      }

      // lineCount is published only after every write, so paintContent keeps drawing the
      // placeholder until now; requestRepaintNow then redraws with the full list.
      this.lineCount = count;
      this.requestRepaintNow();
   }

   /**
    * Actions 1 and 6 scroll one entry up or down and also act on repeated key events; any other
    * key goes to handleGameKey only on its first press.
    */
   protected final void onKeyAction(int keyCode, boolean repeated) {
      switch(this.keyToAction(keyCode)) {
      case 1:
         this.scrollBy(-1);
         return;
      case 6:
         this.scrollBy(1);
         return;
      default:
         if(!repeated) {
            this.handleGameKey(keyCode);
         }
         return;
      }
   }

   protected final void paintContent(Graphics g) {
      this.paintAll(g);
      // Anchor 17 is Graphics.HCENTER | TOP, so the title and icon are centred horizontally with
      // their top edge at y.
      int top = this.contentY;
      BitmapFont valueFont = GuiResources.getElementByType(26);
      BitmapFont labelFont = GuiResources.getElementByType(25);
      // Row pitch is the value font's line height plus 1 pixel; it sets both the row spacing and
      // the indent of value lines.
      int lineHeight = valueFont.getLineHeight() + 1;
      g.setColor(colorText);
      valueFont.drawString(g, DeviceInfo.appName + " " + DeviceInfo.shortVersion, contentX + contentW / 2, top, 17);
      // The list area starts below the title plus a 4 px gap, then below the icon plus another 4
      // px when an icon exists.
      int y = top + (lineHeight + 4);
      Image icon = GuiResources.getIcon();
      if(icon != null) {
         g.drawImage(icon, contentX + contentW / 2, y, 17);
         y += icon.getHeight() + 4;
      }

      g.setColor(colorSelectFillAlt);
      g.drawLine(contentX, y, contentX + contentW, y);
      g.setColor(colorText);
      if(this.lineCount == 0) {
         // Centres the placeholder vertically in the space between the separator and the bottom of
         // the content area.
         valueFont.drawString(g, "...", contentX + contentW / 2, (this.contentY + contentH + y - lineHeight) / 2, 17);
      } else {
         // These set the scroll bar's position and track length for paintScrollBar; the track
         // covers the space below the separator.
         scrollX = contentX + contentW + GuiResources.savedRotationLocked - GuiResources.maxCount;
         scrollY = y;
         trackLength = contentH - (y - this.contentY) + GuiResources.savedRotationLocked;
         y += 4;
         // Rows that fit after the 4 px top gap. For example, a trackLength of 204 with a
         // lineHeight of 20 gives 200 / 20 = 10.
         int visibleLines = (trackLength - 4) / lineHeight;
         // This is the highest top index that still fills the view. For example, 40 lines with 10
         // visible gives 40 - 10 = 30.
         this.maxTop = Math.max(0, this.lineCount - visibleLines);

         // At most visibleLines entries are drawn starting at topIndex; a skipped null entry still
         // counts against that limit because index advances.
         for(int index = this.topIndex; index < this.lineCount && index - this.topIndex < visibleLines; index++) {
            BitmapFont font;
            int x;
            if(this.lines[index] == null) {
               continue;
            }

            // value lines start with a space and are drawn indented
            if(this.lines[index].charAt(0) == ' ') {
               font = valueFont;
               x = contentX + lineHeight;
            } else {
               font = labelFont;
               x = contentX;
            }

            // Wrapped entries can use more rows than visibleLines allows for, so drawing stops
            // once no vertical space is left.
            int available = this.contentY + contentH - y;
            if(available <= 0) {
               break;
            }

            // wrapText draws the entry top-left aligned (anchor 20) within the width left after
            // the indent and the scroll bar, and returns how many rows it used; y advances by that
            // many line heights.
            int wrappedLines = BitmapFont.wrapText(this.lines[index], g, font, x, y, contentW - x - GuiResources.maxCount, available, 0, null, 20, false);
            y += lineHeight * wrappedLines;
            // When showing the last page, each extra wrapped row raises maxTop so more scrolling
            // can reach entries pushed off screen. For example, maxTop 30 and an entry taking 3
            // rows gives 32. Because maxTop is recomputed on each paint, the raise lasts only
            // until the next paint.
            if(this.topIndex == this.maxTop && wrappedLines > 1) {
               this.maxTop += wrappedLines - 1;
            }
         }

         // The bar reflects topIndex within the range 0 to maxTop, as adjusted by the wrapping
         // above.
         this.paintScrollBar(g, this.topIndex, this.maxTop);
      }

      // The first paint starts collection on a TrackedThread; the 50 ms sleep comes before
      // collectLines runs, so the placeholder frame is painted first.
      if(!this.refreshStarted) {
         this.refreshStarted = true;
         TrackedThread.create(new Runnable() {
            public final void run() {
               AppUtil.sleep(50);
               collectLines();
            }
         }).start();
      }
   }

   /**
    * This sets the top index directly, without the wrap-around applied in scrollBy.
    */
   protected final void onScrollTick(int index) {
      // The index is stored unclamped; the next paint draws from it as given.
      this.topIndex = index;
      this.dirty = true;
      this.requestRepaintNow();
   }

   /**
    * Steps the top index with wrap-around. For example, with maxTop 30, going from 30 by +1 gives
    * 31, which resets to 0, and going from 0 by -1 gives -1, which becomes 30. With maxTop 0,
    * every step lands on 0.
    */
   private void scrollBy(int delta) {
      this.topIndex += delta;
      if(this.topIndex > this.maxTop) {
         this.topIndex = 0;
      }

      if(this.topIndex < 0) {
         this.topIndex = this.maxTop;
      }

      this.dirty = true;
      this.requestRepaintNow();
   }
}
