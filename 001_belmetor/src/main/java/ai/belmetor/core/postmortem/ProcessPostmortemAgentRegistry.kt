package ai.belmetor.core.postmortem

/**
 * The qualified class names of the process postmortem agents.
 */
public object ProcessPostmortemAgentRegistry {
  /**
   * Plain strings, so renaming or moving an agent class needs this entry changed too.
   */
  public val candidates: List<String> =
    listOf(
      "ai.belmetor.crashv2.postmortem.DefaultProcessPostmortemAgent",
    )
}
