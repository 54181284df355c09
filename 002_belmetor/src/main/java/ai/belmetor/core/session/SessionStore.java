/*
 * Collection of sessions with add, update, listing, removal by id, total size reporting and a
 * settable limit.
 */
package ai.belmetor.core.session;

import java.util.List;

public interface SessionStore {
    void add(Session session);

    void update(Session session);

    List<Session> getAll();

    void remove(String id);

    long getTotalSize();

    void setLimit(long limit);
}
