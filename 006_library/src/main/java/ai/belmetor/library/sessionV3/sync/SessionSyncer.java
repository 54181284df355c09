/*
 * Groups session records into a batch and syncs records; buildSyncBatch takes a List, while
 * syncSessions accepts any Iterable.
 */
package ai.belmetor.library.sessionV3.sync;

import ai.belmetor.library.model.v3Session.SessionBatch;
import ai.belmetor.library.model.v3Session.V3SessionRecord;

import java.util.List;

public interface SessionSyncer {
    SessionBatch buildSyncBatch(List<V3SessionRecord> sessions);

    void syncSessions(Iterable<V3SessionRecord> sessions);

}
