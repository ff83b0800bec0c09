/*
 * Detects the handset the MIDlet runs on and publishes what it finds as static fields that the
 * rest of the program reads. initDeviceInfo reads the application descriptor and the platform
 * string, maps the platform to a numeric device model, and derives maker, series, layout, font and
 * key settings from that model. initAll then refines the model with screen data, recomputes the
 * layout and font sizes, and reads the Bluetooth and port properties. initCapabilities probes
 * media support and builds the device id. Each stage reads fields that an earlier stage wrote, so
 * the stages depend on this order. Later, setScreenSize and updateFlags keep the size, orientation
 * and input flags current.
 */
package app;

import app.MEDIA.AudioPlayer;
import app.MEDIA.CaptureScreen;
import app.GPS.BluetoothHelper;
import app.UI.TextFont;

import javax.microedition.lcdui.DisplayExt;
import javax.microedition.media.Manager;

/**
 * Holds only static fields and static methods, so every write here is seen by every reader in the
 * program.
 */
public final class DeviceInfo {
  public static String appName;
  public static boolean isWindowsOrLegacy;
  public static boolean legacyMode;
  public static String gpsDeviceId;
  public static int backKey;
  public static boolean debugEnabled;
  public static boolean isMidRangeOrWindows;
  public static int sendKey;
  public static boolean hasAlphaBlend;
  public static boolean isRotatingScreen;
  public static boolean isE90;
  public static boolean hasCjkInput;
  public static int clearKey;
  public static String[] commPorts;
  public static String deviceId;
  public static boolean extendedMode;
  public static int screenDepth;
  public static int colorCount;
  public static int buttonPosition;
  /**
   * Last size passed to setScreenSize. The layout and scaled sizes are derived from these two
   * values.
   */
  public static int screenHeightRaw;
  public static int screenWidthRaw;
  public static int screenDpi;
  /**
   * Normalized size from computeScreenSize. setFontSizes reads layoutWidth to pick its sizes.
   */
  public static int layoutHeight;
  public static int layoutWidth;
  public static int scaledHeight;
  public static int scaledWidth;
  public static int screenCode;
  public static int largeScreenMetric;
  public static boolean customLayout;
  public static boolean isRotatingOrE90;
  public static int okKey;
  public static String gpsPort;
  public static boolean canPlayAudio;
  public static boolean hasMediaCapabilities;
  public static boolean isMotorolaOrUiq;
  public static boolean isS60SecondOrUiq2;
  public static boolean hasGps;
  public static boolean isLowResDevice;
  public static boolean isMidScreen;
  public static boolean isMidRange;
  public static boolean hasCommPorts;
  /**
   * Encoding bit mask from CaptureScreen.encodingMask. It is split into the three hasMediaBit
   * flags, and initCapabilities clears it for some models.
   */
  public static int mediaFlags;
  public static boolean hasMediaBitFour;
  public static boolean hasExtraMediaSupport;
  public static boolean hasMediaBitOne;
  public static boolean hasMediaBitTwo;
  public static boolean hasCustomKeys;
  public static boolean defaultVisible;
  public static boolean hasFileConnection;
  public static boolean isTouchUiq;
  public static boolean hasLocationApi;
  public static boolean isSxg75Like;
  public static boolean hasGpsPort;
  public static int gpsSocketPort;
  public static boolean hasImeSupport;
  public static boolean hasFullTextInput;
  public static boolean isOldOs;
  public static boolean hasLocationVersion;
  public static boolean isN9Like;
  public static boolean isN70;
  public static boolean hasModalDialog;
  public static boolean hasMidp2;
  public static int audioCapabilities;
  public static boolean altInput;
  public static boolean hasPimApi;
  public static boolean hasTouchScreen;
  public static boolean hasSoftInput;
  public static boolean hasSms;
  public static boolean hasFileAccess;
  public static boolean isLegacyModel;
  public static boolean isSeries60Range;
  public static boolean useSmallFont;
  public static boolean isN90;
  public static boolean isNokia6233;
  public static boolean isLandscape;
  public static boolean hasSmsCenter;
  public static boolean isWindowsDevice;
  public static String imei;
  public static String imsi;
  public static int titleSize;
  public static int iconSize;
  public static int fontSize;
  /**
   * Starts empty and is set only by generateDeviceId, once that method has a non-empty id. The
   * same id is also written back through Storage.
   */
  public static String generatedId = "";
  public static String installSource;
  public static boolean isBlackBerry;
  public static boolean isTestBuild;
  public static boolean isRotated;
  public static boolean isSonyEricsson;
  public static boolean isUiq;
  public static boolean isMotoSymbian;
  public static boolean isMotorola;
  public static boolean isNokia;
  public static boolean isSeJp6;
  public static boolean isSeJp7;
  public static boolean isSamsung;
  public static boolean isS40;
  public static boolean isS60;
  public static boolean isS60Second;
  public static boolean isS60Third;
  public static boolean isUiq2;
  public static boolean isUiq3;
  public static boolean isS80;
  public static boolean isSiemens;
  public static boolean isWindowsMobile;
  public static boolean isWindowsPc;
  public static boolean isPocketPc;
  public static boolean isSmartphone;
  public static int leftSoftKey;
  public static String locale;
  public static int extraKey;
  public static int selectKey;
  public static boolean lacksClearKey;
  public static boolean lowMemory;
  public static String osId;
  public static int secondaryKey;
  public static boolean needsSpecialKeys;
  public static boolean supportsExtras;
  public static int functionKey;
  public static String platform;
  public static String extraInfo;
  public static int rightSoftKey;
  public static boolean recordingEnabled;
  /**
   * Set by detectModelFromPlatform and possibly replaced by refineModel; 0 means no rule matched.
   * Its hundreds digit picks the maker flag in classifySeries. Many other flags test exact codes
   * or ranges, such as 180 to 198 for isS60Third.
   */
  public static int deviceModel;
  /**
   * Set to a value from 1 to 14 by the first true flag in the chain in classifySeries.
   * getPlatformName turns it into a label or null.
   */
  public static int platformType;
  public static boolean forceCompact;
  public static boolean useS60ThirdLayout;
  public static String configuration;
  public static String profiles;
  public static String shortVersion;
  public static String appVersion;

