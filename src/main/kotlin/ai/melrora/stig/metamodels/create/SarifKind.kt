package ai.melrora.stig.metamodels.create

/**
 * The SARIF result kind of a model-check result: a rule violation (FAIL), a finding that waits for a human or AI
 * review (REVIEW), or an assessment that is still open (OPEN).
 */
enum class SarifKind(val sarifValue: String) {
    FAIL("fail"),
    REVIEW("review"),
    OPEN("open")
}
