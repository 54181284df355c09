package ai.belmetor.library.sessionV3.providers

/** A feature's data of a v3 session, sent with the session. */
internal interface FeatureSessionData