  static {
    // Each id string starts as an empty string and is replaced only when its read method finds the
    // matching property.
    imei = "";
    imsi = "";
    deviceId = "";
    osId = "";
    extraInfo = "";
    // With useS60ThirdLayout true, classifySeries counts isS60Third models in isSeries60Range and
    // leaves them out of the last hasModalDialog term.
    useS60ThirdLayout = true;
    defaultVisible = true;
    // -99999 marks a key code that is not assigned
    leftSoftKey = -99999;
    rightSoftKey = -99999;
    selectKey = -99999;
    okKey = -99999;
    clearKey = -99999;
    sendKey = -99999;
    backKey = -99999;
    secondaryKey = -99999;
    functionKey = -99999;
    extraKey = -99999;
    debugEnabled = false;
  }

  /**
   * Recomputes both derived sizes from the raw size. It must run after classifySeries, because
   * computeScreenSize tests deviceModel, isRotatingScreen and the Windows flags.
   */
  private static void updateLayout() {
    computeScreenSize();
    computeScaledSize();
  }

  private static void detectMediaCapabilities() {
    // Only the presence of the property counts, not its value. classifySeries reads this flag to
    // split isSonyEricsson devices into isSeJp6 and isSeJp7.
    hasMediaCapabilities = System.getProperty("supports.mediacapabilities") != null;
  }

  private static void detectMedia() {
    boolean hasContentTypes;
    // Manager.getSupportedContentTypes(null) lists the content types for all protocols. Catching
    // Throwable also covers a runtime where the call or its class is unavailable, and that case is
    // treated as no content types.
    try {
      hasContentTypes = Manager.getSupportedContentTypes(null) != null;
    }
    catch (Throwable t) {
      hasContentTypes = false;
    }
    // Windows devices are probed even when no content types were reported.
    if (hasContentTypes || isWindowsDevice) {
      audioCapabilities = AudioPlayer.getInstance().probeCapabilities();
      canPlayAudio = AudioPlayer.getInstance().canPlay();
      // Capture encodings are queried only when the player reports some capability. Otherwise
      // mediaFlags and the three bit flags keep their earlier values.
      if (audioCapabilities != 0) {
        mediaFlags = CaptureScreen.getInstance().encodingMask();
        // Each bit of the mask becomes its own flag. For example, a mask of 5 sets hasMediaBitOne
        // and hasMediaBitFour but not hasMediaBitTwo.
        hasMediaBitOne = (mediaFlags & 1) != 0;
        hasMediaBitTwo = (mediaFlags & 2) != 0;
        hasMediaBitFour = (mediaFlags & 4) != 0;
      }
    }
  }

  private static void detectInputLanguage() {
    // The answer TextFont.needsFallback gives for one fixed character becomes hasCjkInput.
    hasCjkInput = TextFont.needsFallback('\u59ae');
  }

  /**
   * The default branch has no break: it probes Bluetooth and then falls through into the shared
   * code. The listed model codes enter the shared code directly and skip the probe, so for them
   * hasGps keeps whatever value it already had. Both paths then read the comm port, GPS port and
   * location properties.
   */
  private static void detectPorts() {
    switch (deviceModel) {
      default:
        try {
          hasGps = BluetoothHelper.isBluetoothPresent();
        }
        catch (Throwable t) {}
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
      case 502:
      case 905:
        if (hasGps)
          gpsDeviceId = BluetoothHelper.getLocalAddress();
        // KeyBuilder.splitTokens splits microedition.commports into tokens, and hasCommPorts needs
        // at least one token.
        commPorts = KeyBuilder.splitTokens(System.getProperty("microedition.commports"));
        gpsPort = System.getProperty("microedition.gpsport");
        hasCommPorts = commPorts != null && commPorts.length > 0;
        hasGpsPort = gpsPort != null;
        gpsSocketPort = AppUtil.parseIntOrZero(System.getProperty("nav4all.gpssocket"));
        hasLocationVersion = System.getProperty("microedition.location.version") != null;
        // Only the final model codes from refineModel are seen here, because initAll calls
        // detectPorts last.
        isSxg75Like = deviceModel == 205 || deviceModel == 510 || deviceModel == 189
            || deviceModel == 193 || deviceModel == 192;
        // True when Bluetooth, a comm port or the location API version property was found. The
        // non-short-circuit | evaluates all three operands, which here only read fields.
        hasLocationApi = hasGps | hasCommPorts | hasLocationVersion;
        break;
    }
  }

  /**
   * Takes the first non-empty id in a fixed order: IMEI, then the local Bluetooth address when
   * hasGps is set, then DEVICEID, then IMSI, then the id stored earlier through
   * Storage.readString(0, 15). If none is found, it builds one from the current time and the
   * platform string. The chosen id is written back to the same storage location and kept in
   * generatedId. For this to work, the read methods and detectPorts must have run first.
   */
  public static void generateDeviceId() {
    String id = null;
    if (!AppUtil.isNotEmpty(id))
      id = imei;
    if (!AppUtil.isNotEmpty(id)) {
      if (hasGps) {
        id = BluetoothHelper.getLocalAddress();
        // These two fixed address values are rejected, and the search moves on to the next source.
        if (id != null && (id.equals("000000000000") || id.equals("123456789ABC")))
          id = null;
      }
    }
    if (!AppUtil.isNotEmpty(id))
      id = deviceId;
    if (!AppUtil.isNotEmpty(id))
      id = imsi;
    if (!AppUtil.isNotEmpty(id)) {
      id = Storage.readString(0, 15);
      // A stored value of twelve zeros is discarded in the same way.
      if (id != null && id.equals("000000000000"))
        id = null;
    }
    if (!AppUtil.isNotEmpty(id)) {
      // The fallback sums the platform's character codes, for example "ab" gives 97 + 98 = 195. It
      // then joins the hex forms of the current time and of that sum with a dash.
      int sum = 0;
      for (int i = 0; i < platform.length(); ++i)
        sum += platform.charAt(i);
      id = new StringBuffer()
          .append(AppUtil.toHexPadded(AppUtil.currentTimeMillisInt(), 0))
          .append("-")
          .append(AppUtil.toHexPadded(sum, 0))
          .toString();
    }
    if (AppUtil.isNotEmpty(id)) {
      Storage.writeString(0, 15, id);
      generatedId = id;
    }
  }

