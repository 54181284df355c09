package ai.belmetor.core.runtime;

public interface RuntimeProvider {
    SdkComponents getTracker();
}
