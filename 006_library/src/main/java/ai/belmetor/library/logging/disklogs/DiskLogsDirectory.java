/*
 * Resolves the on-disk logs directory and a filtered log directory derived from it, creating both
 * lazily and holding the context only weakly. Creation is skipped under low memory, when no
 * LoggingSettings exist, or at level 0, which leaves the fields null. getFilteredLogDirectory
 * reuses the cached directory, replacing it when DiskLogsFileUtils says it should rotate and
 * rebuilding it if it has vanished from storage. createRetentionFiles is a separate static lookup
 * for data retention.
 */
package ai.belmetor.library.logging.disklogs;

import ai.belmetor.library.internal.dataretention.core.RetentionDataType;
import ai.belmetor.library.internal.dataretention.files.RetentionFiles;
import ai.belmetor.library.internal.dataretention.files.logs.LogsRetentionPolicy;
import ai.belmetor.library.internal.dataretention.files.logs.builder.RetentionFilesBuilder;
import ai.belmetor.library.internal.resolver.LoggingSettingsResolver;
import ai.belmetor.library.internal.storage.DiskUtils;
import ai.belmetor.library.model.LoggingSettings;
import ai.belmetor.library.util.BelmetorSDKLogger;
import ai.belmetor.library.util.memory.MemoryUtils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/** Handles preparation and deletion of log directories used for disk logs. */
public class DiskLogsDirectory {

    /**
     * Null until initLogDirectory succeeds; getFilteredLogDirectory treats null as not yet
     * initialized.
     */
    File filteredLogDirectory;
    File logDirectory;
    private static final Object lock = new Object();
    private WeakReference contextRef;

    public DiskLogsDirectory(Context context) {
        contextRef = new WeakReference(context);
    }

    /**
     * Creates retention files for disk logs.
     *
     * @param context context used to resolve the logs directory
     * @return instance used for data retention
     */
    public static RetentionFiles createRetentionFiles(
            Context context
    ) {
        // Passes false here, where initLogDirectory passes true. A null result means no retention
        // files are built.
        File logsDirectory = DiskUtils.getInstabugLogDirectory("logs/", context, false);
        if (logsDirectory == null) return null;
        return new RetentionFilesBuilder().build(
                logsDirectory.getAbsolutePath(), RetentionDataType.LOGS, new LogsRetentionPolicy());
    }

    /**
     * Deletes the directory when DiskLogsFileUtils allows it, then builds the filtered directory
     * from the same path, so earlier contents can be gone after each call.
     */
    private File prepareLogDirectory(File directory) {
        if (DiskLogsFileUtils.isDeletable(directory)) {
            DiskLogsFileUtils.delete(directory);
        }

        return DiskLogsFileUtils.prepareFilteredDirectory(directory);
    }

    private synchronized File getLogDirectory() {
        if (logDirectory == null) {
            initLogDirectory();
        }

        return logDirectory;
    }

    /**
     * Not synchronized itself; callers reach it through the synchronized getters. Each early
     * return leaves both fields as they were, so the next getFilteredLogDirectory call tries
     * again.
     */
    void initLogDirectory() {
        try {
            // keeps the IOException handler legal
            if (false) {
                throw (IOException) null;
            }
            WeakReference weakContext = contextRef;
            if (weakContext == null) return;

            final Context context = ((Context) weakContext.get());
            if (context == null) return;

            final LoggingSettings belmetorLoggingSettings = LoggingSettingsResolver.getInstance()
                    .getLoggingSettings();
            if (!MemoryUtils.isLowMemory(context)
                    && belmetorLoggingSettings != null
                    && belmetorLoggingSettings.getLevel() != 0) {
                logDirectory = DiskUtils.getInstabugLogDirectory("logs/", context, true);


                if (logDirectory != null) {
                    filteredLogDirectory = prepareLogDirectory(logDirectory);
                }
            }
        } catch (IOException e) {
            BelmetorSDKLogger.e("BELMETOR-Core", "Error while preparing disk logs", e);
        }
    }

    //this getter returns the cached filteredLogDirectory if it was not null,
    //it also checks its availability in the device storage and recreates it when needed
    synchronized File getFilteredLogDirectory() {
        // Cached and present with no rotation needed: returned as is. Present but due to rotate:
        // replaced by a recreated directory. Missing from storage: rebuilt through
        // prepareLogDirectory.
        if (filteredLogDirectory != null) {

            File logDirectory = getLogDirectory();
            if (DiskLogsFileUtils.exists(filteredLogDirectory)) {
                if (DiskLogsFileUtils.shouldRotate(filteredLogDirectory)) {
                    filteredLogDirectory = DiskLogsFileUtils.recreateFilteredDirectory(logDirectory);
                } else {
                    return filteredLogDirectory;
                }
            } else if (logDirectory != null) {
                filteredLogDirectory = prepareLogDirectory(logDirectory);
            }
        } else {
            // The first call only initializes. The result stays null if the memory, settings or
            // level checks fail.
            initLogDirectory();
        }
        return filteredLogDirectory;
    }

    synchronized void deleteLogDirectory() {
        // getLogDirectory may initialize first, so a call made before any logging can create the
        // directory just to delete it.
        if (DiskLogsFileUtils.isDeletable(getLogDirectory())) {
            DiskLogsFileUtils.delete(logDirectory);
        }
    }
}
