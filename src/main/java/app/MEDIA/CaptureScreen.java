package app.MEDIA;

import app.ADR.PlaceRecord;
import app.CMidlet;
import app.GuiResources;
import app.Storage;
import app.DateTime;
import app.GPS.GpsFix2;
import app.IO.FileStore;
import app.IO.HttpTransfer;
import app.AppUtil;
import app.DeviceInfo;
import app.StringResources;
import app.ScreenRouter;
import app.TrackedThread;
import app.UI.DialogListener;
import app.UI.ItemListener;
import app.UI.Dialog;
import app.UI.Form2;
import app.UI.ItemList;
import app.UI.BitmapFont;
import app.UI.MenuItem;
import app.UI.SpriteSheet;
import app.UI.UiScreen;
import math.IntPoint;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

public final class CaptureScreen extends UiScreen implements ItemListener, DialogListener, Runnable, PlayerListener {

	/**
	 * Height reserved at the bottom of the content area for the status text. layoutPreview and
	 * paintContent both subtract it.
	 */
	private int barHeight = 32;
	/**
	 * Horizontal offset added to the bottom-bar text when a thumbnail is drawn to its left.
	 */
	private int thumbWidth = 32;
	/**
	 * Capture kind: 0 photo, 1 video, 2 audio. It stays -1 until setCaptureMode runs.
	 */
	private int mode = -1;
	/**
	 * True while updatePreview keeps the video hidden. onTick closes the running player once it
	 * has been hidden for more than 180000 ms.
	 */
	private boolean previewHidden;
	/**
	 * Time of the last preview visibility change or mode switch, in the int millisecond clock of
	 * AppUtil.
	 */
	private int startTime;
	/**
	 * Full locator of the current player, including its query. It starts empty, so the first
	 * setCaptureMode call always differs and stops no player.
	 */
	private String locator = "";
	/**
	 * Message shown in the bottom bar while a capture or save is in progress. While it is
	 * non-null, captureSnapshot does nothing.
	 */
	private String overlayText;


	/**
	 * Fallback choices that loadEncodings uses through optionsFor when the device's encodings
	 * property lists no size parameters.
	 */
	private String[] audioFormats = { "rate=11025&bits=16&channels=1" };
	private String[] videoSizes = { "width=160&height=120", "width=320&height=240", "width=640&height=480", };
	private String[] videoSizesPortrait = {	"width=120&height=160", "width=240&height=320", "width=480&height=640", };
	private String[] photoSizes = { "width=160&height=120", "width=320&height=240", "width=640&height=480", "width=1280&height=960", "width=1632&height=1224" };
	private String[] photoSizesPortrait = {	"width=120&height=160", "width=240&height=320", "width=480&height=640", "width=960&height=1280", "width=1224&height=1632" };

	/**
	 * Indexed 0 photo, 1 video, 2 audio. loadEncodings fills a slot only when the device reports
	 * at least one usable encoding, so a null slot means that kind is unsupported.
	 */
	public static String[][] supportedEncodings = new String[3][];
	public static String[][] fileTypes = new String[3][];
	public static String[][] sizeOptions = new String[3][];

	/**
	 * Camera source size as "width=W&height=H", set by detectResolution. Once it is set, detection
	 * is not repeated.
	 */
	public static String previewParams;
	/**
	 * 0 when the detected camera width exceeds its height, otherwise 1. It selects the portrait or
	 * landscape fallback size lists.
	 */
	public static int orientation;
	/**
	 * Single shared screen created lazily by getInstance.
	 */
	private static CaptureScreen instance;
	/**
	 * Path of the saved file. It is shown in the bottom bar by file name and passed to the upload.
	 */
	private String savedPath;
	private String fileExtension;
	private PlaceRecord captureRequest;

	private GpsFix2 gpsFix;
	private Form2 progressView;
	/**
	 * Bytes of the last snapshot or recording. uploadFile may replace it with the same bytes
	 * followed by the metadata trailer.
	 */
	private byte[] capturedData;
	private String errorMessage;
	private Image thumbnail;
	private boolean saving;
	private boolean recording;
	private int recordStartTime;
	/**
	 * In-memory sink that the RecordControl writes into while recording. It is closed and cleared
	 * on stop, discard and teardown.
	 */
	private ByteArrayOutputStream recordBuffer;
	/**
	 * displayX through displayHeight hold the aspect-fitted rectangle where the video is actually
	 * drawn, inside the preview area.
	 */
	private int displayX;
	private int displayY;
	private int displayWidth;
	private int displayHeight;
	/**
	 * previewX through previewHeight hold the available preview area. A previewWidth of 0 means no
	 * layout yet; stopPlayback resets it so layoutPreview recomputes after a restart.
	 */
	private int previewX;
	private int previewY;
	private int previewWidth;
	private int previewHeight;
	private ItemList menu;
	/**
	 * Set by setCaptureMode and finishCapture. processPending consumes it to start the worker on
	 * the next paint.
	 */
	private boolean pendingStart;
	private boolean snapshotting;
	/**
	 * Player lifecycle as the code sets it: 0 stopped, 1 worker starting, 2 running, 3 start
	 * failed, 4 start failed with a device error, 5 stopping.
	 */
	private int state;
	private Player player;
	private VideoControl videoControl;
	private RecordControl recordControl;
	/**
	 * Exception text from a failed player start, shown by paintContent in states 3 and 4.
	 */
	private String errorText;
	private Thread worker;
	/**
	 * Set by onTick while recording so that paintContent redraws only the bottom bar with the
	 * elapsed time.
	 */
	private boolean repaintPending;

	public CaptureScreen() {
		fullRedraw = true;
	}

	/**
	 * Ids 7, 9 and 26 are the left and enter actions that updateStateIcon assigns, so each one
	 * toggles capture. 21 is its back action.
	 */
	protected final void onCommand(final int id) {
		switch (id) {
		case 7:
		case 9:
		case 26:
			toggleCapture();
			break;
		case 21:
			leaveCapture();
			break;
		}
	}

	/**
	 * Stops any recording in progress without keeping it: commit ends the stream and reset drops
	 * what was written. Every failure is ignored so the flags and captured data are always
	 * cleared.
	 */
	private void discardCapture() {
		if (recording && recordControl != null) {
			try {
				recordControl.commit();
			} catch (final Throwable e) {
			}
			if (recordBuffer != null) {
				try {
					recordBuffer.close();
				} catch (final Throwable e) {
				}
			}
			recordBuffer = null;
			try {
				recordControl.reset();
			} catch (final Throwable e) {
			}
		}
		saving = recording = snapshotting = false;
		clearCapture();
		setOverlayText(null);
	}

