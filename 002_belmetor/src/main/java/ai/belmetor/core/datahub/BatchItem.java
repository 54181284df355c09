/*
 * Unit of batched data with a type, a size, metadata, and JSON output written per index.
 */
package ai.belmetor.core.datahub;

import android.util.JsonWriter;

public interface BatchItem {
    String getType();

    int size();

    BatchEntry getMeta();

    void writeTo(JsonWriter jsonWriter, int index);
}
