package ai.belmetor.core.platform

import ai.belmetor.core.registry.Registry
import java.io.Closeable

interface PlatformComponent : HealthCheckable, Registry<Any>, Closeable
