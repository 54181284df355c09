package ai.belmetor.core.transport;

import ai.belmetor.core.transport.model.ItemHeader;

public interface Transport {
    void send(ItemHeader itemHeader);

    void write(byte[] bytes, int offset, int length);

    void flush();
}
