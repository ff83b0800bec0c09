package app.UI;

import com.motorola.multimedia.Lighting;
import com.nokia.mid.ui.DeviceControl;
import com.samsung.util.LCDLight;
import com.siemens.mp.game.Light;

import app.AppUtil;
import app.CMidlet;
import app.DateTime;
import app.DeviceInfo;
import app.NavBridge;
import app.ScreenRouter;
import app.Storage;
import app.TimerCallback;
import app.TimerJob;
import app.TrackedThread;
import app.GPS.BluetoothGpsSession;
import app.GPS.GpsFix2;
import app.GPS.TrackingController;
import app.NAV.Navigator;
import app.SCR.MapScreen;

import java.io.ByteArrayInputStream;
import java.util.Timer;

import javax.microedition.lcdui.DisplayExt;
import javax.microedition.media.Manager;

import mmpp.media.BackLight;

public final class BacklightController implements TimerCallback {
	public Object lock;
	public boolean busy;
	public boolean applying;
	public static boolean lightOn;
	private boolean lightRequested;
	private boolean holdOff;
	private int holdUntil;
	public static int lightMode = -1;
	public int level = 100;
	private boolean active;
	public int forced = -1;
	public int lastFixTime;
	public int minuteOfDay = -1;
	private static BacklightController instance;
	private int lastChange;
	private int lastActivity;
	private int modeUntil;
	private int mode;
	private static boolean flipped;
	private static boolean special;
	private static int variant;
	private int lastUserTime;
	private int lastGpsTime;
	private int lastLevel = -1;
	private int requestedLevel;
	private static boolean testRunning;
	private static UiScreen testLog;
	private static int testStart;

	public BacklightController() {
		lock = new Object();
		lastChange = AppUtil.currentTimeMillisInt();
		lastActivity = AppUtil.currentTimeMillisInt();
		chooseMode();
		TimerJob.scheduleRepeating(this, 5000, 5000);
	}

	private static void logTest(String message) {
		if (testLog != null) {
			testLog.appendToLastLine(message);
		}

	}

	private int computeLevel() {
		UiScreen screen;
		return (screen = ScreenRouter.getCurrentScreen()) != null && !screen.allowsInput()
				? 10 * Storage.dayLightLevel
				: 10 * (this.checkSchedule() ? Storage.nightLightLevel : Storage.dayLightLevel);
	}

	private boolean isTimedOut() {
		if (Storage.screenTimeout == 0) {
			return false;
		} else {
			int timeout = Storage.screenTimeout * 60000;
			int now = AppUtil.currentTimeMillisInt();
			Navigator navigator;
			if ((navigator = Navigator.getInstance()).isNavigating() && this.lastUserTime != 0) {
				if (navigator.isRecalcAllowed() && ScreenRouter.isGuidanceActive()) {
					timeout += 1800000;
				}

				if (now - this.lastUserTime < timeout) {
					return false;
				}
			}

			return now - this.lastActivity >= timeout;
		}
	}

	private boolean setLevel(int newLevel) {
		if (!this.active && newLevel > 0) {
			if (special) {
				this.pollGps();
			}

			this.lastChange = AppUtil.currentTimeMillisInt();
		}

		this.level = newLevel;
		this.active = newLevel > 0;
		repaintIfVisible();
		return applyLevel(this.level);
	}

	private static void repaintIfVisible() {
		if (DeviceInfo.repaintOnLightChange) {
			ScreenRouter.canvas.repaint();
		}
	}

	private void chooseMode() {
		if (DeviceInfo.isWindowsMobile) {
			lightMode = 0;
		} else if (DeviceInfo.isN9Like) {
			lightMode = 0;
		} else if (DeviceInfo.isSeries60Range && DeviceInfo.isNokia && DeviceInfo.deviceModel != 315 && DeviceInfo.deviceModel != 316
				&& DeviceInfo.deviceModel != 317 && DeviceInfo.deviceModel != 314) {
			lightMode = 8;
		} else if (DeviceInfo.hasNokiaUi) {
			lightMode = 1;
		} else if (DeviceInfo.isNokia) {
			lightMode = 1;
		} else if (DeviceInfo.deviceModel == 401) {
			lightMode = 1;
		} else if (DeviceInfo.hasMidp2) {
			lightMode = 7;
		} else if (DeviceInfo.isSamsung) {
			lightMode = 3;
		} else if (DeviceInfo.isSiemens) {
			lightMode = 4;
		}

		if (Storage.lightApi == 15) {
			lightMode = -1;
		} else if (Storage.lightApi > 0) {
			lightMode = Storage.lightApi - 1;
		}

		if (lightMode > 0 && !this.applyLevel(this.computeLevel())) {
			lightMode = -1;
		}

		variant = lightMode == 8 ? DeviceInfo.deviceModel == 312 ? 4 : 2
				: (DeviceInfo.isNokia && lightMode == 1 ? (DeviceInfo.isSeries60Range ? 2 : (DeviceInfo.needsLightOffRefresh ? 3 : 1)) : 0);
		special = DeviceInfo.isSeries60Range && DeviceInfo.isNokia;
	}

