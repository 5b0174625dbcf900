package com.rsa.jsse.engine.util;

import com.rsa.sslj.handshake.EngineRuntimeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class is used to do debugging to System.out and / or a log file. The
 * debug is controlled by the property javax.net.debug and defaults to using
 * System.out.
 */

public abstract class Debug {

    // PrintStream that all debug output is sent to
    private static PrintStream logStream;

    // Is this a multithreaded debug setting?
    private static boolean multiThreaded = false;

    // Do we write a separate log file per thread?
    private static boolean split = false;

    /**
     * Base name for log output. In split mode each thread writes to fileName + threadName +
     * ".txt"; otherwise it names the single log file, which is opened for appending.
     */
    private static String fileName = null;

    // Debug options
    private static boolean keyGen = false;
    private static boolean session = false;
    private static boolean plainText = false;
    private static boolean packet = false;
    private static boolean defaultCtx = false;
    private static boolean sslCtx = false;
    private static boolean sessionCache = false;
    private static boolean keyManager = false;
    private static boolean trustManager = false;
    private static boolean pluggability = false;
    private static boolean data = false;
    private static boolean ssl = false;
    private static boolean verbose = false;
    public static boolean ciphers = false;

    /**
     * Per-thread streams keyed by thread name, filled only in split mode. Threads that share a
     * name also share a file.
     */
    private static Map<String, PrintStream> printStreams = new HashMap<String, PrintStream>();

    /**
     * Lines carry timestamp|thread|message, or timestamp|message when the thread name is omitted.
     */
    private static final MessageFormat threadLogFormat = new MessageFormat("{0}|{1}|{2}", Locale.ENGLISH);
    private static final MessageFormat simpleLogFormat = new MessageFormat("{0}|{1}", Locale.ENGLISH);
    /**
     * The literal '|' makes the timestamp itself two fields: the date as yyyyMMdd, then the time
     * with milliseconds. SimpleDateFormat is only used from formatLine, which runs under the class
     * lock held by println.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'|'HHmmss.SSS");

    static {
        // Options are read once when the class loads. Calling debugInitialize again re-reads the
        // system properties.
        debugInitialize();
    }

    /**
     * Only static members; no instances are made.
     */
    private Debug() {
    }

    /**
     * @return the multiThreaded
     */
    public synchronized static boolean isMultiThreaded() {
        return multiThreaded;
    }

    /**
     * @return the split
     */
    public synchronized static boolean isSplit() {
        return split;
    }

    /**
     * @return the fileName
     */
    public synchronized static String getFileName() {
        return fileName;
    }

    /**
     * @return the keyGen
     */
    public synchronized static boolean isKeyGen() {
        return keyGen;
    }

    /**
     * @return the session
     */
    public synchronized static boolean isSession() {
        return session;
    }

    /**
     * @return the plainText
     */
    public synchronized static boolean isPlainText() {
        return plainText;
    }

    /**
     * @return the packet
     */
    public synchronized static boolean isPacket() {
        return packet;
    }

    /**
     * @return the defaultCtx
     */
    public synchronized static boolean isDefaultCtx() {
        return defaultCtx;
    }

    /**
     * @return the sslCtx
     */
    public synchronized static boolean isSslCtx() {
        return sslCtx;
    }

    /**
     * @return the sessionCache
     */
    public synchronized static boolean isSessionCache() {
        return sessionCache;
    }

    /**
     * @return the keyManager
     */
    public synchronized static boolean isKeyManager() {
        return keyManager;
    }

    /**
     * @return the trustManager
     */
    public synchronized static boolean isTrustManager() {
        return trustManager;
    }

    /**
     * @return the pluggability
     */
    public synchronized static boolean isPluggability() {
        return pluggability;
    }

    /**
     * @return the data
     */
    public synchronized static boolean isData() {
        return data;
    }

    /**
     * @return the ssl
     */
    public synchronized static boolean isSsl() {
        return ssl;
    }

    /**
     * @return the ciphers
     */
    public static boolean isCiphers() {
        return ciphers;
    }

    /**
     * @return the verbose
     */
    public synchronized static boolean isVerbose() {
        return verbose;
    }

    /**
     * @return the printStreams
     */
    public synchronized static Map<String, PrintStream> getPrintStreams() {
        return printStreams;
    }


    /**
     * Leaves multiThreaded, split and fileName alone; those come from their own properties.
     */
    private static void enableAll() {
        keyGen = true;
        verbose = true;
        session = true;
        data = true;
        plainText = true;
        packet = true;
        defaultCtx = true;
        sslCtx = true;
        sessionCache = true;
        keyManager = true;
        trustManager = true;
        pluggability = true;
        ssl = true;
        ciphers = true;
    }