  private static void detectModel() {
    // The maker and series flags depend on deviceModel, so the model must be set before
    // classifySeries runs.
    detectModelFromPlatform();
    classifySeries();
  }

  /**
   * Scans every MIDP entry in microedition.profiles. hasMidp2 is only ever ORed, so a single entry
   * for which AppUtil.parseLeadingInt yields 2 or more keeps it true. Adding 4 moves pos past the
   * match, so indexOf finds the next entry and the loop ends after the last one.
   */
  private static void detectProfiles() {
    profiles = System.getProperty("microedition.profiles");
    configuration = System.getProperty("microedition.configuration");
    int pos = 0;
    if (profiles != null)
      while ((pos = profiles.indexOf("MIDP", pos)) >= 0) {
        hasMidp2 |= AppUtil.parseLeadingInt(profiles.substring(pos)) >= 2;
        pos += 4;
      }
  }

  /**
   * Derives the maker, series, layout and input flags from deviceModel and a few properties. It
   * runs twice, from detectModel and from refineModel. The maker flags in the switch are only ever
   * set to true, so a maker chosen on the first run stays set after refineModel changes the code;
   * the other flags are reassigned on each run. The second run also sees hasMediaCapabilities,
   * which initAll sets just before it.
   */
  private static void classifySeries() {
    // The hundreds digit selects the maker, for example 315 / 100 = 3 sets isSonyEricsson. Codes
    // below 100, and codes of 700 and above, set no maker flag here.
    switch (deviceModel / 100) {
      case 1:
        isNokia = true;
        break;
      case 2:
        isSiemens = true;
        break;
      case 3:
        isSonyEricsson = true;
        break;
      case 4:
        isSamsung = true;
        break;
      case 5:
        isMotorola = true;
        break;
      case 6:
        isMotoSymbian = true;
        break;
      default:
        break;
    }
    // isUiq covers 310 to 318 plus 511, and isUiq3 covers 314 to 319. So 310 to 313 and 511 end up
    // as isUiq2.
    isUiq = deviceModel >= 310 && deviceModel < 319 || deviceModel == 511;
    // For model 901, the Windows kind comes from the platform text, compared in lower case. When
    // the text contains neither marker, the device counts as isWindowsPc.
    if (deviceModel == 901) {
      isSmartphone = platform.toLowerCase().indexOf("smartphone") >= 0;
      isPocketPc = platform.toLowerCase().indexOf("pocketpc") >= 0;
      isWindowsPc = !isSmartphone && !isPocketPc;
    } else {
      isWindowsPc = deviceModel == 903;
      isPocketPc = deviceModel == 902;
    }
    isWindowsMobile = isSmartphone || isPocketPc;
    isBlackBerry = deviceModel == 906;
    isSeJp6 = isSonyEricsson && !isUiq && !hasMediaCapabilities;
    isSeJp7 = isSonyEricsson && !isUiq && hasMediaCapabilities;
    isS40 = deviceModel >= 120 && deviceModel < 150;
    isS80 = deviceModel >= 170 && deviceModel < 180;
    isS60Second = deviceModel >= 150 && deviceModel < 170 || deviceModel == 401;
    isS60Third = deviceModel >= 180 && deviceModel < 199;
    isUiq3 = deviceModel >= 314 && deviceModel <= 319;
    isUiq2 = isUiq && !isUiq3;
    isS60 = isS60Second || isS60Third;
    // The first true flag in this chain decides platformType. When none is true, the earlier value
    // stays, which is 0 at start.
    if (isS40) {
      platformType = 1;
    } else if (isS80) {
      platformType = 6;
    } else if (isUiq2) {
      platformType = 4;
    } else if (isUiq3) {
      platformType = 5;
    } else if (isS60Second) {
      platformType = 2;
    } else if (isS60Third) {
      platformType = 3;
    } else if (isSmartphone) {
      platformType = 7;
    } else if (isPocketPc) {
      platformType = 8;
    } else if (isWindowsPc) {
      platformType = 9;
    } else if (isBlackBerry) {
      platformType = 10;
    } else if (isSeJp6) {
      platformType = 11;
    } else if (isSeJp7) {
      platformType = 12;
    } else if (isMotorola) {
      platformType = 13;
    } else if (isMotoSymbian) {
      platformType = 14;
    }
    screenDepth = AppUtil.parseIntOrZero(System.getProperty("system.display.screen_depth"));
    screenDpi = AppUtil.parseIntOrZero(System.getProperty("system.display.screen_dpi"));
    hasSoftInput = AppUtil.parseBoolean(System.getProperty("system.sip.supported"));
    hasImeSupport = AppUtil.parseBoolean(System.getProperty("system.ime.supported"));
    isMidScreen = deviceModel == 160 || deviceModel == 159 || isS60Third;
    isMidRange = deviceModel >= 150 && deviceModel < 180 && deviceModel != 151 && !isMidScreen;
    isLowResDevice = isS40;
    isN9Like = deviceModel == 160 || deviceModel == 189;
    isN70 = deviceModel == 159;
    hasModalDialog = deviceModel == 160 || deviceModel == 159 || !useS60ThirdLayout && isS60Third;
    isN90 = deviceModel == 160;
    isSeries60Range = deviceModel >= 150 && deviceModel < 180 || deviceModel == 401 || useS60ThirdLayout && isS60Third;
    isLegacyModel = deviceModel == 156 || deviceModel == 153 || deviceModel == 154 || deviceModel == 155 || deviceModel == 157;
    // useSmallFont reads isTestBuild, which readAppProperties sets at the start of initDeviceInfo,
    // before detectModel runs.
    useSmallFont = isSeries60Range || isMidRange || isLegacyModel || isTestBuild && (isS60Second || isS60Third);
    isWindowsDevice = isWindowsMobile || isWindowsPc;
    isMidRangeOrWindows = isMidRange || isWindowsDevice;
    isWindowsOrLegacy = isWindowsDevice || isLegacyModel;
    isTouchUiq = isUiq && deviceModel != 312 || deviceModel == 901 && hasTouchScreen;
    isRotated = isS80;
    isLandscape = isS80;
    forceCompact = false;
    isNokia6233 = deviceModel == 126;
    supportsExtras = true;
    isRotatingScreen = deviceModel == 187 || deviceModel == 189 || deviceModel == 901;
    isE90 = deviceModel == 193;
    isRotatingOrE90 = isRotatingScreen || isE90;
    // Alpha blending counts as present only with more than two alpha levels, so a display that
    // reports just 2 does not qualify.
    hasAlphaBlend = CMidlet.display.numAlphaLevels() > 2;
    colorCount = CMidlet.display.numColors();
    isMotorolaOrUiq = isMotorola || isUiq;
    isS60SecondOrUiq2 = isS60Second || isUiq2;
    // setFontSizes reads layoutWidth. updateLayout sets it only after refineModel in initAll, which
    // then calls setFontSizes again for the new width.
    setFontSizes();
    // setKeyOffsets must run before updateFlags. updateFlags reads clearKey for lacksClearKey, and
    // on model 193 it overwrites the soft keys set here.
    setKeyOffsets();
    updateFlags();
  }

