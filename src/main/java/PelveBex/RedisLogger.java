package PelveBex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes log lines to the Logfile when their level is within Verbosity. A file that grows past
 * MaxLogFileSize (bytes, or with a KB, MB or GB suffix) is moved aside to name.1 first.
 */
public class RedisLogger {
    private final String logFile;
    private final int verbosity;
    private final long maxSize;

    public RedisLogger(String logFile, int verbosity, String maxLogFileSize) {
        this.logFile = logFile;
        this.verbosity = verbosity;
        this.maxSize = parseSize(maxLogFileSize);
    }

    static long parseSize(String value) {
        if (Utils.isNullOrEmpty(value))
            return 100L << 20;
        String v = value.trim().toUpperCase();
        int shift = v.endsWith("KB") ? 10 : v.endsWith("MB") ? 20 : v.endsWith("GB") ? 30 : 0;
        if (shift > 0)
            v = v.substring(0, v.length() - 2).trim();
        try {
            return Long.parseLong(v) << shift;
        } catch (NumberFormatException ex) {
            return 100L << 20;
        }
    }

    public void log(int level, LogCategories category, String message) {
        if (level > verbosity)
            return;
        core.Extensions.log(level, category.toString(), message);
        if (Utils.isNullOrEmpty(logFile))
            return;
        String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()) + "\t" + category + "\t" + message + System.lineSeparator();
        synchronized (RedisLogger.class) {
            File file = new File(logFile);
            if (file.length() + line.length() > maxSize && file.length() > 0) {
                File old = new File(logFile + ".1");
                old.delete();
                file.renameTo(old);
            }
            try (FileWriter out = new FileWriter(file, true)) {
                out.write(line);
            } catch (IOException ex) {
            }
        }
    }
}
