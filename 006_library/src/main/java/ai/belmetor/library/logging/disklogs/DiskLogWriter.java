/*
 * Queues disk log writes onto the shared logs executor and hands them to a LogWriterThread once
 * the SDK state and logging level allow it. Each write method checks again inside its task that
 * the SDK is not DISABLED and that the current LoggingSettings level permits the entry, so
 * settings at run time decide, not settings at call time. onLoggingSettings drops or recreates the
 * writer thread as the level moves between zero and nonzero, and it and onCoreEvent wipe stored
 * logs through the DiskLogStore.
 */
package ai.belmetor.library.logging.disklogs;

import ai.belmetor.library.Belmetor;
import ai.belmetor.library.BelmetorState;
import ai.belmetor.library.BelmetorStateProvider;
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent;
import ai.belmetor.library.internal.resolver.LoggingSettingsResolver;
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator;
import ai.belmetor.library.model.LogDescriptor;
import ai.belmetor.library.model.LoggingSettings;

import java.util.concurrent.Executor;

/**
 * Main interface to interact with sdk disk logger.
 */
public final class DiskLogWriter {

    private final DiskLogStore fileOperator;
    /**
     * Null while logging is off. Every queued task checks it before use because onLoggingSettings
     * can drop it between enqueue and run.
     */
    private LogWriterThread logWriterThread;
    private Executor executor;
    private LoggingSettingsResolver settingsResolver;

    /**
     * A writer thread starts here whatever the current level is; onLoggingSettings removes it
     * later if the level is 0.
     */
    public DiskLogWriter() {
        executor = CoreServiceLocator.getLogsFileExecutor();
        logWriterThread = new LogWriterThread();
        settingsResolver = LoggingSettingsResolver.getInstance();
        fileOperator = CoreServiceLocator.getFileDiskOperator();
    }

    /**
     * Any nonzero level writes the entry. The thread name and timestamp come from the caller
     * unchanged, so they describe the calling thread, not the executor thread.
     */
    public void writeLog(
            final String tag,
            final String message,
            final String currentThreadName,
            final long timestamp
    ) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Entries queued just before the SDK is disabled are dropped here.
                if (BelmetorStateProvider.getInstance().getState() == BelmetorState.DISABLED) {
                    return;
                }
                LoggingSettings loggingSettings = settingsResolver.getLoggingSettings();
                if (loggingSettings == null || loggingSettings.getLevel() == 0) {
                    return;
                }
                if (logWriterThread != null) {
                    logWriterThread.writeLog(tag, message, currentThreadName, timestamp);
                }
            }
        });
    }


    /**
     * Only level 2 passes. For example, level 1 keeps writeLog entries but drops these, and level
     * 0 drops both.
     */
    public void writeVerboseLog(
            final String tag,
            final String message,
            final String currentThreadName,
            final long timestamp
    ) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (BelmetorStateProvider.getInstance().getState() == BelmetorState.DISABLED) {
                    return;
                }
                LoggingSettings loggingSettings = settingsResolver.getLoggingSettings();

                if (loggingSettings == null || loggingSettings.getLevel() != 2) {
                    return;
                }
                if (logWriterThread != null) {
                    logWriterThread.writeLog(tag, message, currentThreadName, timestamp);
                }
            }
        });
    }

    /**
     * Writes a descriptor object to the logs file.
     *
     * @param logDescriptor the descriptor to write
     */
    public void writeDescriptor(final LogDescriptor logDescriptor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // check if SDK is disabled, to not write logs
                if (BelmetorStateProvider.getInstance().getState() == BelmetorState.DISABLED) {
                    return;
                }
                LoggingSettings loggingSettings = settingsResolver.getLoggingSettings();
                if (loggingSettings == null || loggingSettings.getLevel() == 0) {
                    return;
                }
                if (logWriterThread != null) {
                    logWriterThread.writeDescriptor(logDescriptor);
                }
            }
        });
    }

    /**
     * Writes a timestamp to the logs file.
     *
     * @param timeStamp the timestamp to write
     */
    public void writeTimestamp(final long timeStamp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // check if SDK is disabled, to not write logs
                if (BelmetorStateProvider.getInstance().getState() == BelmetorState.DISABLED) {
                    return;
                }

                LoggingSettings loggingSettings = settingsResolver.getLoggingSettings();
                if (loggingSettings == null || loggingSettings.getLevel() == 0) {
                    return;
                }
                if (logWriterThread != null) {
                    logWriterThread.writeTimestamp(timeStamp);
                }
            }
        });
    }

    /**
     * Level 0 interrupts and discards the writer thread and wipes stored logs. Any other level
     * rebuilds a dropped thread, but only once an application context exists. shouldClearLogs
     * wipes independently of level, so level 0 with the flag set clears twice.
     */
    public void onLoggingSettings(LoggingSettings loggingSettings) {
        if (loggingSettings.getLevel() == 0) {
            if (logWriterThread != null) {
                logWriterThread.interrupt();
                logWriterThread = null;
            }
            fileOperator.clear();
        } else if (logWriterThread == null && Belmetor.getApplicationContext() != null) {
            logWriterThread = new LogWriterThread();
        }
        if (loggingSettings.shouldClearLogs()) {
            fileOperator.clear();
        }
    }

    /**
     * Other events are ignored. Besides clearing now, it flags the current settings object, so
     * passing that same object to onLoggingSettings later clears again.
     */
    public void onCoreEvent(IBGSdkCoreEvent coreEvent) {
        if (coreEvent == IBGSdkCoreEvent.SdkVersionChanged.INSTANCE) {
            LoggingSettings loggingSettings = settingsResolver.getLoggingSettings();
            if (loggingSettings != null) {
                loggingSettings.setShouldClearLogs(true);
            }
            fileOperator.clear();
        }
    }
}
