package ai.belmetor.core.networking

/**
 * What a request does when the device is offline.
 */
public sealed class OfflineBehavior {
    /**
     * FailFast and WaitIndefinitely are the only behaviors, so a `when` over them can be exhaustive.
     */
    public object FailFast : OfflineBehavior()

    public object WaitIndefinitely : OfflineBehavior()
}
