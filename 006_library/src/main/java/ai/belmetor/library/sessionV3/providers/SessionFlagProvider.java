package ai.belmetor.library.sessionV3.providers;

/**
 * Supplies a single boolean flag to session code.
 */
public interface SessionFlagProvider {
    boolean isFlagSet();
}
