/*
 * Builds review evidence for each active bitcode transform by matching its selector against exact
 * symbols indexed from the captured LLVM checkpoint modules. prepareOriginalTransformEvidence
 * loads or creates one index per checkpoint and demangles C++ names from the full module. It then
 * joins the proposal, the captured review, the transform registry, boundary symbols and native
 * provider records by transform identity. It writes the result as JSON and as two Markdown
 * renderings, registering each new file in the shared mutable items map that the location
 * callbacks read.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.bitcodeTransformSymbolMatches
import ai.melrora.stig.engine.config.canonicalLlvmSymbol
import ai.melrora.stig.engine.llvm.LlvmReviewIndexer
import ai.melrora.stig.engine.llvm.LlvmReviewModuleIndex
import ai.melrora.stig.engine.llvm.LlvmReviewSymbol
import ai.melrora.stig.engine.types.StigLlvmToolchain
import ai.melrora.stig.gradle.support.demangleSymbols
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.process.ExecOperations
import java.io.File
import java.util.Locale

/**
 * Insertion order is kept, so checkpointStates lists fullLlvm, p3, p5PreTransform, p5Final in that
 * order. Each key also names the index archive path "llvm/index-<key>.json".
 */
val reviewLlvmCheckpoints = linkedMapOf(
  "fullLlvm" to "llvm/full/module.ll",
  "p3" to "llvm/p3/module.ll",
  "p5PreTransform" to "llvm/p5-pre-transform/module.ll",
  "p5Final" to "llvm/p5/module.ll",
)

