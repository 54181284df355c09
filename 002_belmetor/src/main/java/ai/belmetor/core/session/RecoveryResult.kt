/*
 * Bundles a list of sessions with one separate, optional session.
 */
package ai.belmetor.core.session

data class RecoveryResult(val legitimatelyEnded: List<Session>, val hanging: Session?)