    private static void reset() {
        keyGen = false;
        verbose = false;
        session = false;
        data = false;
        plainText = false;
        packet = false;
        defaultCtx = false;
        sslCtx = false;
        sessionCache = false;
        keyManager = false;
        trustManager = false;
        pluggability = false;
        ssl = false;
        ciphers = false;
        multiThreaded = false;
        split = false;
        fileName = null;
    }

    /**
     * This method initializes the debug class by reading in the
     * javax.net.debug property and setup our debugging options.
     */
    public synchronized static void debugInitialize() {
        // Flags are cleared before parsing so options from an earlier call don't carry over.
        // Per-thread files from the earlier call are closed and forgotten.
        reset();
        loadDebugProperty();
        for (PrintStream p : getPrintStreams().values()) {
            p.close();
        }
        printStreams.clear();

        if (System.getProperty("com.rsa.jsse.multithreaded", "").equalsIgnoreCase("true")) {
            multiThreaded = true;
        }

        if (System.getProperty("com.rsa.jsse.split", "").equalsIgnoreCase("true")) {
            split = true;
        }

        // Split logging needs multithreaded mode; without it, split is ignored.
        if (!multiThreaded) {
            split = false;
        }

        fileName = System.getProperty("com.rsa.jsse.logFile");

        // closeStream never closes System.out or System.err, so re-initializing from the console
        // does not close them.
        closeStream(logStream);
        logStream = System.out;

        if (!split) {
            if (fileName != null) {
                try {
                    logStream = new PrintStream(new FileOutputStream(fileName, true));
                } catch (java.io.FileNotFoundException e) {
                    // If this throws while the class loads, the static initializer fails. That
                    // surfaces as ExceptionInInitializerError.
                    throw new EngineRuntimeException("Could not open log file " + fileName + " . Reason: " + e.getMessage());
                }
            }
        } else {
            // Split mode cannot fall back to System.out here; it needs a file name to build
            // per-thread files.
            if (fileName == null) {
                throw new EngineRuntimeException("No file name present for multithreaded logging.");
            }
        }
    }

    private static void loadDebugProperty() {
        String p = System.getProperty("javax.net.debug");
        if (p != null) {
            // Lower-cased so option names match in any case.
            p = p.toLowerCase();

            // Check to see if "all" or "ssl" is present
            if (p.equals("all") || p.equals("ssl")) {
                enableAll();
            } else {
                // check to see if "ssl" is in the string, this is required
                // to print anything out
                int sslIdx;
                // Options count only if they appear at or after the first "ssl", and they match as
                // substrings. For example, "sessioncache" also satisfies the "session" check, and
                // "ssl:record" sets packet.
                if ((sslIdx = p.indexOf("ssl")) != -1) {
                    // parse out the options
                    if (p.indexOf("keygen", sslIdx) != -1) {
                        keyGen = true;
                    }
                    if (p.indexOf("session", sslIdx) != -1) {
                        session = true;
                    }
                    if (p.indexOf("verbose", sslIdx) != -1 || p.indexOf("handshake", sslIdx) != -1) {
                        verbose = true;
                    }
                    if (p.indexOf("data", sslIdx) != -1) {
                        data = true;
                    }
                    // plaintext implies packet output.
                    if (p.indexOf("plaintext", sslIdx) != -1) {
                        plainText = true;
                        packet = true;
                    }
                    if (p.indexOf("packet", sslIdx) != -1 || p.indexOf("record", sslIdx) != -1) {
                        packet = true;
                    }
                    // defaultctx implies sslctx, keymanager and trustmanager.
                    if (p.indexOf("defaultctx", sslIdx) != -1) {
                        defaultCtx = true;
                        sslCtx = true;
                        keyManager = true;
                        trustManager = true;
                    }
                    if (p.indexOf("sslctx", sslIdx) != -1) {
                        sslCtx = true;
                        keyManager = true;
                        trustManager = true;
                    }
                    // sessioncache implies session.
                    if (p.indexOf("sessioncache", sslIdx) != -1) {
                        sessionCache = true;
                        session = true;
                    }
                    if (p.indexOf("keymanager", sslIdx) != -1) {
                        keyManager = true;
                    }
                    if (p.indexOf("trustmanager", sslIdx) != -1) {
                        trustManager = true;
                    }
                    if (p.indexOf("pluggability", sslIdx) != -1) {
                        pluggability = true;
                    }
                    if (p.indexOf("ciphers", sslIdx) != -1) {
                        ciphers = true;
                    }
                }
            }
        }
    }