internal fun prepareOriginalTransformEvidence(
  items: MutableMap<String, AnalysisEvidenceArchiveItem>,
  output: File,
  execOperations: ExecOperations?,
  progress: (String) -> Unit = {},
): StigOriginalTransformEvidence {
  val mapper = jacksonObjectMapper()
  val indexes = reviewLlvmCheckpoints.mapNotNull { (checkpoint, moduleLabel) ->
    val module = items[moduleLabel]?.file?.takeIf(File::isFile) ?: return@mapNotNull null
    val indexLabel = "llvm/index-$checkpoint.json"
    val existing = items[indexLabel]?.file
    val fileSize = module.length()
    // For example, 2_097_152 bytes prints "2.000". Locale.ROOT keeps the decimal point independent
    // of the host locale.
    val mib = String.format(Locale.ROOT, "%.3f", fileSize / 1_048_576.0)
    progress("${if (existing == null) "indexing" else "verifying captured index for"} $moduleLabel ($fileSize bytes, $mib MiB)")
    // A captured index is reused only after the schema and content checks pass. Otherwise a fresh
    // index is written under output and registered so the archive carries it.
    checkpoint to if (existing != null) {
      mapper.readValue(existing, LlvmReviewModuleIndex::class.java).also { index ->
        require(index.schemaId == "ai.melrora.stig/llvm-review-index" && index.schemaVersion == 1) {
          "Unsupported LLVM review index: $indexLabel"
        }
        // Both the byte length and the SHA-256 must match the module now in items, so an index
        // captured from a different module throws IllegalArgumentException instead of being used.
        require(index.bytes == module.length() && index.sha256 == analysisSha256(module)) {
          "LLVM review index contradicts its module: $indexLabel and $moduleLabel"
        }
      }
    } else {
      LlvmReviewIndexer.index(module).also { index ->
        val file = output.resolve(indexLabel).also { it.parentFile.mkdirs() }
        mapper.writerWithDefaultPrettyPrinter().writeValue(file, index)
        items[indexLabel] = AnalysisEvidenceArchiveItem(
          file = file,
          path = indexLabel,
          role = "indexed original and transformed LLVM evidence",
        )
      }
    }.also { progress("indexed ${it.symbols.size} exact LLVM symbols from $moduleLabel") }
  }.toMap()
  // Only the fullLlvm index supplies the symbols that rules are matched against. The other
  // checkpoints only feed checkpointStates.
  val originalIndex = indexes["fullLlvm"]
  val indexedSymbols = originalIndex?.symbols.orEmpty()
  // Only "_Z" names are demangled. When any exist, execOperations is required, and the tool's
  // result must contain every one of them, or an IllegalArgumentException is thrown.
  val demangled = indexedSymbols.keys.filter { it.startsWith("_Z") }.let { manglings ->
    when {
      manglings.isEmpty() -> emptyMap()
      execOperations == null -> throw IllegalArgumentException("Original LLVM selector review requires ${StigLlvmToolchain.tool("llvm-cxxfilt")}.")
      else -> demangleSymbols(execOperations, manglings).also { result ->
        require(result.keys.containsAll(manglings)) {
          "Pinned ${StigLlvmToolchain.tool("llvm-cxxfilt")} did not resolve the original symbol inventory. No tool fallback is allowed."
        }
      }
    }
  }

  // An exact mangledSymbol decides alone, after canonicalization. Otherwise REWRITE_GLOBAL_ rules
  // skip functions and ifuncs, and other rules skip globals. The selector is then tried on the
  // demangled name first and on the raw symbol second.
  fun matches(rule: JsonNode, value: LlvmReviewSymbol): Boolean {
    val exact = rule.textOrNull("mangledSymbol")
    if (exact != null) return canonicalLlvmSymbol(exact) == value.symbol
    val globalRule = rule.path("kind").asText().startsWith("REWRITE_GLOBAL_")
    // An alias is judged by its direct target's kind, one hop only. An alias whose target is not
    // indexed gets a null kind and passes both filters.
    val targetKind = if (value.kind == "ALIAS") indexedSymbols[value.aliasTarget]?.kind else value.kind
    if (globalRule && targetKind in setOf("FUNCTION", "IFUNC")) return false
    if (!globalRule && targetKind == "GLOBAL") return false
    val selector = rule.path("symbol").asText()
    val displayName = demangled[value.symbol] ?: value.symbol
    return bitcodeTransformSymbolMatches(selector, displayName) ||
      bitcodeTransformSymbolMatches(selector, value.symbol)
  }

  val evidence = StigReviewEvidence(items.values)
  // The copy under review/ takes precedence over the derived configuration copy.
  val proposal = evidence.json("review/source_code_analysis_configuration.proposed.json")
    ?: evidence.json("configuration/derived/source_code_analysis_configuration.proposed.json")
  val review = evidence.json("review/transform_review.json")?.apply {
    if (has("schemaVersion")) {
      val schemaVersion = path("schemaVersion").asInt()
      // Versions 1 to 3 are accepted. A review without schemaVersion is accepted unchecked.
      require(schemaVersion in 1 until 4) {
        "Unsupported activity transform review schema: ${path("schemaVersion")}."
      }
    }
  }
  val capturedReviews = review?.path("transformReviews")?.associateBy { it.path("identity").asText() }.orEmpty()
  // Without manifest.activeTransforms, the captured reviews become the transform list. With
  // neither, no transforms are produced.
  val activeNodes = proposal?.path("manifest")?.path("activeTransforms")?.toList()
    ?: capturedReviews.values.toList()
  // Keyed with the same identity function used for transform identities. On duplicate identities,
  // associateBy keeps the last rule.
  val registry = evidence.json("configuration/bitcode_transform_registry.json")?.path("rules")
    ?.associateBy { analysisTransformIdentity(it.path("symbol").asText(), it.textOrNull("mangledSymbol")) }.orEmpty()
  // Keyed by mangledSymbol when present, else by the plain symbol, so lookups by exact
  // symbol.symbol only find entries keyed that way.
  val boundaries = proposal?.path("boundarySymbols")
    ?.associateBy { it.textOrNull("mangledSymbol") ?: it.path("symbol").asText() }.orEmpty()
  val providerRecords = evidence.json("compilation/native_symbol_providers.json")?.path("providers")?.toList()
    .orEmpty()
  val globalContext = listOf(
    "llvm/full/module.ll",
    "llvm/p5/module.ll",
    "interface/inventory/analysis_interface_inventory.json",
    "harness/harness_contract.json",
    "review/transform_review_context.json",
    "compilation/native_symbol_providers.json",
  )
  // Sorting by identity makes the output order deterministic. The registry rule is preferred over
  // the node for matching and for kind and reason, and the captured review falls back to the node.
  val transforms = activeNodes.sortedBy { it.path("identity").asText() }.map { node ->
    val identity = node.path("identity").asText()
    val rule = registry[identity] ?: node
    val captured = capturedReviews[identity] ?: node
    val matches = indexedSymbols.values.filter { symbol ->
      matches(rule, symbol)
    }.map { symbol ->
      // Follow the alias chain to its end, stopping at unknown targets or cycles.
      var target = symbol
      // For a cycle A→B→A, A and B are added, target returns to A, and seen.add(A) fails, so the
      // loop stops at A.
      val seen = mutableSetOf<String>()
      while (target.aliasTarget != null && seen.add(target.symbol)) {
        target = indexedSymbols[target.aliasTarget] ?: break
      }
      // A curated behavior keyed by the exact symbol wins over the boundary's functionBehavior. A
      // JSON null there counts as absent.
      val exactCurated = proposal?.path("originalFunctionBehaviors")?.get(symbol.symbol)
      val legacy = boundaries[symbol.symbol]?.get("functionBehavior")?.takeUnless(JsonNode::isNull)
      // In checkpointStates, a symbol missing from an indexed checkpoint reads "ABSENT", and a
      // checkpoint without an index reads "UNAVAILABLE".
      StigOriginalTransformMatch(
        symbol = symbol.symbol,
        displayName = demangled[symbol.symbol] ?: symbol.symbol,
        original = symbol,
        resolvedDefinition = target.symbol.takeIf {
          // Only a DEFINED FUNCTION or GLOBAL at the end of the chain counts. Declarations, ifuncs
          // and unresolved aliases leave null, which triggers the note at 174.
          target.kind in setOf("FUNCTION", "GLOBAL") && target.state == "DEFINED"
        },
        checkpointStates = reviewLlvmCheckpoints.keys.associateWith { checkpoint ->
          indexes[checkpoint]?.symbols?.get(symbol.symbol)?.state
            ?: if (checkpoint in indexes) "ABSENT" else "UNAVAILABLE"
        },
        classifierObservation = exactCurated ?: legacy,
        classifierObservationScope = when {
          exactCurated != null -> "EXACT_FUNCTION"
          legacy == null -> "UNAVAILABLE"
          // A legacy observation whose kind is CONFLICT is scoped NAME_WIDE. Any other legacy
          // observation is treated as EXACT_FUNCTION.
          legacy.path("kind").asText() == "CONFLICT" -> "NAME_WIDE"
          else -> "EXACT_FUNCTION"
        },
        nativeProviders = providerRecords.filter { it.path("symbol").asText() == symbol.symbol },
      )
    }
    // reviewStatus prefers the rule over the captured review. p5InputMatches is null unless the
    // node or the captured review holds a JSON array.
    StigReviewTransform(
      identity = identity,
      kind = rule.path("kind").asText(),
      reason = rule.path("reason").asText(),
      reviewStatus = rule.textOrNull("reviewStatus") ?: captured.textOrNull("reviewStatus"),
      historicalConfirmation = captured.textOrNull("confirmation"),
      p5Validation = captured.path("p5Validation").asText("UNAVAILABLE"),
      originalMatches = matches,
      p3Matches = node.get("matchedSymbols")?.map { it.textOrNull("mangledSymbol") ?: it.path("symbol").asText() }
        ?: captured.path("exactMatchedSymbols").map(JsonNode::asText),
      p5InputMatches = node.get("p5InputMatchedSymbols")?.takeIf(JsonNode::isArray)?.map(JsonNode::asText)
        ?: captured.get("p5InputMatchedSymbols")?.takeIf(JsonNode::isArray)?.map(JsonNode::asText),
      evidencePaths = (globalContext + listOf(
        "llvm/index-fullLlvm.json",
        "review/transform_review.json",
        "configuration/bitcode_transform_registry.json",
      )).filter(items::containsKey),
      notes = buildList {
        // Without an original index, matches is always empty, so only this note is given, not the
        // "no selector match" note.
        if (originalIndex == null) {
          add("The complete initial LLVM module is unavailable; P3 cannot establish original behavior.")
        } else if (matches.isEmpty()) {
          add("No original selector match in the complete initial LLVM module.")
        }
        if (matches.any { it.resolvedDefinition == null }) {
          add("An original implementation is unavailable; review the declared contract and native provider evidence.")
        }
        if (matches.any { it.original.kind == "IFUNC" }) {
          add("An ifunc resolver does not establish the runtime implementation's behavior.")
        }
        if (matches.any { it.original.sretParameterIndexes.isNotEmpty() }) {
          add("Aggregate return uses an sret output buffer; required initialization must be preserved.")
        }
        // A match with, for example, 0 WRITE and 2 MEMORY_INTRINSIC counts gives a sum of 2 and
        // triggers this note. Missing counts read as 0.
        if (matches.any { (it.original.instructionCounts["WRITE"] ?: 0) + (it.original.instructionCounts["MEMORY_INTRINSIC"] ?: 0) > 0 }) {
          add("Original writes are present, including possible constant initialization. NO_TAINT_OUTPUT does not justify removing them.")
        }
        // Added to every transform regardless of its matches.
        add("Mapping original effects to configured sinks and lifecycle remains UNASSESSED; field names alone do not prove a mapping.")
      },
    )
  }
  // originalModuleSha256 is null exactly when the full module was not indexed.
  val facts = StigOriginalTransformEvidence(originalModuleAvailable = originalIndex != null, originalModuleSha256 = originalIndex?.sha256, rules = transforms)
  val file = output.resolve("review/original_transform_evidence.json").also { it.parentFile.mkdirs() }
  mapper.writerWithDefaultPrettyPrinter().writeValue(file, facts)
  items["review/original_transform_evidence.json"] = AnalysisEvidenceArchiveItem(
    file = file,
    path = "review/original_transform_evidence.json",
    role = "original-code transform review facts",
  )
  // This archived copy uses the default relative links, which resolve from review/ back to archive
  // paths.
  val markdown = output.resolve("review/original_transform_evidence.md")
  markdown.writeText(renderOriginalTransformEvidence(facts))
  items["review/original_transform_evidence.md"] = AnalysisEvidenceArchiveItem(
    file = markdown,
    path = "review/original_transform_evidence.md",
    role = "bounded original-code evidence excerpts and full-module locations",
  )
  // The root copy links to absolute file paths instead. Locations are requested only for
  // "llvm/full/module.ll", which exists in items whenever a match exists, so getValue does not
  // throw.
  output.resolve("original_transform_evidence.md").writeText(renderOriginalTransformEvidence(facts) { archivePath, line ->
    "${items.getValue(archivePath).file.absolutePath}:$line"
  })
  return facts
}