	/**
	 * Reloads all three encoding tables on each call, then reports which are available as bit 1
	 * photo, 2 video and 4 audio. For example, a device with video and snapshot encodings but no
	 * audio capture gives 3.
	 */
	public final int encodingMask() {
		int mask = 0;
		loadEncodings(0, "supports.video.capture", "video.snapshot.encodings");
		loadEncodings(1, "supports.video.capture", "video.encodings");
		loadEncodings(2, "supports.audio.capture", "audio.encodings");
		if (supportedEncodings[0] != null) {
			mask |= 1;
		}
		if (supportedEncodings[1] != null) {
			mask |= 2;
		}
		if (supportedEncodings[2] != null) {
			mask |= 4;
		}
		return mask;
	}

	private void clearCapture() {
		thumbnail = null;
		capturedData = null;
		errorMessage = null;
		savedPath = null;
		captureRequest = null;
		gpsFix = null;
	}

	/**
	 * Tears the player down. State 5 is painted first so the user sees the stopping message. Only
	 * callers on the UI side pass true to wait for the worker; run passes false because it would
	 * otherwise join its own thread.
	 */
	private void stopPlayback(final boolean waitForWorker) {
		state = 5;
		requestRepaintNow();
		discardCapture();
		if (waitForWorker && worker != null) {
			try {
				worker.join();
			} catch (final Throwable e) {
			}
		}
		if (player != null) {
			if (videoControl != null) {
				videoControl.setVisible(false);
			}
			if (recordControl != null) {
				try {
					recordControl.stopRecord();
				} catch (final Throwable e) {
				}
			}
			if (recordBuffer != null) {
				try {
					recordBuffer.close();
				} catch (final Throwable e) {
				}
			}
			try {
				player.stop();
			} catch (final Throwable e) {
			}
			player.close();
		}
		videoControl = null;
		recordBuffer = null;
		recordControl = null;
		// Clearing the width forces layoutPreview to reposition the video when a new player
		// starts.
		previewWidth = 0;
		player = null;
		state = 0;
	}

	/**
	 * Dispatches menu and form selections. 689 to 691 map to media kinds 0 to 2, and 695 to 697
	 * open the size menu of kinds 0 to 2.
	 */
	public final void handleEvent(final MenuItem item) {
		switch (item.type) {
		case 4:
			closeCapture(false);
			break;
		case 21:
			closeCapture(true);
			break;
		case 689:
		case 690:
		case 691:
			ScreenRouter.showMedia(item.type - 689);
			break;
		case 692:
			ScreenRouter.getMapScreen().submit(null, null, null, false, true);
			break;
		case 693:
			ScreenRouter.getMapScreen().showList();
			break;
		case 695:
		case 696:
		case 697:
			showSizeMenu(item.type - 695);
			break;
		case 998:
			StringResources.fetchHelp("helpcamera.php");
			break;
		case 16001:
			ScreenRouter.dismissCurrent();
			break;
		default:
			// 9000-9499 choose a file type, 9500-9999 a size; the hundreds give the media kind
			if (item.type < 9000 || item.type > 9999) {
				return;
			}
			String[] pref;
			int index;
			// Codes come from showOptionsMenu as 9000 plus 100 times the kind, plus 500 for sizes,
			// plus the item position. For example, 9612 gives index 112 into captureSizes, so slot
			// 1 (video) is set.
			if (item.type >= 9500) {
				pref = Storage.captureSizes;
				index = item.type - 9500;
			} else {
				pref = Storage.captureTypes;
				index = item.type - 9000;
			}
			// The "<auto>" file type item carries an empty detail, which makes selectEncoding
			// choose automatically again.
			pref[index / 100] = item.detail;
			Storage.saveSettings();
		}
	}

	/**
	 * Ends a save or cancelled capture. When not recording and in video mode on audio_video
	 * devices, it closes the player and sets pendingStart, so the next paint starts a fresh
	 * player. Any errorMessage is shown in a dialog.
	 */
	private void finishCapture() {
		saving = false;
		if (!recording) {
			if (mode == 1 && DeviceInfo.audioVideoCapture) {
				stopPlayback(true);
				pendingStart = true;
			}
			refreshPreview();
		}
		setOverlayText(null);
		setBusy(false);
		if (errorMessage != null) {
			Dialog.showSimple(errorMessage);
		}
	}

	/**
	 * Handles the description form. true cancels the save; false stores the entered text from
	 * field 2000 for buildMetadata and continues through goBack.
	 */
	private void closeCapture(final boolean changeMode) {
		ScreenRouter.showScreen(this);
		if (changeMode) {
			finishCapture();
		} else {
			Storage.captureDescription = progressView.getItemText(2000);
			goBack();
		}
	}

	private void leaveCapture() {
		discardCapture();
		ScreenRouter.restoreScreen();
	}

	/**
	 * Ends a recording and keeps it. The bytes are taken only if commit succeeded. The current
	 * locator is passed to startSaving so the file extension comes from its encoding parameter.
	 */
	private void stopRecording() {
		if (recordControl == null || !recording) {
			return;
		}
		recording = false;
		setOverlayText(StringResources.getString(674));
		try {
			recordControl.commit();
		} catch (final Throwable e) {
			errorMessage = new StringBuffer().append(StringResources.getString(675)).append(":\n").append(e).toString();
		}
		try {
			if (errorMessage == null) {
				capturedData = recordBuffer.toByteArray();
			}
			recordBuffer.close();
		} catch (final Throwable e) {
			errorMessage = StringResources.getString(661);
		}
		recordBuffer = null;
		try {
			recordControl.reset();
		} catch (final Throwable e) {
		}
		if (errorMessage == null) {
			startSaving(locator);
		}
	}

	/**
	 * A cancelled request ends the cycle. Otherwise the place record and fix are kept for the
	 * metadata trailer and the file is written.
	 */
	public final void saveWithInfo(final boolean cancelled, final PlaceRecord request, final GpsFix2 fix) {
		if (cancelled) {
			finishCapture();
		} else {
			captureRequest = request;
			gpsFix = fix;
			uploadFile();
		}
	}

	/**
	 * A null error means success. The message index is 686 for photos and 687 for video or audio,
	 * and the title index is 684 or 685 the same way.
	 */
	public final void onSaveResult(final String error) {
		if (error == null) {
			Dialog.createFromString(StringResources.getString(686 + (mode != 0 ? 1 : 0)), StringResources.getString(684 + (mode != 0 ? 1 : 0)), 768, null);
		} else {
			errorMessage = error;
		}
		finishCapture();
	}

	public static synchronized CaptureScreen getInstance() {
		if (instance == null) {
			instance = new CaptureScreen();
		}
		return instance;
	}

