/*
 * Holds a T9 dictionary downloaded from the server and kept through RecordStorage under id 8, and
 * answers prefix queries over it. start issues a ServerRequest and blocks until onResult calls
 * notifyAll. Meanwhile shouldContinue stores a 20-byte header as part 1 and two payload chunks as
 * parts 3 and 4. loadData checks the stored header against the app's IME version, and parseIndex
 * decodes part 3 into per-word strings and bit ranges. findWords returns distinct matching
 * prefixes, while decodeChars reads delta-coded characters from part 4 and keeps its cursor and
 * decoder state between calls so output can be fetched in pieces.
 */
package game;

import game.IO.ServerRequest;
import game.IO.SmsListener;
import game.UI.FontRenderer;

/**
 * T9 input and dictionary lookup.
 */
public final class T9Input implements SmsListener {

    /**
     * Shared decoder for decodeChars; its position inside the current word's bit range is part of
     * the state carried from one call to the next.
     */
    private BitReader bitReader = new BitReader();

    /**
     * Saved bit width used for the first repeatLimit codes of the current word.
     */
    private int lengthBits;

    /**
     * Saved bit width used for the codes after the first repeatLimit.
     */
    private int symbolBits;

    /**
     * Saved count of codes that use lengthBits; at that index the running value restarts from
     * baseCode.
     */
    private int repeatLimit;

    /**
     * Index of the entry where the next readCharsPrefix continues; readChars sets it back to 0.
     */
    private int cursor;

    /**
     * Last decoded character value, the base for the next delta.
     */
    private int code;

    /**
     * Number of codes already read from the current word.
     */
    private int runCount;

    public static final int[] sequenceOne = new int[] {
        1, 2, 3, 4, 5, 6, 7, 8
    };

    public static final int[] codeRange = new int[] {
        627, 628, 629, 630, 631, 632, 633, 634
    };

    public static final String[] digitKeys =
        new String[] {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
        };
    public static final String[] lowerKeys = new String[] {
        "0", " @/.:;,-_?!'\"()1", "abc2", "def3", "ghi4", "jkl5", "mno6","pqrs7",
        "tuv8", "wxyz9"
    };
    public static final String[] upperKeys = new String[] {
        "0", " @/.:;,-_?!'\"()1", "ABC2","DEF3", "GHI4", "JKL5", "MNO6", "PQRS7",
        "TUV8","WXYZ9"
    };
    public static final String[] lowerAccentKeys =
        new String[] {
            "0", " @/.:;,-_?!'\"()1",
            "abc2\u00e4\u00e0\u00e1\u00e2\u00e3\u00e5\u00e6\u00e7",
            "def3\u00eb\u00e8\u00e9\u00ea\u00f0",
            "ghi4\u00ef\u00ec\u00ed\u00ee", "jkl5",
            "mno6\u00f1\u00f6\u00f2\u00f3\u00f4\u00f5\u00f8\u0153",
            "pqrs7\u00df\u0161", "tuv8\u00fc\u00f9\u00fa\u00fb",
            "wxyz9\u00ff\u00fd\u00fe\u017e"
        };

    public static final String[] upperAccentKeys =
        new String[] {
            "0", " @/.:;,-_?!'\"()1",
            "ABC2\u00c4\u00c0\u00c1\u00c2\u00c3\u00c5\u00c6\u00c7",
            "DEF3\u00cb\u00c8\u00c9\u00ca\u00d0",
            "GHI4\u00cf\u00cc\u00cd\u00ce", "JKL5",
            "MNO6\u00d1\u00d6\u00d2\u00d3\u00d4\u00d5\u00d8\u0152",
            "PQRS7\u00df\u0160", "TUV8\u00fc\u00f9\u00fa\u00fb",
            "WXYZ9\u0178\u00dd\u00de\u017d"
        };

