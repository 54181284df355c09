/*
 * Singleton bus carrying ActivityLifeCycleEvent values, subscribed to by
 * ActivityLifecycleSubscriberImpl.
 */
package ai.belmetor.library.core.eventbus

import ai.belmetor.library.core.eventbus.instabugeventbus.InstabugEventBus
import ai.belmetor.library.tracking.ActivityLifeCycleEvent

internal object CurrentActivityLifeCycleEventBus :
    InstabugEventBus<ActivityLifeCycleEvent>()
