package ai.belmetor.core.registry;

import kotlin.jvm.functions.Function1;

public interface ObservableRegistry extends Registry {
    void addListener(Function1 listener);
}
