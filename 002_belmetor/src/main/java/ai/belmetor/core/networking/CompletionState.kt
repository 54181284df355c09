package ai.belmetor.core.networking

/**
 * Terminal completion state of a request.
 */
public sealed class CompletionState {
    /**
     * Completed and Failed are the only states, so a `when` over them can be exhaustive.
     */
    public object Completed : CompletionState()

    public object Failed : CompletionState()
}
