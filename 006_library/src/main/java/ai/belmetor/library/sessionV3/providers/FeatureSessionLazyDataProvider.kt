package ai.belmetor.library.sessionV3.providers

/** A plugin that provides its session data of type [T] only when asked. */
internal interface FeatureSessionLazyDataProvider<T>
