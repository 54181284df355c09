package ai.belmetor.library.logging.disklogs;

/**
 * Contract for appending and clearing logs stored on disk.
 */
public interface DiskLogStore {

    /**
     * Appends the stored logs to {@code out}.
     *
     * @param out target buffer to append to
     */
    void appendLogs(boolean includeDeviceDetails, StringBuilder out);

    /**
     * Clears the stored logs from the underlying storage.
     */
    void clear();
}
