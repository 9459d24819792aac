/*
 * Models one example group's outcome: expected versus detected function lists, a presence
 * expectation, a status and a note, all file-private so unusable outside this file.
 */
package ai.melrora.stig.gradle.example

private data class StigExampleGroupResult(
    val expectedPresence: StigExpectedPresence,
    val expectedFunctions: List<String>,
    val detectedFunctions: List<String>,
    val status: StigExampleGroupStatus,
    val note: String,
    val functions: List<String>,
)

private enum class StigExampleGroupStatus {
    PASSED,
    WARNING,
    FAILED,
    FAILED_KNOWN_LIMITATION,
}

private enum class StigExpectedPresence {
    ALL_PRESENT,
    NONE_PRESENT,
}
