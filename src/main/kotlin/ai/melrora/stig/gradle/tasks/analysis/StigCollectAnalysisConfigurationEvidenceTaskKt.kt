package ai.melrora.stig.gradle.tasks.analysis

/**
 * Returns the archive README for the analysis-configuration evidence archive.
 */
internal fun renderAnalysisConfigurationArchiveReadme(
    activity: String,
    gradleProjectPath: String,
    stigVersion: String,
    passwordProtected: Boolean,
): String = """
    # STIG analysis-configuration evidence

    This archive was produced by STIG $stigVersion for `$gradleProjectPath` (`$activity`). It contains the structured
    transform review and the complete LLVM configuration chain from the P2-derived ownership module through
    P3, pre-rewrite P5, and final P5 when available. It also contains compact native/configuration provenance. Production
    available native libraries and fingerprinted external product source/header snapshots are included under
    `compilation/libraries/`. Archive payloads are
    ${if (passwordProtected) "AES-256 encrypted" else "not encrypted"}.

    `evidence_manifest.json` is the authoritative content index. `llvm/symbol_states.json` records whether each observed
    function is defined, declared, absent, or rewritten at each LLVM checkpoint. When a function has no original body
    in the complete LLVM module, its effects need sufficient declared/caller evidence or a supplied implementation or
    external contract before a semantic rewrite can be justified.

    Invoke the installed `${'$'}stig:source-analysis` skill to review the analysis configuration in this extracted archive.
    The skill owns the review procedure and authorization boundaries; this README is a provenance entry point.
    """.trimIndent() + "\n"

/**
 * Returns the archive README for the full analysis evidence archive of `stigCheckAnalysis`.
 */
internal fun renderAnalysisArchiveReadme(
    activity: String,
    gradleProjectPath: String,
    stigVersion: String,
    evidenceMode: String,
    passwordProtected: Boolean,
): String = """
    # STIG analysis evidence

    This archive was produced by STIG $stigVersion for `$gradleProjectPath` (`$activity`). It contains the analysis
    configuration evidence, the LLVM checkpoints, the analyzer run plan and runs, the P7 outputs and the generated report
    with its safety-sink tables. Its analysis evidence mode is `$evidenceMode`; archive payloads are
    ${if (passwordProtected) "AES-256 encrypted" else "not encrypted"}.

    `evidence_manifest.json` is the authoritative content index and records the schema, workflow-contract compatibility,
    pipeline status, file roles, sizes, and SHA-256 hashes. Flow gaps are in `flow_gaps.json` and `tabulator_tables.json`.

    Invoke the installed `${'$'}stig:source-analysis` skill to check the analysis in this extracted archive. The skill
    owns the review procedure and authorization boundaries; this README is a provenance entry point.
    """.trimIndent() + "\n"