	private void pollGps() {
		logTest("");
		if (lastActivity == 0 || AppUtil.currentTimeMillisInt() - lastActivity < (variant == 4 ? 15 : 50) * 1000) {
			return;
		}

		if (lastGpsTime != 0 && AppUtil.currentTimeMillisInt() - lastGpsTime < 15000) {
			return;
		}
		logTest("");
		lastGpsTime = AppUtil.currentTimeMillisInt();
		(new BluetoothGpsSession(null, null)).start();
		if (!active) {
			AppUtil.sleep(2500);
		}
		logTest("");
	}

	public static String getStatus() {
		return lightMode + " " + variant + " " + special;
	}

	public static int getSetting() {
		return !flipped ? Storage.routeType : (Storage.routeType == 1 ? 2 : 1);
	}

	public static void release() {
		if (instance != null) {
			instance.unlock();
		}

	}

	private void unlock() {
		busy = false;
		synchronized (lock) {
			this.setRequested(false);
		}

		if (DeviceInfo.lockLightOnRelease) {
			forced = 1;
		}

	}

	public static void initialize() {
		instance = new BacklightController();
		restoreDefault();
	}

	private boolean checkSchedule() {
		if (Storage.nightSchedule == 0) {
			return false;
		} else {
			if (Storage.nightSchedule == 1) {
				return true;
			}

			if (DeviceInfo.useGpsClock) {
				GpsFix2 fix;
				if ((fix = TrackingController.getInstance().currentFix) != null && fix.hasUsableFix()) {
					minuteOfDay = fix.time.getMinutesOfDay();
					lastFixTime = AppUtil.currentTimeMillisInt();
				} else if (AppUtil.currentTimeMillisInt() - lastFixTime > 3600000) {
					minuteOfDay = -1;
				}
			}

			if (minuteOfDay < 0 || !DeviceInfo.useGpsClock) {
				minuteOfDay = DateTime.minutesOfDay(1);
			}

			int endMinute;
			int startMinute;
			if (Storage.nightSchedule == 3) {
				endMinute = Storage.nightEndMinute;
				startMinute = Storage.nightStartMinute;
			} else {
				if (!Storage.sunTimesKnown) {
					return false;
				}

				endMinute = Storage.sunriseMinute;
				startMinute = Storage.sunsetMinute;
				if ((Storage.sunFlags & 1) != 0) {
					return false;
				}

				if ((Storage.sunFlags & 2) != 0) {
					return true;
				}
			}

			if ((startMinute -= 30) < 0) {
				startMinute = (int) ((long) startMinute + 1440L);
			}

			if ((endMinute += 30) >= 1440L) {
				endMinute = (int) ((long) endMinute - 1440L);
			}

			if (startMinute < endMinute) {
				if (this.minuteOfDay > startMinute && this.minuteOfDay < endMinute) {
					return true;
				}
				return false;
			} else if (this.minuteOfDay <= startMinute && this.minuteOfDay >= endMinute) {
				return false;
			}

			return true;
		}
	}

	public static boolean isOn() {
		return !Storage.keepDayColors && isScheduleActive();
	}

	public static boolean isScheduleActive() {
		return instance == null ? false : instance.checkSchedule();
	}

	public static boolean isFree() {
		return instance == null || instance.active || lightMode < 0;
	}

	public static void requestLight(int requestMode, int duration) {
		if (instance != null) {
			instance.applyRequest(requestMode, duration);
		}

	}