    public static final String[] greekLowerKeys = new String[] {
        "0", " @/.:;,-_?!'\"()1", "2\u03b1\u03b2\u03c7", "3\u03b4\u03b5\u03b7",
        "4\u03b3\u03b9", "5\u03ba\u03bb", "6\u03bc\u03bd",
        "7\u03bf\u03c9\u03c0\u03c1\u03c3\u03c6\u03c8", "8\u03b8\u03c4\u03c5",
        "9\u03b6\u03be"
    };

    public static final String[] greekUpperKeys = new String[] {
        "0", " @/.:;,-_?!'\"()1", "2\u0391\u0392\u03a7", "3\u0394\u0395\u0397",
        "4\u0393\u0399", "5\u039a\u039b", "6\u039f\u03a9",
        "7\u039c\u039d\u03a0\u03a1\u03a3\u03a6\u03a8", "8\u0398\u03a4\u03a5",
        "9\u0396\u039e"
    };

    /**
     * Indexed by position; the last slot is null, so index 7 yields no table.
     */
    public static final String[][] keyTables = new String[][] {
        digitKeys, lowerKeys, upperKeys, lowerAccentKeys, upperAccentKeys,
        greekLowerKeys, greekUpperKeys, null
    };

    /**
     * Read from header bytes 14 and 15; every word's decoding starts from this value.
     */
    private int baseCode;

    /**
     * Each string holds a key digit followed by the uppercase letters on that key; parseIndex maps
     * a letter to the first character of the string that contains it, so 'Q' becomes '7'.
     */
    public static final String[] multiTapKeys =
        new String[] {
            "2ABC", "3DEF", "4GHI", "5JKL", "6MNO", "7PQRS", "8TU\u00dcV",
            "9WXYZ"
        };

    /**
     * The 20-byte header as stored in part 1; null means there is no usable dictionary, which
     * findWords, readPacked and isDictionaryMissing all check.
     */
    private byte[] data;

    /**
     * Read from header bytes 18 and 19; it covers the header plus the first payload chunk, so that
     * chunk is payloadSize - 20 bytes.
     */
    private int payloadSize;

    /**
     * Bit offset of each entry's code sequence inside packedData, summed from the lengths in
     * parseIndex.
     */
    private int[] wordOffsets;

    private int[] wordLengths;

    private static T9Input instance;

    private int entryCount;

    /**
     * Key-digit sequence for each entry, for example "228" for CAT.
     */
    private String[] words;

    /**
     * Each entry's word in lower case, for example "cat".
     */
    private String[] wordsLower;

    /**
     * Part 4, loaded by decodeChars on first use and kept afterwards.
     */
    private byte[] packedData;

    /**
     * Receives shouldRetry calls while a download runs; cleared in onResult.
     */
    private SmsListener listener;

    private static String readImeVersion() {
        return CMidlet.instance.getAppProperty("AppImeVersion");
    }

    private String version;

    private ServerRequest loader;

    public static synchronized T9Input getInstance() {
        if (instance == null) {
            instance = new T9Input();
        }
        return instance;
    }

    public static int lookupWords(String q, boolean caseInsensitive, String[]
        out,
                                  int[] flags) {
        return getInstance().findWords(q,
                                       caseInsensitive,
                                       out, flags);
    }

    private int findWords(String q, boolean caseInsensitive, String[] out, int[]
        flags) {
        // With no dictionary loaded, nothing matches.
        if (data == null) {
            return 0;
        }
        int len = q.length();
        if (len == 0) {
            return 0;
        }
        // When caseInsensitive is true the query is compared with the key-digit sequences,
        // otherwise with the lower-case words; either way the output holds lower-case prefixes.
        String[] source = caseInsensitive ? words : wordsLower;
        int count = 0;
        for (int i = 0; i < entryCount; i++) {
            // Stops once out is full; flags must be at least as long as out.
            if (count >= out.length) {
                break;
            }
            if (!source[i].startsWith(q)) {
                continue;
            }
            // A new output entry is added only when the previous one does not already equal this
            // word's prefix, so matches collapse only when they are adjacent in entry order. For
            // example, query "ca" with entries cab and car gives the single output "ca".
            if (count == 0 || !out[count - 1].regionMatches(false, 0,
                wordsLower[i], 0, len)) {
                // First match for this prefix
                flags[count] = 0;
                out[count++] = wordsLower[i].substring(0, len);
            }
            // Bit 1 marks that some collapsed match is longer than the prefix; cab and car set it
            // for "ca", while a lone entry "ca" leaves it 0.
            if (wordsLower[i].length() > len) {
                // Has longer words with same prefix
                flags[count - 1] |= 1;
            }
        }
        return count;
    }

