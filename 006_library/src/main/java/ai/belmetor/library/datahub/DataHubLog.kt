package ai.belmetor.library.datahub

import org.json.JSONObject

/** A log kept by the data hub, stored as one JSON line. */
interface DataHubLog {
    val dataHubRep: JSONObject?
}
