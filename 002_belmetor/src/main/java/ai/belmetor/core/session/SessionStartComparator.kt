package ai.belmetor.core.session

/** Ascending `startMicros` — used by `recover` to order running sessions. */
internal object SessionStartComparator : Comparator<Session> {
    /**
     * Equal start times compare as 0. Because sortedWith is stable, tied sessions keep the store's
     * order.
     */
    override fun compare(
        a: Session,
        b: Session,
    ): Int = compareValues(a.startMicros, b.startMicros)
}