    public static int readChars(String q, boolean exact, int off, int len,
                                char[] out) {
        return getInstance().decodeChars(q,
                                         exact, true,
                                         off, len, out);
    }

    public static int readCharsPrefix(String q, boolean exact, int off, int len,
                                      char[] out) {
        return getInstance().decodeChars(q,
                                         exact, false,
                                         off, len, out);
    }

    private int decodeChars(String q, boolean exact, boolean reset, int off,
                            int len, char[] out) {
        int i = 0;
        int run;
        int limit;
        int firstBits;
        int restBits;
        int last;
        int j;
        // Part 4 is read once on first use; if it cannot be read, nothing is decoded.
        if (this.packedData == null && (this.packedData = readPacked(1)) ==
            null) {
            return 0;
        }
        // readChars starts again from the first entry with a fresh word; readCharsPrefix keeps
        // cursor and the saved state so it continues where the previous call stopped.
        if (reset) {
            cursor = 0;
        }
        // Restores the decoder state saved at the end of the previous call.
        run = runCount;
        limit =
            repeatLimit;
        firstBits = lengthBits;
        restBits =
            symbolBits;
        last =
            code;
        j = off;
        // The write window is clamped to the end of the array, so an off + len past out.length
        // only shortens the output.
        int end = off + len > out.length ? out.length : off + len;
        int total;
        for (total = cursor; total < entryCount && j < end; total++) {
            if (!wordsLower[total].startsWith(q)) {
                continue;
            }
            if (exact && !wordsLower[total].equals(q)) {
                continue;
            }
            // On entering a word, the reader is pointed at its bit range and reads its header: a
            // 3-bit count of codes that use the first width, that 4-bit width only when the count
            // is non-zero, and a 4-bit width for the remaining codes.
            if (reset) {
                bitReader.setBuffer(packedData, wordOffsets[total],
                                    wordLengths[total]);
                limit = bitReader.readBits(3);
                if (limit > 0) {
                    firstBits = bitReader.readBits(4);
                }
                restBits = bitReader.readBits(4);
                last = baseCode;
                run = 0;
                reset = false;
            }
            // Only positions written before this word's first character are checked for
            // duplicates.
            int originalJ = j;
            for (i = run; j < end; i++) {
                int numBits;
                int lastCode;
                int dup;
                int code;
                // After limit codes the running value restarts from baseCode, so the rest of the
                // word is coded relative to it again.
                if (i == limit) {
                    last = baseCode;
                }
                numBits = i < limit ? firstBits : restBits;
                // A zero code ends the word; setting reset makes the next matching entry start
                // fresh.
                if ((code = bitReader.readBits(numBits)) == 0) {
                    reset = true;
                    break;
                }
                lastCode = last;
                // Each code is a delta on the previous value; for example, baseCode 100 with codes
                // 3 then 2 yields 103 and then 105.
                last = lastCode + code;
                for (dup = 0; dup < originalJ; dup++) {
                    if (out[dup] == last) {
                        break;
                    }
                }
                // A character is kept only if it is not already among the earlier output and
                // FontRenderer reports a glyph for it.
                if (dup >= originalJ && FontRenderer.glyphIndex((char) last)) {
                    out[j++] = (char) last;
                }
            }
            // When the output fills in mid-word, the loop stops without advancing total, so the
            // next readCharsPrefix resumes inside this word.
            if (!reset) break;
        }

        // Saves the cursor and decoder state for readCharsPrefix; the assignment to code below
        // sets the field, because the loop-local code is out of scope here.
        cursor = total;
        runCount = i;
        repeatLimit = limit;
        lengthBits = firstBits;
        symbolBits = restBits;
        code = last;
        // Returns the number of characters this call wrote.
        return j - off;
    }

