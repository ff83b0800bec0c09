/*
 * Gathers device facts at startup into static fields: application properties, system properties, a
 * numeric model code taken from the platform string, and from that code the series, OS, keyboard,
 * colour depth, key and light offsets and feature flags. initDeviceInfo runs first; it reads the
 * application properties, platform and locale and makes a first model guess. initAll runs once the
 * screen size fields are filled in: it refines the guess from the screen size, recomputes the
 * model flags, corrects the screen sides, and probes Bluetooth, media, PIM, file access and a
 * device identifier.
 */
package game;

import javax.microedition.media.Manager;

import game.GPS.BluetoothManager;
import game.UI.FontRenderer;

public final class PlatformInfo {
   public static String version;
   public static String appName;
   public static String platform;
   public static String locale;
   public static boolean isChina;
   public static boolean isWinCE;
   public static boolean isHighRes;
   public static boolean isSeries1xx;
   public static boolean isSeries2xx;
   public static boolean isSeries3xx;
   public static boolean isSeries4xx;
   public static boolean isSeries5xx;
   public static boolean isSeries12x;
   public static boolean isSeries15x;
   public static boolean isSeries17x;
   public static boolean isSeries18x;
   public static boolean isSeries31x;
   public static boolean isSymbianV1;
   public static boolean isSymbianV2;
   public static boolean isN70;
   public static boolean isN7x;
   public static boolean isN90;
   public static boolean isN90b;
   public static boolean isN151;
   public static boolean hasLightsAlt;
   public static boolean isLowEnd;
   public static boolean hasMediaApi;
   public static boolean hasAudio;
   public static boolean hasCommPorts;
   public static boolean hasGps;
   public static boolean hasLocApi2;
   public static boolean hasAnyLocApi;
   public static boolean hasGpsSupport;
   public static boolean smsSupported;
   public static boolean mediaSupported;
   public static boolean hasAlphaLevels;
   public static boolean isLegacyStyle;
   public static boolean isSxg;
   public static boolean isSonyKbd;
   public static boolean isSonyLike;
   public static boolean hasKeyboard;
   public static boolean isE61;
   public static boolean isTouch;
   public static boolean isMidp2;
   public static boolean hasFileConn;
   public static boolean pimSupported;
   public static boolean isEvo;
   public static boolean isKeyboardPhone;
   public static boolean isS60Any;
   public static boolean isS60v3;
   public static String imeiHash;
   public static String imei;
   public static int modelCode;
   public static int osCode;
   public static int screenWidth;
   public static int screenHeight;
   public static int screenSideA;
   public static int screenSideB;
   /**
    * -99999 is the starting value of these offset fields, and detectModelFlags assigns it again
    * for models that get no value.
    */
   public static int lightA = -99999;
   public static int lightB = -99999;
   public static int lightC = -99999;
   public static int screenPoints = -99999;
   public static int bitsA;
   public static int bitsB;
   public static int bitsC;
   public static int audioCapabilities;
   public static int keyOffset = -99999;
   public static int lightOffset = -99999;
   public static int sizeOffsetA = -99999;

   private static void fixScreenSizes() {
      // A reported 176 by 144 screen is treated as 176 by 208.
      if (screenSideA == 176 && screenSideB == 144) {
         screenSideB = 208;
      }

      // For model 185 the sides are swapped so A holds the larger, for example 208 by 320 becomes
      // 320 by 208.
      if (modelCode == 185 && screenSideB > screenSideA) {
         int previousSideA = screenSideA;
         screenSideA = screenSideB;
         screenSideB = previousSideA;
      }

      // Two reported heights for a side of 208 are replaced for three models; other models keep
      // the reported size.
      if (screenSideA == 208 && screenSideB == 173 || screenSideA == 208 && screenSideB == 253) {
         switch(modelCode) {
         case 310:
            screenSideB = 320;
            break;
         case 311:
            screenSideB = 253;
            break;
         case 501:
            screenSideB = 320;
         }
      }

      // On either flagged family any screen at least 240 wide is fixed at 240 by 320.
      if ((isSymbianV1 || isSymbianV2) && screenSideA >= 240) {
         screenSideA = 240;
         screenSideB = 320;
      }

   }

