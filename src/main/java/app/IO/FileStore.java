/*
 * Wraps JSR-75 FileConnection in two ways. Static helpers open a file with mode bits, read or
 * write a whole file, and find or create the app's base directory. Instances also act as a
 * directory browser shown in an ItemList. open builds an instance and openConnection sets up its
 * streams from the mode bits; callers must call closeStreams when done. resolveBaseDir searches
 * the memory roots once, prefers an existing folder, and saves its choice in Storage, where
 * getBaseDir reads it back.
 */
package app.IO;

import app.AppUtil;
import app.DateTime;
import app.DeviceInfo;
import app.Storage;
import app.ScreenRouter;
import app.StringResources;
import app.UI.ItemListener;
import app.UI.ItemList;
import app.UI.MenuItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Storage capable of loading and saving a whole-file content.
 * @see {@link Storage}
 */
public final class FileStore implements ItemListener {

	public FileStore() {
	}

	/**
	 * mode bits: 1 opens for writing and truncates unless 8 is also set, 8 appends, 4 writes a BOM
	 * into an empty file, and 2 opens for reading.
	 */
	private FileStore(String fileName, int mode) {
		this.fileName = fileName;
		this.mode = mode;
	}
	private String fileName;
	private int mode;
	private FileConnection connection;
	private OutputStream outputStream;
	private InputStream inputStream;

	/**
	 * Returns the last path segment: "a/b/c.txt" gives "c.txt" and "a/b/" gives "b". A single
	 * segment such as "b/" or "abc" comes back unchanged, and null gives "System".
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return "System";
		}
		int i1 = path.lastIndexOf('/');
		if (i1 < 0) {
			return path;
		}
		if (i1 == path.length() - 1) {
			int i2 = path.lastIndexOf('/', i1 - 1);
			if (i2 < 0) {
				return path;
			}
			return path.substring(i2 + 1, i1);
		}
		return path.substring(i1 + 1);
	}

	/**
	 * Returns the parent with its trailing slash: "a/b/c.txt" gives "a/b/" and "a/b/" gives "a/".
	 * A root such as "E:/" or "b/c" gives null, which the browser shows as the list of roots.
	 */
	private static String getParentPath(String path) {
		if (path == null) {
			return null;
		}
		int i1 = path.lastIndexOf('/');
		if (i1 < 0) {
			return path;
		}
		if (i1 == path.length() - 1) {
			i1 = path.lastIndexOf('/', i1 - 1);
			if (i1 < 0) {
				return null;
			}
		} else {
			int i2 = path.lastIndexOf('/', i1 - 1);
			if (i2 < 0) {
				return null;
			}
		}
		return path.substring(0, i1 + 1);
	}

	private static final String[] DIR_PROPERTY_KEYS = {
			"fileconn.dir.photos", "fileconn.dir.tones", "fileconn.dir.memorycard", "fileconn.dir.private" };

	private static String getRootProperty(int index) {
		String path;
		if ((path = System.getProperty(DIR_PROPERTY_KEYS[index])) == null) {
			return null;
		}
		if (path.startsWith("file:///")) {
			return path.substring(8);
		}
		return path;
	}

