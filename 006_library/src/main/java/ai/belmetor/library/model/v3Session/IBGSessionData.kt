package ai.belmetor.library.model.v3Session

import ai.belmetor.library.sessionV3.providers.FeatureSessionData
import org.json.JSONObject

/** A feature's data of a v3 session: sent under [featureKey] in the session's JSON. */
internal class IBGSessionData(val featureKey: String, val featureData: JSONObject?) : FeatureSessionData
