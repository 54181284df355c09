package ai.belmetor.library.sessionV3.configurations;

/**
 * Marker of the sessions configurations.
 */
public interface IBGSessionCrashesConfigurations {
}
