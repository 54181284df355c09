/*
 * Wraps another directory selector and passes its result through takeIfExists; a null from the
 * inner selector stays null.
 */
package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.takeIfExists

internal class TakeIfExistsDirectorySelector(
    private val directorySelector: DirectorySelector
) : DirectorySelector {

    override fun invoke(input: Directory): Directory? {
        return directorySelector.invoke(input)
            ?.takeIfExists()
    }
}
