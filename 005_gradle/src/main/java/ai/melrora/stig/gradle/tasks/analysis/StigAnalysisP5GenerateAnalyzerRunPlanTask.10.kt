package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.metamodels.highway.parseAsil
import ai.melrora.stig.problems.PostconditionViolated

/**
 * Checks that every generated pass preserves its expected source partition
 * across the generated and serialized artifacts. Duplicated entries in an
 * artifact also fail this postcondition. When [requireCompletePartitions] is
 * set, the DCF and cascading-fault partitions of each sink ASIL must also be
 * disjoint and together cover every recognized source.
 */
internal fun sourcePartitionPostconditionProblems(
    passes: List<SourcePartitionPostconditionInput>,
    recognizedSources: Set<SourcePartitionEndpointKey>,
    expectedDeclaredSourceSymbols: Set<String>,
    requireCompletePartitions: Boolean,
): List<PostconditionViolated> {
    val problems = mutableListOf<PostconditionViolated>()

    fun <T> validateExactSet(
        pass: SourcePartitionPassKey,
        representation: String,
        expected: Set<T>,
        actual: List<T>,
    ) {
        val actualSet = actual.toSet()
        // Comparing sizes catches duplicates that set equality alone would hide. For example, [a,
        // a, b] against {a, b} fails with duplicates=1.
        if (actual.size != actualSet.size || actualSet != expected) {
            problems += PostconditionViolated(
                message = "Source partition artifact does not exactly match the ASIL policy.",
                detail = buildString {
                    append("pass=").append(pass)
                    append(", representation=").append(representation)
                    append(", expected=")
                    // Sorting the string forms keeps the detail text stable regardless of input
                    // order.
                    append(expected.map { it.toString() }.sorted())
                    append(", actual=")
                    append(actual.map { it.toString() }.sorted())
                    append(", duplicates=").append(actual.size - actualSet.size)
                },
            )
        }
    }

    // Destructuring is positional and follows the componentN order of the input type, so
    // reordering its properties would silently swap which artifacts are checked.
    for ((
        pass,
        expectedSources,
        generatedSources,
        serializedSources,
        generatedSourceASILs,
        serializedSourceASILs,
        endpointSourceASILs,
        serializedAnalyzerSources,
        serializedDeclaredSourceSymbols,
    ) in passes) {
        validateExactSet(pass, "generated cfg model", expectedSources, generatedSources)
        validateExactSet(pass, "serialized run-plan sources", expectedSources, serializedSources)
        // Unparseable ASILs are dropped, and repeats collapse. The list is sorted by parsed
        // severity, and the list comparisons below are order-sensitive.
        val expectedASILNames = expectedSources
            .mapNotNull { parseAsil(it.asil) }
            .distinct()
            .sorted()
            .map { it.name }
        if (generatedSourceASILs != expectedASILNames) {
            problems += PostconditionViolated(
                message = "Generated sourceASILs do not exactly match the source partition.",
                detail = "pass=$pass, expected=$expectedASILNames, actual=$generatedSourceASILs",
            )
        }
        if (serializedSourceASILs != expectedASILNames) {
            problems += PostconditionViolated(
                message = "Serialized run-plan sourceASILs do not exactly match the source partition.",
                detail = "pass=$pass, expected=$expectedASILNames, actual=$serializedSourceASILs",
            )
        }
        validateExactSet(
            pass,
            "endpoint sidecar sources",
            expectedSources.mapTo(linkedSetOf()) {
                SourcePartitionAsilKey(symbolName = it.name, asil = it.asil)
            },
            endpointSourceASILs,
        )
        // Endpoints that share a name merge into one function key. hasReturn is true if any
        // endpoint has a return, and param indices are unioned. For example, (f, ret=false, [1])
        // and (f, ret=true, [0, 1]) give (f, true, [0, 1]).
        val expectedAnalyzerSources = expectedSources
            .groupBy { it.name }
            .map { (name, endpoints) ->
                SourcePartitionFunctionKey(
                    symbolName = name,
                    hasReturn = endpoints.any { it.ret },
                    paramIndices = endpoints.flatMap { it.params }.distinct().sorted(),
                )
            }
            .toCollection(linkedSetOf())
        validateExactSet(
            pass,
            "serialized analyzer cfg source classifications",
            expectedAnalyzerSources,
            serializedAnalyzerSources,
        )
        validateExactSet(
            pass,
            "serialized analyzer cfg stigDeclaredSources",
            expectedDeclaredSourceSymbols,
            serializedDeclaredSourceSymbols,
        )

        // "At least as severe" and "strictly less severe" compare parsed ASIL
        // values, not the raw strings.
        val sinkASIL = parseAsil(pass.sinkASIL)
        // Only generated sources are checked against the policy. A null ASIL on either side, or an
        // unknown analysis kind, flags the source.
        val outsidePolicy = generatedSources.filter { source ->
            val sourceASIL = parseAsil(source.asil)
            when (pass.analysisKind) {
                "data-and-control-flow" -> sinkASIL == null ||
                    sourceASIL == null ||
                    sourceASIL < sinkASIL
                "cascading-faults" -> sinkASIL == null ||
                    sourceASIL == null ||
                    sourceASIL >= sinkASIL
                else -> true
            }
        }
        if (outsidePolicy.isNotEmpty()) {
            problems += PostconditionViolated(
                message = "Generated source partition violates its ASIL comparison policy.",
                detail = "pass=$pass, violatingSources=${outsidePolicy
                    .map { it.toString() }
                    .sorted()}",
            )
        }
    }

    if (requireCompletePartitions) {
        // Groups use the raw sinkASIL string, so spellings that parse to the same ASIL form
        // separate groups. With no passes, nothing here is checked.
        passes.groupBy { it.pass.sinkASIL }.forEach { (sinkASIL, sinkPasses) ->
            val dataAndControlSources = sinkPasses
                .filter { it.pass.analysisKind == "data-and-control-flow" }
                .flatMapTo(linkedSetOf()) { it.generatedSources }
            val cascadingSources = sinkPasses
                .filter { it.pass.analysisKind == "cascading-faults" }
                .flatMapTo(linkedSetOf()) { it.generatedSources }
            val overlap = dataAndControlSources.intersect(cascadingSources)
            if (overlap.isNotEmpty()) {
                problems += PostconditionViolated(
                    message = "DCF and cascading-fault source partitions are not disjoint.",
                    detail = "sinkASIL=$sinkASIL, overlap=${overlap.map { it.toString() }.sorted()}",
                )
            }
            val covered = dataAndControlSources + cascadingSources
            // Coverage must equal the recognized set exactly. Missing sources and extra sources
            // both fail, and both are reported.
            if (covered != recognizedSources) {
                problems += PostconditionViolated(
                    message = "DCF and cascading-fault source partitions do not cover every recognized source.",
                    detail = buildString {
                        append("sinkASIL=").append(sinkASIL)
                        append(", missing=")
                        append((recognizedSources - covered).map { it.toString() }.sorted())
                        append(", unexpected=")
                        append((covered - recognizedSources).map { it.toString() }.sorted())
                    },
                )
            }
        }
    }
    // An empty list means every postcondition held.
    return problems
}
