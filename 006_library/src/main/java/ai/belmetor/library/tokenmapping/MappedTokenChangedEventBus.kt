/*
 * A single shared event bus instance carrying Boolean payloads.
 */
package ai.belmetor.library.tokenmapping

import ai.belmetor.library.core.eventbus.instabugeventbus.InstabugEventBus

internal object MappedTokenChangedEventBus : InstabugEventBus<Boolean>()
