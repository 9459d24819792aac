package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.AvailableRamAndSwap
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.LinuxMemoryAvailability
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.problems.PreconditionViolated
import ai.melrora.stig.problems.ProblemSeverity
import java.io.File
import java.util.Locale
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalysisP6RunAnalyzerTask : DefaultTask(), StigProblemProducerTask {
    private fun publishAnalyzerOutputs(stagingOutputDir: File, outputDir: File) {
        // sync deletes files in outputDir that are absent from staging; copy keeps them, so older
        // outputs stay when cleaning is off.
        if (cleanOutputDir.get()) {
            fileSystemOperations.sync {
                it.from(stagingOutputDir)
                it.into(outputDir)
            }
        } else {
            fileSystemOperations.copy {
                it.from(stagingOutputDir)
                it.into(outputDir)
            }
        }

        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "published staged analyzer outputs to {} using Gradle file operations",
            outputDir.absolutePath
        )
    }

    private fun reportAvailableRamAndSwap(problemReporter: GradleStigProblemReporter): AvailableRamAndSwap? {
        // An unset limit turns the memory check off and returns null.
        val configuredLimitMiB = maxAllowedRamAndSwapMiB.orNull ?: return null
        // Zero or negative limits fail the build rather than being skipped.
        if (configuredLimitMiB <= 0) {
            throw GradleException("analyzerExecution.maxAllowedRamAndSwapMiB must be positive, got $configuredLimitMiB")
        }

        val osName = System.getProperty("os.name", "")
        // /proc/meminfo exists only on Linux, so other systems skip the check instead of failing.
        if (!osName.startsWith("Linux", ignoreCase = true)) {
            stigReporter.info(
                StigLogEvent.DETAIL,
                "available RAM-and-swap check skipped because /proc/meminfo is Linux-specific"
            )
            return null
        }

        val availableRamAndSwap = LinuxMemoryAvailability.read()
        // An unreadable meminfo only warns, so analysis still runs.
        if (availableRamAndSwap == null) {
            stigReporter.warn(
                StigLogEvent.WARNING,
                "could not read exact MemAvailable and SwapFree values from /proc/meminfo; the RAM-and-swap threshold check was skipped"
            )
            return null
        }

        // Example: totalKiB 3,145,728 gives 3072.0 MiB.
        val immediatelyAvailableMiB = availableRamAndSwap.totalKiB / 1024.0
        // Null when used or total swap is unknown, or total is 0, avoiding division by zero.
        // Example: 512 of 2048 KiB used gives 25.0.
        val swapUsedPercent = availableRamAndSwap.usedSwapKiB?.let { usedSwapKiB ->
            availableRamAndSwap.totalSwapKiB
                ?.takeIf { totalSwapKiB -> totalSwapKiB > 0L }
                ?.let { totalSwapKiB -> usedSwapKiB.toDouble() * 100.0 / totalSwapKiB.toDouble() }
        }
        // Locale.US keeps "." as the decimal separator whatever the default locale.
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "stage" to "memory-admission",
            "configuredMemoryMaxMiB" to configuredLimitMiB,
            "configuredMemorySwapMax" to "not-set",
            "hostMemTotalKiB" to availableRamAndSwap.totalRamKiB,
            "hostMemAvailableKiB" to availableRamAndSwap.availableRamKiB,
            "hostSwapTotalKiB" to availableRamAndSwap.totalSwapKiB,
            "hostSwapUsedKiB" to availableRamAndSwap.usedSwapKiB,
            "hostSwapFreeKiB" to availableRamAndSwap.freeSwapKiB,
            "hostSwapUsedPercent" to swapUsedPercent?.let { String.format(Locale.US, "%.1f", it) },
            "hostImmediatelyAvailableRamAndSwapMiB" to String.format(
                Locale.US,
                "%.1f",
                immediatelyAvailableMiB
            )
        )

        // Exceeding the threshold is reported as a problem, not thrown, so the snapshot is still
        // returned.
        if (LinuxMemoryAvailability.exceedsWarningThreshold(configuredLimitMiB, availableRamAndSwap)) {
            problemReporter.report(
                PreconditionViolated(
                    "Configured maxAllowedRamAndSwapMiB=$configuredLimitMiB MiB exceeds 95% of available RAM-and-swap at analyzer start",
                    ProblemSeverity.HIGH,
                    "MemAvailable=${availableRamAndSwap.availableRamKiB} KiB, " +
                            "SwapFree=${availableRamAndSwap.freeSwapKiB} KiB, " +
                            "availableRamAndSwap=${availableRamAndSwap.totalKiB} KiB " +
                            "(${String.format(Locale.US, "%.1f", immediatelyAvailableMiB)} MiB)"
                )
            )
        }
        return availableRamAndSwap
    }
}