    public static boolean isLoaded() {
        return getInstance().loadData();
    }

    private void clearData() {
        data = null;
    }

    private boolean loadData() {
        // Re-reads the header from storage on every call; a header that fails validation is
        // dropped and false is returned.
        data = RecordStorage.readRecord(8, 1);
        if (!loadAndParse()) {
            clearData();
        }
        return (data != null);
    }

    private byte[] readPacked(int part) {
        if (data == null) {
            return null;
        } else {
            return RecordStorage.readRecord(8, 3 + part);
        }
    }

    /**
     * Returns true if T9 dictionary data is missing and the config flag is set.
     * @return dictionary missing flag
     */
    public final boolean isDictionaryMissing() {
        return data == null && AppConfig.hasMediaApi;
    }

    private boolean parseIndex() {
        char[] wordBuffer = new char[16];
        char[] tapBuffer = new char[16];

        byte[] codes = null;
        if ((codes = readPacked(0)) == null) {
            return false;
        }

        wordsLower = new String[entryCount];
        words = new String[entryCount];
        wordOffsets = new int[entryCount];
        wordLengths = new int[entryCount];

        int i;
        int end;
        BitReader bitReader = new BitReader(codes, 0,
                                            codes.length
        );
        for (end = 0, i = 0; i < entryCount; i++) {
            // Each entry holds a 3-bit character count, the 11-bit length of its code sequence in
            // part 4, then one 5-bit code per character, padded to a byte boundary.
            int numChars = bitReader.readBits(3);
            int numBits = bitReader.readBits(11);
            for (int j2 = 0; j2 < numChars; j2++) {
                int chCode = bitReader.readBits(5);
                // Codes 0 to 25 map to 'A' to 'Z' and 26 maps to 'Ü'; any other value makes the
                // whole parse fail.
                if (chCode < 26) {
                    wordBuffer[j2] =
                        (char) ('A' +
                                chCode);
                } else {
                    if (chCode != 26) {
                        return false;
                    }
                    wordBuffer[j2] = '\u00dc';
                }
                int k;
                // Finds the key string that contains this letter; 'Ü' appears only in the string
                // for key 8.
                for (k = 0; k < multiTapKeys.length; k++) {
                    if (multiTapKeys[k].indexOf(wordBuffer[j2]) >= 0) {
                        break;
                    }
                }
                if (k >= multiTapKeys.length) {
                    return false;
                }
                tapBuffer[j2] = multiTapKeys[k].charAt(0);
            }
            wordsLower[i] = (new String(wordBuffer, 0,
                                         numChars)).toLowerCase();
            words[i] = new String(tapBuffer, 0, numChars);
            // Code sequences lie back to back in part 4, so each offset is the running sum of
            // earlier lengths; lengths 40 and 25 give offsets 0 and 40.
            wordOffsets[i] = end;
            wordLengths[i] = numBits;
            end += numBits;
            bitReader.alignByte();
        }

        return true;
    }

    public final void start(SmsListener l) {
        listener = l;
        synchronized (this) {
            String s = ("/n4adata/ime_" + readImeVersion() + "/ime.dat");
            // The request starts while this thread holds the object's monitor; wait releases it so
            // onResult can run notifyAll and wake this thread, and any interruption is swallowed.
            loader = new ServerRequest(s, null,
                                       false, this);
            loader.setLongWait();
            loader.start2();
            try {
                wait();
            } catch (Throwable t) {
            }
        }
    }

    private boolean saveData() {
        return RecordStorage.writeRecordBytes(8, 1, data);
    }