  // Maps the platform string to an internal device model code
  private static void detectModelFromPlatform() {
    // Tests run in the order written and the first match wins, so a longer name must come before
    // any shorter prefix of it. For example, NokiaE61 and NokiaE62 are checked before NokiaE6, and
    // sonP900 before sonP9.
    int model = 0;
    // With no platform string, deviceModel keeps its current value.
    if (platform == null)
      return;
    // This sets only a base value. Any match in the chain below replaces it, and a platform that
    // matches nothing else stays at 300.
    if (platform.indexOf("SunEmu") >= 0)
      model = 300;
    if (platform.indexOf("Nokia6600") >= 0) {
      model = 151;
    } else if (platform.indexOf("Nokia6630") >= 0) {
      model = 156;
    } else if (platform.indexOf("Nokia6670") >= 0) {
      model = 153;
    } else if (platform.indexOf("Nokia7610") >= 0) {
      model = 157;
    } else if (platform.indexOf("Nokia6260") >= 0) {
      model = 158;
    } else if (platform.indexOf("Nokia6290") >= 0) {
      model = 191;
    } else if (platform.indexOf("Nokia6110") >= 0) {
      model = 192;
    } else if (platform.indexOf("NokiaN90") >= 0) {
      model = 160;
    } else if (platform.indexOf("NokiaN91") >= 0) {
      model = 183;
    } else if (platform.indexOf("NokiaN95") >= 0) {
      model = 189;
    } else if (platform.indexOf("NokiaE90") >= 0) {
      model = 193;
    } else if (platform.indexOf("NokiaN80") >= 0) {
      model = 182;
    } else if (platform.indexOf("NokiaN70") >= 0 || platform.indexOf("NokiaN72") >= 0) {
      model = 159;
    } else if (platform.indexOf("NokiaN73") >= 0) {
      model = 188;
    } else if (platform.indexOf("NokiaE61") >= 0 || platform.indexOf("NokiaE62") >= 0) {
      model = 186;
    } else if (platform.indexOf("NokiaE6") >= 0) {
      model = 185;
    } else if (platform.indexOf("NokiaE5") >= 0) {
      model = 184;
    } else if (platform.indexOf("NokiaE7") >= 0) {
      model = 187;
    } else if (platform.indexOf("Nokia5500") >= 0) {
      model = 190;
    } else if (platform.indexOf("Nokia6680") >= 0) {
      model = 154;
    } else if (platform.indexOf("Nokia6681") >= 0) {
      model = 155;
    } else if (platform.indexOf("Nokia7650") >= 0) {
      model = 101;
    } else if (platform.indexOf("Nokia3650") >= 0) {
      model = 102;
    } else if (platform.indexOf("Nokia9500") >= 0) {
      model = 172;
    } else if (platform.indexOf("Nokia9300") >= 0) {
      model = 170;
    } else if (platform.indexOf("Nokia6280") >= 0) {
      model = 123;
    } else if (platform.indexOf("Nokia6111") >= 0) {
      model = 124;
    } else if (platform.indexOf("Nokia6131") >= 0) {
      model = 125;
    } else if (platform.indexOf("Nokia6233") >= 0) {
      model = 126;
    } else if (platform.indexOf("Nokia7370") >= 0) {
      model = 127;
    } else if (platform.indexOf("Nokia3250") >= 0) {
      model = 181;
    } else if (platform.indexOf("Nokia3230") >= 0 || platform.indexOf("Nokia7710") >= 0) {
      model = 150;
    } else if (platform.indexOf("Nokia57") >= 0 || platform.indexOf("NokiaN9") >= 0 || platform.indexOf("NokiaN8") >= 0
        || platform.indexOf("NokiaN7") >= 0 || platform.indexOf("NokiaE9") >= 0) {
      model = 180;
    } else if (platform.indexOf("Nokia23") >= 0 || platform.indexOf("Nokia26") >= 0 || platform.indexOf("Nokia27") >= 0
        || platform.indexOf("Nokia28") >= 0 || platform.indexOf("Nokia32") >= 0 || platform.indexOf("Nokia31") >= 0
        || platform.indexOf("Nokia33") >= 0 || platform.indexOf("Nokia34") >= 0 || platform.indexOf("Nokia35") >= 0
        || platform.indexOf("Nokia51") >= 0 || platform.indexOf("Nokia52") >= 0 || platform.indexOf("Nokia53") >= 0
        || platform.indexOf("Nokia60") >= 0 || platform.indexOf("Nokia61") >= 0 || platform.indexOf("Nokia62") >= 0
        || platform.indexOf("Nokia63") >= 0 || platform.indexOf("Nokia65") >= 0 || platform.indexOf("Nokia70") >= 0
        || platform.indexOf("Nokia72") >= 0 || platform.indexOf("Nokia73") >= 0 || platform.indexOf("Nokia7600") >= 0
        || platform.indexOf("Nokia86") >= 0) {
      model = 120;
    } else if (platform.indexOf("CX65") >= 0) {
      model = 201;
    } else if (platform.indexOf("M65") >= 0) {
      model = 202;
    } else if (platform.indexOf("S65") >= 0) {
      model = 203;
    } else if (platform.indexOf("CX75") >= 0) {
      model = 204;
    } else if (platform.indexOf("SXG75") >= 0) {
      model = 205;
    } else if (platform.indexOf("sonK700") >= 0) {
      model = 301;
    } else if (platform.indexOf("sonT630") >= 0) {
      model = 302;
    } else if (platform.indexOf("sonT610") >= 0) {
      model = 303;
    } else if (platform.indexOf("sonS700") >= 0) {
      model = 304;
    } else if (platform.indexOf("sonZ800") >= 0) {
      model = 306;
    } else if (platform.indexOf("sonW880") >= 0) {
      model = 307;
    } else if (platform.indexOf("sonK810") >= 0) {
      model = 308;
    } else if (platform.indexOf("sonM600") >= 0) {
      model = 315;
    } else if (platform.indexOf("sonW950") >= 0) {
      model = 316;
    } else if (platform.indexOf("sonP1i") >= 0) {
      model = 317;
    } else if (platform.indexOf("sonP910") >= 0) {
      model = 313;
    } else if (platform.indexOf("sonP990") >= 0) {
      model = 314;
    } else if (platform.indexOf("sonP900") >= 0) {
      model = 311;
    } else if (platform.indexOf("sonP9") >= 0) {
      model = 310;
    } else if (platform.indexOf("SEC-SGHD720") >= 0) {
      model = 401;
    } else if (platform.indexOf("SEC-SGHD") >= 0) {
      model = 400;
    } else if (platform.indexOf("Palm OS") >= 0) {
      model = 905;
    } else if (platform.indexOf("BlackBerry") >= 0) {
      model = 906;
    } else if (platform.indexOf("SymbianJ2ME") >= 0) {
      model = 600;
    } else if (platform.indexOf("Symbian") >= 0) {
      model = 51;
    } else if (platform.indexOf("Windows CE") >= 0) {
      model = 904;
    } else if (platform.indexOf("Windows XP") >= 0) {
      model = 903;
    } else if (platform.indexOf("intent JTE") >= 0) {
      model = 902;
    } else if (platform.indexOf("AimsMIDP") >= 0) {
      // A platform that starts with j2me maps to 50; initDeviceInfo also uses j2me when
      // microedition.platform is missing. refineModel later resolves code 50 from screen data.
      model = 901;
    } else if (platform.startsWith("j2me")) {
      model = 50;
    } else if (platform.indexOf("Nokia") >= 0) {
      model = 100;
    } else if (platform.indexOf("SIE-") >= 0) {
      model = 200;
    } else if (platform.indexOf("SonyEricsson") >= 0) {
      model = 300;
    }
    deviceModel = model;
  }

