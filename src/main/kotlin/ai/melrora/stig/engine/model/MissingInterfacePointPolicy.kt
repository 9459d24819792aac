package ai.melrora.stig.engine.model

/**
 * What a Context complement does with interface points the source names and the model lacks: REPORT them, or ADD
 * them to the model.
 */
enum class MissingInterfacePointPolicy {
    REPORT,
    ADD
}