	/**
	 * Returns "encoding=E&SIZE", "encoding=E" or null. For example, a photo with encoding "jpeg"
	 * and size "width=640&height=480" gives "encoding=jpeg&width=640&height=480". The result is
	 * null when the kind is unsupported, no encoding is chosen, or encoding parameters are
	 * disabled. The size is dropped when isFormatEnabled is false.
	 */
	private String buildQuery(final int type) {
		if (supportedEncodings[type] == null) {
			return null;
		}
		final String encoding = selectEncoding(type);
		String size = defaultSize(type);
		if (!isFormatEnabled(type)) {
			size = null;
		}
		String query;
		if (!isEncodingAllowed()) {
			query = null;
		} else {
			query = encoding;
		}
		if (query == null) {
			return null;
		}
		if (size != null) {
			return new StringBuffer().append("encoding=").append(query).append("&").append(size).toString();
		}
		return new StringBuffer().append("encoding=").append(query).toString();
	}

	public final String audioQuery() {
		return buildQuery(2);
	}

	public final String imageQuery() {
		return buildQuery(0);
	}

	public final String videoQuery() {
		return buildQuery(1);
	}

	/**
	 * An empty saved choice means automatic. The supported type whose extension appears earliest
	 * in a fixed preference string wins, and the first entry wins if none appears. For example,
	 * with file types {"png", "jpeg"} and "jpg png", png is at 4 and jpg at 0, so "jpeg" is
	 * returned.
	 */
	private String selectEncoding(final int type) {
		int index;
		String[] query;
		if (Storage.captureTypes[type].length() <= 0) {
			String preference;
			switch (type) {
			case 1:
				preference = "3gp2 3gp";
				break;
			case 2:
				preference = DeviceInfo.limitedCapture ? "mp3 amr gsm" : "mp3 mp4 amr gsm";
				break;
			default:
				preference = "jpg png";
			}
			query = fileTypes[type];
			if (query == null) {
				return null;
			}
			// take the supported type that comes first in the preference list
			int position = 1000;
			index = 0;
			for (int i = 0; i < query.length; i++) {
				final int j;
				if ((j = preference.indexOf(getFileExtension(type, query[i], false))) >= 0 && j < position) {
					position = j;
					index = i;
				}
			}
		} else {
			// A saved choice is returned as stored.
			query = Storage.captureTypes;
			index = type;
		}
		String result;
		result = query[index];
		return result;
	}

	/**
	 * Uses the saved size for the kind, or default_query when none is saved.
	 */
	private static String defaultSize(final int type) {
		String[] myobject;
		String tagName;
		myobject = Storage.captureSizes;
		return ((tagName = myobject[type]).length() > 0) ? tagName : default_query(type);
	}

	/**
	 * Picks the last option that starts with the kind's preferred prefix, falling back to the
	 * first option. The result is null only when the kind has no option table. For example, with
	 * photo options {"width=160&height=120", "width=640&height=480"} in landscape, the second is
	 * chosen.
	 */
	private static String default_query(final int type) {
		String match = null;
		final String portrait, landscape;
		switch (type) {
		case 1:
			portrait = landscape = "width=320&height=240";
			break;
		case 2:
			portrait = landscape = "nvt";
			break;
		default:
			portrait = "width=480&height=640";
			landscape = "width=640&height=480";
			break;
		}
		final String[] options;
		if ((options = sizeOptions[type]) == null) {
			return null;
		}
		for (int i = 0; i < options.length; i++) {
			if (options[i].startsWith(portrait) || options[i].startsWith(landscape)) {
				match = options[i];
			}
		}
		return (match != null) ? match : options[0];
	}

	/**
	 * Fallback size lists. For video, when size parameters are disabled but the camera size is
	 * known, the only choice is that detected size. Photos use the portrait list when the camera
	 * is portrait or the device uses the image locator.
	 */
	private String[] optionsFor(final int type) {
		switch (type) {
		case 1:
			if (isFormatEnabled(type) || previewParams == null) {
				return (orientation == 0) ? videoSizes : videoSizesPortrait;
			}
			return new String[] { previewParams };
		case 2:
			return audioFormats;
		default:
			return (orientation == 0 && !DeviceInfo.imageLocator) ? photoSizes : photoSizesPortrait;
		}
	}

	/**
	 * Builds a readable label for an option. "rate=11025&bits=16&channels=1" becomes "11025 bps,
	 * 16 bit, 1 ch." and "width=320&height=240" becomes "320x240". Anything without those
	 * parameters is returned unchanged.
	 */
	private String describeOption(final int type, final String query) {
		String result = null;
		if (type == 2) {
			final String rate = extractParam(query, "rate=");
			final String bits = extractParam(query, "bits=");
			final String channels = extractParam(query, "channels=");
			if (rate != null) {
				result = new StringBuffer().append(rate).append(" bps").toString();
				if (bits != null) {
					result = new StringBuffer().append(result).append(", ").append(bits).append(" bit").toString();
				}
				if (channels != null) {
					result = new StringBuffer().append(result).append(", ").append(channels).append(" ch.").toString();
				}
			}
		} else {
			final String width = extractParam(query, "width=");
			final String height = extractParam(query, "height=");
			if (width != null && height != null) {
				result = new StringBuffer().append(width).append("x").append(height).toString();
			}
		}
		return (result != null) ? result : query;
	}

	/**
	 * Derives an extension from the encoding part of a locator or query. It keeps the text after
	 * the last '/', drops an "x-" prefix and normalizes names; for example, "video/3gpp" becomes
	 * "3gp" and "image/jpeg" becomes "jpg". With ensureExtension, raw audio encodings map to "wav"
	 * and "amr-nb" to "amr" so that saved files get a usual suffix.
	 */
	private String getFileExtension(final int type, final String locator, final boolean ensureExtension) {
		final StringBuffer sb = new StringBuffer();
		parseMediaLocator(type, locator, sb, null);
		String extension = sb.toString();
		final int index = extension.lastIndexOf('/');
		if (index >= 0) {
			extension = extension.substring(index + 1);
		}
		if (extension.startsWith("x-")) {
			extension = extension.substring(2);
		}
		if (extension.equals("jpeg")) {
			extension = "jpg";
		}
		if (extension.equals("3gpp")) {
			extension = "3gp";
		}
		if (extension.equals("3gpp2")) {
			extension = "3gp2";
		}
		if (ensureExtension) {
			if (extension.equals("gsm")) {
				extension = "wav";
			}
			if (extension.equals("ulaw")) {
				extension = "wav";
			}
			if (extension.equals("alaw")) {
				extension = "wav";
			}
			if (extension.equals("pcm")) {
				extension = "wav";
			}
			if (extension.equals("amr-nb")) {
				extension = "amr";
			}
		}
		return extension;
	}