  /**
   * Runs once screen data is known, and replaces two generic codes: 51 from a bare Symbian
   * platform and 50 from a j2me one. For 51, a screenCode of 320 gives 511 and anything else gives
   * 312. For 50, the checks run in order and a later match overwrites an earlier one. For example,
   * screenCode 320 gives 400 unless the comm ports are exactly USB1, and a largeScreenMetric of
   * 640 or more always ends at 171.
   */
  private static void refineModel() {
    if (deviceModel == 51)
      deviceModel = screenCode == 320 ? 511 : 312;
    if (deviceModel == 50) {
      if (screenCode == 204 || screenCode == 149 || screenCode == 205) {
        // For the three listed screen codes, a device without the FileConnection API becomes 502.
        // With it, the device becomes 501, or 503 or 505 when the platform contains one of the two
        // tested markers; initDeviceInfo appends the device.model text that these markers are
        // matched against.
        if (!hasFileConnection) {
          deviceModel = 502;
        } else {
          deviceModel = 501;
          if (platform.indexOf("MotoV3") >= 0)
            deviceModel = 503;
          if (platform.indexOf("MotoZ3") >= 0)
            deviceModel = 505;
        }
      }
      if (screenCode == 240 && screenCode == 320)
        deviceModel = 510;
      if (screenCode == 320) {
        String commPorts = System.getProperty("microedition.commports");
        deviceModel = commPorts != null && commPorts.equals("USB1") ? 506 : 400;
      }
      if (largeScreenMetric >= 640)
        deviceModel = 171;
    }
    // Recomputes the flags for the refined code. The maker flags from the first run stay set.
    classifySeries();
  }

  private static void readSystemProperties() {
    // The four read methods must precede generateDeviceId, which takes the first non-empty of
    // their results.
    readImei();
    readImsi();
    readDeviceId();
    readOsId();
    generateDeviceId();
  }

  public static void detectSms() {
    try {
      // hasSms mirrors hasSmsCenter, and only the presence of the SMSC property is checked. If the
      // read throws, both flags keep their previous values.
      hasSmsCenter = System.getProperty("wireless.messaging.sms.smsc") != null;
      hasSms = hasSmsCenter;
    }
    catch (Throwable th) {}
  }

  private static void readDeviceId() {
    String value;
    if ((value = System.getProperty("DEVICEID")) != null)
      deviceId = value;
  }

