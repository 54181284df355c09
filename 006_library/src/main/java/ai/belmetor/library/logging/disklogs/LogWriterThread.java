/*
 * Turns log entries, descriptors and timestamps into one-line JSON strings and queues them. On its
 * own daemon thread, it appends them to logs.txt in the directory DiskLogsDirectory supplies. The
 * first enqueue starts the thread. From then on run blocks on the queue, takes everything waiting
 * as one batch, and opens the file once per batch in append mode, so callers only queue and never
 * wait on disk.
 */
package ai.belmetor.library.logging.disklogs;

import ai.belmetor.library.Belmetor;
import ai.belmetor.library.model.LogDescriptor;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Appends the disk logs, one JSON object a line, to the logs file of the current filtered directory.
 * Lines are queued by the callers and written on this thread, which starts with the first line.
 */
final class LogWriterThread extends Thread {
    static final String LOGS_FILE_NAME = "logs.txt";
    static final String KEY_DESCRIPTOR = "descriptor";
    private static final String TAG = "BELMETOR-Core";

    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final DiskLogsDirectory directory;

    LogWriterThread() {
        super("IBG-disk-logs-writer");
        setDaemon(true);
        directory = new DiskLogsDirectory(Belmetor.getApplicationContext());
    }

    void writeLog(String tag, String message, String currentThreadName, long timestamp) {
        try {
            enqueue(new JSONObject()
                    .put("tag", tag)
                    .put("msg", message)
                    .put("thread", currentThreadName)
                    .put("ts", timestamp));
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't write a disk log", e);
        }
    }

    void writeDescriptor(LogDescriptor logDescriptor) {
        try {
            enqueue(new JSONObject().put(KEY_DESCRIPTOR, new JSONObject()
                    .put("key", logDescriptor.getKey())
                    .put("value", logDescriptor.getValue())));
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't write a disk log descriptor", e);
        }
    }

    void writeTimestamp(long timestamp) {
        try {
            enqueue(new JSONObject().put("timestamp", timestamp));
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't write a disk log timestamp", e);
        }
    }

    /**
     * synchronized so that two first callers cannot both see State.NEW and call start twice, which
     * throws IllegalThreadStateException.
     */
    private synchronized void enqueue(JSONObject line) {
        // toString keeps the object on one line because JSON escapes newlines inside strings, and
        // that is what lets DiskLogFileStore read lines back with readLine.
        lines.offer(line.toString());
        if (getState() == State.NEW) start();
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                List<String> batch = new ArrayList<>();
                // take blocks until one line exists, then drainTo adds everything else already
                // queued, so a burst of 50 lines costs one file open instead of 50.
                batch.add(lines.take());
                lines.drainTo(batch);
                append(batch);
            }
        } catch (InterruptedException ignored) {
            // interrupted when disk logging is turned off
        }
    }

    private void append(List<String> batch) {
        File filteredDirectory = directory.getFilteredLogDirectory();
        // Without a directory the batch is dropped, and its lines are not put back.
        if (filteredDirectory == null) return;
        File logsFile = new File(filteredDirectory, LOGS_FILE_NAME);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(logsFile, true), StandardCharsets.UTF_8)) {
            for (String line : batch) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (IOException e) {
            // Logcat only: the SDK logger would queue this failure here again.
            Log.e(TAG, "Couldn't write the disk logs", e);
        }
    }
}
