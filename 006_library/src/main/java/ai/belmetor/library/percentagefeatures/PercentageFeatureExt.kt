package ai.belmetor.library.percentagefeatures

import ai.belmetor.library.util.MathUtils

fun PercentageFeature.isResolved(): Boolean {
    return !(sdkValue == 0.0 || beValue == 0.0)
}

/**
 * @param newBeValue the backend value to set once the SDK percentage is resolved,
 * defaults to the current backend value
 */
fun PercentageFeature.resolvePercentages(newBeValue: Double = beValue) {
    // A zero on either side counts as unresolved, so a zero backend value also triggers a fresh
    // SDK draw.
    if (!isResolved()) {
        resolveSdkPercentage()
    }
    beValue = newBeValue
}

private fun PercentageFeature.resolveSdkPercentage() {
    sdkValue = MathUtils.generateRandomNumber(1.0)
}
