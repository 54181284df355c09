package ai.belmetor.core.session

import ai.belmetor.core.serialization.JsonStreamWriter
import ai.belmetor.core.serialization.JsonWriterStream
import java.io.Writer

// Creates a JSON stream writer over the given Writer.
internal val jsonWriterFactory: (Writer) -> JsonStreamWriter = ::JsonWriterStream