  /**
   * Tries the property names in a fixed order and keeps the first one that exists. The value is
   * cleaned into a dash-separated form: a leading IMEI label is cut, the rest is trimmed, and dots
   * and spaces become dashes. For example, "IMEI 35.12 34" gives "35-12-34". If no property is
   * found, imei keeps its previous value.
   */
  private static void readImei() {
    String value = System.getProperty("com.sonyericsson.imei");
    if (value == null)
      value = System.getProperty("com.sonyericsson.IMEI");
    if (value == null)
      value = System.getProperty("com.siemens.IMEI");
    if (value == null)
      value = System.getProperty("phone.imei");
    if (value == null)
      value = System.getProperty("IMEI");
    if (value == null)
      value = System.getProperty("imei");
    if (value != null) {
      if (value.startsWith("IMEI"))
        value = value.substring(4);
      imei = value.trim().replace('.', '-').replace(' ', '-');
    }
  }

  private static void readImsi() {
    String value;
    if ((value = System.getProperty("IMSI")) != null)
      imsi = value;
  }

  private static void readOsId() {
    String value;
    if ((value = System.getProperty("OSID")) != null)
      osId = value;
  }

  /**
   * Builds appVersion and a shorter display version from the descriptor. shortVersion drops a
   * trailing .0 only when the version has exactly two dots, so 1.2.0 becomes 1.2 while 1.0 stays
   * 1.0. A test suffix is appended to both unless it is absent or the literal text null. A test
   * build (AppType 1) then gets CN appended, so 1.2.0 with suffix b3 in a test build gives
   * 1.2.0b3CN and 1.2b3CN.
   */
  private static void readAppProperties() {
    String ver = CMidlet.instance.getAppProperty("MIDlet-Version");
    appVersion = ver;
    appName = CMidlet.instance.getAppProperty("MIDlet-Name");
    shortVersion = AppUtil.countChar(ver, '.') == 2 && ver.endsWith(".0") ? ver.substring(0, ver.length() - 2) : ver;
    String type = CMidlet.instance.getAppProperty("AppType");
    isTestBuild = type != null && type.equals("1");
    String testSuffix = CMidlet.instance.getAppProperty("AppTestVersion");
    if (testSuffix != null && !testSuffix.equals("null")) {
      appVersion = new StringBuffer().append(appVersion).append(testSuffix).toString();
      shortVersion = new StringBuffer().append(shortVersion).append(testSuffix).toString();
    }
    if (isTestBuild) {
      appVersion = new StringBuffer().append(appVersion).append("CN").toString();
      shortVersion = new StringBuffer().append(shortVersion).append("CN").toString();
    }
    installSource = CMidlet.instance.getAppProperty("AppInstallSrc");
    if (installSource == null)
      installSource = "nosource";
  }

  /**
   * Returns the label for platformType. The values 0 and 10, and any value outside 1 to 14, give
   * null.
   */
  public static String getPlatformName() {
    switch (platformType) {
      case 1:
        return "Symbian S40";
      case 2:
        return "Symbian S60 2nd";
      case 3:
        return "Symbian S60 3rd";
      case 4:
        return "Symbian S60 UIQ2";
      case 5:
        return "Symbian S60 UIQ3";
      case 6:
        return "Symbian S80";
      case 7:
        return "WindowsMobile-SP";
      case 8:
        return "WindowsMobile-PPC";
      case 9:
        return "WindowsPC";
      case 10:
      default:
      case 0:
        return null;
      case 11:
        return "SE JP-6";
      case 12:
        return "SE JP-7";
      case 13:
        return "Motorola";
      case 14:
        return "MotoSymbian";
    }
  }

  /**
   * Reads the number between the first slash in the platform and the next dot after that slash;
   * for example, Name/612.3 gives 612. With no slash, or no dot after it, the result is 0.
   * updateFlags compares this result with 610 for model 186.
   */
  private static int parseFirmwareVersion() {
    int slash = platform.indexOf(47);
    if (slash < 0)
      return 0;
    // The pre-increment moves the start past the slash, so both the dot search and the substring
    // begin at the character after it.
    int dot = platform.indexOf(46, ++slash);
    if (dot < 0)
      return 0;
    return AppUtil.parseIntOrZero(platform.substring(slash, dot));
  }

  /**
   * First stage of detection. readAppProperties runs first because classifySeries reads
   * isTestBuild. A missing platform becomes j2me. When device.model exists, the platform is
   * extended with /Moto, the model and the software version, and detectModelFromPlatform and
   * refineModel then search that longer text. The FileConnection flag set at the end is read later
   * by refineModel and initCapabilities.
   */
  public static void initDeviceInfo() {
    readAppProperties();
    platform = System.getProperty("microedition.platform");
    locale = System.getProperty("microedition.locale");
    if (platform == null)
      platform = "j2me";
    String devModel = System.getProperty("device.model");
    if (devModel != null)
      platform = new StringBuffer()
          .append(platform)
          .append("/Moto")
          .append(devModel)
          .append("/")
          .append(System.getProperty("device.software.version"))
          .toString();
    detectModel();
    detectProfiles();
    detectInputLanguage();
    hasPimApi = System.getProperty("microedition.pim.version") != null;
    hasFileConnection = System.getProperty("microedition.io.file.FileConnection.version") != null;
  }

  /**
   * Second stage, run after initDeviceInfo. detectMediaCapabilities comes before refineModel so
   * that the second classifySeries run sees the flag. updateLayout must follow refineModel because
   * the sizes depend on the final model, and detectPorts comes last so that it reads the final
   * code.
   */
  public static void initAll() {
    detectMediaCapabilities();
    refineModel();
    updateLayout();
    setFontSizes();
    detectPorts();
  }

