package ai.belmetor.library.networkv2.request

/** The file part of a multipart request: form key, file name, path on disk and content type. */
data class FileToUpload(val key: String, val fileName: String, val filePath: String, val fileType: String)
