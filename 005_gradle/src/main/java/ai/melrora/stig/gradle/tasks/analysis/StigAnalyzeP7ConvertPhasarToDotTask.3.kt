package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.normalizeLlSymbol
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {

    companion object

    /**
     * Prefers the exact file name; otherwise searches the whole tree and returns the most recently
     * modified match, or null if nothing matches.
     */
    private fun findRawResultsFile(sinkDir: File): File? {
        val direct = sinkDir.resolve("psr-raw-results.txt")
        if (direct.exists()) {
            return direct
        }
        return sinkDir.walkTopDown()
            .filter { file ->
                val name = file.name.lowercase()
                // Any .txt file whose lowercased name contains "raw" also counts, so an unrelated
                // raw text file can be picked.
                file.isFile &&
                    (name.contains("psr-raw-results") || (name.contains("raw") && name.endsWith(".txt")))
            }
            .toList()
            .maxByOrNull { it.lastModified() }
    }

    private fun resolveConfigFile(cfgRoot: File, cfgRelDir: String, sink: String): File? {
        val candidate = cfgRoot.resolve("$cfgRelDir/$sink.json")
        return candidate.takeIf { it.exists() }
    }

    private fun parseEntryPointsByViewAndSink(
        runPlanFile: File,
        phasarOutputRoot: File,
    ): Map<String, Set<String>> {
        val mapper = jacksonObjectMapper()
        // An unreadable run plan is logged and yields no entry points rather than failing the
        // task.
        val runPlanRoot = runCatching { mapper.readTree(runPlanFile) }
            .getOrElse { ex ->
                logger.lifecycle(
                    "stigConvertPhasarRawToDot: failed to parse run plan '{}': {}",
                    runPlanFile.absolutePath,
                    ex.message ?: ex.javaClass.simpleName,
                )
                return emptyMap()
            }

        if (!runPlanRoot.isArray) {
            return emptyMap()
        }

        // Both paths are canonicalized where possible so that relativize compares like with like;
        // absolute paths are the fallback.
        val outputRootPath = runCatching { phasarOutputRoot.canonicalFile.toPath() }
            .getOrElse { phasarOutputRoot.absoluteFile.toPath() }

        val byViewAndSink = linkedMapOf<String, MutableSet<String>>()
        for (run in runPlanRoot) {
            val outDir = run.path("outDir").asText("").trim()
            if (outDir.isBlank()) {
                continue
            }
            val outDirPath = runCatching { File(outDir).canonicalFile.toPath() }
                .getOrElse { File(outDir).absoluteFile.toPath() }
            val relative = runCatching {
                outputRootPath.relativize(outDirPath).toString().replace(File.separatorChar, '/').trim('/')
            }.getOrNull() ?: continue
            // Output directories outside the output root, or equal to it, are ignored.
            if (relative.isBlank() || relative.startsWith("..")) {
                continue
            }
            // Runs are keyed by the first three path segments below the output root.
            val segments = relative.split('/').filter { it.isNotBlank() }
            if (segments.size < 3) {
                continue
            }
            // For example, root/a/b/c/run1 gives the key "a/b/c"; runs sharing that prefix merge
            // their entry points.
            val key = "${segments[0]}/${segments[1]}/${segments[2]}"
            val entryPoints = run.path("entryPoints")
            if (!entryPoints.isArray) {
                continue
            }
            // A linked set drops duplicate entry points and keeps first-seen order.
            val bucket = byViewAndSink.getOrPut(key) { linkedSetOf() }
            for (entryPointNode in entryPoints) {
                val entryPoint = normalizeLlSymbol(entryPointNode.asText("").trim())
                if (entryPoint.isBlank()) {
                    continue
                }
                bucket += entryPoint
            }
        }

        return byViewAndSink
    }

    private fun runPreconditionChecksForControlFlowResolution(
        strictControlFlowRequested: Boolean,
        llvmModuleLl: File?,
        cxxfiltExe: String?,
    ): VtableDispatchIndex? {
        // Null means no dispatch resolution; only strict mode needs module.ll and c++filt.
        if (!strictControlFlowRequested) {
            return null
        }

        if (llvmModuleLl == null || !llvmModuleLl.isFile) {
            throw GradleException(
                "Precondition check failed: strict control-flow conversion requires LLVM IR input file 'module.ll'."
            )
        }

        if (cxxfiltExe.isNullOrBlank()) {
            throw GradleException(
                "Precondition check failed: strict control-flow conversion requires a resolvable c++filt executable."
            )
        }

        val index = loadVtableDispatchIndex(
            llvmModuleLl = llvmModuleLl,
            cxxfiltExe = cxxfiltExe,
        )
        // An empty index is only logged, not treated as a failure.
        if (index.targetsByOwnerBySlot.isEmpty()) {
            logger.lifecycle(
                "stigConvertPhasarRawToDot: strict control-flow dispatch index is empty for '{}' (no vtable mappings found).",
                llvmModuleLl.absolutePath,
            )
        } else {
            logger.lifecycle(
                "stigConvertPhasarRawToDot: strict control-flow dispatch index loaded (owners={}, ll='{}')",
                index.targetsByOwnerBySlot.size,
                llvmModuleLl.absolutePath,
            )
        }
        return index
    }

    private fun loadVtableDispatchIndex(
        llvmModuleLl: File,
        cxxfiltExe: String,
    ): VtableDispatchIndex {
        val vtableDefRegex =
            Regex("""^@(_ZTV[^\s=]+)\s*=.*\[\d+\s+x\s+ptr]\s+\[(.*)]\s*},\s*align.*$""")
        val vptrStoreRegex = Regex(
            """store\s+ptr\s+getelementptr\s+inbounds\s+\(\{\s*\[\d+\s+x\s+ptr]\s*},\s+ptr\s+@(_ZTV[^,]+),\s+i32\s+0,\s+inrange\s+i32\s+0,\s+i32\s+([0-9]+)\),\s+ptr\s+%[A-Za-z0-9_.]+"""
        )
        val ptrTokenRegex = Regex("""ptr\s+([^,\]]+)""")

        val vtableEntries = linkedMapOf<String, List<String?>>()
        val vptrOffsetBySymbol = linkedMapOf<String, Int>()

        llvmModuleLl.forEachLine { line ->
            val defMatch = vtableDefRegex.find(line)
            if (defMatch != null) {
                val symbol = defMatch.groupValues[1]
                val rawEntries = defMatch.groupValues[2].trim()

                val parsedEntries = if (rawEntries.isBlank()) {
                    emptyList()
                } else {
                    // Null and blank entries stay in the list as null so that list positions still
                    // match absolute vtable indices.
                    ptrTokenRegex.findAll(rawEntries).map { ptrMatch ->
                        normalizeLlSymbol(ptrMatch.groupValues[1].trim().removePrefix("@"))
                            .takeIf { it.isNotBlank() && it != "null" }
                    }.toList()
                }

                vtableEntries[symbol] = parsedEntries
                // A vtable definition line is not also tested as a vptr store.
                return@forEachLine
            }

            val vptrStoreMatch = vptrStoreRegex.find(line)
            if (vptrStoreMatch != null) {
                val symbol = vptrStoreMatch.groupValues[1]
                val offset = vptrStoreMatch.groupValues[2].toIntOrNull()
                if (offset != null) {
                    vptrOffsetBySymbol[symbol] = offset
                }
            }
        }

        // With no vtables there is nothing to demangle, so c++filt is not run.
        if (vtableEntries.isEmpty()) {
            return VtableDispatchIndex(targetsByOwnerBySlot = emptyMap())
        }

        val demangledVtables = demangleNames(
            names = vtableEntries.keys,
            cxxfiltExe = cxxfiltExe,
        )

        val ownerBySymbol = linkedMapOf<String, String>()
        for ((mangled, demangled) in demangledVtables) {
            parseVtableOwnerFromDemangledSymbol(demangled)?.let { owner ->
                ownerBySymbol[mangled] = owner
            }
        }

        val targetsByOwnerBySlot = linkedMapOf<String, MutableMap<Int, String>>()
        val targetsBySlot = linkedMapOf<Int, MutableSet<String>>()
        for ((vtSymbol, entries) in vtableEntries) {
            // Vtables whose demangled name lacks the "vtable for " marker are skipped.
            val owner = ownerBySymbol[vtSymbol] ?: continue
            // Without a recorded vptr store, slots are assumed to start two entries into the vtable.
            val vptrOffset = vptrOffsetBySymbol[vtSymbol] ?: 2
            val ownerSlots = targetsByOwnerBySlot.getOrPut(owner) { linkedMapOf() }
            for ((absIndex, targetSymbol) in entries.withIndex()) {
                if (targetSymbol == null) continue
                if (!isLikelyFunctionSymbolForDispatch(targetSymbol)) continue
                // For example, with offset 2 the entry at index 5 is slot 3; the leading entries
                // before the vptr target get negative slots and are dropped.
                val slot = absIndex - vptrOffset
                if (slot < 0) continue
                // If one owner maps a slot twice, the first target wins.
                ownerSlots.putIfAbsent(slot, targetSymbol)
                targetsBySlot.getOrPut(slot) { linkedSetOf() }.add(targetSymbol)
            }
        }

        // Per-slot target sets are sorted by name, so their order does not depend on file order.
        return VtableDispatchIndex(
            targetsByOwnerBySlot = targetsByOwnerBySlot
                .mapValues { (_, slots) -> linkedMapOf<Int, String>().apply { putAll(slots) } },
            targetsBySlot = targetsBySlot
                .mapValues { (_, targets) -> targets.toList().sorted().toCollection(linkedSetOf()) },
        )
    }

    private fun parseVtableOwnerFromDemangledSymbol(demangledSymbol: String): String? {
        val marker = "vtable for "
        val markerIndex = demangledSymbol.indexOf(marker)
        if (markerIndex < 0) {
            return null
        }
        // Returns the text after "vtable for ", or null when the marker is missing or nothing
        // follows it.
        return demangledSymbol.substring(markerIndex + marker.length).trim().ifBlank { null }
    }

}
