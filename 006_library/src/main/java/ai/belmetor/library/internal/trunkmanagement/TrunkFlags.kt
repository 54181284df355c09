package ai.belmetor.library.internal.trunkmanagement

/**
 * Declares no members, so it carries no state or behaviour.
 */
internal object TrunkFlags