  /**
   * Third stage. After detectMedia, fixed model lists switch some media flags off again. All bits
   * are cleared for isS80 and for models 154, 125 and 158, and bits two and four are cleared for
   * 182, 160, 183 and 187. readSystemProperties runs last, so the id it builds can use hasGps from
   * detectPorts in initAll.
   */
  public static void initCapabilities() {
    detectMedia();
    if (isS80 || deviceModel == 154 || deviceModel == 125 || deviceModel == 158) {
      mediaFlags = 0;
      hasMediaBitOne = false;
      hasMediaBitTwo = false;
      hasMediaBitFour = false;
    }
    if (deviceModel == 182 || deviceModel == 160 || deviceModel == 183 || deviceModel == 187) {
      hasMediaBitTwo = false;
      hasMediaBitFour = false;
    }
    // File access needs the FileConnection API plus one of these: a media bit,
    // hasExtraMediaSupport, or model 124 or 127.
    hasFileAccess = hasFileConnection
        && (hasMediaBitOne || hasMediaBitTwo || hasExtraMediaSupport || deviceModel == 124 || deviceModel == 127);
    readSystemProperties();
  }

  /**
   * Turns the raw size into the layout size through fixed rewrites, applied in order, each one
   * seeing the result of the previous ones. For example, a raw 176 by 144 becomes 176 by 208. On a
   * rotating-screen model a portrait size is swapped so that width is the longer side, except at
   * width 176. Windows devices at least 240 wide and taller than 240 become 240 by 320, and model
   * 193 always ends at 800 by 352.
   */
  private static void computeScreenSize() {
    int w = screenWidthRaw;
    int h = screenHeightRaw;
    if (w == 176 && h == 144)
      h = 208;
    if (w == 352 && h == 288)
      h = 416;
    if (isRotatingScreen && h > w && w != 176) {
      int tmp = w;
      w = h;
      h = tmp;
    }
    if ((isWindowsMobile || isWindowsPc) && w >= 240 && h > 240) {
      w = 240;
      h = 320;
    }
    // For a width of 208 with height 173 or 253, the model picks the height: 253 for 312, 320 for
    // 313, 314 and 511. For any other model the height is kept.
    if (w == 208 && h == 173 || w == 208 && h == 253) {
      int tmp = h;
      switch (deviceModel) {
        case 312:
          tmp = 253;
          break;
        case 313:
        case 314:
        case 511:
          tmp = 320;
          break;
      }
      h = tmp;
    }
    if (w == 176 && (h == 204 || h == 205))
      h = 220;
    if (w == 128 && h == 149)
      h = 160;
    if (deviceModel == 193) {
      w = 800;
      h = 352;
    }
    layoutWidth = w;
    layoutHeight = h;
  }

  /**
   * Fills scaledWidth and scaledHeight from the raw size. updateLayout calls it during initAll,
   * and setScreenSize calls it after each size change.
   */
  private static void computeScaledSize() {
    int w = screenWidthRaw;
    int h = screenHeightRaw;
    if ((isRotatingScreen || isE90) && !isRotatingOrE90) {
      if (w < h)
        w = h;
      else
        h = w;
    }
    scaledWidth = w;
    scaledHeight = h;
  }

  /**
   * Returns at once when the width, the height and the button position are all unchanged.
   * Otherwise it stores them and refreshes the scaled size, but not the layout size. Only on
   * rotating or E90 models does it then recompute isLandscape, from the button position on model
   * 901 and from width greater than height elsewhere, and rerun updateFlags.
   */
  public static void setScreenSize(int w, int h) {
    // On models other than 901 the button position is always 0.
    int btn = 0;
    if (deviceModel == 901)
      btn = DisplayExt.getButtonPosition();
    if (w == screenWidthRaw && h == screenHeightRaw && btn == buttonPosition)
      return;
    screenWidthRaw = w;
    screenHeightRaw = h;
    buttonPosition = btn;
    computeScaledSize();
    if (isRotatingScreen || isE90) {
      if (deviceModel == 901)
        isLandscape = btn != 0;
      else
        isLandscape = w > h;
      updateFlags();
    }
  }

  /**
   * Recomputes the flags that depend on orientation and input. On model 193 the soft keys swap
   * with orientation, left -7 and right -6 in landscape, and cached GUI resources are dropped.
   * hasFullTextInput is built in steps, and each later rule overrides the earlier ones: the base
   * test, then the native IME setting, then isUiq models other than 315, 317 and 314 turning it
   * off, then model 187 following isLandscape.
   */
  public static void updateFlags() {
    if (deviceModel == 193) {
      isRotated = isLandscape;
      if (isRotated) {
        leftSoftKey = -7;
      } else {
        leftSoftKey = -6;
      }
      rightSoftKey = isLandscape ? -6 : -7;
      GuiResources.clearCache();
    }
    hasFullTextInput = isRotated || hasTouchScreen || hasSoftInput || deviceModel == 186;
    if (hasImeSupport && Storage.useNativeIme)
      hasFullTextInput = true;
    if (isUiq && deviceModel != 315 && deviceModel != 317 && deviceModel != 314) {
      hasFullTextInput = false;
      // needsSpecialKeys is only ever set to true here, never cleared, so it stays true once set.
      needsSpecialKeys = true;
    }
    if (deviceModel == 186)
      isOldOs = parseFirmwareVersion() <= 610;
    if (deviceModel == 187)
      hasFullTextInput = isLandscape;
    // True only when no clear key was assigned and none of the alternative input flags is set.
    lacksClearKey = clearKey == -99999 && !hasFullTextInput && !needsSpecialKeys && !hasCustomKeys;
  }

