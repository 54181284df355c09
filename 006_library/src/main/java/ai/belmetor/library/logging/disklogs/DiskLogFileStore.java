/*
 * Reads back what LogWriterThread appended. The day directories under the SDK's "logs/" directory
 * are sorted by name, and because the names are yyyy-MM-dd, name order is date order. Each day's
 * logs.txt is copied line by line into the caller's StringBuilder, and clear deletes the whole
 * logs directory through DiskLogsFileUtils. A missing context or directory yields no lines rather
 * than an error.
 */
package ai.belmetor.library.logging.disklogs;

import ai.belmetor.library.Belmetor;
import ai.belmetor.library.internal.storage.DiskUtils;
import ai.belmetor.library.util.BelmetorSDKLogger;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The disk logs as {@link LogWriterThread} writes them, under the SDK's "logs/" directory. */
public final class DiskLogFileStore implements DiskLogStore {
    private static final String TAG = "BELMETOR-Core";

    /** Appends every stored line, oldest day first; descriptor lines only when {@code includeDeviceDetails}. */
    @Override
    public void appendLogs(boolean includeDeviceDetails, StringBuilder out) {
        File[] days = listFiles(logDirectory());
        Arrays.sort(days);
        for (File day : days) {
            File logsFile = new File(day, LogWriterThread.LOGS_FILE_NAME);
            if (!logsFile.isFile()) continue;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(logsFile), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Descriptor lines come from writeDescriptor, whose object holds the single
                    // descriptor key, so the line begins {"descriptor".
                    if (!includeDeviceDetails && line.startsWith("{\"" + LogWriterThread.KEY_DESCRIPTOR + "\"")) continue;
                    out.append(line).append('\n');
                }
            } catch (IOException e) {
                BelmetorSDKLogger.e(TAG, "Couldn't read the disk logs", e);
            }
        }
    }

    @Override
    public void clear() {
        DiskLogsFileUtils.delete(logDirectory());
    }

    private static File logDirectory() {
        Context context = Belmetor.getApplicationContext();
        // create is false, so reading or clearing never makes the directory.
        return context == null ? null : DiskUtils.getInstabugLogDirectory("logs/", context, false);
    }

    private static File[] listFiles(File directory) {
        File[] files = directory == null ? null : directory.listFiles();
        return files == null ? new File[0] : files;
    }
}