   private static void detectMediaApi() {
      // The version property is checked first; failing that, asking the media manager for content
      // types across all protocols counts as support if it returns an array, and any error leaves
      // support off.
      mediaSupported = System.getProperty("microedition.media.version") != null;
      if (!mediaSupported) {
         try {
            mediaSupported = Manager.getSupportedContentTypes((String)null) != null;
         } catch (Throwable error) {
         }
      }

      // The audio fields keep their defaults when no media API is found.
      if (mediaSupported) {
         hasAudio = SoundRule.getInstance().hasAudio();
         audioCapabilities = SoundRule.getInstance().audioCapabilities();
      }
   }

   private static void detectUiFlag() {
      // Set from whether the font renderer treats one fixed character as wide.
      hasMediaApi = FontRenderer.isWideChar('\u59ae');
   }

   private static void detectPlatformFlags() {
      // The listed model codes never probe Bluetooth, so hasGps stays false for them; for the rest
      // a thrown error also leaves it false.
      switch(modelCode) {
      case 0:
      case 50:
      case 101:
      case 102:
      case 201:
      case 202:
      case 301:
      case 302:
      case 303:
      case 304:
      case 306:
      case 400:
      case 904:
         break;
      default:
         try {
            hasGps = BluetoothManager.isBluetoothSupported();
         } catch (Throwable error) {
         }
      }

      hasCommPorts = System.getProperty("microedition.commports") != null;
      hasLocApi2 = System.getProperty("microedition.location.version") != null;
      isSxg = modelCode == 205 || modelCode == 502;
      // Must follow the three assignments above; any one source is enough.
      hasAnyLocApi = hasGps | hasCommPorts | hasLocApi2;
   }

   private static void detectImei() {
      String property;
      // Identifier properties are tried in a fixed order and the first non-null wins. The
      // Bluetooth local address is tried only when hasGps is set, so detectPlatformFlags must run
      // first. The last fallback is an empty string, never null.
      if ((property = System.getProperty("com.sonyericsson.imei")) == null) {
         property = System.getProperty("com.sonyericsson.IMEI");
      }

      if (property == null) {
         property = System.getProperty("com.siemens.IMEI");
      }

      if (property == null) {
         property = System.getProperty("phone.imei");
      }

      if (property == null) {
         property = System.getProperty("IMEI");
      }

      if (property == null && hasGps) {
         property = BluetoothManager.getLocalAddress();
      }

      if (property == null) {
         property = "";
      }

      imei = property;
      // The hash form is the identifier upper-cased with only letters and digits kept.
      imeiHash = GameUtils.keepAlphanumeric(imei.toUpperCase());
   }

   private static void detectMidpProfile() {
      String profiles;
      if ((profiles = System.getProperty("microedition.profiles")) != null) {
         // A missing profiles property leaves isMidp2 false.
         isMidp2 = profiles.indexOf("MIDP-2.0") >= 0;
      }

   }

