package ai.belmetor.library.model

import java.io.File

/** An asset to download: its URL and the file it is written to. */
class AssetEntity(val url: String, val file: File)
