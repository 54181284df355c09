package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.Directory

class LaunchDirectory(parent: DataHubDirectory, private val launchId: String) :
    Directory(parent, launchId) {

    /**
     * Network and ibg logs for a launch sit in separate subdirectories under launchId.
     */
    fun networkLogsDirectory(): Directory = Directory(this, "network-logs")

    fun ibgLogsDirectory(): Directory = Directory(this, "ibg-logs")
}
