/*
 * Checks generated analyzer run-plan artifacts against the source partition each pass should have,
 * and collects every mismatch as a PostconditionViolated rather than stopping at the first. For
 * each pass, the generated model, serialized run-plan sources, ASIL lists, sidecar, cfg
 * classifications and declared symbols are each compared with values derived from the pass's
 * expected sources, mostly through validateExactSet. When complete partitions are required, passes
 * that share a sink ASIL are then checked for disjoint sets that together cover the recognized
 * sources.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.metamodels.highway.parseAsil
import ai.melrora.stig.problems.PostconditionViolated

/**
 * An empty result means every check passed; problems from all passes collect in one list.
 */
internal fun sourcePartitionPostconditionProblems(
    passes: List<SourcePartitionPostconditionInput>,
    recognizedSources: Set<SourcePartitionEndpointKey>,
    expectedDeclaredSourceSymbols: Set<String>,
    requireCompletePartitions: Boolean,
): List<PostconditionViolated> {
    val problems = mutableListOf<PostconditionViolated>()
    passes.forEach { input ->
        validateExactSet(
            problems = problems,
            pass = input.pass,
            representation = "generated cfg model",
            expected = input.expectedSources,
            actual = input.generatedSources,
        )
        validateExactSet(
            problems = problems,
            pass = input.pass,
            representation = "serialized run-plan sources",
            expected = input.expectedSources,
            actual = input.runPlanSources,
        )
        // Unparseable ASIL strings are dropped, duplicates are collapsed and the rest is sorted by
        // parsed value, so the generated lists must match in order and without repeats.
        val expectedASILs = input.expectedSources.mapNotNull { parseAsil(it.asil) }.distinct().sorted().map { it.name }
        if (input.generatedSourceASILs != expectedASILs) {
            problems += PostconditionViolated(
                reason = "Generated sourceASILs do not exactly match the source partition.",
                query = "pass=${input.pass}, expected=$expectedASILs, actual=${input.generatedSourceASILs}",
            )
        }
        if (input.runPlanSourceASILs != expectedASILs) {
            problems += PostconditionViolated(
                reason = "Serialized run-plan sourceASILs do not exactly match the source partition.",
                query = "pass=${input.pass}, expected=$expectedASILs, actual=${input.runPlanSourceASILs}",
            )
        }
        // Sidecar entries are compared as name and ASIL pairs only, so endpoints differing in
        // other fields collapse into one key.
        val expectedSidecar = input.expectedSources.mapTo(linkedSetOf()) { SourcePartitionAsilKey(it.name, it.asil) }
        validateExactSet(problems, input.pass, "endpoint sidecar sources", expectedSidecar, input.sidecarSources)
        // Gives one key per function name: ret is true if any endpoint has it, and params is the
        // sorted, distinct union. For example, endpoints f(ret=false, [2]) and f(ret=true, [1, 2])
        // become f, true, [1, 2].
        val expectedCfgSources = input.expectedSources.groupBy(SourcePartitionEndpointKey::name).mapTo(linkedSetOf()) { (name, endpoints) ->
            SourcePartitionFunctionKey(name, endpoints.any(SourcePartitionEndpointKey::ret), endpoints.flatMap(SourcePartitionEndpointKey::params).distinct().sorted())
        }
        validateExactSet(problems, input.pass, "serialized analyzer cfg source classifications", expectedCfgSources, input.analyzerConfigSources)
        // The same expected symbol set is checked for every pass.
        validateExactSet(
            problems = problems,
            pass = input.pass,
            representation = "serialized analyzer cfg stigDeclaredSources",
            expected = expectedDeclaredSourceSymbols,
            actual = input.analyzerDeclaredSources,
        )
        val sinkASIL = parseAsil(input.pass.sinkASIL)
        // A data-and-control-flow pass may only hold sources at or above the sink ASIL, and a
        // cascading-faults pass only those below it. A null sink or source ASIL, or any other
        // analysis kind, marks the source as outside the policy.
        val outsidePolicy = input.generatedSources.filterNot { source ->
            val sourceASIL = parseAsil(source.asil)
            when (input.pass.analysisKind) {
                "data-and-control-flow" -> sinkASIL != null && sourceASIL != null && sourceASIL >= sinkASIL
                "cascading-faults" -> sinkASIL != null && sourceASIL != null && sourceASIL < sinkASIL
                else -> false
            }
        }
        if (outsidePolicy.isNotEmpty()) {
            problems += PostconditionViolated(
                reason = "Generated source partition violates its ASIL comparison policy.",
                query = "pass=${input.pass}, violatingSources=${outsidePolicy.map(SourcePartitionEndpointKey::toString).sorted()}",
            )
        }
    }

    if (requireCompletePartitions) {
        // Grouping uses the raw sinkASIL string, so two spellings that parse to the same level
        // form separate groups.
        passes.groupBy { it.pass.sinkASIL }.forEach { (sinkASIL, sinkPasses) ->
            val dcf = sinkPasses.filter { it.pass.analysisKind == "data-and-control-flow" }
                .flatMapTo(linkedSetOf()) { it.generatedSources }
            val cascading = sinkPasses.filter { it.pass.analysisKind == "cascading-faults" }
                .flatMapTo(linkedSetOf()) { it.generatedSources }
            val intersection = dcf.intersect(cascading)
            if (intersection.isNotEmpty()) {
                problems += PostconditionViolated(
                    reason = "DCF and cascading-fault source partitions are not disjoint.",
                    query = "sinkASIL=$sinkASIL, overlap=${intersection.map(SourcePartitionEndpointKey::toString).sorted()}",
                )
            }
            // Equality catches both gaps and extras, and the query reports the missing and
            // unexpected sources separately.
            val union = dcf + cascading
            if (union != recognizedSources) {
                problems += PostconditionViolated(
                    reason = "DCF and cascading-fault source partitions do not cover every recognized source.",
                    query = "sinkASIL=$sinkASIL, missing=${recognizedSources.minus(union).map(SourcePartitionEndpointKey::toString).sorted()}, unexpected=${union.minus(recognizedSources).map(SourcePartitionEndpointKey::toString).sorted()}",
                )
            }
        }
    }
    return problems
}

private fun <T> validateExactSet(
    problems: MutableList<PostconditionViolated>,
    pass: SourcePartitionPassKey,
    representation: String,
    expected: Set<T>,
    actual: List<T>,
) {
    val actualSet = actual.toSet()
    // A repeated element fails the check even when the sets are equal: for example, actual [a, a]
    // against expected {a} reports duplicates=1.
    if (actual.size == actualSet.size && actualSet == expected) return
    problems += PostconditionViolated(
        reason = "Source partition artifact does not exactly match the ASIL policy.",
        query = buildString {
            append("pass=").append(pass)
            append(", representation=").append(representation)
            // Both sides are sorted as strings so the message does not depend on iteration order.
            append(", expected=").append(expected.map { it.toString() }.sorted())
            append(", actual=").append(actual.map { it.toString() }.sorted())
            append(", duplicates=").append(actual.size - actualSet.size)
        },
    )
}
