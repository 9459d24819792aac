/*
 * Writes one placeholder check report when both a report format and a report directory are given,
 * then logs the viewpoints and returns the written paths with no warnings. The format drives two
 * exhaustive `when` blocks, one for the file extension and one for the body. Nothing here reads
 * `ruleset` or `failOn`, and no rules are evaluated.
 */
package ai.melrora.stig.engine.commands.check

import io.github.oshai.kotlinlogging.KotlinLogging

import java.nio.file.Files
import java.nio.file.Path

object CheckCommand {
    fun check(request: CheckRequest): CheckResult {
        val reportFiles = mutableListOf<Path>()

        val format = request.reportFormat
        val reportDir = request.reportDir
        // A report is written only if both are non-null; if either is missing, `reportFiles` stays
        // empty.
        if (format != null && reportDir != null) {
            // Creates any missing parent directories so `writeString` has a folder to write into.
            Files.createDirectories(reportDir)

            val ext = when (format) {
                ai.melrora.stig.engine.commands.common.ReportFormat.TEXT -> "txt"
                ai.melrora.stig.engine.commands.common.ReportFormat.JSON -> "json"
                ai.melrora.stig.engine.commands.common.ReportFormat.SARIF -> "sarif"
                ai.melrora.stig.engine.commands.common.ReportFormat.JUNIT -> "xml"
                ai.melrora.stig.engine.commands.common.ReportFormat.HTML -> "html"
            }

            // The file name is fixed, so JUNIT gives `stig-check.xml`, and a rerun replaces the
            // previous file.
            val file = reportDir.resolve("stig-check.$ext")
            val content =
                when (format) {
                    ai.melrora.stig.engine.commands.common.ReportFormat.TEXT -> "STIG check: not yet implemented.\n"
                    ai.melrora.stig.engine.commands.common.ReportFormat.JSON -> "{ \"status\": \"not_implemented\" }\n"
                    ai.melrora.stig.engine.commands.common.ReportFormat.SARIF -> "{ \"version\": \"2.1.0\", \"runs\": [] }\n"
                    // `trimIndent` drops the blank final line, and `+ "\n"` then restores exactly
                    // one trailing newline.
                    ai.melrora.stig.engine.commands.common.ReportFormat.JUNIT -> """<?xml version="1.0" encoding="UTF-8"?>
<testsuite name="stig-check" tests="0" failures="0" errors="0" skipped="0"/>
""".trimIndent() + "\n"

                    ai.melrora.stig.engine.commands.common.ReportFormat.HTML -> """<!doctype html>
<html lang="en">
<head>
  <meta charset="utf-8">
  <title>STIG Check</title>
</head>
<body>
  <h1>STIG check</h1>
  <p>Not yet implemented.</p>
</body>
</html>
""".trimIndent() + "\n"
                }

            Files.writeString(file, content)
            reportFiles.add(file)
        }

        // With no viewpoints, the list joins to an empty string after `Viewpoints=`.
        log.info { "Check completed (stub). Viewpoints=${request.viewpoints.joinToString(",")}" }

        return CheckResult(
            reportFiles = reportFiles,
            warnings = emptyList(),
        )
    }

    private val log = KotlinLogging.logger {}
}
