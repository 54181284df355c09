/*
 * Joins the span cache directory methods and the watcher consent methods into one type, adding no
 * members.
 */
package ai.belmetor.library

internal interface WatchableSpansCacheDirectory : SpansCacheDirectory, WatchableCacheDirectory