	/**
	 * True when the colon is the second character, as in "E:/", which separates drive-letter roots
	 * from other root names.
	 */
	private static boolean isAbsolutePath(String path) {
		if (path.indexOf(':') != 1) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true if the directory already existed or was created, and the connection then closed
	 * without error.
	 */
	private static boolean ensureDirectory(String path) {
		boolean created = false;
		FileConnection fileConnection;
		if ((fileConnection = openFileConnection(path)) == null) {
			return false;
		}
		try {
			if (!fileConnection.exists()) {
				fileConnection.mkdir();
			}
			created = true;
		} catch (Throwable ex) {
		}
		try {
			fileConnection.close();
			return created;
		} catch (Throwable tx) {
			return false;
		}
	}

	private static FileConnection openFileConnection(String fileName) {
		try {
			return (FileConnection) Connector.open("file:///" + fileName);
		} catch (Throwable t) {
			return null;
		}
	}

	private static boolean exists(String fileName) {
		FileConnection fileConnection;
		boolean b;
		if ((fileConnection = openFileConnection(fileName)) == null) {
			return false;
		}
		b = fileConnection.exists();
		try {
			fileConnection.close();
			return b;
		} catch (Throwable tx) {
			return false;
		}
	}

	private String title;
	private int filter;
	private String path;
	private String parentPath;
	public static String baseDir;
	private static boolean rootResolved;

	public static String getBaseDir() {
		if (baseDir == null) {
			return Storage.readString(0, 16);
		}
		return baseDir;
	}

	/**
	 * Looks for the file's suffix from its last dot inside the concatenated list s; "song.mp3"
	 * matches because ".mp3" occurs in it.
	 */
	private static boolean hasExtension(String fileName, String s) {
		int i;
		if ((i = fileName.lastIndexOf('.')) < 0) {
			return false;
		}
		if (s.indexOf(fileName.substring(i)) < 0) {
			return false;
		}
		return true;
	}

	private static boolean isMediaFile(String fileName) {
		if (!hasExtension(fileName, ".dat.png.jpg.jpeg.gif.bmp.wav.mp3.aac.au.amr.3gp.3gpp.3ggp2.mp4.mpeg4.qcelp.avi.h263")) {
			return false;
		}
		return true;
	}

	/**
	 * Directories show total and free space only when hasSizeInfo is set. Files show size, ISO
	 * modification time and R/W flags.
	 */
	private static String describe(FileStore entry) {
		if (entry.isDirectory) {
			if (!entry.hasSizeInfo) {
				return "";
			}
			return "total: " + AppUtil.formatSize((int) entry.totalSize) + ", free: "
					+ AppUtil.formatSize((int) entry.freeSize);
		}
		return AppUtil.formatSize((int) entry.totalSize)
				+ ", "
				+ (new DateTime(entry.lastModified)).formatIsoDateTime()
				+ "  "
				+ (entry.canRead ? "R" : "") + (entry.canWrite ? "W" : "");
	}

	private static String describePath(String path) {
		FileStore entry;
		if ((entry = create(path)) == null) {
			return null;
		}
		return describe(entry);
	}

	/**
	 * True only when the first slash is the final character, so "E:/" qualifies but "E:/maps/"
	 * does not; only such roots get size details.
	 */
	private static boolean isDirectoryPath(String path) {
		if (path.indexOf('/') != path.length() - 1) {
			return false;
		}
		return true;
	}

	public boolean canRead;
	public boolean canWrite;
	public long freeSize;
	public long totalSize;
	public boolean isDirectory;
	public long lastModified;
	public boolean hasSizeInfo;

	/**
	 * Returns null only if the connection cannot be opened. A failing attribute call leaves that
	 * field and the ones after it at their defaults.
	 */
	private static FileStore create(String path) {
		FileConnection fileConnection;
		FileStore fileStore = new FileStore();
		if ((fileConnection = openFileConnection(path)) == null) {
			return null;
		}
		try {
			if (fileConnection.isDirectory()) {
				fileStore.hasSizeInfo = isDirectoryPath(path);
				fileStore.isDirectory = true;
				fileStore.freeSize = fileConnection.availableSize();
				fileStore.totalSize = fileConnection.totalSize();
			} else {
				fileStore.totalSize = fileConnection.fileSize();
				fileConnection.isHidden();
				fileStore.lastModified = fileConnection.lastModified();
			}
			fileStore.canRead = fileConnection.canRead();
			fileStore.canWrite = fileConnection.canWrite();
		} catch (Throwable t) {
		}
		try {
			fileConnection.close();
		} catch (Throwable ty) {
		}
		return fileStore;
	}

	private ItemList form;
	private String initialPath;
	private ItemListener listener;

	/**
	 * Names containing '/' are directories and are always shown. Filter bit 2 limits files to
	 * media extensions.
	 */
	private boolean isVisible(String fileName) {
		if (fileName.indexOf('/') >= 0) {
			return true;
		}
		if ((filter & 2) == 0) {
			return true;
		}
		if (!isMediaFile(fileName)) {
			return false;
		}
		return true;
	}

	/**
	 * A null path lists the file system roots. Otherwise all entries, hidden ones included, are
	 * listed before the connection is closed.
	 */
	private static Enumeration listEntries(String path) {
		FileConnection fileConnection;
		Enumeration enumeration;
		if (path == null) {
			try {
				return FileSystemRegistry.listRoots();
			} catch (Throwable t) {
				return null;
			}
		}
		try {
			if ((fileConnection = openFileConnection(path)) == null) {
				return null;
			}
			try {
				enumeration = fileConnection.list("*", true);
			} catch (Throwable t) {
				enumeration = null;
			}
			try {
				fileConnection.close();
			} catch (Throwable t) {
			}
		} catch (Throwable tx) {
			return null;
		}
		return enumeration;
	}

	/**
	 * Each close has its own try, so a failure on one stream still lets the others and the
	 * connection close.
	 */
	public void closeStreams() {
		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (Throwable tx) {
		}
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Throwable tx) {
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Throwable tx) {
		}
	}

