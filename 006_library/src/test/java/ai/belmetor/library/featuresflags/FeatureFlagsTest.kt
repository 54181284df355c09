/*
 * Adds, removes and clears feature flags through the service locator's manager and reads the
 * features_flags table after each step. Between steps, configs pushed through the handler change
 * the mode, the count limit and the value length. The expected rows show how keys are trimmed and
 * filtered, how re-adding a key replaces its row, how lowering the limit drops the oldest flags,
 * and how mode 0 empties the table.
 */
package ai.belmetor.library.featuresflags

import ai.belmetor.library.Belmetor
import ai.belmetor.library.featuresflags.di.FeaturesFlagServiceLocator
import ai.belmetor.library.featuresflags.model.BelmetorFeatureFlag
import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class FeatureFlagsTest {
    private val manager get() = FeaturesFlagServiceLocator.getFeatureFlagsManager()

    private fun flag(key: String, value: String? = null) = BelmetorFeatureFlag(key, value)

    private fun configure(json: String) =
        FeaturesFlagServiceLocator.getFeaturesFlagsConfigsHandler().updateConfigs(JSONObject(json))

    // The features_flags rows, oldest first, once the manager's queued tasks have run.
    private fun rows(): List<Pair<String, String?>> {
        manager.getFlagsForPercentage(1f)
        return IBGDbManager.getInstance().query("features_flags", null, null, null, null, null, "features_flags_id", null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(1) to c.getString(2) else null }.toList() }
    }

    @Test
    fun flagsAreKeptInTheDatabaseUnderTheModesAndLimitsOfTheFeaturesResponse() {
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        // Keys are trimmed, and the 71-character key and the blank key are not stored. Adding
        // dark_mode again replaces its value and puts its row after beta, since rows are read by
        // id.
        manager.addFlags(flag("dark_mode", "on"), flag(" beta "), flag("k".repeat(71)), flag("  "))
        manager.addFlags(flag("dark_mode", "off"))
        assertEquals(listOf("beta" to null, "dark_mode" to "off"), rows())
        // The key passed to removeFlags is trimmed too, so " beta" removes beta.
        manager.removeFlags(" beta")
        assertEquals(listOf("dark_mode" to "off"), rows())

        configure("""{"feature_flags":{"mode":1,"limit":2,"char_limit":5}}""")
        manager.addFlags(flag("a"), flag("b", " 12345 "), flag("c", "123456"))
        // Two flags are kept, and b's value is stored trimmed to five characters.
        assertEquals(listOf("a" to null, "b" to "12345"), rows())
        configure("""{"feature_flags":{"mode":1,"limit":1,"char_limit":5}}""")
        // Lowering the limit to 1 drops the oldest flag, a, without any new add.
        assertEquals(listOf("b" to "12345"), rows())

        configure("""{"feature_flags":{"mode":0}}""")
        manager.addFlags(flag("x"))
        // Under mode 0, x is not stored and b is gone as well.
        assertEquals(emptyList<Any>(), rows())

        configure("{}")
        manager.addFlags(flag("x", "1"), flag(" x ", "1"), flag("y", "1"), flag("y", "123456"))
        // With an empty config, "x" and " x " are one key, and y's six-character value is kept and
        // replaces "1".
        assertEquals(listOf("x" to "1", "y" to "123456"), rows())
        manager.clearFlags()
        assertEquals(emptyList<Any>(), rows())
    }
}