	/**
	 * Returns the text between the parameter name and the next '&', or to the end. For example,
	 * "height=" in "width=320&height=240" gives "240". It returns null when the name is absent.
	 */
	private static String extractParam(final String query, final String name) {
		final int offset;
		if ((offset = query.indexOf(name)) < 0) {
			return null;
		}
		int end;
		if ((end = query.indexOf('&', offset)) < 0) {
			end = query.length();
		}
		return query.substring(offset + name.length(), end);
	}

	/**
	 * Finds the camera source size once per run, because a set previewParams returns at once. It
	 * uses stored settings when positive, or otherwise opens a temporary video player, reads the
	 * source size and stores the result. A width of 0 or less leaves previewParams null. For
	 * example, 640 by 480 gives orientation 0.
	 */
	private static void detectResolution() {
		int width = 0;
		int height = 0;
		Player player = null;
		if (previewParams != null) {
			return;
		}
		if (Storage.cameraWidth > 0 && Storage.cameraHeight > 0) {
			width = Storage.cameraWidth;
			height = Storage.cameraHeight;
		} else {
			try {
				player = Manager.createPlayer("capture://video");
				player.realize();
				final VideoControl videoControl = (VideoControl) player.getControl("VideoControl");
				videoControl.initDisplayMode(0, null);
				width = videoControl.getSourceWidth();
				height = videoControl.getSourceHeight();
			} catch (final Throwable e) {
			}
			if (player != null) {
				player.close();
			}
			Storage.cameraWidth = width;
			Storage.cameraHeight = height;
			Storage.saveSettings();
		}
		if (width <= 0) {
			return;
		}
		previewParams = new StringBuffer().append("width=").append(width).append("&height=").append(height).toString();
		orientation = (width > height) ? 0 : 1;
	}

	/**
	 * Takes a still from the running video control. The preview is hidden first through
	 * snapshotting and refreshPreview, and the UI is locked only around getSnapshot.
	 */
	private void captureSnapshot() {
		if (videoControl == null || overlayText != null) {
			return;
		}
		clearCapture();
		CMidlet.collectGarbage();
		setOverlayText(StringResources.getString(671));
		snapshotting = true;
		refreshPreview();
		final String query = imageQuery();
		ScreenRouter.lockUi();
		try {
			capturedData = videoControl.getSnapshot(query);
		} catch (final Throwable ex) {
			final String reason = ex.toString();
			errorMessage = new StringBuffer().append(StringResources.getString(672)).append(":\n").toString();
			// A MediaException gets the extra hint and its text only when its message mentions a
			// failed snapshot. Other exceptions always get their text appended to the heading.
			if (ex instanceof MediaException) {
				if (reason.toLowerCase().indexOf("failed to take snapshot") >= 0) {
					this.errorMessage = new StringBuffer().append(errorMessage).append("\n").append(StringResources.getString(762)).append("\n\n\n(").append(reason).append(")").toString();
				}
			} else {
				errorMessage = new StringBuffer().append(errorMessage).append(reason).toString();
			}
		}
		ScreenRouter.unlockUi();
		snapshotting = false;
		if (errorMessage == null) {
			// The snapshot query is passed on so the saved extension matches the encoding that was
			// requested.
			startSaving(query);
		} else {
			refreshPreview();
		}
	}

	/**
	 * Hides the video on any layout change; a later refreshPreview shows it again when
	 * appropriate.
	 */
	protected final void onLayoutChanged() {
		updatePreview(false);
	}

	/**
	 * Character keys '1', '2' and '3' (codes 49 to 51) switch to photo, video or audio, each only
	 * when the device reports that kind.
	 */
	protected final void onKeyAction(final int unicode, final boolean isDown) {
		if (!isCharKey(unicode)) {
			return;
		}
		int mode;
		switch (unicode) {
		case 51:
			if (!DeviceInfo.hasMediaBitFour) {
				return;
			}
			mode = 2;
			break;
		case 50:
			if (!DeviceInfo.hasMediaBitTwo) {
				return;
			}
			mode = 1;
			break;
		case 49:
			if (!DeviceInfo.hasMediaBitOne) {
				return;
			}
			mode = 0;
			break;
		default:
			return;
		}
		setCaptureMode(mode);
	}

	public final void onDialogResult(final Dialog dlg, final int result) {
	}

	// Builds the trailer appended to a capture: the text fields followed by a
	// fixed 40-byte block with time, position, field lengths, version and magic.
	private static byte[] buildMetadata(final PlaceRecord record, GpsFix2 gpsFix) {
		// Without a fix, the record's location is used; gpsFlag then depends on that fix's
		// validity.
		if (gpsFix == null) {
			gpsFix = new GpsFix2(record.location);
		}
		final byte[] device = AppUtil.stringToUtf8Bytes(DeviceInfo.platform);
		final byte[] caption = AppUtil.stringToUtf8Bytes(record.name);
		final byte[] comment = AppUtil.stringToUtf8Bytes(record.comment);
		final byte[] phone = AppUtil.stringToUtf8Bytes(record.phoneTypeFull());
		final byte[] status = AppUtil.stringToUtf8Bytes((Storage.captureDescription != null) ? Storage.captureDescription : "");
		final int row1 = device.length;
		final int row2 = caption.length;
		final int row3 = comment.length;
		final int row4 = phone.length;
		int row5 = status.length;
		// Only the description is clamped, to fit the one-byte length field at trailer offset 28.
		if (row5 > 255) {
			row5 = 255;
		}
		final int longitude = gpsFix.position.getX();
		final int latitude = gpsFix.position.getY();
		final int gpsFlag = gpsFix.isValid() ? 2 : 0;
		final byte[] data = new byte[40 + row1 + row2 + row3 + row4 + row5];
		int offset = 0;
		HttpTransfer.writeBytes(data, offset, device);
		offset += row1;
		HttpTransfer.writeBytes(data, offset, caption);
		offset += row2;
		HttpTransfer.writeBytes(data, offset, comment);
		offset += row3;
		HttpTransfer.writeBytes(data, offset, phone);
		offset += row4;
		HttpTransfer.copySlice(data, offset, status, 0, row5);
		offset += row5;
		// Trailer layout after the text fields: +0 time code, +4 flag (2 when the fix is valid),
		// +8 and +12 longitude and latitude, repeated at +16 and +20, +24 to +28 the five field
		// lengths, +30 version 258, +32 magic, and +36 the total trailer size. Byte +29 stays
		// zero. parseMetadata reads these from the end of the file.
		HttpTransfer.writeIntLE(data, offset + 0, DateTime.currentTimeCode());
		HttpTransfer.writeIntLE(data, offset + 4, gpsFlag);
		HttpTransfer.writeIntLE(data, offset + 8, longitude);
		HttpTransfer.writeIntLE(data, offset + 12, latitude);
		HttpTransfer.writeIntLE(data, offset + 16, longitude);
		HttpTransfer.writeIntLE(data, offset + 20, latitude);
		data[offset + 24] = (byte) row1;
		data[offset + 25] = (byte) row2;
		data[offset + 26] = (byte) row3;
		data[offset + 27] = (byte) row4;
		data[offset + 28] = (byte) row5;
		HttpTransfer.writeShortLE(data, offset + 30, 258);
		HttpTransfer.writeIntLE(data, offset + 32, -94758251);
		HttpTransfer.writeIntLE(data, offset + 36, data.length);
		return data;
	}

