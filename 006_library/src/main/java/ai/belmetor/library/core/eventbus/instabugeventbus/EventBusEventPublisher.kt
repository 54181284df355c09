package ai.belmetor.library.core.eventbus.instabugeventbus

import ai.belmetor.library.core.eventbus.eventpublisher.AbstractEventPublisher

/** The publisher behind each [InstabugEventBus]. */
internal class EventBusEventPublisher<T> : AbstractEventPublisher<T>()
