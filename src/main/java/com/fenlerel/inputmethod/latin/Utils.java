/*
 * Static helpers for input logging and suggestion debugging. LogHelper stores each input character
 * in the InputLogBuffer ring of the last 20 entries and forwards events to DebugLog.
 * UsabilityStudyLog appends timestamped lines to a log file from a single background thread. The
 * remaining methods return a suggestion's debug text or format the caller's stack.
 */
package com.fenlerel.inputmethod.latin;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.fenlerel.inputmethod.latin.SuggestedWords.SuggestedWord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Utils {
    private Utils() {
    }

    /**
     * Fixed ring of 20 (char, code, extra) triples; writeIndex is the next slot to write and
     * mLength counts filled slots, up to 20. Appends are ignored while enabled is false, its
     * initial value.
     */
    static class InputLogBuffer {
        private boolean enabled;
        private char[] charBuffer;
        private int[] codeBuffer;
        private int[] extraBuffer;
        private static InputLogBuffer INSTANCE = new InputLogBuffer();
        private int writeIndex;
        int mLength;

        private InputLogBuffer() {
            this.enabled = false;
            this.writeIndex = 0;
            this.mLength = 0;
            this.charBuffer = new char[20];
            this.codeBuffer = new int[20];
            this.extraBuffer = new int[20];
        }

        /**
         * Maps any int into 0 to 19; Java's % keeps the sign, so -1 % 20 is -1, which becomes 19.
         */
        private static int wrapIndex(int i) {
            i %= 20;
            if(i < 0) {
                i += 20;
            }

            return i;
        }

        public static InputLogBuffer getInstance() {
            return INSTANCE;
        }

        public void append(char c, int code, int extra) {
            if(this.enabled) {
                this.charBuffer[this.writeIndex] = c;
                this.codeBuffer[this.writeIndex] = code;
                this.extraBuffer[this.writeIndex] = extra;
                // Example: after slot 19 is written, writeIndex wraps to 0 and the oldest entry is
                // overwritten next.
                this.writeIndex = wrapIndex(this.writeIndex + 1);
                if(this.mLength < 20) {
                    ++this.mLength;
                }
            }

        }
    }

    public static final class LogHelper {

        /**
         * Logs only in batch mode or when a word is present, using the first code point of
         * codePointsString or -1 when it is empty. Non-batch commits log word and suggestion;
         * batch commits log only a non-empty suggestion, with the input pointers.
         */
        public static void logInput(String word, String suggestion, String codePointsString, TypedInputState state) {
            boolean composing = state.isBatchMode();
            if(composing || !TextUtils.isEmpty(word)) {
                int codePoint = -1;
                if(!TextUtils.isEmpty(codePointsString)) {
                    codePoint = codePointsString.codePointAt(0);
                }

                if(!composing) {
                    DebugLog.logCommit(word, suggestion, codePoint);
                } else if(!TextUtils.isEmpty(suggestion)) {
                    DebugLog.logBatchCommit("", suggestion, codePoint, state.getInputPointers());
                }
            }

        }

        public static void logChar(char c, int code, int extra) {
            InputLogBuffer.getInstance().append(c, code, extra);
            DebugLog.logCharInput();
        }

        public static void logString(String text, int code, int extra) {
            int index = 0;

            // Steps by code point, so a surrogate pair yields one entry.
            while(index < text.length()) {
                int c = Character.codePointAt(text, index);
                InputLogBuffer.getInstance().append((char)c, code, extra);
                index = Character.offsetByCodePoints(text, index, 1);
            }

            // The flag is true only when code is -1.
            DebugLog.logStringInput(code == -1);
        }

        public static void flush() {
            DebugLog.flushLog();
        }

        public static void logCodePoint(int codepoint, int code, int extra) {
            // Wraps the code point in a one-code-point string so it goes through logString.
            logString(new String(new int[] {codepoint}, 0, 1), code, extra);
        }
    }

    /**
     * Singleton created through InstanceHolder on the first getInstance call.
     */
    public static final class UsabilityStudyLog {
        private static final String TAG = UsabilityStudyLog.class.getSimpleName();
        private final Date currentDate;
        private final SimpleDateFormat dateFormat;
        private File logFile;
        private File logDirectory;
        private PrintWriter logWriter;
        private final Handler handler;

        private UsabilityStudyLog() {
            this.currentDate = new Date();
            this.dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss.SSSZ");
            // All writes run on this thread, so currentDate and dateFormat are never shared across
            // threads.
            HandlerThread thread = new HandlerThread("UsabilityStudyLogUtils logging task",
                    Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            this.handler = new Handler(thread.getLooper());
        }

        /**
         * The stream is opened without append, so an existing file is truncated; the PrintWriter
         * has auto-flush enabled.
         */
        private PrintWriter openLogFile(File logDirectory, String fileName, boolean append) throws FileNotFoundException {
            this.logFile = new File(logDirectory, fileName);
            if(this.logFile.exists() && append) {
                this.logFile.delete();
            }

            return new PrintWriter(new FileOutputStream(this.logFile), true);
        }

        public static UsabilityStudyLog getInstance() {
            return InstanceHolder.INSTANCE;
        }

        /**
         * Reopens the file when it is missing, for example after deletion. Without an existing
         * logDirectory, nothing is opened and write drops its line.
         */
        private void ensureLogFile() {
            if(this.logFile == null || !this.logFile.exists()) {
                if(this.logDirectory != null && this.logDirectory.exists()) {
                    try {
                        this.logWriter = this.openLogFile(this.logDirectory, "log.txt", false);
                    } catch (IOException e) {
                        Log.e(TAG, "Can't create log file.");
                    }
                }

            }
        }

        /**
         * Queues the write on the logging thread so the caller does no file work. Each line is the
         * formatted date, epoch millis and text separated by tabs; it is dropped when no writer
         * could be opened.
         */
        public void write(final String text) {
            this.handler.post(new Runnable() {
                public void run() {
                    UsabilityStudyLog.this.ensureLogFile();
                    long now = System.currentTimeMillis();
                    UsabilityStudyLog.this.currentDate.setTime(now);
                    String timestampString = String.format("%s\t%d\t%s\n", UsabilityStudyLog.this.dateFormat.format(UsabilityStudyLog.this.currentDate), now, text);
                    if(DebugLog.DEBUG) {
                        Log.d(TAG, "Write: " + text);
                    }

                    if(UsabilityStudyLog.this.logWriter != null) {
                        UsabilityStudyLog.this.logWriter.print(timestampString);
                    }
                }
            });
        }

        private static class InstanceHolder {
            /**
             * Class initialization runs once, on first access, so the instance and its logging
             * thread are created once.
             */
            public static final UsabilityStudyLog INSTANCE = new UsabilityStudyLog();
        }
    }

    /**
     * Returns the non-empty debug string of the suggestion at index, and only in debug builds;
     * otherwise null.
     */
    public static String getSuggestionText(final SuggestionResults suggestionResults, final int index) {
        String suggestionText = null;

        if(DebugLog.DEBUG) {
            SuggestedWord word = suggestionResults.getWord(index);
            if(word != null) {
                String debugString = word.getDebugString();
                if(!TextUtils.isEmpty(debugString)) {
                    suggestionText = debugString;
                }
            }
        }

        return suggestionText;
    }

    /**
     * Captures the stack through a thrown exception and skips element 0, this method, listing up
     * to maxDepth caller frames one per line.
     */
    public static String formatStackTrace(int maxDepth) {
        StringBuilder sb = new StringBuilder();

        try {
            throw new RuntimeException();
        } catch (RuntimeException e) {
            StackTraceElement[] stack = e.getStackTrace();

            for(int i = 1; i < stack.length && i < maxDepth + 1; ++i) {
                sb.append(stack[i].toString()).append("\n");
            }

            return sb.toString();
        }
    }

    public static String getStackTrace() {
        // MAX_VALUE - 1 keeps maxDepth + 1 from overflowing, so every frame is listed.
        return formatStackTrace(Integer.MAX_VALUE - 1);
    }
}
