package ai.belmetor.library.visualusersteps

// specialized extension over the generic capturing proxy for repro steps-based entities
internal interface ReproStepsCapturingProxy : ReproCapturingProxy, ReproStepsCaptor
