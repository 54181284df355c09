package ai.belmetor.library.visualusersteps

/** A text shown on screen at (left, top), in screen pixels. */
internal class ScreenTextItem(private val text: String, private val top: Int, private val left: Int) {
    fun text(): String = text

    /** Orders top to bottom, then left to right. */
    fun compareByPosition(other: ScreenTextItem): Int =
        compareValuesBy(this, other, { it.top }, { it.left })
}