	private void applyRequest(int requestMode, int duration) {
		if (lightMode >= 0 && !testRunning) {
			switch (getSetting()) {
			case 1:
				requestMode = 2;
				break;
			case 2:
				if (requestMode != 4 && requestMode != 6) {
					return;
				}
				break;
			default:
				break;
			}

			if (requestMode == 6) {
				requestMode = 1;
			}

			if (requestMode == 4 || requestMode == 5) {
				if (requestMode == 4) {
					this.lastChange = AppUtil.currentTimeMillisInt();
				}

				if (this.active && this.mode != 0 && this.mode != 3) {
					switch (this.mode) {
					case 0:
					case 3:
						break;
					case 1:
						if (this.modeUntil - AppUtil.currentTimeMillisInt() > duration) {
							return;
						}
						break;
					default:
						return;
					}
				}

				requestMode = 1;
			}

			synchronized (this) {
				int previousMode = this.mode;
				this.mode = requestMode;
				switch (this.mode) {
				default:
					break;
				case 0:
				case 3:
					if (!this.active) {
						break;
					}

					if (duration == 0) {
						duration = 10000;
					}

					if (previousMode != 2 && this.modeUntil - AppUtil.currentTimeMillisInt() < duration) {
						break;
					}
				case 1:
				case 2: {
					int newLevel = this.computeLevel();
					this.modeUntil = AppUtil.currentTimeMillisInt() + duration;
					if (!this.active || this.level != newLevel || previousMode != this.mode) {
						this.setLevel(newLevel);
					}
				}
				}

			}
		}

	}

	public static void markUserActivity() {
		if (instance != null) {
			instance.lastUserTime = AppUtil.currentTimeMillisInt();
		}

	}

	public static void reloadConfig() {
		if (instance != null) {
			instance.chooseMode();
		}

	}

	public static void restoreDefault() {
		requestLight(4, 0);
	}

	public static void resetAndTouch() {
		dispatchEvent(0);
		markUserActivity();
	}

	public static void markGpsTime() {
		if (instance != null) {
			instance.lastGpsTime = AppUtil.currentTimeMillisInt();
		}

	}

	private void setRequested(boolean requested) {
		this.lightRequested = requested;
		this.syncDisplayState();
	}

	private boolean applyLevel(int newLevel) {
		logTest(" [" + newLevel + "]");
		this.requestedLevel = newLevel;
		if (!applying) { // Check applying flag
			this.updateRequested();
		}

		if (this.forced == 1 || this.forced == -1 && newLevel == 0) {
			return false;
		} else if (!applyToDevice(newLevel)) {
			return false;
		} else {
			this.lastLevel = newLevel;
			return true;
		}
	}

	public static void setSetting(int setting) {
		Storage.routeType = setting;
		if (instance != null) {
			instance.syncDisplayState();
		}

		dispatchEvent(-2);
	}

	private static boolean applyToDevice(int level) {
		boolean result = false;
		try {
			switch (lightMode) {
				case 0:
					if (NavBridge.setIntensity(level)) {
						result = true;
					}
					break;
				case 1:
					DeviceControl.setLights(0, level);
					result = true;
					break;
				case 2:
					if (level > 0) {
						Lighting.backlightOn();
					} else {
						Lighting.backlightOff();
					}
					result = true;
					break;
				case 3:
					if (level > 0) {
						LCDLight.on(86400);
					} else {
						LCDLight.off();
					}
					result = true;
					break;
				case 4:
					if (level > 0) {
						Light.setLightOn();
					} else {
						Light.setLightOff();
					}
					result = true;
					break;
				case 5:
					BacklightDevice.setBrightness(level);
					result = true;
					break;
				case 6:
					if (level > 0) {
						BackLight.on(86400);
					} else {
						BackLight.off();
					}
					result = true;
					break;
				case 7:
					if (level > 0) {
						CMidlet.display.flashBacklight(Integer.MAX_VALUE);
					} else {
						CMidlet.display.flashBacklight(0);
					}
					result = true;
					break;
				case 8:
					if (level > 0) {
						CMidlet.display.flashBacklight(0);
					}
					result = true;
					break;
				case 9:
					// switches the light by playing an iMelody backlight command
					String melody = level > 0
							? "BEGIN:IMELODY\r\nVERSION:1.2\r\nFORMAT:CLASS1.0\r\nBEAT:200\r\nSTYLE:S1\r\nMELODY:(backon)\r\nEND:IMELODY\r\n"
							: "BEGIN:IMELODY\r\nVERSION:1.2\r\nFORMAT:CLASS1.0\r\nBEAT:200\r\nSTYLE:S1\r\nMELODY:(backoff)\r\nEND:IMELODY\r\n";
					Manager.createPlayer(new ByteArrayInputStream(melody.getBytes()), "audio/imelody").start();
					result = true;
					break;
				case 11:
					result = true;
					break;
			}
		} catch (Throwable error) {
			result = false;
		}

		return result;
	}

