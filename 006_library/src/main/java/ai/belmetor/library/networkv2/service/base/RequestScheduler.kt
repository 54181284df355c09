package ai.belmetor.library.networkv2.service.base

/** Schedules a request service's requests; the services keep it and nothing calls it yet. */
interface RequestScheduler
