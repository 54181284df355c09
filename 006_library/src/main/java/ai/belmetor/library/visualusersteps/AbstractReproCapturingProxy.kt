package ai.belmetor.library.visualusersteps

// flexible implementation capturing proxy to manage capturing auth across many steps
internal abstract class AbstractReproCapturingProxy : ReproCapturingProxy {
    // internal authIdSet is not capable of enumerating the authIds, instead it only tracks those
    // which are active
    private val authIdSet: MutableSet<Int> = mutableSetOf()

    // Note: Add, remove and read all happen on the same executed thread as described in the
    // contract of isAuthorized and evaluate.
    private fun addAuthId(authId: Int) {
        // Adding to a set is already idempotent; the contains check only skips the write.
        if (authIdSet.contains(authId)) return
        authIdSet.add(authId)
    }

    private fun removeAuthId(authId: Int) {
        if (!authIdSet.contains(authId)) return
        authIdSet.remove(authId)
    }

    /**
     * Authorized while at least one auth ID is active; subclasses may override this.
     */
    protected open val hasAuthIds: Boolean
        get() = authIdSet.isNotEmpty()

    // Note: the check runs through executeBlocking(), while evaluate() updates the state through
    // executeAsync(), so reads and writes are expected to happen on the same executor.
    override fun isAuthorized(): Boolean {
        val authorized = executeBlocking {
            hasAuthIds
        }

        return authorized
    }

    // Provides the authorization check that evaluate() runs against the received
    // ReproConfigurationsProvider; whether a provider is accepted is implementation specific.
    protected abstract fun createAuthCheck(): ((ReproConfigurationsProvider) -> Boolean)

    // Note: That is delegated to clients of the class where they are the owners of the executor
    // in which this class will run.
    // The method always receives fresh data about the decision provider.
    override fun evaluate(configProvider: ReproConfigurationsProvider) {
        executeAsync {
            // A new check is built for each evaluation.
            if (createAuthCheck().invoke(configProvider)) {
                // Keyed by the provider's auth ID, so several providers authorize independently
                // and a failing one removes only its own ID.
                addAuthId(configProvider.reproProxyAuthId)
            } else {
                removeAuthId(configProvider.reproProxyAuthId)
            }

            // Runs after every evaluation, even when the set did not change.
            onAuthStateUpdated()
        }
    }

    /**
     *  Provides an option to execute custom operations on auth state updated.
     *  Note: The method has no enforced contract and its implementation is defined by subclasses.
     *
     **/
    protected abstract fun onAuthStateUpdated()

    // Provides abstraction over executing code which doesn't necessarily need data return.
    // note: it is the responsibility of the clients of the class to handle concurrency and
    // targeting the Main, Default or I/O dispatcher during execution
    abstract fun executeAsync(block: () -> Unit)

    // Provides abstraction over the executing code which needs data return blocking
    // note: it is the responsibility of the clients of the class to handle concurrency and
    // targeting the Main, Default or I/O dispatcher during execution
    abstract fun <T> executeBlocking(block: () -> T): T
}
