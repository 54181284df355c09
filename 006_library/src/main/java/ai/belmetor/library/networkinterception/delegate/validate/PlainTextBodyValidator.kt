/*
 * Checks a whole byte array for plain text, resetting the shared code-point evaluator first so
 * state left by an earlier check cannot affect the result.
 */
package ai.belmetor.library.networkinterception.delegate.validate

import ai.belmetor.library.networkinterception.delegate.Utf8CodePointEvaluator
import ai.belmetor.library.networkinterception.util.isPlainTextBytes
import ai.belmetor.library.sanitize.Validator

internal class PlainTextBodyValidator(private val utf8CodePointEvaluator: Utf8CodePointEvaluator) :
    Validator<ByteArray> {

    override fun isValid(item: ByteArray): Boolean {
        utf8CodePointEvaluator.reset()

        return isPlainTextBytes(utf8CodePointEvaluator, item)
    }
}
