/*
 * Supplies keypad text-entry tables and a downloaded word dictionary for predictive entry. Static
 * tables give, for each key index (0 to 9 for digits, 10 for '*', 11 for '#'), the characters that
 * key offers per language and case; initKeyTables adds space and '+' once per run. The singleton
 * fetches the dictionary in setListener, which blocks until onDone; processResponse checks the 20-byte
 * header, stores it as record 1 and the two following sections as records 3 and 4 of store 9, and
 * parseData builds the word index. matchWords and decodeWords search that index, with decodeWords
 * saving a cursor in fields so decodeMore can continue where the last call stopped.
 */
package app;

import javax.microedition.lcdui.DisplayExt;
import app.IO.SmsListener;
import app.IO.HttpTransfer;

public final class InputMethodManager implements app.IO.SmsListener {

    /**
     * Only the length of this array is read here, as the upper bound on the language index in
     * getModeName.
     */
    public static final int[] languageIds = {1, 2, 3, 4};
    /**
     * Entries 10 and 11 ('*' and '#') stay empty unless initKeyTables adds a space or '+' to them.
     */
    public static String[] digitKeys = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "", ""};

    /**
     * Entry i lists the characters offered by key i; getKeyText returns null for an entry that is
     * still empty.
     */
    public static String[] latinLowerKeys = {
        "0", "./@:;,-_?!'\"()#*",
        "abc2äàáâãåæç",
        "def3ëèéêð",
        "ghi4ïìíî",
        "jkl5",
        "mno6ñöòóôõøœ",
        "pqrs7ßš",
        "tuv8üùúû",
        "wxyz9ÿýþž",
        "", ""
    };

    public static String[] latinUpperKeys = {
        "0", "./@:;,-_?!'\"()#*",
        "ABC2ÄÀÁÂÃÅÆÇ",
        "DEF3ËÈÉÊÐ",
        "GHI4ÏÌÍÎ",
        "JKL5",
        "MNO6ÑÖÒÓÔÕØŒ",
        "PQRS7ßŠ",
        "TUV8ÜÙÚÛ",
        "WXYZ9ŸÝÞŽ",
        "", ""
    };

    public static String[] greekLowerKeys;
    public static String[] greekUpperKeys;

    /**
     * Rows are chosen by the language index (low byte minus one): digits, then lower case, then
     * upper case.
     */
    public static String[][] latinTables;
    public static String[][] greekTables;

    public static final int[] languageNameCodes = {627, 628, 629, 634};

    /**
     * Each label starts with its key's digit; parseWordIndex maps a letter to the first char of
     * the label containing it, so 'C' in "2ABC" becomes '2'.
     */
    public static final String[] keyLabels = {
        "2ABC", "3DEF", "4GHI", "5JKL", "6MNO", "7PQRS", "8TUÜV", "9WXYZ"
    };

    public static final String[] modeNames = {"123", "abc", "ABC", "拼"};

    private static final int[] langShift;

    private SmsListener listener;
    /**
     * Set by initKeyTables when no space-key flag matches and space falls back to the '#' entry.
     */
    public static boolean fallbackMode;
    /**
     * Header bytes of the stored dictionary; null means no usable dictionary, and matchWords and
     * readSection both test it.
     */
    private byte[] data;
    private static boolean initialized;
    private HttpTransfer datLoader;

    /**
     * Lower-case letter form of each entry; wordKeys holds the same entry as key digits, and the
     * offset and length arrays locate its encoded characters, in bits, inside section 1.
     */
    private String[] words;
    private String[] wordKeys;
    private int wordCount;
    private int[] wordOffsets;
    private int[] wordBitLengths;
    /**
     * Section 1, read lazily on the first decode and then kept.
     */
    private byte[] wordBits;
    private String dataVersion;
    private BitReader reader = new BitReader();
    /**
     * Read from header offset 14; decoding starts from this value and returns to it at each word's
     * escape point.
     */
    private int initialState;
    /**
     * Header offset 18; section 0 runs from byte 20 to this offset, and section 1 runs from it to
     * the end of the download.
     */
    private int secondSectionOffset;
    /**
     * These fields and the reader's position form the cursor that decodeWords saves and resumes.
     */
    private int shortBits;
    private int longBits;
    private int escapeCount;
    private int wordIndex;
    private int symbolIndex;
    private int lastChar;

    private static InputMethodManager instance;

    synchronized public static InputMethodManager getInstance() {
        if (instance == null) {
            instance = new InputMethodManager();
        }
        return instance;
    }

    /**
     * On a few device models, scans a string of pairs in which each even position holds a raw key
     * char and the next holds the char to return; the first match wins. Model 901 delegates to
     * DisplayExt, other models and unmatched codes return the code unchanged.
     */
    public static int mapKey(int keyCode) {
        String chars;
        switch (DeviceInfo.deviceModel) {
            case 186:
                chars = "j#u*r1t2y3f4g5h6v7b8n9m0";
                break;
            case 187:
                chars = "+#ù*&1é2\"3'4(5-6è7)8ç9à0";
                break;
            case 314:
                chars = "q1w2e3r4t5y6u7i8o9p0";
                break;
            case 315:
            case 317:
                chars = "e1r1t2y2u3i3d4f4g5h5j6k6x7c7v8b8n9m9 0";
                break;
            case 901:
                return DisplayExt.getNumberKey(keyCode);
            default:
                return keyCode;
        }
        for (int offset = 0; offset < chars.length(); offset += 2) {
            if (chars.charAt(offset) == (char) keyCode) {
                return chars.charAt(offset + 1);
            }
        }
        return keyCode;
    }

    /**
     * Turns an ASCII key code into a table index: 48 to 57 give 0 to 9, 42 gives 10, 35 gives 11,
     * anything else -1; for example, 53 gives 5.
     */
    public static int keyToDigit(int keyCode) {
        if (keyCode == 42) {
            return 10;
        }
        if (keyCode == 35) {
            return 11;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - 48;
        }
        return -1;
    }

    public static int suggestWords(String prefix, boolean exactOnly, String[] suggestions, int[] flags) {
        return getInstance().matchWords(prefix, exactOnly, suggestions, flags);
    }

    /**
     * Scans the words in index order, testing the prefix against the digit forms when exactOnly
     * and the letter forms otherwise, and emits the first prefixLen letters of each match. With
     * prefix "43" and an entry "hello" whose key form is "43556", the suggestion is "he". Returns
     * 0 without a dictionary or for an empty prefix, and stops once suggestions is full.
     */
    private int matchWords(String prefix, boolean exactOnly, String[] suggestions, int[] flags) {
        if (data == null) {
            return 0;
        }
        int prefixLen = prefix.length();
        if (prefixLen == 0) {
            return 0;
        }
        String[] primary = exactOnly ? wordKeys : words;
        int found = 0;
        for (int i = 0; i < wordCount && found < suggestions.length; i++) {
            if (!primary[i].startsWith(prefix)) {
                continue;
            }
            // Only the most recent suggestion is compared, case-sensitively, so a match with the
            // same leading letters is merged into it rather than emitted again.
            boolean duplicate = found != 0
                    && suggestions[found - 1].regionMatches(false, 0, words[i], 0, prefixLen);
            if (!duplicate) {
                flags[found] = 0;
                suggestions[found++] = words[i].substring(0, prefixLen);
            }
            // Bit 0 marks a suggestion for which some merged word has letters beyond the prefix.
            if (words[i].length() > prefixLen) {
                flags[found - 1] |= 1;
            }
        }
        return found;
    }

    /**
     * Starts from the first matching word; decodeMore instead continues from the cursor the
     * previous call saved.
     */
    public static int decodeChars(String prefix, boolean useKeyIndex, int offset, int count, char[] out) {
        return getInstance().decodeWords(prefix, useKeyIndex, true, offset, count, out);
    }

    public static int decodeMore(String prefix, boolean useKeyIndex, int offset, int count, char[] out) {
        return getInstance().decodeWords(prefix, useKeyIndex, false, offset, count, out);
    }

    // Decodes the delta-coded characters of matching words; the state is kept so a later call can resume.
    private int decodeWords(String prefix, boolean useKeyIndex, boolean restart, int offset, int count,
                            char[] out) {
        // Writes into out from offset up to offset plus count, clipped to out.length, and returns
        // how many chars were written.
        int ci = 0;
        if (wordBits == null) {
            wordBits = readSection(1);
            if (wordBits == null) {
                return 0;
            }
        }
        // Only the word index is reset here; the per-word header is read again when the first
        // matching word is reached.
        if (restart) {
            wordIndex = 0;
        }
        int wi = wordIndex;
        int resume = symbolIndex;
        int esc = escapeCount;
        int sbits = shortBits;
        int lbits = longBits;
        int last = lastChar;
        int written = offset;
        int end = written + count;
        if (end > out.length) {
            end = out.length;
        }
        while (wi < wordCount && written < end) {
            // With useKeyIndex the test is against the letter form, so the whole word must equal
            // prefix.
            if (words[wi].startsWith(prefix) && (!useKeyIndex || words[wi].equals(prefix))) {
                if (restart) {
                    // Each word's bit run starts with a 3-bit count of short-coded deltas, a 4-bit
                    // width for those (only when the count is nonzero), then a 4-bit width for the
                    // remaining deltas.
                    reader.setData(wordBits, wordOffsets[wi], wordBitLengths[wi]);
                    esc = reader.readBits(3);
                    if (esc > 0) {
                        sbits = reader.readBits(4);
                    }
                    lbits = reader.readBits(4);
                    last = initialState;
                    resume = 0;
                    restart = false;
                }

                // Duplicates are searched in out from index 0 up to the chars present before this
                // word, so one word's own chars are not compared with each other.
                int emitted = written;
                ci = resume;
                while (written < end) {
                    // At the escape point the running value goes back to the base, so long deltas
                    // count from it again.
                    if (ci == esc) {
                        last = initialState;
                    }
                    // A zero delta ends the word and makes the next matching word read its own
                    // header. With base 100, escape count 2 and deltas 3, 4, 5, 0, the chars are
                    // 103, 107, then 105 after the reset.
                    int delta = reader.readBits(ci < esc ? sbits : lbits);
                    if (delta == 0) {
                        restart = true;
                        break;
                    }
                    last += delta;
                    int back = 0;
                    while (back < emitted && out[back] != last) {
                        back++;
                    }
                    // A char is kept only if it is new and TextFont.needsFallback accepts it or
                    // Storage.serviceUnlocked is set.
                    if (back >= emitted && (app.UI.TextFont.needsFallback((char) last) || Storage.serviceUnlocked)) {
                        out[written++] = (char) last;
                    }
                    ci++;
                }
                // When out filled before the zero delta, wi is not advanced, so decodeMore resumes
                // inside this word from the saved symbol index and reader position.
                if (!restart) {
                    break;
                }
            }
            wi++;
        }
        wordIndex = wi;
        symbolIndex = ci;
        escapeCount = esc;
        shortBits = sbits;
        longBits = lbits;
        lastChar = last;
        return written - offset;
    }

    /**
     * The low byte minus one selects the mode, so 0x0102 gives index 1, "abc"; values outside 1 to
     * 4 give null.
     */
    public static String getModeName(int langSetting) {
        int lang = (langSetting & 0xFF) - 1;
        if (lang < 0 || lang >= languageIds.length) {
            return null;
        }
        return modeNames[lang];
    }

    /**
     * The low byte selects the row as in getModeName, and a high byte of 0x100 selects the Greek
     * tables while any other value selects Latin; keyCode 0x0102 with input 2 gives
     * latinLowerKeys[2].
     */
    public static String getKeyText(int keyCode, int input) {
        if (input < 0) {
            return null;
        }
        int lang = (keyCode & 0xFF) - 1;
        if (lang < 0 || lang >= latinTables.length) {
            return null;
        }
        int caps = keyCode & 0xFF00;
        String[][] tables;
        switch (caps) {
            case 256:
                tables = greekTables;
                break;
            case 512:
            default:
                tables = latinTables;
                break;
        }
        String[] set = tables[lang];
        return set[input].length() == 0 ? null : set[input];
    }

    /**
     * Loads the dictionary from the record store and reports whether a usable one is now held.
     */
    public static boolean needsDownloadFlag() {
        return getInstance().loadDictionary();
    }

    /**
     * True only when no dictionary is loaded, the device has CJK input, and not both hasImeSupport
     * and useNativeIme are set.
     */
    public final boolean needsDownload() {
        return data == null && DeviceInfo.hasCjkInput && !(DeviceInfo.hasImeSupport && Storage.useNativeIme);
    }

    // Prepends a space to the device's space key and appends '+' to its plus key in every table.
    public static void initKeyTables() {
        // Runs once per run, guarded by initialized, and edits the shared arrays in place.
        String[] table = null;
        if (initialized) {
            return;
        }
        initialized = true;
        int spaceKey;
        int plusKey;
        // With spaceOnZeroKey, key 0 gains a leading space in the letter tables and the '*' entry
        // gains '+'; with spaceOnOneKey, key 1 gains the space and key 0 the '+'.
        if (DeviceInfo.isNokia) {
            spaceKey = 0;
            plusKey = 10;
        } else if (DeviceInfo.isSiemens) {
            spaceKey = 1;
            plusKey = 0;
        } else if (!DeviceInfo.isMotorolaOrUiq && !DeviceInfo.isWindowsMobile) {
            spaceKey = 11;
            plusKey = 0;
            fallbackMode = true;
        } else {
            spaceKey = 10;
            plusKey = 0;
        }
        for (int t = 0; t < 5; t++) {
            switch (t) {
                case 0:
                    table = digitKeys;
                    break;
                case 1:
                    table = latinLowerKeys;
                    break;
                case 2:
                    table = latinUpperKeys;
                    break;
                case 3:
                    table = greekLowerKeys;
                    break;
                case 4:
                    table = greekUpperKeys;
                    break;
                default:
                    break;
            }
            // The digit table gains a space only on the '*' or '#' entry, so digit keys 0 and 1
            // keep a bare digit.
            if (t != 0 || spaceKey == 11 || spaceKey == 10) {
                table[spaceKey] = " " + table[spaceKey];
            }
            table[plusKey] = table[plusKey] + "+";
        }
    }

    private void clearData() {
        data = null;
    }

    /**
     * Record 1 holds only the header; parseData then reads section 0 from its own record.
     */
    private boolean loadDictionary() {
        data = Storage.readBytes(9, 1);
        if (!parseData()) {
            clearData();
        }
        return data != null;
    }

    /**
     * Section index 0 or 1 maps to record 3 or 4, and nothing is read while no header is loaded.
     */
    private byte[] readSection(int index) {
        if (data == null) {
            return null;
        }
        return Storage.readBytes(9, 3 + index);
    }

    /**
     * Each entry holds a 3-bit letter count, an 11-bit length of its encoded characters, and 5
     * bits per letter. Offsets add up those lengths, so each entry's characters follow the
     * previous entry's in section 1. Returns false on an unknown letter code.
     */
    private boolean parseWordIndex() {
        char[] keyBuf = new char[16];
        char[] labelBuf = new char[16];
        byte[] section = readSection(0);
        if (section == null) {
            return false;
        }
        words = new String[wordCount];
        wordKeys = new String[wordCount];
        wordOffsets = new int[wordCount];
        wordBitLengths = new int[wordCount];
        int offset = 0;
        BitReader br = new BitReader(section, 0, section.length);
        for (int i = 0; i < wordCount; i++) {
            int keyLen = br.readBits(3);
            int encodedLen = br.readBits(11);
            for (int k = 0; k < keyLen; k++) {
                int value = br.readBits(5);
                // Codes 0 to 25 give 'A' to 'Z' and 26 gives 'Ü'; higher codes end the parse.
                if (value < 26) {
                    keyBuf[k] = (char) (65 + value);
                } else if (value == 26) {
                    keyBuf[k] = 'Ü';
                } else {
                    return false;
                }
                int idx = 0;
                // Finds the key label containing the letter; 'Ü' appears only in the label for key
                // 8.
                while (idx < keyLabels.length && !(keyLabels[idx].indexOf(keyBuf[k]) >= 0)) {
                    idx++;
                }
                if (idx >= keyLabels.length) {
                    return false;
                }
                labelBuf[k] = keyLabels[idx].charAt(0);
            }
            words[i] = new String(keyBuf, 0, keyLen).toLowerCase();
            wordKeys[i] = new String(labelBuf, 0, keyLen);
            wordOffsets[i] = offset;
            wordBitLengths[i] = encodedLen;
            offset += encodedLen;
            // Entries start on byte boundaries, so the reader skips to the next byte after each
            // one.
            br.nextByte();
        }
        return true;
    }

    /**
     * Stores the listener for onProgress, starts the download from a path built from the
     * AppImeVersion property, and blocks the caller until onDone calls notifyAll.
     */
    public final void setListener(SmsListener l) {
        listener = l;
        synchronized (this) {
            String url = "/n4adata/ime_" + getImeVersion() + "/ime.dat";
            datLoader = new HttpTransfer(url, null, false, this);
            datLoader.markSlowNetwork();
            datLoader.markCached();
            datLoader.startRequest();
            try {
                wait();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Deleting the store first also removes any section records left from an earlier dictionary.
     */
    private boolean saveData() {
        Storage.deleteStore(9);
        return Storage.writeBytes(9, 1, data);
    }

    private static boolean writeSection(int index, byte[] payload, int length) {
        if (payload == null) {
            return false;
        }
        return Storage.writeBytesRange(9, 3 + index, payload, 0, length);
    }

    private boolean parseData() {
        if (data == null) {
            return false;
        }
        if (!checkHeader(data)) {
            return false;
        }
        return parseWordIndex();
    }

    /**
     * Layout: bytes 0 to 3 magic, 4 and 5 format version, 6 to 13 an 8-char version that must
     * equal AppImeVersion, then unsigned 16-bit values at 14, 16 and 18. Fewer than 20 bytes fail.
     */
    private boolean checkHeader(byte[] bytes) {
        if (bytes == null || bytes.length < 20) {
            return false;
        }
        // "GIME" magic followed by format version 1.1
        if (bytes[0] != 71 || bytes[1] != 73 || bytes[2] != 77 || bytes[3] != 69) {
            return false;
        }
        if (bytes[4] != 1 || bytes[5] != 1) {
            return false;
        }
        dataVersion = AppUtil.latin1ToString(bytes, 6, 8);
        if (!dataVersion.equals(getImeVersion())) {
            return false;
        }
        initialState = HttpTransfer.readUnsignedShort(bytes, 14);
        wordCount = HttpTransfer.readUnsignedShort(bytes, 16);
        secondSectionOffset = HttpTransfer.readUnsignedShort(bytes, 18);
        return true;
    }

    /**
     * Callbacks from other transfers are ignored; on an error or a missing header the dictionary
     * is dropped, and notifyAll wakes the thread waiting in setListener.
     */
    public final void onDone(HttpTransfer t, int error) {
        if (t != datLoader) {
            return;
        }
        if (error != 0 || data == null) {
            clearData();
        }
        Storage.reopenStore(9);
        datLoader = null;
        listener = null;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * With a content length of 5000 and a section offset of 1200, section 0 is 1180 bytes and
     * section 1 is 3800, and one 3800-byte buffer serves both reads. Returns 0 on success and a
     * nonzero code when a read, the header check or a write fails.
     */
    public final int processResponse(HttpTransfer t) {
        int errorCode = 0;
        int[] blockLength = new int[2];
        if (t != datLoader) {
            return -1;
        }
        byte[] header = t.readBytes(20);
        if (header == null) {
            return 10016;
        }
        if (!checkHeader(header)) {
            return 10014;
        }
        blockLength[0] = secondSectionOffset - 20;
        blockLength[1] = t.contentLength - secondSectionOffset;
        if (blockLength[0] < 0 || blockLength[1] < 0) {
            return 10014;
        }
        // The header is stored before the sections are read, so a later failure must clear record
        // 1 again.
        data = header;
        if (!saveData()) {
            return 10013;
        }
        int maxLength = blockLength[0] > blockLength[1] ? blockLength[0] : blockLength[1];
        // Garbage is collected before allocating the large buffer.
        CMidlet.collectGarbage();
        byte[] buffer = new byte[maxLength];
        for (int i = 0; i < blockLength.length; i++) {
            if (!t.readFully(buffer, 0, blockLength[i])) {
                errorCode = 10016;
                break;
            }
            t.touch();
            if (!writeSection(i, buffer, blockLength[i])) {
                errorCode = 10013;
                break;
            }
        }
        if (errorCode == 0 && !parseData()) {
            errorCode = -1;
        }
        // Any failure clears record 1 and the in-memory header, so no partial dictionary is later
        // loaded.
        if (errorCode != 0) {
            Storage.clearRecord(9, 1);
            clearData();
        }
        return errorCode;
    }

    /**
     * Depends on the listener from setListener, which onDone sets back to null.
     */
    public final boolean onProgress(HttpTransfer t, int reason, int attempt) {
        return listener.onProgress(t, reason, attempt);
    }

    private static String getImeVersion() {
        return CMidlet.instance.getAppProperty("AppImeVersion");
    }


    static {
        String[] lowerKeysGr = {
            "0", "./@:;,-_?!'\"()#*",
            "2αβχ",
            "3δεη",
            "4γι",
            "5κλ",
            "6μν",
            "7οωπρσφψ",
            "8θτυ",
            "9ζξ",
            "", ""
        };
        greekLowerKeys = lowerKeysGr;
        String[] upperKeysGr = {
            "0", "./@:;,-_?!'\"()#*",
            "2ΑΒΧ",
            "3ΔΕΗ",
            "4ΓΙ",
            "5ΚΛ",
            "6ΟΩ",
            "7ΜΝΠΡΣΦΨ",
            "8ΘΤΥ",
            "9ΖΞ",
            "", ""
        };
        greekUpperKeys = upperKeysGr;

        langShift = new int[]{0, 256, 512};

        // Both table sets share the digitKeys array, so the edits in initKeyTables show through
        // both.
        latinTables = new String[][]{digitKeys, latinLowerKeys, latinUpperKeys};
        greekTables = new String[][]{digitKeys, lowerKeysGr, upperKeysGr};
    }

}
