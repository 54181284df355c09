/*
 * Holds the device context and writes it as one flat JSON object with snake_case keys in a fixed
 * order, while fromJson reads the same keys back into a new instance. Required fields are written
 * directly, optional ones go through the nullable helpers or plain value calls, and two derived
 * flags are computed last from the network and battery fields.
 */
package ai.belmetor.core.contexts

import ai.belmetor.core.serialization.JsonSerializable
import ai.belmetor.core.serialization.JsonStreamWriter
import ai.belmetor.core.serialization.optBooleanOrNull
import ai.belmetor.core.serialization.optIntOrNull
import ai.belmetor.core.serialization.optStringOrNull
import ai.belmetor.core.serialization.writeNullableBoolean
import ai.belmetor.core.serialization.writeNullableInt

import org.json.JSONObject

/**
 * The "device" context.
 *
 * `dv_performance_class`, `battery_level` and `power_save_mode` are written through the
 * nullable writers. The derived booleans `is_connected` and `is_plugged` are computed at
 * serialize time from their underlying fields so they can never drift out of sync with
 * the source values.
 */
internal class DeviceInfo(
    private val device: String,
    private val architecture: String,
    private val density: String,
    private val screenSize: String,
    private val memoryTotal: Long,
    private val storageTotal: Long,
    private val rooted: Boolean,
    private val performanceClass: Int? = null,
    private val batteryLevel: Int? = null,
    private val batteryState: String? = null,
    private val batteryPlugged: String? = null,
    private val networkType: String? = null,
    private val carrier: String? = null,
    private val powerSaveMode: Boolean? = null,
    private val locale: String? = null,
) : JsonSerializable {

    /**
     * Key order here is the order the fields appear on the wire; fromJson does not depend on
     * order, only on the key names.
     */
    override fun serialize(writer: JsonStreamWriter) {
        writer.beginObject()
        writer.name("device").value(device)
        writer.name("device_architecture").value(architecture)
        writer.name("density").value(density)
        writer.name("screen_size").value(screenSize)
        writer.name("memory_total").value(memoryTotal)
        writer.name("storage_total").value(storageTotal)
        writer.name("device_rooted").value(rooted)
        // The Int and Boolean optionals use the nullable helpers because they are boxed, whereas
        // the String optionals are passed straight to value.
        writer.writeNullableInt("dv_performance_class", performanceClass)
        writer.writeNullableInt("battery_level", batteryLevel)
        writer.name("battery_state").value(batteryState)
        writer.name("battery_plugged").value(batteryPlugged)
        writer.name("network_type").value(networkType)
        writer.name("carrier").value(carrier)
        writer.writeNullableBoolean("power_save_mode", powerSaveMode)
        writer.name("locale").value(locale)

        // Derived booleans — computed from the source fields above, not stored
        // separately, so they cannot disagree with the underlying values.
        writer.writeNullableBoolean("is_connected", networkType?.let { it != "none" })
        // is_plugged is null when batteryState is null; otherwise it depends only on
        // batteryPlugged, so batteryState "charging" with batteryPlugged null gives false.
        writer.writeNullableBoolean("is_plugged", batteryState?.let { batteryPlugged != null })

        writer.endObject()
    }

    companion object {
        /**
         * Missing required keys fall back to org.json defaults: "" for strings, 0 for the longs
         * and false for device_rooted, while optional keys become null.
         */
        fun fromJson(obj: JSONObject): DeviceInfo = DeviceInfo(
            device = obj.optString("device"),
            architecture = obj.optString("device_architecture"),
            density = obj.optString("density"),
            screenSize = obj.optString("screen_size"),
            memoryTotal = obj.optLong("memory_total"),
            storageTotal = obj.optLong("storage_total"),
            rooted = obj.optBoolean("device_rooted"),
            performanceClass = obj.optIntOrNull("dv_performance_class"),
            batteryLevel = obj.optIntOrNull("battery_level"),
            batteryState = obj.optStringOrNull("battery_state"),
            batteryPlugged = obj.optStringOrNull("battery_plugged"),
            networkType = obj.optStringOrNull("network_type"),
            carrier = obj.optStringOrNull("carrier"),
            powerSaveMode = obj.optBooleanOrNull("power_save_mode"),
            locale = obj.optStringOrNull("locale"),
        )
    }
}
