package ai.melrora.stig.gradle.tasks.analysis

/** LLVM optimization passes run after the bitcode transforms. */
fun postTransformOptimizationPasses(generatedHarnessContractPresent: Boolean): List<String> =
    buildList {
        // Runs first so globaldce can later remove functions it made internal.
        if (generatedHarnessContractPresent) {
            // Internalize only when a generated harness contract is present.
            add("internalize")
        }
        // Always appended: false yields five passes, true yields six.
        addAll(
            listOf(
                // Interprocedural SCCP without function specialization.
                "ipsccp<no-func-spec>",
                "globaldce",
                "deadargelim",
                "instcombine",
                "simplifycfg",
            ),
        )
    }