    /**
     * Prints a message to the debug output with the timestamp and, unless the
     * output goes to a per-thread log file, the name of the current thread
     * prepended.
     *
     * @param message the message in question
     */
    public synchronized static void println(String message) {
        PrintStream stream = logStream;
        boolean shouldAppendThread = true;
        // In split mode the file already identifies the thread, so the thread name is left out of
        // each line.
        if (split && fileName != null) {
            stream = streamForThread(Thread.currentThread().getName());
            shouldAppendThread = false;
        }

        stream.println(formatLine(shouldAppendThread, message));
    }

    /**
     * A null array prints nothing.
     */
    public synchronized static void println(String[] messages) {
        if (messages != null) {
            for (int i = 0; i < messages.length; i++) {
                println(messages[i]);
            }
        }
    }

    /**
     * Items are numbered from 1. A null or empty array prints "[ Empty ]"; a null element throws
     * NullPointerException from toString.
     */
    public synchronized static void println(Object[] messages) {
        int i;
        if (messages != null && messages.length > 0) {
            for (i = 0; i < messages.length; i++) {
                println(i + 1 + ". " + messages[i].toString());
            }
        } else {
            println("[ Empty ]");
        }
    }

    /**
     * Called only from println, which holds the class lock. A new per-thread file is truncated,
     * not appended. If opening fails, the shared stream is used and nothing is cached, so the open
     * is retried on the next line.
     */
    private static PrintStream streamForThread(String threadName) {
        PrintStream result = getPrintStreams().get(threadName);

        if (result == null) {
            try {
                File f = new File(fileName + threadName + ".txt");
                result = new PrintStream(new FileOutputStream(f));
                System.out.println("Log File created: " + f.getAbsolutePath());

                getPrintStreams().put(threadName, result);
            } catch (java.io.FileNotFoundException e) {
                System.err.println("Could not open log file dedicated to thread " + Thread.currentThread().getName() + ". Reason: " + e.getMessage());
                // default to something
                result = logStream;
            }
        }

        return result;
    }

    /**
     * Prints the contents of a byte array
     *
     * @param str A label to the contents ie, "Input Buffer"
     * @param buf The byte array
     * @param hexDump A flag to specify if a hex dump of the array should be
     * output instead of a list of byte values. This is useful for debugging
     * data on the wire.
     */
    public static void println(String str, byte[] buf, boolean hexDump) {
        // make sure we do not have a zero length array
        String contents;

        // Null and zero-length arrays both print "Empty".
        if (buf == null || buf.length == 0) {
            contents = "Empty";
        } else {
            if (hexDump) {
                contents = HexDump.hexDump(buf, 0, buf.length);
            } else {
                contents = HexDump.toByteList(buf);
            }
        }

        println(str + ": [ " + contents + " ]");
    }

    /**
     * Prints the raw contents of a key
     *
     * @param str A label to the contents ie, "Input Buffer"
     * @param key The secret key
     */
    public static void println(String str, javax.crypto.SecretKey key) {
        if (key != null) {
            // The encoded key bytes are wiped after printing; the hex text has already gone to the
            // log.
            byte[] raw = key.getEncoded();
            println(str + ByteUtil.toHex(raw));
            SensitiveDataCleaner.clear(raw);
        } else {
            println(str);
        }
    }

    /**
     * Prints the raw contents of a key
     *
     * @param str A label to the contents ie, "Input Buffer"
     * @param key The secret key
     * @param hexDump A flag to specify if a hex dump of the key should be
     * output instead of a list of byte values.
     */
    public static void println(String str, javax.crypto.SecretKey key, boolean hexDump) {
        // A null key prints "Empty", and the wipe is then given null.
        byte[] raw = key != null ? key.getEncoded() : null;
        println(str, raw, hexDump);
        SensitiveDataCleaner.clear(raw);
    }

    /**
     * Close the debug PrintStream.
     */
    public static synchronized void close() {
        // Removes only the calling thread's stream; other threads' files stay open in the map.
        String threadName = Thread.currentThread().getName();
        PrintStream ps = getPrintStreams().remove(threadName);
        if (ps != null) {
            ps.close();
        }
        // Also closes the shared stream, unless it is System.out or System.err.
        closeStream(logStream);
    }

    private static void closeStream(PrintStream stream) {
        if (stream != null
                && stream != System.err
                && stream != System.out) {
            stream.close();
        }
    }

    private static String formatLine(boolean shouldAppendThread, String message) {
        String timestamp = dateFormat.format(new Date(System.currentTimeMillis()));
        Object[] messageArgs;
        MessageFormat format;
        if (shouldAppendThread) {
            messageArgs = new Object[]{timestamp, Thread.currentThread().getName(), message};
            format = threadLogFormat;
        } else {
            messageArgs = new Object[]{timestamp, message};
            format = simpleLogFormat;
        }

        return format.format(messageArgs);
    }
}