	private boolean flush() {
		try {
			if (outputStream != null) {
				outputStream.flush();
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Flushes first so pending output is counted. Returns -1 if the size cannot be read.
	 */
	private int getSize() {
		flush();
		try {
			return (int) connection.fileSize();
		} catch (Throwable t) {
			return -1;
		}
	}

	public static FileStore open(String path, int mode) {
		if (path == null) {
			return null;
		}
		FileStore fileStore = new FileStore(path, mode);
		if (!fileStore.openConnection()) {
			return null;
		}
		return fileStore;
	}

	private boolean openConnection() {
		ScreenRouter.lockUi();
		// Connector.open is bracketed by lockUi and unlockUi.
		connection = openFileConnection(fileName);
		ScreenRouter.unlockUi();
		if (connection == null) {
			return false;
		}
		if ((mode & 1) != 0) {
			// Without bit 8, an existing file is deleted so the write starts empty. With it, the
			// output stream opens at the current size and appends.
			if ((mode & 8) == 0) {
				try {
					if (connection.exists()) {
						connection.delete();
					}
				} catch (Throwable t) {
				}
			}
			try {
				if (!connection.exists()) {
					connection.create();
				}
			} catch (Throwable t) {
			}
			int size;
			if ((size = getSize()) < 0) {
				size = 0;
			}
			try {
				outputStream = connection.openOutputStream(size);
			} catch (Throwable t) {
				closeStreams();
				return false;
			}
			if ((mode & 4) != 0) {
				if (size == 0) {
					// The byte order mark is encoded as UTF-8 and written only when the file was
					// empty, so appending to a file never adds a second one.
					writeString("\uFEFF");
				}
			}
		}
		if ((mode & 2) != 0) {
			try {
				inputStream = connection.openInputStream();
			} catch (Throwable t) {
				closeStreams();
				return false;
			}
		}
		return true;
	}

	private boolean writeAll(byte[] array) {
		return write(array, 0, array.length);
	}

	/**
	 * Loops because a single read may return fewer bytes than asked. An early end of stream
	 * returns false.
	 */
	private boolean readInto(byte[] array, int from, int length) {
		try {
			int n;
			while (length > 0) {
				if ((n = inputStream.read(array, from, length)) < 0) {
					return false;
				}
				from += n;
				length -= n;
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	private byte[] readBytes(int offset, int length) {
		byte[] array;
		if (length < 0) {
			return null;
		}
		array = new byte[length];
		if (!readInto(array, offset, length)) {
			return null;
		}
		return array;
	}

	private byte[] readFully() {
		return readBytes(0, getSize());
	}

	public static byte[] readAll(String fileName) {
		if (fileName == null) {
			return null;
		}
		FileStore fileStore;
		byte[] array;
		if ((fileStore = open(fileName, 2)) == null) {
			return null;
		}
		array = fileStore.readFully();
		fileStore.closeStreams();
		return array;
	}

	/**
	 * Opens with mode 1, so any existing file is replaced by the given bytes.
	 */
	public static boolean writeBytes(String path, byte[] array, int offset, int length) {
		if (path == null) {
			return false;
		}
		FileStore fileStore;
		if ((fileStore = open(path, 1)) == null) {
			return false;
		}
		boolean written = fileStore.write(array, offset, length);
		fileStore.closeStreams();
		return written;
	}

	public final boolean write(byte[] array, int offset, int length) {
		try {
			outputStream.write(array, offset, length);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public final boolean writeString(String s) {
		return writeAll(AppUtil.stringToUtf8Bytes(s));
	}

	public static void browse(String path) {
		new FileStore().initBrowser(path, null, 0, null);
		return;
	}

	public static void openBrowser(String path, String title, int filter, ItemListener listener) {
		new FileStore().initBrowser(path, title, filter, listener);
		return;
	}

	/**
	 * Appends subDir and a slash to the base, creates that directory, then adds the name: base
	 * "E:/data/", "maps" and "a.png" give "E:/data/maps/a.png".
	 */
	public static String resolvePath(String subDir, String fileName) {
		String s;
		if (!((s = resolveBaseDir()) != null)) {
			return null;
		}
		s = s + subDir + "/";
		ensureDirectory(s);
		return s + fileName;
	}

	/**
	 * rootResolved makes the search run once; after a failed search, later calls return null.
	 * Property roots are tried first, then listed roots. Slot 0 holds an existing app folder, slot
	 * 1 an "other" or "others" subfolder on the root with the most free space, and slot 2 a folder
	 * directly on the root with the most free space that is readable and writable. A zero in
	 * freeSizes marks an empty slot.
	 */
	public static String resolveBaseDir() {
		Enumeration roots;
		String root;
		String candidate;
		String savedDir;
		int j;
		FileStore rootEntry;
		if (baseDir == null) {
			// candidate directories with the free space of their roots
			long[] freeSizes = new long[3];
			String[] candidates = new String[3];
			if (rootResolved) {
				return null;
			}
			rootResolved = true;
			if (!DeviceInfo.hasFileConnection) {
				baseDir = "RS:" + "/";
				return baseDir;
			}
			ScreenRouter.lockUi();
			if (DeviceInfo.deviceModel == 205) {
				savedDir = "fs" + "/" + "RouteGuide" + "/";
				ensureDirectory("fs" + "/" + "RouteGuide" + "/");
			} else {
				savedDir = getBaseDir();
			}
			if ((savedDir == null) || (!exists(savedDir))) {
				try {
					roots = FileSystemRegistry.listRoots();
					for (int i = 0; ((i < DIR_PROPERTY_KEYS.length) || (roots.hasMoreElements())); ++i) {
						// Stops as soon as an existing app folder on a drive-letter root is found.
						if ((candidates[0] != null) && (isAbsolutePath(candidates[0]))) {
							break;
						}
						if ((root = i < DIR_PROPERTY_KEYS.length ? getRootProperty(i) : (String) roots
								.nextElement()) != null) {
							candidate = root + "RouteGuide" + "/";
							if ((rootEntry = create(root)) != null) {
								boolean accept = true;
								// A root without a drive letter is skipped when a drive-letter
								// candidate has the same free space.
								if (!isAbsolutePath(root)) {
									for (j = 0; j < candidates.length; ++j) {
										if ((candidates[j] == null) || (freeSizes[j] != rootEntry.freeSize) || (!isAbsolutePath(candidates[j]))) {
											continue;
										}
										accept = false;
										break;
									}
								}
								if (accept) {
									if (exists(candidate)) {
										candidates[0] = candidate;
										freeSizes[0] = rootEntry.freeSize;
									}
									if (((freeSizes[2] == 0L) || (freeSizes[2] <= rootEntry.freeSize)) && (rootEntry.canRead) && (rootEntry.canWrite)) {
										candidates[2] = candidate;
										freeSizes[2] = rootEntry.freeSize;
									}
									if (exists(root + "other/")) {
										candidate = root + "other/" + "RouteGuide" + "/";
									} else if (exists(root + "others/")) {
										candidate = root + "others/" + "RouteGuide" + "/";
									} else {
										// Roots with neither "other/" nor "others/" go on to the
										// next root here.
										continue;
									}
									if (exists(candidate)) {
										candidates[0] = candidate;
										freeSizes[0] = rootEntry.freeSize;
									}
									if ((freeSizes[1] == 0L) || (freeSizes[1] <= rootEntry.freeSize)) {
										candidates[1] = candidate;
										freeSizes[1] = rootEntry.freeSize;
									}
								}
							}
						}
					}
				} catch (Throwable t) {
				}
				// Walks down from slot 2, so the lowest filled slot is assigned last and wins.
				for (j = candidates.length - 1; j >= 0; --j) {
					if (candidates[j] == null) {
						continue;
					}
					baseDir = candidates[j];
				}
				if (baseDir == null) {
					ScreenRouter.unlockUi();
					return null;
				}
				ensureDirectory(baseDir);
				Storage.writeString(0, 16, baseDir);
			} else {
				baseDir = savedDir;
			}
			ScreenRouter.unlockUi();
		}
		return baseDir;
	}

	/**
	 * Filter bits: 1 hides ".." at or above initialPath, 2 shows only media files, and 4 adds a
	 * detail row per entry.
	 */
	private void initBrowser(String initialPath, String title, int filter, ItemListener listener) {
		this.listener = listener;
		this.initialPath = initialPath;
		this.path = initialPath;
		this.title = title;
		this.filter = filter;
		this.parentPath = getParentPath(initialPath);
		this.form = new ItemList("", this);
		this.form.showFilterBar();
		this.form.setFlag(131201, true);
		this.form.setDetailRows((this.filter & 4) != 0 ? 1 : 0);
		refreshList();
		this.form.show();
		return;
	}

	/**
	 * Type 100 goes up a level and 16001 is forwarded to the listener as 16007. Types 200 to 9999
	 * are list entries: a directory label opens it, and a file label sends 16006 with the full
	 * path.
	 */
	public final void handleEvent(MenuItem cmd) {
		String str;
		if (cmd.type == 100) {
			setPath(this.parentPath);
		} else if (cmd.type == 16001) {
			if (this.listener == null) {
				return;
			}
			this.listener.handleEvent(new MenuItem(16007));
		} else {
			if ((cmd.type < 200) || (cmd.type >= 10000)) {
				return;
			}
			str = this.path != null ? new StringBuffer().append(this.path).append(cmd.label).toString() : cmd.label;
			if (cmd.label.indexOf('/') >= 0) {
				setPath(str);
			} else {
				if (this.listener == null) {
					return;
				}
				this.listener.handleEvent(new MenuItem(16006, str));
			}
		}
		return;
	}

	private void setPath(String path) {
		this.path = path;
		this.parentPath = getParentPath(path);
		refreshList();
	}

	private void refreshList() {
		this.form.setCaptionKeep(this.title == null ? getFileName(this.path) : this.title);
		this.form.setHeader(this.path);
		this.form.removeAllItems();
		// ".." is offered unless filter bit 1 is set and the current path is no deeper than
		// initialPath.
		if ((this.path != null) && (((this.filter & 1) == 0) || (this.path.length() > this.initialPath.length()))) {
			this.form.addItem(new MenuItem(100, ".."));
		}
		Enumeration entries;
		if ((entries = listEntries(this.path)) == null) {
			this.form.addItem(new MenuItem(118, StringResources.getString(664)));
			return;
		}
		int j = 0;
		// Item types are 200 plus the entry's index among all listed entries, hidden ones
		// included, so they can have gaps.
		for (int i = 0; entries.hasMoreElements(); ++i) {
			String fileName = (String) entries.nextElement();
			if (isVisible(fileName)) {
				MenuItem menuItem = this.form.addItem(new MenuItem(200 + i, fileName));
				if ((this.filter & 4) != 0) {
					menuItem.subtitle = describePath(this.path == null ? fileName : new StringBuffer().append(this.path).append(fileName).toString());
				}
				++j;
			}
		}
		// An empty listing still shows a type-118 item with no label.
		if (j != 0) {
			return;
		}
		this.form.addItem(new MenuItem(118));
	}
}
