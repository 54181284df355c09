/*
 * Receives each item as a header, then slices of byte arrays given by offset and length, then an
 * end call.
 */
package ai.belmetor.core.transport;

import ai.belmetor.core.transport.model.ItemHeader;

public interface ByteSink {
    void startItem(ItemHeader header);

    void writeBytes(byte[] buffer, int offset, int length);

    void endItem();
}