  /**
   * Assigns key codes by device family. The checks run in a fixed order and each family branch
   * returns, so a device matching an earlier test never reaches a later one. The order is
   * isSiemens other than 205, then model 311, isUiq, isMotoSymbian, model 902 and isMotorola.
   * Every other device gets the common set, which is then adjusted for isSonyEricsson, model 901,
   * isS40 and isS80. Any key that a branch leaves alone keeps its earlier value.
   */
  private static void setKeyOffsets() {
    if (isSiemens && deviceModel != 205) {
      leftSoftKey = -1;
      selectKey = -26;
      rightSoftKey = -4;
      okKey = selectKey;
      clearKey = deviceModel == 204 ? -17 : -9;
      sendKey = -11;
      return;
    }
    if (deviceModel == 311) {
      leftSoftKey = -7;
      selectKey = -5;
      rightSoftKey = -6;
      okKey = selectKey;
      return;
    }
    if (isUiq) {
      leftSoftKey = -99999;
      selectKey = -5;
      rightSoftKey = -99999;
      backKey = -11;
      clearKey = -8;
      okKey = selectKey;
      sendKey = -7;
      if (deviceModel == 511) {
        leftSoftKey = -10;
        rightSoftKey = -11;
      }
      return;
    }
    if (isMotoSymbian) {
      leftSoftKey = -10;
      rightSoftKey = -11;
      clearKey = -8;
      sendKey = -7;
      return;
    }
    if (deviceModel == 902) {
      leftSoftKey = -12345678;
      selectKey = -99999;
      rightSoftKey = -12345679;
      okKey = 13;
      return;
    }
    if (isMotorola) {
      leftSoftKey = -21;
      selectKey = -20;
      rightSoftKey = -22;
      okKey = selectKey;
      sendKey = -10;
      // isMotorola devices with a screenCode of 205 or more get a clear key and back code -103.
      // Smaller ones get no clear key.
      if (screenCode >= 205) {
        clearKey = -8;
        backKey = -103;
      } else {
        clearKey = -99999;
        backKey = -23;
      }
      return;
    }
    leftSoftKey = -6;
    selectKey = -5;
    rightSoftKey = -7;
    okKey = selectKey;
    clearKey = -8;
    sendKey = -10;
    if (isSonyEricsson) {
      backKey = -11;
    }
    if (deviceModel == 901) {
      clearKey = -113;
      backKey = -111;
    }
    functionKey = -50;
    if (isS40) {
      clearKey = -99999;
    }
    // isS80 overrides the common set. Model 171 uses its own soft and select codes, and other
    // isS80 models also set secondaryKey.
    if (isS80) {
      clearKey = 8;
      okKey = -5;
      if (deviceModel == 171) {
        rightSoftKey = -6;
        leftSoftKey = -15;
        selectKey = -14;
        backKey = -14;
      } else {
        rightSoftKey = -14;
        leftSoftKey = -15;
        selectKey = -7;
        backKey = -7;
        secondaryKey = -6;
      }
    }
  }

  /**
   * Resets the three sizes to 0 and then sets only those that the chosen branch needs, so a 0 left
   * behind means no size was chosen. isNokia and model 401 pick font and title size by
   * layoutWidth; for example, 240 lies between 176 and 352 and gives 24. isS80 sets font and icon
   * size to 32 and leaves the title size at 0. Devices that match no branch keep all three sizes
   * at 0.
   */
  private static void setFontSizes() {
    fontSize = 0;
    iconSize = 0;
    titleSize = 0;
    if (isNokia || deviceModel == 401) {
      if (isS80) {
        iconSize = 32;
        fontSize = 32;
        return;
      }
      if (layoutWidth <= 128) {
        fontSize = 16;
        titleSize = 16;
      } else if (layoutWidth <= 176) {
        fontSize = 20;
        titleSize = 20;
      } else if (layoutWidth >= 352) {
        fontSize = 32;
        titleSize = 32;
      } else {
        fontSize = 24;
        titleSize = 24;
      }
    } else if (isUiq) {
      // platformType 5 gets fixed sizes. Any other isUiq model gets sizes only when isTouchUiq is
      // set.
      if (platformType == 5) {
        iconSize = 34;
        fontSize = 19;
      } else {
        if (!isTouchUiq)
          return;
        fontSize = 11;
        iconSize = 11;
      }
    } else {
      if (!isSonyEricsson)
        return;
      // The width test comes before the model test, so models 315 and 317 get 32 only when they
      // are wider than 128.
      if (layoutWidth <= 128) {
        fontSize = 16;
        iconSize = 16;
      } else if (deviceModel == 315 || deviceModel == 317) {
        fontSize = 32;
        iconSize = 32;
      } else if (layoutWidth >= 240) {
        fontSize = 26;
        iconSize = 26;
      } else {
        fontSize = 20;
        iconSize = 20;
      }
    }
  }

  /** Draw vector maps straight onto the screen instead of through an offscreen image. No device sets it yet. */
  public static boolean directDraw;

  /**
   * Device quirks read by UiScreen and BacklightController; no device model sets them yet.
   * hasNokiaUi: the phone maker's device control API can set the backlight. needsLightOffRefresh:
   * the light comes back on unless it is switched off again. repaintOnLightChange: the screen must
   * be repainted after a light change. lockLightOnRelease, fullLightOnExit: leave the light alone
   * after releasing it, or at full level on leaving. useGpsClock: the night schedule takes the time
   * of day from the GPS fix. exactRoundRects: fillRoundRect already covers the outline.
   * showsTopBar: a status bar is kept at the top while the backlight is controlled.
   */
  public static boolean hasNokiaUi;
  public static boolean needsLightOffRefresh;
  public static boolean repaintOnLightChange;
  public static boolean lockLightOnRelease;
  public static boolean fullLightOnExit;
  public static boolean useGpsClock;
  public static boolean exactRoundRects;
  public static boolean showsTopBar;

  /** Capture quirks that CaptureScreen reads; no device model sets them yet. Video is recorded through capture://audio_video. */
  public static boolean audioVideoCapture;
  /** Photos are taken through capture://image, with the preview filling its area. */
  public static boolean imageLocator;
  /** Video and audio capture take no size parameters, and audio offers no mp4. */
  public static boolean limitedCapture;
  /** The capture locator takes no encoding query at all. */
  public static boolean noEncodingParams;
  /** Video and audio capture take no size parameters. */
  public static boolean noCaptureParams;

  /** Progress updates repaint only the progress line of the splash screen. No device sets it yet. */
  public static boolean progressOnlyRepaint;
  /** Light the screen whenever a turn is nearer than 4.5 km during guidance. No device sets it yet. */
  public static boolean lightNearTurns;
}