    /**
     * Writes the first len bytes of buf to part 3 + part; the shared buffer may be longer than the
     * chunk.
     */
    private static boolean saveChunk(int part, byte[] buf, int len) {
        if (buf == null) {
            return false;
        }
        if (!RecordStorage.writeBytesAt(8, 3 + part, buf, 0, len)) {
            return false;
        } else { return true; }
    }

    private boolean loadAndParse() {
        if (data == null) {
            return false;
        }
        if (!validateHeader(data)) {
            return false;
        }
        return parseIndex();
    }

    private boolean validateHeader(byte[] bin) {
        if (bin == null) {
            return false;
        }
        int len = bin.length;
        // The header must be at least 20 bytes, start with the four fixed bytes, have 1 in bytes 4
        // and 5, and carry in bytes 6 to 13 the same version as the AppImeVersion property, so a
        // version change forces a new download.
        if (len < 20) {
            return false;
        }
        if (bin[0] != 'G' || bin[1] != 'I' || bin[2] != 'M' || bin[3] != 'E') {
            return false;
        }
        if (bin[4] != 1) {
            return false;
        }
        if (bin[5] != 1) {
            return false;
        }
        version = TextCodec.decodeLatin1(bin, 6, 8);
        if (!version.equals(readImeVersion())) {
            return false;
        }
        // Three unsigned shorts at bytes 14, 16 and 18 give the base code, entry count and payload
        // size.
        baseCode = ServerRequest.readUnsignedShort(bin, 14);
        entryCount = ServerRequest.readUnsignedShort(bin, 16);
        payloadSize = ServerRequest.readUnsignedShort(bin, 18);
        return true;
    }

    public final void onResult(ServerRequest origin, int code) {
        if (origin != loader) {
            return;
        }
        // A failed request or a rejected header leaves no dictionary; the waiting start call is
        // released either way.
        if (code != 0 || data == null) {
            clearData();
        }
        loader = null;
        listener = null;
        synchronized (this) {
            notifyAll();
        }
    }

    public final boolean shouldContinue(ServerRequest origin) {
        byte[] header;
        boolean success;
        if (origin != loader) {
            return false;
        }
        // The 20-byte header is read first, then validated and written to part 1 before any
        // payload is read.
        if ((header = origin.readBytes(20)) == null) {
            return false;
        }
        if (!validateHeader(header)) {
            return false;
        }
        data = header;
        if (!saveData()) {
            return false;
        }
        // The first chunk runs from the end of the header to payloadSize and the second fills the
        // rest of the content; payloadSize 1000 with contentLength 5000 gives 980 and 4000.
        int[] sizes = new int[] {
            payloadSize - 20, origin.contentLength -
            payloadSize
        };
        // Inconsistent sizes remove the stored header, so a later loadData finds no dictionary.
        if (sizes[0] < 0 || sizes[1] < 0) {
            RecordStorage.clearRecord(8, 1);
            clearData();
            return false;
        }
        // One buffer, sized for the larger chunk, is reused for both reads; gc runs first to free
        // room for it.
        int largestIndex = (sizes[0] > sizes[1]) ? 0 : 1;

        int largestSize = sizes[largestIndex];
        System.gc();
        byte[] regions = new byte[largestSize];
        success = true;
        for (int j = 0; j < sizes.length; j++) {
            // touch is called after each chunk arrives; a short read or a failed write ends the
            // loop.
            if (origin.readFully(regions, 0, sizes[j])) {
                origin.touch();
                if (saveChunk(j, regions, sizes[j])) {
                    continue;
                }
            }
            success = false;
            break;
        }
        if (success) {
            // The stored data is parsed back as a final check; a failure removes part 1.
            success = loadAndParse();
        }
        if (!success) {
            RecordStorage.clearRecord(8, 1);
            clearData();
            return false;
        } else { return true; }
    }

    public final boolean shouldRetry(ServerRequest origin, int attempts, int
        event) {
        // Retry decisions are passed to the listener given to start.
        return listener.shouldRetry(origin,
                                    attempts,
                                    event);
    }

}
