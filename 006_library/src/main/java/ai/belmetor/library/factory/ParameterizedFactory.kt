package ai.belmetor.library.factory

/** Creates a [R] from a parameter [P]. */
interface ParameterizedFactory<P, R> {
    fun create(type: P): R
}
