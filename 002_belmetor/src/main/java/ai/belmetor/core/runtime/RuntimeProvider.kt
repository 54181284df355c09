package ai.belmetor.core.runtime

/** Supplies the assembled runtime graph. */
internal interface RuntimeProvider {
    val components: SdkComponents
}