   private static void detectModelFlags() {
      // The hundreds digit picks one series flag. These flags are only ever set, never cleared, so
      // the second call after refineModelCode adds to the first; the provisional codes 50 and 51
      // set none.
      switch(modelCode / 100) {
      case 1:
         isSeries1xx = true;
         break;
      case 2:
         isSeries2xx = true;
         break;
      case 3:
         isSeries3xx = true;
         break;
      case 4:
         isSeries4xx = true;
         break;
      case 5:
         isSeries5xx = true;
      }

      // The 31x group covers 310 to 318 plus 501 and is folded into 15x, so those models count as
      // both.
      isSeries31x = modelCode >= 310 && modelCode < 319 || modelCode == 501;
      isSeries12x = modelCode >= 120 && modelCode < 150;
      isSeries17x = modelCode >= 170 && modelCode < 180;
      isSeries15x = modelCode >= 150 && modelCode < 170 || isSeries31x || modelCode == 401;
      isSeries18x = modelCode >= 180 && modelCode < 190;
      isSymbianV1 = modelCode == 901 || modelCode == 903 || modelCode == 600;
      isSymbianV2 = modelCode == 902;
      // The first matching family wins; a model in none keeps its earlier osCode, 0 by default,
      // for which getPlatformName returns null.
      if (isSeries12x) {
         osCode = 1;
      } else if (isSeries17x) {
         osCode = 4;
      } else if (isSeries15x) {
         osCode = 2;
      } else if (isSeries18x) {
         osCode = 3;
      } else if (isSymbianV1) {
         osCode = 5;
      } else if (isSymbianV2) {
         osCode = 6;
      }

      isN7x = modelCode == 159 || modelCode == 158 || modelCode == 181 || modelCode == 182 || modelCode == 184;
      isS60v3 = modelCode >= 150 && modelCode < 180 && modelCode != 151 && !isN7x;
      isEvo = isSeries12x;
      isN90 = modelCode == 159;
      isN70 = modelCode == 158;
      isN90b = modelCode == 159;
      hasLightsAlt = modelCode == 159;
      isS60Any = modelCode >= 150 && modelCode < 180 || modelCode == 401;
      // Reads isChina, so readAppProperties has to run before detectModel; model 501 is then
      // excluded whatever the other terms give.
      hasGpsSupport = isS60Any || isS60v3 || (isSeries15x || isSeries18x) && isChina;
      if (modelCode == 501) {
         hasGpsSupport = false;
      }

      isWinCE = isSymbianV1;
      isLegacyStyle = isS60v3 || isWinCE;
      isSonyLike = isSeries31x && modelCode != 311;
      // isHighRes is set only in refineModelCode, so on the first call this rests on the other
      // terms alone.
      hasKeyboard = isHighRes || isKeyboardPhone || modelCode == 184;
      isE61 = modelCode == 184;
      isTouch = isHighRes;
      if (isSeries31x) {
         hasKeyboard = false;
         isSonyKbd = true;
      }

      isN151 = modelCode == 151;
      // Reads the display, so CMidlet.display must exist before either call to this method.
      hasAlphaLevels = CMidlet.display.numAlphaLevels() > 2;
      // True for every model outside the 2xx series and for 204.
      isLowEnd = !isSeries2xx || modelCode == 204;
      // Colour depth: 121 and 124 get 16, otherwise the first matching case below wins, and a
      // model matching none keeps the values already in these fields.
      if (modelCode != 121 && modelCode != 124) {
         if (modelCode == 159 || modelCode == 182) {
            bitsC = bitsA = 32;
         } else if (modelCode == 170) {
            bitsC = bitsB = 32;
         } else if (isSeries1xx) {
            bitsC = bitsA = 24;
         } else if (modelCode == 307) {
            bitsC = bitsB = 32;
         } else if (isSeries3xx) {
            bitsC = bitsB = 16;
         }
      } else {
         bitsC = bitsA = 16;
      }

      // Offsets come from the first matching case. 312 is tested before the 31x series it also
      // belongs to, so it gets its own set and never receives lightOffset or sizeOffsetA.
      if (isSeries2xx && modelCode != 205) {
         lightA = -1;
         lightB = -26;
         lightC = -4;
         // screenPoints copies lightB in most branches; 901 and models 170 and 171 set it
         // separately.
         screenPoints = lightB;
         keyOffset = modelCode == 204 ? -17 : -9;
         lightOffset = -11;
      } else if (modelCode == 312) {
         lightA = -7;
         lightB = -5;
         lightC = -6;
         screenPoints = lightB;
      } else if (isSeries31x) {
         lightA = -6;
         lightB = -5;
         lightC = -8;
         screenPoints = lightB;
         lightOffset = -7;
         sizeOffsetA = -9;
      } else if (modelCode == 901) {
         lightA = lightB = lightC = -99999;
         screenPoints = 13;
      } else if (isSeries5xx) {
         lightA = -21;
         lightB = -20;
         lightC = -22;
         screenPoints = lightB;
         keyOffset = -99999;
         lightOffset = -10;
         sizeOffsetA = -23;
      } else {
         lightA = -6;
         lightB = -5;
         lightC = -7;
         screenPoints = lightB;
         keyOffset = -8;
         lightOffset = -10;
         if (isSeries3xx) {
            sizeOffsetA = -11;
         }

         if (isSeries12x) {
            keyOffset = -99999;
         }

         // Models 170 and 171 replace the defaults above with a positive keyOffset and their own
         // light and size offsets.
         if (modelCode == 170 || modelCode == 171) {
            keyOffset = 8;
            screenPoints = -5;
            if (modelCode == 171) {
               sizeOffsetA = lightB = -14;
               lightC = -6;
               lightA = -15;
            } else {
               sizeOffsetA = lightB = -7;
               lightC = -14;
               lightA = -15;
            }
         }
      }

   }

