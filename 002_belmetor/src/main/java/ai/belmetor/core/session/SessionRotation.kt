package ai.belmetor.core.session

/** A pending rotation: [finalizedOld] is the sealed session; [commit] publishes its successor. */
internal interface SessionRotation {
    val finalizedOld: Session

    fun commit()
}