	private static void setFlipped(boolean value) {
		flipped = value;
		if (instance != null) {
			instance.syncDisplayState();
		}

		dispatchEvent(-2);
	}

	public static void startOverride() {
		if (instance != null) {
			instance.applyOverride();
		}

	}

	private void applyOverride() {
		this.busy = true;
		this.applying = true; // Set flag during override
		boolean wasForced = this.forced != 0;
		this.forced = 0;
		dispatchEvent(-1);
		if (wasForced && this.requestedLevel != this.lastLevel) {
			this.applyLevel(this.requestedLevel);
		}

		synchronized (this.lock) {
			this.setRequested(true);
		}

		this.applying = false; // Reset flag
	}

	public static void endOverride() {
		if (instance != null) {
			instance.finishOverride();
		}

	}

	private void finishOverride() {
		this.busy = false;
		synchronized (this.lock) {
			this.setRequested(false);
		}

		if (DeviceInfo.fullLightOnExit) {
			instance.applyLevel(100);
		}

		instance.forced = 1;
	}

	private static boolean setLevelIfChanged(int newLevel) {
		return instance.level == newLevel ? false : instance.setLevel(newLevel);
	}

	public static void startLightTest() {
		if (testLog != null) {
			ScreenRouter.showScreen(testLog);
		} else {
			testRunning = true;
			ScreenRouter.showScreen(testLog = new UiScreen());
			TrackedThread.create(new Runnable() {
				public final void run() {
					BacklightController.runLightTest();
				}
			}).start();
		}
	}

	public static void runLightTest() {
		testLog.setText("API: " + getStatus());
		testStart = AppUtil.currentTimeMillisInt();
		testLog.setText("A - 100% for 10 sec. (" + (AppUtil.currentTimeMillisInt() - testStart) + ")");
		testLog.appendToLastLine(" " + setLevelIfChanged(100));
		AppUtil.sleep(10000);
		testLog.setText("B - 0% for 10 sec. (" + (AppUtil.currentTimeMillisInt() - testStart) + ")");
		testLog.appendToLastLine(" " + setLevelIfChanged(0));
		AppUtil.sleep(10000);
		testLog.setText("C - 100% for 30 sec. (" + (AppUtil.currentTimeMillisInt() - testStart) + ")");
		testLog.appendToLastLine(" " + setLevelIfChanged(100));
		AppUtil.sleep(30000);
		testLog.setText("D - 0% for 30 sec. (" + (AppUtil.currentTimeMillisInt() - testStart) + ")");
		testLog.appendToLastLine(" " + setLevelIfChanged(0));
		AppUtil.sleep(30000);
		testLog.setText("E - 1% for 30 sec. (" + (AppUtil.currentTimeMillisInt() - testStart) + ")");
		testLog.appendToLastLine(" " + setLevelIfChanged(1));
		AppUtil.sleep(30000);
		testLog.setText("F - 50% for 30 sec. (" + (AppUtil.currentTimeMillisInt() - testStart) + ")");
		testLog.appendToLastLine(" " + setLevelIfChanged(50));
		AppUtil.sleep(30000);
		testLog.setText("G - 100% for 180 sec. (" + (AppUtil.currentTimeMillisInt() - testStart) + ")");
		testLog.appendToLastLine(" " + setLevelIfChanged(100));
		AppUtil.sleep(180000);
		testLog.setText("H - 0% for 180 sec. (" + (AppUtil.currentTimeMillisInt() - testStart) + ")");
		testLog.appendToLastLine(" " + setLevelIfChanged(0));
		AppUtil.sleep(120000);
		testLog.setText(" visible 120sec: " + testLog.isShown());
		AppUtil.sleep(60000);
		testLog.setText("I - 100% for 180 sec. (" + (AppUtil.currentTimeMillisInt() - testStart) + ")");
		testLog.appendToLastLine(" " + setLevelIfChanged(100));
		AppUtil.sleep(180000);
		testLog.setText("End of test (" + (AppUtil.currentTimeMillisInt() - testStart) + ")");
		testLog = null;
		testRunning = false;
	}

