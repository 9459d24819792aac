package ai.melrora.stig.gradle.support

import java.io.File

/**
 * The host's memory from `/proc/meminfo`: total and available RAM, total, used and free swap, in KiB. [totalKiB] is
 * what an analyzer can take at once: available RAM and free swap.
 */
internal data class AvailableRamAndSwap(
    val totalRamKiB: Long?,
    val availableRamKiB: Long,
    val totalSwapKiB: Long?,
    val usedSwapKiB: Long?,
    val freeSwapKiB: Long,
) {
    val totalKiB: Long get() = availableRamKiB + freeSwapKiB
}

/** Reads the host's available RAM and swap on Linux, and checks a memory cap against it. */
internal object LinuxMemoryAvailability {
    /** The memory of [meminfo]; null when it lacks an exact `MemAvailable` or `SwapFree` in kB. */
    fun read(meminfo: File = File("/proc/meminfo")): AvailableRamAndSwap? {
        val values = runCatching { meminfo.readLines() }.getOrNull()?.mapNotNull { line ->
            Regex("""^(\w+):\s+(\d+) kB$""").find(line.trim())?.destructured?.let { (key, kib) -> key to kib.toLong() }
        }?.toMap() ?: return null
        val available = values["MemAvailable"] ?: return null
        val swapFree = values["SwapFree"] ?: return null
        val swapTotal = values["SwapTotal"]
        return AvailableRamAndSwap(values["MemTotal"], available, swapTotal, swapTotal?.minus(swapFree), swapFree)
    }

    /** Whether a cap of [limitMiB] MiB exceeds 95 % of what [memory] has available. */
    fun exceedsWarningThreshold(limitMiB: Int, memory: AvailableRamAndSwap): Boolean =
        limitMiB * 1024.0 > memory.totalKiB * 0.95
}