	/**
	 * A full pass runs unless this repaint only updates the recording timer. It draws the mode
	 * icon in the soft bar, lets processPending start or lay out the player, frames the video
	 * rectangle and paints the state message. The bottom bar is drawn on every pass.
	 */
	protected final void paintContent(final Graphics g) {
		String msg = null;
		String status = null;
		if (!repaintPending || dirty) {
			// Keeps dirty set until a running player has a laid-out preview, so the whole screen
			// keeps being redrawn while starting, stopped or failed.
			dirty |= (previewWidth == 0 || state != 2);
			paintAll(g);
			final SpriteSheet snapshot;
			if ((snapshot = GuiResources.getSprite5()) != null) {
				snapshot.drawFrame(g, contentX + contentW / 2, contentY + contentH + softBarHeight / 2 + GuiResources.mid, mode, false, 3);
			}
			processPending();
			if (previewWidth != 0 && state != 5) {
				g.setColor(0);
				g.drawRect(displayX - 1, displayY - 1, displayWidth + 1, displayHeight + 1);
				// The rectangle is filled black only on full redraws. Otherwise it would paint
				// over live video.
				if (dirty) {
					g.fillRect(displayX - 1, displayY - 1, displayWidth + 1, displayHeight + 1);
				}
			}
			if (mode == 2 && state == 2 && snapshot != null) {
				snapshot.drawFrame(g, contentX + contentW / 2, contentY + contentH / 2, mode, true, 3);
			}
			final int i = (mode != 0) ? 1 : 0;
			switch (state) {
			case 0: {
				status = StringResources.getString(665 + i);
				break;
			}
			case 5: {
				status = StringResources.getString(669 + i);
				break;
			}
			case 3: {
				status = new StringBuffer().append(StringResources.getString(667 + i)).append("\n\n(").append(errorText).append(")").toString();
				break;
			}
			case 4: {
				status = new StringBuffer().append(StringResources.getString(761)).append("\n\n").append(StringResources.getString(667 + i))
						.append("\n\n(").append(errorText).append(")").toString();
				break;
			}
			case 1: {
				status = StringResources.getString(665 + i);
				break;
			}
			}
			if (status != null) {
				// Red status text, 0xFF0000.
				g.setColor(16711680);
				BitmapFont.wrapText(status, g, GuiResources.getElementByType(26), contentX, 2 * contentY, contentW, contentH, 0, null, 20, false);
			}
		}
		int textX = contentX + 4;
		final int textY = contentY + contentH - barHeight - 4;
		if (!dirty) {
			g.setColor(normalBorder);
			// Clears the bar below the preview, or from just above the text line when there is no
			// preview, when the rest of the screen is not being redrawn.
			final int clearTop = (previewWidth != 0) ? (previewY + previewHeight + 1) : (textY - 1);
			g.fillRect(contentX, clearTop, contentW, contentY + contentH - clearTop);
		}
		if (recording) {
			// Elapsed whole seconds since recording started. For example, 75000 ms gives 75 for
			// formatDuration.
			msg = DateTime.formatDuration((AppUtil.currentTimeMillisInt() - recordStartTime) / 1000);
		}
		if (msg == null) {
			if (overlayText != null) {
				msg = overlayText;
			} else {
				if (thumbnail != null) {
					// Anchor 36 is BOTTOM and LEFT, so the thumbnail sits in the bottom-left
					// corner.
					g.drawImage(thumbnail, contentX + 2, contentY + contentH - 2, 36);
					textX += thumbWidth;
				}
				if (errorMessage != null) {
					msg = errorMessage;
				} else if (savedPath != null) {
					msg = FileStore.getFileName(savedPath);
				}
			}
		}
		if (msg != null) {
			g.setColor(0);
			BitmapFont.wrapText(msg, g, GuiResources.getElementByType(26), textX, textY, contentX + contentW - textX, contentY + contentH - textY, 0, null, 20, false);
		}
		final int dotX = contentX + contentW - 16 - 4;
		final int dotY = contentY + contentH - 16 - 4;
		// Video and audio modes show a 16-pixel record dot, red while recording and black
		// otherwise.
		if (mode == 2 || mode == 1) {
			Graphics graphics;
			int color;
			if (recording) {
				color = 16711680;
				graphics = g;
			} else {
				color = 0;
				graphics = g;
			}
			graphics.setColor(color);
			g.fillArc(dotX, dotY, 16, 16, 0, 360);
		}
		repaintPending = false;
	}

	/**
	 * If the player reports end of media during recording, the recording is ended and saved as if
	 * stopped by the user.
	 */
	public final void playerUpdate(final Player player, final String event, final Object eventData) {
		if (recording && event == "endOfMedia") {
			stopRecording();
		}
	}

