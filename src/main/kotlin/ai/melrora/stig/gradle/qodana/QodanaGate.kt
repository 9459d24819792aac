/*
 * Gates a build on a Qodana SARIF report in two phases. prepare clears any previous report and
 * writes a marker file into the results directory. verify must run after the scan and demands both
 * the marker and a fresh report. It parses the report strictly, checks the SARIF version and
 * requires every run to hold invocations that finished successfully. It then counts results that
 * are not suppressed, not absent from the baseline and not passing, and throws on any such
 * finding, or on exit code 255 even with zero findings; otherwise it prints a success line.
 */
package ai.melrora.stig.gradle.qodana

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.StreamReadFeature
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import java.nio.file.Files
import java.nio.file.Path

object QodanaGate {
    const val REPORT = "qodana.sarif.json"
    private const val STARTED = ".stig-scan-started"
    /** Exit code Qodana reports when its quality gate fails. */
    private const val QUALITY_GATE_FAILED_EXIT_CODE = 255

    fun prepare(results: Path) {
        Files.createDirectories(results)
        // Deleting the old report means a scan that writes nothing leaves verify failing instead
        // of reading stale results.
        Files.deleteIfExists(results.resolve(REPORT))
        Files.writeString(
            results.resolve(STARTED),
            "A fresh $REPORT is required for this scan.\n",
        )
    }

    /**
     * Checks Qodana's SARIF report: the scan was prepared, every invocation
     * completed, and the report contains zero unsuppressed findings.
     */
    fun verify(results: Path) {
        val report = results.resolve(REPORT)
        // The marker file is the only evidence that prepare ran for this directory.
        require(Files.isRegularFile(results.resolve(STARTED))) {
            "Qodana scan was not prepared: $results"
        }
        require(Files.isRegularFile(report)) {
            "Qodana did not produce a fresh $REPORT; the scan was interrupted or incomplete: $results"
        }

        val sarif = try {
            json.readTree(report.toFile())
        } catch (error: Exception) {
            throw IllegalStateException("Qodana produced malformed SARIF: $report", error)
        }

        require(sarif?.path("version")?.asText() == "2.1.0") { "Invalid Qodana SARIF version: $report" }
        val runs = sarif.path("runs")
        require(runs.isArray && !runs.isEmpty) { "Qodana SARIF contains no completed runs: $report" }

        var findings = 0
        var qualityGateExitReported = false
        for (run in runs) {
            val invocations = run.path("invocations")
            require(invocations.isArray && !invocations.isEmpty) {
                "Qodana SARIF has no completion evidence: $report"
            }

            for (invocation in invocations) {
                val exitCode = invocation.path("exitCode")
                // Exit code 255 is tolerated in the invocation check below but still fails the
                // gate after all runs are read.
                val qualityGateExit = exitCode.isIntegralNumber && exitCode.canConvertToInt() &&
                    exitCode.intValue() == QUALITY_GATE_FAILED_EXIT_CODE

                // An invocation passes only if executionSuccessful is literally true, exitCode is
                // 0, absent or 255, exitSignalNumber is 0 or absent, and any exitSignalName is an
                // empty string.
                require(invocation.path("executionSuccessful").isBoolean &&
                        invocation.path("executionSuccessful").booleanValue() &&
                        (invocation.zeroOrAbsent("exitCode") || qualityGateExit) &&
                        invocation.zeroOrAbsent("exitSignalNumber") &&
                        (!invocation.has("exitSignalName") ||
                            (invocation.path("exitSignalName").isTextual &&
                                invocation.path("exitSignalName").textValue().isEmpty()))
                ) {
                    "Qodana reports an unsuccessful or interrupted invocation: $report"
                }

                qualityGateExitReported = qualityGateExitReported || qualityGateExit
            }

            val results = run.path("results")
            require(results.isArray) { "Qodana SARIF has no results array: $report" }
            // A result counts unless it has an inSource or external suppression whose status is
            // accepted (a missing status counts as accepted), its baselineState is absent, or its
            // kind, defaulting to fail, is pass or notApplicable; e.g. a result with no kind and
            // no suppressions adds one finding.
            findings += results.count { result ->
                val suppressed = result.path("suppressions").any { suppression ->
                    suppression.isObject &&
                        suppression.path("kind").asText() in setOf("inSource", "external") &&
                        suppression.path("status").asText("accepted") == "accepted"
                }
                !suppressed &&
                    result.path("baselineState").asText() != "absent" &&
                    result.path("kind").asText("fail") !in setOf("pass", "notApplicable")
            }
        }

        require(findings == 0) {
            "Qodana quality gate failed: $findings unsuppressed finding(s), threshold 0. See $report"
        }
        // Reached only with zero findings, so a 255 exit here contradicts the empty report and the
        // gate still fails.
        require(!qualityGateExitReported) {
            "Qodana completed with quality-gate exit code $QUALITY_GATE_FAILED_EXIT_CODE, but its report contains no unsuppressed findings; the scan cannot pass. See $report"
        }
        println("Qodana completed successfully: zero unsuppressed findings. Report: $report")
    }

    /**
     * Duplicate object keys and any content after the JSON value both raise errors, which verify
     * reports as malformed SARIF.
     */
    private val json = ObjectMapper(
        JsonFactory.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
            .build(),
    )
        .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)

    /**
     * True when the field is missing or is an integer equal to 0; a non-integer or a value outside
     * the int range gives false.
     */
    private fun JsonNode.zeroOrAbsent(field: String) =
        !has(field) || (path(field).isIntegralNumber &&
            path(field).canConvertToInt() &&
            path(field).intValue() == 0)
}
