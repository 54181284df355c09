package ai.belmetor.library.core.eventbus.coreeventbus

import ai.belmetor.library.core.eventbus.instabugeventbus.InstabugEventBus

/**
 * Event bus carrying the SDK core events ([IBGSdkCoreEvent]).
 */
internal object IBGCoreEventBus : InstabugEventBus<IBGSdkCoreEvent>()
