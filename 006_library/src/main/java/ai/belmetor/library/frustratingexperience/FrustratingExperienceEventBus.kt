/*
 * Single process-wide event bus typed to FrustratingExperienceEvent values.
 */
package ai.belmetor.library.frustratingexperience

import ai.belmetor.library.core.eventbus.instabugeventbus.InstabugEventBus

internal object FrustratingExperienceEventBus : InstabugEventBus<FrustratingExperienceEvent>()
