/*
 * Builds the ordered optimization pass list for use after transforms, putting internalize first
 * only when a generated harness contract is present.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal fun postTransformOptimizationPasses(generatedHarnessContractPresent: Boolean): List<String> =
    buildList {
        if (generatedHarnessContractPresent) add("internalize")
        addAll(listOf("ipsccp", "globaldce", "deadargelim", "instcombine", "simplifycfg"))
    }