/**
 * Returns null for a missing field or a JSON null. Any other node yields asText, so objects and
 * arrays give an empty string.
 */
private fun JsonNode.textOrNull(field: String) = get(field)?.takeUnless(JsonNode::isNull)?.asText()

/**
 * The default location produces "../<path>#L<line>", suited to a file placed one directory below
 * the archive root.
 */
internal fun renderOriginalTransformEvidence(
  evidence: StigOriginalTransformEvidence,
  location: (archivePath: String, line: Int) -> String = { path, line -> "../$path#L$line" },
): String = buildString {
  appendLine("# Original transform evidence")
  appendLine()
  appendLine("Original behavior comes from `llvm/full/module.ll`. P3 and P5 describe selection and transformation checkpoints.")
  appendLine("These compiler facts prefill a review; they do not record semantic agreement or set the project rule to `reviewStatus = CONFIRMED`.")
  evidence.rules.forEach { item ->
    appendLine()
    appendLine("## ${item.identity}")
    appendLine()
    appendLine("Model: `${item.kind}`. Reason: ${item.reason}")
    appendLine()
    appendLine("| Original exact LLVM symbol | State | Return-buffer arguments | Writes / memory intrinsics | LLVM observation |")
    appendLine("|---|---|---|---|---|")
    item.originalMatches.forEach { match ->
      val original = match.original
      // One table row per match, linking to its start line. The target sits in angle brackets so
      // that paths with spaces remain a single Markdown link. A missing observation prints
      // "UNAVAILABLE".
      appendLine(
        "| [${reviewMarkdownText(match.displayName)}](<${location("llvm/full/module.ll", original.startLine)}>) " +
          "| ${original.kind} ${original.state} | ${original.sretParameterIndexes.joinToString().ifEmpty { "none" }} " +
          "| ${original.instructionCounts["WRITE"] ?: 0} / ${original.instructionCounts["MEMORY_INTRINSIC"] ?: 0} " +
          "| ${match.classifierObservation?.path("kind")?.asText() ?: "UNAVAILABLE"} " +
          "(${match.classifierObservationScope}) |",
      )
    }
    appendLine()
    item.notes.forEach { appendLine("- $it") }
    item.originalMatches.forEach { match ->
      val original = match.original
      appendLine()
      // The byte range is printed as offset+length within the full module.
      appendLine("`${match.symbol}`: lines ${original.startLine}–${original.endLine}, bytes ${original.byteOffset}+${original.byteLength}, SHA-256 `${original.sha256}`.")
      appendLine("Attributes: `${original.attributes.ifEmpty { "none" }}`. Direct callees: ${original.calls.size}; direct callers: ${original.callers.size}.")
      // Excerpts are taken in category order and capped at six in total, so many WRITE excerpts
      // can push out the memory-intrinsic and unresolved-call ones.
      val excerpts = listOf("WRITE", "MEMORY_INTRINSIC", "UNRESOLVED_CALL")
        .flatMap { original.excerpts[it].orEmpty() }
        .take(6)
      if (excerpts.isNotEmpty()) {
        appendLine()
        appendLine("```llvm")
        excerpts.forEach { appendLine("; line ${it.line}"); appendLine(it.instruction) }
        appendLine("```")
      }
    }
  }
}
