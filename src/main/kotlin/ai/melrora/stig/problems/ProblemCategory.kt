package ai.melrora.stig.problems

/** What a problem concerns. Problem lists sort by category in declaration order. */
public enum class ProblemCategory {
    /** The modelled specification: elements, requirements, ratings. */
    SPECIFICATION,

    /** The user's build and STIG configuration, and the inputs it names. */
    CONFIGURATION,

    /** STIG's own processing and the external tools it runs. */
    TOOLCHAIN,
}
