package ai.belmetor.library.logging.disklogs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File operations of the disk logs. The logs directory holds one "filtered" directory per day
 * (named yyyy-MM-dd); a new day rotates to a new one.
 */
final class DiskLogsFileUtils {
    /** Over this total size the logs directory is deleted before logging goes on. */
    private static final long MAX_LOGS_DIRECTORY_SIZE_BYTES = 5L * 1024 * 1024;

    private DiskLogsFileUtils() {
    }

    static boolean isDeletable(File directory) {
        return directory != null && directory.exists() && sizeOf(directory) > MAX_LOGS_DIRECTORY_SIZE_BYTES;
    }

    static void delete(File file) {
        if (file == null) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Today's directory under {@code logDirectory}, created if missing; null when it cannot be created. */
    static File prepareFilteredDirectory(File logDirectory) {
        if (logDirectory == null) return null;
        File directory = new File(logDirectory, today());
        directory.mkdirs();
        return directory.isDirectory() ? directory : null;
    }

    static boolean exists(File file) {
        return file != null && file.exists();
    }

    /** A directory of an earlier day is rotated. */
    static boolean shouldRotate(File filteredDirectory) {
        return !today().equals(filteredDirectory.getName());
    }

    static File recreateFilteredDirectory(File logDirectory) {
        return prepareFilteredDirectory(logDirectory);
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.length();
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }
}
