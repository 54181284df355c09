/*
 * Runtime component whose attach and init do nothing and which always reports ready.
 */
package ai.belmetor.core.runtime

class NoOpConductor : RuntimeComponent {
    override fun attach(conductor: RuntimeComponent) {}

    override fun onInit() {}

    override fun isReady(): Boolean = true
}