   /**
    * Maps the platform string to a model code by substring search in a fixed order, testing longer
    * substrings before any shorter ones they contain, because indexOf matches anywhere in the
    * string. A null platform leaves modelCode untouched. A string that matches nothing sets 0,
    * unless it is exactly "j2me", which gives 50.
    */
   private static void detectModelFromPlatform() {
      int code = 0;
      if (platform == null) {
         return;
      } else {
         int detected;
         if (platform.indexOf("Nokia6600") >= 0) {
            detected = 151;
         } else if (platform.indexOf("Nokia6630") >= 0) {
            detected = 155;
         } else if (platform.indexOf("Nokia6670") >= 0) {
            detected = 153;
         } else if (platform.indexOf("Nokia7610") >= 0) {
            detected = 156;
         } else if (platform.indexOf("Nokia6260") >= 0) {
            detected = 157;
         } else if (platform.indexOf("NokiaN90") >= 0) {
            detected = 159;
         } else if (platform.indexOf("NokiaN91") >= 0) {
            detected = 180;
         } else if (platform.indexOf("NokiaN70") >= 0) {
            detected = 158;
         } else if (platform.indexOf("NokiaN80") >= 0) {
            detected = 181;
         } else if (platform.indexOf("NokiaE60") >= 0) {
            detected = 182;
         } else if (platform.indexOf("NokiaE61") >= 0) {
            detected = 184;
         } else if (platform.indexOf("NokiaE70") >= 0) {
            detected = 185;
         } else if (platform.indexOf("Nokia6680") >= 0 || platform.indexOf("Nokia6681") >= 0) {
            detected = 154;
         } else if (platform.indexOf("Nokia7650") >= 0) {
            detected = 101;
         } else if (platform.indexOf("Nokia3650") >= 0) {
            detected = 102;
         } else if (platform.indexOf("Nokia3250") >= 0) {
            detected = 183;
         } else if (platform.indexOf("Nokia8800") >= 0) {
            detected = 127;
         } else if (platform.indexOf("Nokia9300") >= 0 || platform.indexOf("Nokia9500") >= 0) {
            detected = 170;
         } else if (platform.indexOf("Nokia6230i") >= 0) {
            detected = 122;
         } else if (platform.indexOf("Nokia6230") >= 0) {
            detected = 121;
         } else if (platform.indexOf("Nokia6280") >= 0) {
            detected = 123;
         } else if (platform.indexOf("Nokia6111") >= 0) {
            detected = 124;
         } else if (platform.indexOf("Nokia6131") >= 0) {
            detected = 125;
         } else if (platform.indexOf("Nokia7370") >= 0) {
            detected = 126;
         } else if (platform.indexOf("Nokia3230") >= 0) {
            detected = 150;
         } else if (platform.indexOf("Nokia62") < 0 && platform.indexOf("Nokia61") < 0) {
            if (platform.indexOf("CX65") >= 0) {
               detected = 201;
            } else if (platform.indexOf("M65") >= 0) {
               detected = 202;
            } else if (platform.indexOf("S65") >= 0) {
               detected = 203;
            } else if (platform.indexOf("CX75") >= 0) {
               detected = 204;
            } else if (platform.indexOf("SXG75") >= 0) {
               detected = 205;
            } else if (platform.indexOf("SIE-") >= 0) {
               detected = 200;
            } else if (platform.indexOf("sonK700") >= 0) {
               detected = 301;
            } else if (platform.indexOf("sonT630") >= 0) {
               detected = 302;
            } else if (platform.indexOf("sonT610") >= 0) {
               detected = 303;
            } else if (platform.indexOf("sonS700") >= 0) {
               detected = 304;
            } else if (platform.indexOf("sonZ800") >= 0) {
               detected = 306;
            } else if (platform.indexOf("sonM600") >= 0) {
               detected = 307;
            } else if (platform.indexOf("sonP910") >= 0) {
               detected = 310;
            } else if (platform.indexOf("sonP900") >= 0) {
               detected = 312;
            } else if (platform.indexOf("sonP9") >= 0) {
               detected = 313;
            } else if (platform.indexOf("SonyEricsson") >= 0) {
               detected = 300;
            } else if (platform.indexOf("SEC-SGHD720") >= 0) {
               detected = 401;
            } else if (platform.indexOf("SEC-SGHD") >= 0) {
               detected = 400;
            } else if (platform.indexOf("Symbian") >= 0) {
               // 51 and, further down, 50 are provisional codes that refineModelCode later
               // resolves from the screen size.
               detected = 51;
            } else if (platform.indexOf("intent JTE") >= 0) {
               detected = 901;
            } else if (platform.indexOf("Windows CE") >= 0) {
               detected = 903;
            } else if (platform.indexOf("Windows XP") >= 0) {
               detected = 902;
            } else if (platform.indexOf("Palm OS") >= 0) {
               detected = 904;
            } else if (platform.indexOf("Nokia") >= 0) {
               detected = 100;
            } else {
               if (!platform.equals("j2me")) {
                  modelCode = code;
                  return;
               }

               detected = 50;
            }
         } else {
            detected = 120;
         }

         code = detected;
         modelCode = code;
      }
   }