	public final void attachTimer(Timer timer) {
		this.handleIdle();
		if (lightMode < 0 && !testRunning) {
			return;
		}
		synchronized (this) {
			if (this.active && this.mode != 2 && !testRunning && AppUtil.currentTimeMillisInt() - this.modeUntil >= 0) {
				this.applyLevel(0);
				this.active = false;
				AppUtil.currentTimeMillisInt();
				repaintIfVisible();
			}

			if (variant != 0) {
				if (variant == 1 && AppUtil.currentTimeMillisInt() - this.lastChange >= 70000) {
					if (this.active) {
						this.applyLevel(0);
						this.applyLevel(this.level);
					} else {
						this.applyLevel(1);
						this.applyLevel(0);
					}

					this.lastChange = AppUtil.currentTimeMillisInt();
				} else {
					if (special && this.active && AppUtil.currentTimeMillisInt() - this.lastChange >= 70000) {
						this.pollGps();
						this.lastChange = AppUtil.currentTimeMillisInt();
					}

					if (this.active) {
						if (variant == 4) {
							this.pollGps();
						} else {
							this.applyLevel(this.level);
						}
					} else if (variant == 3) {
						this.applyLevel(0);
					}
				}
			}

		}
	}

	private void handleIdle() {
		if (this.isTimedOut()) {
			this.lastUserTime = AppUtil.currentTimeMillisInt();
			this.lastActivity = this.lastUserTime;
			ScreenRouter.renderScreen();
		}

	}
	
	public static void toggleSchedule() {
		int newState;
		switch (Storage.nightSchedule) {
		case 1:
			newState = 0;
			break;
		case 2:
			newState = isScheduleActive() ? 0 : 1;
			break;
		default:
			newState = 1;
			break;
		}
		Storage.lastNightToggleTime = AppUtil.currentTimeMillisInt();
		Storage.nightSchedule = newState;
		Storage.saveSettings();
	}

	public static void toggleFlipped() {
		setFlipped(!flipped);
	}


	private void updateRequested() {
		synchronized (this.lock) {
			if (requestedLevel > 0) {
				this.setRequested(true);
			} else if (!busy) {
				this.setRequested(false);
			}
		}
	}

	private void syncDisplayState() {
		boolean requested = lightRequested;
		if (requested ^ lightOn) {
			lightOn = requested;
			NavBridge.pushSettings();
		}

	}

	public static int dispatchEvent(int event) {
		return instance == null ? 0 : instance.processEvent(event);
	}

	private int processEvent(int event) {
		if (event >= 0) {
			lastActivity = AppUtil.currentTimeMillisInt();
		}
		if (lightMode < 0 || testRunning) {
			return 0;
		}
		boolean lit = this.active;
		if (!lit && DeviceInfo.deviceModel == 901 && DisplayExt.getLightState() != 0) {
			lit = true;
		}

		switch (event) {
		case 0:
			this.holdOff = !lit;
			break;
		case 1:
			lit &= !this.holdOff;
			break;
		case 2:
			this.holdOff = false;
		}

		boolean holding = false;
		if (this.holdUntil != 0 && lit) {
			if (this.holdUntil - AppUtil.currentTimeMillisInt() > 0) {
				holding = true;
			} else {
				this.holdUntil = 0;
			}
		}

		if (!lit) {
			this.holdUntil = AppUtil.currentTimeMillisInt() + 1000;
		}

		UiScreen screen;
		int duration = (screen = ScreenRouter.getCurrentScreen()) != null ? screen.getLightDuration() : 0;
		if (duration <= 0) {
			duration = (screen != null && screen instanceof MapScreen) || ScreenRouter.isScreenShown() ? 25000 : 10000;
		}

		int requestMode;
		switch (event) {
		case -2:
			requestMode = 6;
			break;
		case -1:
			requestMode = 5;
			break;
		default:
			requestMode = 4;
		}

		requestLight(requestMode, duration);
		if (!lit) {
			return 1;
		} else {
			return holding ? -1 : 0;
		}
	}
}