	/**
	 * Parses a Mobile Media API encodings property into the tables for one kind. It skips the kind
	 * when capture is unsupported, the property is missing or malformed, or it is a non-audio kind
	 * on device model 170.
	 */
	private void loadEncodings(final int type, final String supportKey, final String encodingsKey) {
		String supported;
		if ((supported = System.getProperty(supportKey)) == null) {
			return;
		}
		if (supported.equals("false")) {
			return;
		}
		if (DeviceInfo.deviceModel == 170 && type != 2) {
			return;
		}
		String property;
		if ((property = System.getProperty(encodingsKey)) == null) {
			return;
		}
		if (!property.startsWith("encoding=")) {
			return;
		}
		// Counts entries separated by " encoding=". For example, "encoding=jpeg
		// encoding=png&width=640&height=480" gives 2.
		int count = 0;
		for (int pos = 0; pos >= 0; pos = property.indexOf(" encoding=", pos + 1)) {
			++count;
		}
		final String[] encodings = new String[count];
		int found = 0;
		int next;
		for (int pos = 0; pos >= 0; pos = next) {
			if ((next = property.indexOf(" encoding=", pos + 1)) < 0) {
				// pos always points at the 'e' of "encoding=" (next++ steps past the space), so
				// pos + 9 is the start of the value.
				encodings[found] = property.substring(pos + 9);
			} else {
				encodings[found] = property.substring(pos + 9, next++);
			}
			// a JPEG entry in the video list is overwritten by the next one
			if (type != 1 || !encodings[found].equals("jpeg")) {
				found++;
			}
		}
		// No usable entry leaves the tables null, so this kind reports as unsupported.
		if (found == 0) {
			return;
		}
		if (type != 2) {
			// The resolution must be known before optionsFor, which reads previewParams and
			// orientation.
			detectResolution();
		}
		final String[] types = new String[encodings.length];
		final String[] sizes = new String[encodings.length];
		int sizeCount = 0;
		int typeCount = 0;
		for (int i = 0; i < found; ++i) {
			int amp = 0;
			String encoding;
			// Splits each entry at the first '&'. For example, "png&width=640&height=480" gives
			// type "png" and size "width=640&height=480". Sizes are kept once each, lowercased.
			if ((amp = (encoding = encodings[i]).indexOf("&")) >= 0) {
				encoding = encoding.substring(0, amp);
				final String substring = encodings[i].substring(amp + 1).toLowerCase();
				for (amp = 0; amp < sizeCount && !sizes[amp].equals(substring); ++amp) {
				}
				if (amp >= sizeCount) {
					sizes[sizeCount++] = substring;
				}
			}
			final String extension = getFileExtension(type, encoding, false);
			int known = 0;
			// Types are deduplicated by extension, so "image/jpeg" and "jpeg" count as one choice.
			while (known < typeCount && !getFileExtension(type, types[known], false).equals(extension)) {
				++known;
			}
			if (known >= typeCount) {
				types[typeCount++] = encoding;
			}
		}
		final String[] typeList = AppUtil.copyArray(types, typeCount);
		final String[] sizeList = AppUtil.copyArray(sizes, sizeCount);
		final String[] sizeChoices = (sizeCount == 0) ? optionsFor(type) : sizeList;
		supportedEncodings[type] = encodings;
		fileTypes[type] = typeList;
		sizeOptions[type] = sizeChoices;
	}

	/**
	 * With photo checking on, a photo under 2000 bytes must decode as an image. A decode failure
	 * ends the cycle with an error.
	 */
	private void uploadCheck() {
		if (Storage.checkPhoto && mode == 0 && capturedData.length < 2000) {
			try {
				Image.createImage(capturedData, 0, capturedData.length);
				thumbnail = null;
			} catch (final Throwable e) {
				errorMessage = StringResources.getString(678);
				finishCapture();
				return;
			}
		}
		continueSave();
	}

	/**
	 * Without a description prompt it continues directly. Otherwise the form is built once with
	 * text field 2000 and reused, and closeCapture reads that field.
	 */
	private void continueSave() {
		if (!Storage.askDescription) {
			goBack();
			return;
		}
		if (progressView == null) {
			progressView = new Form2(679, 2, this);
			progressView.addTextField(2000, new StringBuffer().append(StringResources.getString(554)).append(":").toString());
		}
		progressView.show();
	}

	private static void goBack() {
		ScreenRouter.routeEvent(12, 31);
	}

	/**
	 * When saving locally, the file is named "<date>_<kind>.<ext>", for example
	 * "<date>_photo.jpg". With file access the data and then the trailer are written, and both
	 * writes must succeed. Otherwise the trailer is appended to the in-memory bytes so the upload
	 * carries it.
	 */
	private void uploadFile() {
		boolean ok = false;
		if (Storage.saveLocally) {
			setOverlayText(StringResources.getString(680 + ((mode != 0) ? 1 : 0)));
			final byte[] metadata = buildMetadata(captureRequest, gpsFix);
			String kind;
			switch (mode) {
			case 1:
				kind = "video";
				break;
			case 2:
				kind = "audio";
				break;
			default:
				kind = "photo";
				break;
			}
			final String kindName = kind;
			final StringBuffer name = new StringBuffer().append(DateTime.currentDateString()).append("_").append(kindName).append(".");
			final String fileExtension = this.fileExtension;
			savedPath = FileStore.resolvePath(kindName, name.append(fileExtension).toString());
			if (DeviceInfo.hasFileAccess) {
				FileStore file;
				if ((file = FileStore.open(savedPath, 1)) != null) {
					if (file.write(capturedData, 0, capturedData.length)) {
						ok = file.write(metadata, 0, metadata.length);
					}
					file.closeStreams();
				}
			} else {
				final byte[] combined = new byte[capturedData.length + metadata.length];
				System.arraycopy(capturedData, 0, combined, 0, capturedData.length);
				System.arraycopy(metadata, 0, combined, capturedData.length, metadata.length);
				capturedData = combined;
				ok = true;
			}
			if (!ok) {
				errorMessage = StringResources.getString(682 + ((mode != 0) ? 1 : 0));
				finishCapture();
				return;
			}
		}
		sendToServer();
	}

	/**
	 * Bytes are passed to the submit call only when no file was saved or there is no file access.
	 * Otherwise the saved path is used.
	 */
	private void sendToServer() {
		if (!Storage.uploadMedia) {
			finishCapture();
			return;
		}
		setOverlayText(StringResources.getString(684 + ((mode != 0) ? 1 : 0)));
		ScreenRouter.getMapScreen().submit(null, savedPath, (DeviceInfo.hasFileAccess && savedPath != null) ? null : capturedData, true, false);
	}

	/**
	 * Acts only while the player is running. If no save was started, for example after starting a
	 * recording or after a failure, finishCapture runs at once to clear busy and show any error.
	 */
	private void toggleCapture() {
		if (state != 2) {
			return;
		}
		setBusy(true);
		switch (mode) {
		case 0:
			captureSnapshot();
			break;
		default:
			if (recording) {
				stopRecording();
			} else {
				startRecording();
			}
			break;
		}
		updateStateIcon();
		if (!saving) {
			finishCapture();
		}
	}

	/**
	 * Runs on the worker thread started by processPending. A non-audio mode attaches direct video
	 * (display mode 1) to the app canvas. Both controls are taken before start, so later calls can
	 * use them.
	 */
	public final void run() {
		errorText = null;
		try {
			AppUtil.sleep(10);
			player = Manager.createPlayer(locator);
			player.addPlayerListener(this);
			player.realize();
			if (mode != 2) {
				videoControl = (VideoControl) player.getControl("VideoControl");
				videoControl.initDisplayMode(1, ScreenRouter.canvas);
			}
			recordControl = (RecordControl) player.getControl("RecordControl");
			player.start();
			layoutPreview();
			if (DeviceInfo.audioVideoCapture && DeviceInfo.hasMediaBitTwo) {
				ScreenRouter.showSplash();
			}
			state = 2;
		} catch (final Throwable e) {
			errorText = e.toString();
			stopPlayback(false);
			// Failures leave state 3, or 4 when a MediaException mentions a device error;
			// paintContent shows a different message for each.
			state = 3;
			if (e instanceof MediaException && errorText.indexOf("device error") >= 0) {
				state = 4;
			}
		}
		dirty = true;
		requestRepaintNow();
	}

