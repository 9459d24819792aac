package ai.melrora.stig.gradle.tasks

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {

    /**
     * Returns the interface points file only if it is configured, exists as a regular file and is
     * non-empty. Otherwise it throws IllegalArgumentException.
     */
    private fun validateInterfacePointsInput(): File {
        val ip = interfacePointsFile.orNull?.asFile
            ?: throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: interfacePointsFile must be configured"
            )
        // A directory fails here because isFile is false, so the length check below only ever sees
        // regular files.
        if (!ip.exists() || !ip.isFile) {
            throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: interfacePointsFile does not point to an existing file: ${ip.absolutePath}"
            )
        }
        // Only zero-byte files are rejected here. A whitespace-only file passes and is left for
        // parsing to handle.
        if (ip.length() <= 0L) {
            throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: interfacePointsFile is empty: ${ip.absolutePath}"
            )
        }
        return ip
    }

    /**
     * Validates and returns the configured topicsFile.
     */
    private fun validateTopicsInput(): File {
        val tf = topicsFile.orNull?.asFile
            ?: throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: topicsFile must be configured when topicModeEnabled=true"
            )
        if (!tf.exists() || !tf.isFile) {
            throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: topicsFile does not point to an existing file: ${tf.absolutePath}"
            )
        }
        if (tf.length() <= 0L) {
            throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: topicsFile is empty: ${tf.absolutePath}"
            )
        }
        return tf
    }

    /**
     * Validates semantic requirements of parsed topics.
     */
    private fun validateTopicsContent(topics: PortsTopics, topicsFile: File) {
        // Both directions must be present. A topics file with only subscribers or only publishers
        // is rejected.
        if (topics.subscribers.isEmpty()) {
            throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: topicsFile contains no subscriber topics " +
                        "(expected AddSubscriber<...> in C++ or 'subscribes' in JSON): ${topicsFile.absolutePath}"
            )
        }
        if (topics.publishers.isEmpty()) {
            throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: topicsFile contains no publisher topics " +
                        "(expected AddPublisher<...> in C++ or 'publishes' in JSON): ${topicsFile.absolutePath}"
            )
        }
    }

    /**
     * Validates interface input for fieldModeEnabled.
     */
    private fun validateFieldModeContent(interfaceData: InterfaceAsil) {
        // The field checks apply only when fieldModeEnabled is set. get() throws if that property
        // has no value, even for validation that would otherwise be skipped.
        if (!fieldModeEnabled.get()) {
            return
        }
        if (interfaceData.subscribed.isEmpty()) {
            throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: fieldModeEnabled=true but interfacePointsFile contains no subscribed interface elements"
            )
        }
        if (interfaceData.published.isEmpty()) {
            throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: fieldModeEnabled=true but interfacePointsFile contains no published interface elements"
            )
        }
    }

}
