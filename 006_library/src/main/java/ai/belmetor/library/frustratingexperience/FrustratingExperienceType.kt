/*
 * Source-only type marker for strings naming a frustrating-experience kind, such as forced
 * restarts.
 */
package ai.belmetor.library.frustratingexperience

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.TYPE)
internal annotation class FrustratingExperienceType {
    companion object {
        const val FORCE_RESTART = "Force restarts"
    }
}