	/**
	 * Menu mode 0 lists file types and mode 1 lists sizes or audio formats.
	 */
	public final void showFormatMenu(final int kind) {
		showOptionsMenu(kind, 0);
	}

	private void showSizeMenu(final int kind) {
		showOptionsMenu(kind, 1);
	}

	private void setOverlayText(final String overlayText) {
		this.overlayText = overlayText;
		requestFullRepaint();
	}

	/**
	 * The preview is visible only when requested, laid out, and neither saving nor taking a
	 * snapshot. Each call restarts the hidden-preview timer.
	 */
	private void updatePreview(boolean visible) {
		visible &= (previewWidth > 0 && !saving && !snapshotting);
		if (videoControl != null) {
			videoControl.setVisible(visible);
		}
		// onTick measures the hidden-preview timeout from this time.
		startTime = AppUtil.currentTimeMillisInt();
		previewHidden = !visible;
	}

	public static void openMainMenu() {
		ScreenRouter.getMapScreen().showPage(1);
	}

	/**
	 * Built once, with entries for the media kinds, saved files and the size submenu chosen from
	 * device capability flags, then reused.
	 */
	public final void buildMenu() {
		if (menu == null) {
			final ItemList itemList = new ItemList(688, this);
			if (DeviceInfo.hasMediaBitOne || DeviceInfo.hasExtraMediaSupport) {
				itemList.addItem(new MenuItem(689));
			}
			if (DeviceInfo.hasMediaBitTwo) {
				itemList.addItem(new MenuItem(690));
			}
			if (DeviceInfo.hasMediaBitFour) {
				itemList.addItem(new MenuItem(691));
			}
			if (DeviceInfo.hasFileAccess) {
				itemList.addItem(new MenuItem(692));
			}
			itemList.addItem(new MenuItem(693));
			if (DeviceInfo.mediaFlags != 0) {
				final ItemList itemList2 = new ItemList(694);
				if (DeviceInfo.hasMediaBitOne) {
					itemList2.addItem(new MenuItem(695, 64));
				}
				if (DeviceInfo.hasMediaBitTwo) {
					itemList2.addItem(new MenuItem(696, 64));
				}
				if (DeviceInfo.hasMediaBitFour) {
					itemList2.addItem(new MenuItem(697, 64));
				}
				itemList.addItem(new MenuItem(itemList2));
			}
			itemList.addItem(new MenuItem(998, -1, StringResources.getString(14), 0));
			itemList.setFlag(4194304, true);
			menu = itemList;
		}
		menu.show();
	}

	/**
	 * Shows the preview when the screen is created, if it is already laid out.
	 */
	protected final void onCreate() {
		updatePreview(true);
	}

	/**
	 * Builds a one-choice list whose item codes handleEvent decodes. The file type list starts
	 * with "<auto>" at baseCode with an empty value, so nothing saved selects it. Sizes have no
	 * auto item, so the first option is selected by default. For example, audio formats use codes
	 * from 9701.
	 */
	private void showOptionsMenu(final int kind, final int mode) {
		String[] array;
		String title;
		String label;
		if (mode == 0) {
			array = fileTypes[kind];
			title = Storage.captureTypes[kind];
			switch (kind) {
			case 1:
				label = "Video filetype";
				break;
			case 2:
				label = "Audio filetype";
				break;
			default:
				label = "Photo filetype";
				break;
			}
		} else {
			array = sizeOptions[kind];
			title = defaultSize(kind);
			switch (kind) {
			case 1:
				label = "Video size";
				break;
			case 2:
				label = "Audio format";
				break;
			default:
				label = "Photo size";
				break;
			}
		}
		final int baseCode = 9000 + kind * 100 + mode * 500;
		final ItemList itemList;
		(itemList = new ItemList(label, this)).setFlag(4194305, true);
		int selected;
		if (mode == 0) {
			selected = 0;
			itemList.addItem(new MenuItem(baseCode, "<auto>", -1, 268435458, ""));
		} else {
			selected = 1;
		}
		if (array != null) {
			for (int i = 0; i < array.length; ++i) {
				if (title.equals(array[i])) {
					selected = i + 1;
				}
				String text;
				if (mode == 0) {
					text = getFileExtension(kind, array[i], false);
				} else {
					text = describeOption(kind, array[i]);
				}
				itemList.addItem(new MenuItem(baseCode + i + 1, text, -1, 268435458, array[i]));
			}
		}
		itemList.selectExclusive(baseCode + selected, true);
		itemList.show();
	}

	private static void parseMediaLocator(final int type, String lowerCase, final StringBuffer sb, final StringBuffer paramBuffer) {
		if (sb != null) {
			sb.setLength(0);
		}
		if (paramBuffer != null) {
			paramBuffer.setLength(0);
		}
		if (lowerCase != null) {
			lowerCase = lowerCase.toLowerCase();
			int start = 0;
			if (lowerCase.startsWith("capture://")) {
				if ((start = lowerCase.indexOf(63)) >= 0) {
					++start;
				} else {
					start = lowerCase.length();
				}
			}
			if (start < lowerCase.length()) {
				if (lowerCase.startsWith("encoding=", start)) {
					start += 9;
				}
				final int index = lowerCase.indexOf('&');
				if (sb != null) {
					if (index >= 0) {
						sb.append(lowerCase.substring(start, index));
					} else {
						sb.append(lowerCase.substring(start));
					}
				}
				if (paramBuffer != null && index >= 0) {
					paramBuffer.append(lowerCase.substring(index));
				}
			}
		}
		if (sb != null && sb.length() == 0) {
			if (fileTypes[type].length > 0) {
				sb.append(fileTypes[type][0]);
			} else {
				switch (type) {
				case 2:
					sb.append("wav");
					break;
				case 1:
					sb.append("3gp");
					break;
				default:
					sb.append("png");
					break;
				}
			}
		}
	}

	/**
	 * Builds the locator for the kind. Photos use the image locator when available; otherwise they
	 * use the video locator with a video query, and the still is taken from the video. A running
	 * player with the same locator and mode is kept. A changed locator closes the old player, and
	 * the new one starts on the next paint through pendingStart.
	 */
	public final void setCaptureMode(final int mode) {
		startTime = AppUtil.currentTimeMillisInt();
		String newLocator;
		String query;
		switch (mode) {
		case 2:
			newLocator = "capture://audio";
			query = audioQuery();
			break;
		case 1:
			newLocator = DeviceInfo.audioVideoCapture ? "capture://audio_video" : "capture://video";
			query = videoQuery();
			break;
		default:
			if (DeviceInfo.imageLocator) {
				newLocator = "capture://image";
				query = null;
				break;
			}
			newLocator = (DeviceInfo.audioVideoCapture && DeviceInfo.hasMediaBitTwo) ? "capture://audio_video" : "capture://video";
			query = videoQuery();
			break;
		}
		if (query != null) {
			newLocator = new StringBuffer().append(newLocator).append("?").append(query).toString();
		}
		if (locator.equals(newLocator) && this.mode == mode && state != 0 && state != 3 && state != 4) {
			updateStateIcon();
			return;
		}
		discardCapture();
		if (!locator.equals(newLocator)) {
			stopPlayback(true);
		}
		this.mode = mode;
		locator = newLocator;
		pendingStart = true;
		dirty = true;
		requestRepaintNow();
		updateStateIcon();
	}

