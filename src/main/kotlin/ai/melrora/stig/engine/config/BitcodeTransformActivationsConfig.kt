package ai.melrora.stig.engine.config

/** One `use(...)` of a registry rule; [pattern] is the identity of the rule it activates. */
data class BitcodeTransformActivation(val pattern: String)

/**
 * The registry rules one scope activates. With [inheritParent] the broader scopes' activations stay in force;
 * without it this scope's list replaces them.
 */
data class BitcodeTransformActivationsConfig(
    val activations: List<BitcodeTransformActivation> = emptyList(),
    val inheritParent: Boolean = true,
)

/**
 * Merges the scopes from broadest to narrowest: a scope that inherits adds its activations to the ones before it,
 * one that does not replaces them. A pattern activated twice is kept once.
 */
fun mergeBitcodeTransformActivations(vararg configs: BitcodeTransformActivationsConfig?): BitcodeTransformActivationsConfig =
    BitcodeTransformActivationsConfig(
        configs.filterNotNull().fold(emptyList<BitcodeTransformActivation>()) { acc, next ->
            (if (next.inheritParent) acc + next.activations else next.activations).distinctBy { it.pattern }
        },
    )