   private static void detectModel() {
      detectModelFromPlatform();
      detectModelFlags();
   }

   private static void refineModelCode() {
      isHighRes = screenWidth >= 640;
      // 51 becomes 501 on a 320-high screen and 311 otherwise.
      if (modelCode == 51) {
         modelCode = screenHeight == 320 ? 501 : 311;
      }

      // For 50 the checks run in order and the last match wins: a 240 by 320 screen first gets 400
      // from its height and then 502, and any screen at least 640 wide ends as 171.
      if (modelCode == 50) {
         if (screenHeight == 204 || screenHeight == 149) {
            modelCode = 500;
         }

         if (screenHeight == 320) {
            modelCode = 400;
         }

         if (screenWidth == 240 && screenHeight == 320) {
            modelCode = 502;
         }

         if (screenWidth == 240 && screenHeight == 265) {
            modelCode = 600;
         }

         if (isHighRes) {
            modelCode = 171;
         }
      }

      // The flags are worked out again because the model code may have changed above.
      detectModelFlags();
   }

   public static void detectSmsSupport() {
      try {
         // True when the SMS service-centre property is present; an exception leaves the earlier
         // value.
         smsSupported = System.getProperty("wireless.messaging.sms.smsc") != null;
      } catch (Throwable error) {
      }

   }

   private static void readAppProperties() {
      version = CMidlet.instance.getAppProperty("MIDlet-Version");
      appName = CMidlet.instance.getAppProperty("MIDlet-Name");
      String property;
      // A test suffix is appended unless the property is absent or the literal text null. An
      // AppType of exactly 1 sets isChina and appends CN, so version V with suffix T becomes VTCN.
      if ((property = CMidlet.instance.getAppProperty("AppTestVersion")) != null && !property.equals("null")) {
         version = version + property;
      }

      isChina = (property = CMidlet.instance.getAppProperty("AppType")) != null && property.equals("1");
      if (isChina) {
         version = version + "CN";
      }

   }

   public static String getPlatformName() {
      switch(osCode) {
      case 1:
         return "Symbian S40";
      case 2:
         return "Symbian S60 2nd";
      case 3:
         return "Symbian S60 3rd";
      case 4:
         return "Symbian S80";
      case 5:
         return "WindowsMobile";
      case 6:
         return "WindowsPC";
      default:
         return null;
      }
   }

   public static void initDeviceInfo() {
      // Runs first so isChina is set before detectModel computes GPS support.
      readAppProperties();
      platform = System.getProperty("microedition.platform");
      locale = System.getProperty("microedition.locale");
      detectModel();
      detectMidpProfile();
      detectUiFlag();
   }

   public static void initAll() {
      // Needs initDeviceInfo to have run and screenWidth and screenHeight to be set, since the
      // refinement reads them.
      refineModelCode();
      // Runs after refinement because its corrections depend on the final model code and the
      // Symbian flags.
      fixScreenSizes();
      // Must come before detectImei, whose Bluetooth fallback reads hasGps.
      detectPlatformFlags();
      detectMediaApi();
      pimSupported = System.getProperty("microedition.pim.version") != null;
      hasFileConn = System.getProperty("microedition.io.file.FileConnection.version") != null;
      detectImei();
   }
}
