/*
 * Reads a text file named by a uri's path into one string, either directly or on an IO pool task
 * that delivers the text to a callback. Both paths use the same line-by-line reader, which decodes
 * UTF-8 and normalizes line endings.
 */
package ai.belmetor.library.internal.storage.operation;

import ai.belmetor.library.util.threading.PoolProvider;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Reads the state text from the file at the given uri
 */
public class ReadStateFromFileDiskOperation implements DiskOperation<String, Void> {
    private final Uri uri;

    public ReadStateFromFileDiskOperation(Uri uri) {
        this.uri = uri;
    }

    /**
     * Reads the file at the uri line by line
     *
     * @return the file content, or an empty string if the uri has no path
     */
    private String getTextFromFile() throws OutOfMemoryError, IOException {
        // A uri without a path gives an empty string, the same result as an existing empty file,
        // so the text alone cannot tell the two apart.
        if (uri.getPath() == null) {
            return "";
        }

        StringBuilder text = new StringBuilder();
        File file = new File(uri.getPath());

        // The three resources close in reverse order even if reading throws; a missing file raises
        // FileNotFoundException, which is an IOException.
        try (FileInputStream stream = new FileInputStream(file);
             InputStreamReader inputStreamReader = new InputStreamReader(stream, Charset.forName("UTF8"));
             BufferedReader br = new BufferedReader(inputStreamReader)) {

            String line;
            // readLine strips each terminator, so every line is rejoined with '\n': a file holding
            // "a\r\nb" yields "a\nb\n", gaining a final newline it lacked.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        }
        return text.toString();
    }

    @Override
    public String execute(Void unused) throws IOException, OutOfMemoryError {
        return getTextFromFile();
    }

    @Override
    public void executeAsync(Void unused, @Nullable DiskOperationCallback<String> callback) {
        PoolProvider.postIOTask(new Runnable() {
            @Override
            public void run() {
                // The file is read only when a callback exists; only IOException reaches
                // onFailure, so an OutOfMemoryError escapes the posted task.
                if (callback != null) {
                    try {
                        callback.onSuccess(getTextFromFile());
                    } catch (IOException e) {
                        callback.onFailure(e);
                    }
                }

            }
        });
    }
}
