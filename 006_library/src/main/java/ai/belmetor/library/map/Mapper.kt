package ai.belmetor.library.map

/** Maps a value of one type to another. */
interface Mapper<I, O> {
    fun map(from: I): O
}