	/**
	 * The string named mode is a locator or snapshot query. The extension is taken from it with
	 * ensureExtension set, before the checks and the save.
	 */
	private void startSaving(final String mode) {
		setOverlayText(StringResources.getString(676 + ((this.mode != 0) ? 1 : 0)));
		saving = true;
		refreshPreview();
		fileExtension = getFileExtension(this.mode, mode, true);
		uploadCheck();
	}

	/**
	 * Starts recording into a new buffer with the UI locked. On failure the buffer is dropped and
	 * errorMessage is left for finishCapture, which toggleCapture calls because no save began.
	 */
	private void startRecording() {
		if (recordControl == null || recording) {
			return;
		}
		clearCapture();
		try {
			recordControl.reset();
		} catch (final Throwable e) {
		}
		recordBuffer = new ByteArrayOutputStream();
		ScreenRouter.lockUi();
		try {
			recordControl.setRecordStream(recordBuffer);
			recordControl.startRecord();
		} catch (final Throwable e) {
			errorMessage = new StringBuffer().append(StringResources.getString(675)).append(":\n").append(e).toString();
		}
		ScreenRouter.unlockUi();
		if (errorMessage != null) {
			recordBuffer = null;
			return;
		}
		recordStartTime = AppUtil.currentTimeMillisInt();
		setOverlayText(StringResources.getString(673));
		recording = true;
	}

	private static boolean isEncodingAllowed() {
		return !DeviceInfo.noEncodingParams;
	}

	/**
	 * Photo sizes are used unless encoding parameters are disabled. Video and audio sizes are also
	 * dropped on limited-capture and no-parameter devices, and audio sizes on audio_video devices.
	 */
	private boolean isFormatEnabled(final int n) {
		return (!DeviceInfo.limitedCapture || (n != 1 && n != 2)) && (!DeviceInfo.noCaptureParams || (n != 1 && n != 2)) && (!DeviceInfo.audioVideoCapture || n != 2) && isEncodingAllowed();
	}

	/**
	 * Called periodically. While recording it requests a bar-only repaint for the timer. A hidden
	 * running preview is stopped after 180000 ms, that is three minutes.
	 */
	public final void onTick() {
		if (recording) {
			repaintPending = true;
			requestRepaintNow();
		}
		if (previewHidden && state == 2 && AppUtil.currentTimeMillisInt() - startTime > 180000) {
			stopPlayback(false);
		}
	}

	/**
	 * Reads the 40-byte trailer from the end of a saved capture. It returns the first coordinate
	 * pair only when the version is 258, the magic matches and the stored length is not larger
	 * than the array; otherwise it returns null.
	 */
	public static GpsFix2 parseMetadata(final byte[] array) {
		if (array == null || array.length < 40) {
			return null;
		}
		final int trailer = array.length - 40;
		final int x = HttpTransfer.readIntLE(array, trailer + 8);
		final int y = HttpTransfer.readIntLE(array, trailer + 12);
		final int version = HttpTransfer.readUnsignedShort(array, trailer + 30);
		final int magic = HttpTransfer.readIntLE(array, trailer + 32);
		final int length = HttpTransfer.readIntLE(array, trailer + 36);
		if (version != 258 || magic != -94758251 || array.length < length) {
			return null;
		}
		return new GpsFix2(new IntPoint(x, y));
	}

	/**
	 * Photo mode uses 26, recording uses 9, and idle video or audio uses 7; onCommand maps each to
	 * toggleCapture. The screen is repainted only when the id changes.
	 */
	private void updateStateIcon() {
		backAction = 21;
		int n;
		if (mode == 0) {
			n = 26;
		} else if (recording) {
			n = 9;
		} else {
			n = 7;
		}
		if (n != leftActionId) {
			enterAction = n;
			leftActionId = n;
			dirty = true;
			requestRepaintNow();
		}
	}

	/**
	 * The worker starts only from a stopped or failed state. State 1 blocks a second start while
	 * the first is pending.
	 */
	private void processPending() {
		if (pendingStart) {
			if (state == 0 || state == 3 || state == 4) {
				state = 1;
				worker = TrackedThread.create(this);
				worker.start();
			}
			pendingStart = false;
		}
		if (state == 2) {
			layoutPreview();
		}
	}

	/**
	 * The preview area is inset 4 pixels, and the bottom reserves barHeight plus 4. The video is
	 * positioned again only when the area changes. For example, a 232 by 200 area with a 640 by
	 * 480 source gives 232 by 174, centered 13 pixels down.
	 */
	private void layoutPreview() {
		if (contentW == 0 || videoControl == null) {
			return;
		}
		final int x = contentX + 4;
		final int y = contentY + 4;
		final int width = contentW - 8;
		final int height = contentH - 8 - (barHeight + 4);
		if (previewX != x || previewY != y || previewWidth != width || previewHeight != height) {
			previewX = x;
			previewY = y;
			previewWidth = width;
			previewHeight = height;
			final int sourceWidth = videoControl.getSourceWidth();
			final int sourceHeight = videoControl.getSourceHeight();
			// With no source height yet, the area is remembered but no display rectangle is set.
			if (sourceHeight == 0) {
				return;
			}
			int fitWidth;
			int fitHeight;
			if (DeviceInfo.imageLocator) {
				fitWidth = width;
				fitHeight = height;
			} else {
				// keep the source aspect ratio inside the available area
				fitWidth = width;
				if ((fitHeight = width * sourceHeight / sourceWidth) > height) {
					fitHeight = height;
					fitWidth = height * sourceWidth / sourceHeight;
				}
			}
			displayX = x + (width - fitWidth) / 2;
			displayY = y + (height - fitHeight) / 2;
			displayWidth = fitWidth;
			displayHeight = fitHeight;
			try {
				videoControl.setDisplayLocation(displayX, displayY);
				videoControl.setDisplaySize(displayWidth, displayHeight);
			} catch (final Throwable e) {
			}
			// The rectangle used for the painted frame is trimmed after the video is placed.
			if (DeviceInfo.imageLocator) {
				displayY += 2;
				displayHeight -= 5;
			}
			refreshPreview();
		}
	}

	/**
	 * Shows the preview only while this screen is on display.
	 */
	private void refreshPreview() {
		updatePreview(isShown());
	}
}
