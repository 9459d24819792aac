package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.normalizeLlSymbol
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {

    /**
     * STRICT keeps a slot match only when the signature filter leaves exactly one target.
     * SLOT_SIGNATURE_FALLBACK adds every filtered slot target as a callee, so one indirect call
     * can gain several call edges.
     */
    enum class IndirectDispatchResolutionMode {
        STRICT,
        SLOT_SIGNATURE_FALLBACK,
    }

    /**
     * Builds the whole-program graph from raw result lines in one forward pass. Then it resolves
     * indirect calls, adds call and return edges, and marks source and sink nodes. Per-variable
     * facts are only valid within one function section and rely on definitions appearing before
     * their uses.
     */
    private fun parseFullGraph(
        rawLines: List<String>,
        cfg: TaintConfig,
        cxxfiltExe: String?,
        vtableDispatchIndex: VtableDispatchIndex?,
        indirectDispatchResolutionMode: IndirectDispatchResolutionMode
    ): FullGraph {
        val sectionRe = Regex("^============ Results for function '([^']+)' ============")
        val nodeInlineRe = Regex("^N:\\s*(.*)\\|\\s*ID:\\s*([0-9]+)\\s*$")
        val nodeStartRe = Regex("^N:\\s*(.*)$")
        val nodeContinuationIdRe = Regex("^(.*)\\|\\s*ID:\\s*([0-9]+)\\s*$")
        val directCallRe = Regex("^(?:%([A-Za-z0-9_.]+)\\s*=\\s*)?(?:(?:tail|musttail|notail)\\s+)?(?:call|invoke) .* @([^ (]+)\\(")
        val indirectCallRe = Regex("^(?:%([A-Za-z0-9_.]+)\\s*=\\s*)?(?:(?:tail|musttail|notail)\\s+)?(?:call|invoke)\\b.*?\\s%([A-Za-z0-9_.]+)\\(")
        val defRe = Regex("^%([A-Za-z0-9_.]+)\\s*=")
        val varRe = Regex("%[A-Za-z0-9_.]+")
        val loadRe = Regex("^%([A-Za-z0-9_.]+)\\s*=\\s*load .* %([A-Za-z0-9_.]+)")
        val storeRe = Regex("^store\\s+.+?\\s+(.+?),\\s+ptr\\s+%([A-Za-z0-9_.]+)")
        val bitcastRe = Regex("^%([A-Za-z0-9_.]+)\\s*=\\s*(?:bitcast|addrspacecast)\\s+[^%]*%([A-Za-z0-9_.]+)\\b")
        val vtableSlotPointerRe = Regex(
            "^%([A-Za-z0-9_.]+)\\s*=\\s*getelementptr\\s+(?:inbounds\\s+)?ptr,\\s+ptr\\s+%([A-Za-z0-9_.]+),\\s+i64\\s+(-?[0-9]+)\\b"
        )
        val storedVarRe = Regex("%([A-Za-z0-9_.]+)")
        val functionSymbolRe = Regex("@([^ (,){}]+)")
        val sectionFunctionsInOrder = parseRawSectionFunctions(rawLines)
        val sectionFunctionSet = sectionFunctionsInOrder.toSet()

        val demangledSectionFunctions = demangleNames(sectionFunctionSet, cxxfiltExe)
        val memberSymbolByFunction = sectionFunctionSet
            .mapNotNull { symbol ->
                val demangled = demangledSectionFunctions[symbol].orEmpty()
                parseDemangledMemberSymbol(symbol, demangled)
            }
            .associateBy { it.mangledSymbol }

        val dataEdges = linkedSetOf<Pair<String, String>>()
        val controlEdges = linkedSetOf<Pair<String, String>>()
        val firstNodeByFunction = linkedMapOf<String, String>()
        val functionNodeIds = linkedMapOf<String, MutableList<String>>()
        val functionReturnNodeIds = linkedMapOf<String, MutableSet<String>>()
        val callSites = mutableListOf<CallSite>()
        val pendingIndirectCalls = mutableListOf<PendingIndirectCallSite>()
        val fullNodesById = linkedMapOf<String, FullNode>()
        val directSourceNodeByFunction = linkedMapOf<String, String>()
        val directSinkNodeByFunction = linkedMapOf<String, String>()

        var currentFunction = "<unknown>"
        var currentNodeId: String? = null
        var defByVar = linkedMapOf<String, String>()
        var storeByPtrVar = linkedMapOf<String, String>()
        var funcRefByVar = linkedMapOf<String, MutableSet<String>>()
        var funcRefByPtr = linkedMapOf<String, MutableSet<String>>()
        var objectRefByVar = linkedMapOf<String, MutableSet<String>>()
        var objectRefByPtr = linkedMapOf<String, MutableSet<String>>()
        var vtableRefByVar = linkedMapOf<String, MutableSet<String>>()
        var vtableRefByPtr = linkedMapOf<String, MutableSet<String>>()
        var vtableSlotByVar = linkedMapOf<String, Int>()
        var loadedPtrByDefVar = linkedMapOf<String, String>()
        var functionParamVarToIndex = linkedMapOf<String, Int>()
        var paramOriginsByVar = linkedMapOf<String, MutableSet<Int>>()
        var paramOriginsByPtr = linkedMapOf<String, MutableSet<Int>>()
        var currentFunctionClassSymbol: String? = null
        var nextParamIndex = 1
        var inPrologue = true

        val prologueOpcodes = setOf(
            "alloca", "store", "load", "bitcast", "addrspacecast", "getelementptr",
            "extractvalue", "insertvalue", "phi", "ptrtoint", "inttoptr"
        )

        val originPropagatingOpcodes = setOf(
            "phi", "select", "extractvalue", "insertvalue", "inttoptr", "ptrtoint", "getelementptr",
            "add", "sub", "mul", "and", "or", "xor", "zext", "sext", "trunc", "shl", "lshr", "ashr"
        )

        var i = 0
        while (i < rawLines.size) {
            val line = rawLines[i].trimEnd()

            val sectionMatch = sectionRe.find(line)
            if (sectionMatch != null) {
                // Every per-function map is replaced rather than cleared. This stops variable
                // names such as %0 from carrying facts from one function into the next.
                currentFunction = normalizeLlSymbol(sectionMatch.groupValues[1].trim())
                currentNodeId = null
                defByVar = linkedMapOf()
                storeByPtrVar = linkedMapOf()
                funcRefByVar = linkedMapOf()
                funcRefByPtr = linkedMapOf()
                objectRefByVar = linkedMapOf()
                objectRefByPtr = linkedMapOf()
                vtableRefByVar = linkedMapOf()
                vtableRefByPtr = linkedMapOf()
                vtableSlotByVar = linkedMapOf()
                loadedPtrByDefVar = linkedMapOf()
                functionParamVarToIndex = linkedMapOf()
                paramOriginsByVar = linkedMapOf()
                paramOriginsByPtr = linkedMapOf()
                // Null when the function is not a demangled member. In that case neither the
                // indirect-call fallback nor the "this" tagging can assign an enclosing class.
                currentFunctionClassSymbol = memberSymbolByFunction[currentFunction]?.ownerQualified
                nextParamIndex = 1
                inPrologue = true
                i += 1
                continue
            }

            val rec = parseNodeRecord(
                rawLines = rawLines,
                nodeInlineRe = nodeInlineRe,
                nodeStartRe = nodeStartRe,
                sectionRe = sectionRe,
                nodeContinuationIdRe = nodeContinuationIdRe,
                startIdx = i
            )
            if (rec != null) {
                i = rec.nextIndex

                val statementRaw = rec.statementRaw
                val opcode = extractOpcode(statementRaw)

                // An alloca gets no node, no control edge and no prologue change. Clearing
                // currentNodeId means "D:" lines that follow it are ignored rather than attached
                // to the previous node.
                if (opcode == "alloca") {
                    currentNodeId = null
                    continue
                }

                // Once the first opcode outside prologueOpcodes is seen, the flag stays false
                // until the next section. After that, stores no longer create parameter indexes.
                if (inPrologue && opcode !in prologueOpcodes) {
                    inPrologue = false
                }

                val statementClean = sanitizeInstructionLabel(statementRaw)

                val nodeId = rec.nodeId
                if (nodeId.isNotBlank()) {
                    firstNodeByFunction.putIfAbsent(currentFunction, nodeId)
                }

                val directMatch = directCallRe.find(statementRaw)
                // Any call naming an @symbol counts as direct, so the indirect pattern is only
                // tried when no direct callee is visible.
                val indirectMatch = if (directMatch != null) null else indirectCallRe.find(statementRaw)
                val directCallee = directMatch?.groupValues?.getOrNull(2)?.let { normalizeLlSymbol(it.trim()) }?.takeIf { it.isNotBlank() }
                // This matches any "%x =" statement, not only calls. It is the defined variable
                // for every instruction, and it also receives function targets and parameter
                // origins.
                val callDefVar = defRe.find(statementRaw)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
                val callArgVarsInOrder = if (directMatch != null || indirectMatch != null) {
                    extractCallArgVars(statementRaw)
                } else {
                    emptyList()
                }

                // A repeated node ID overwrites the earlier FullNode, but functionNodeIds still
                // lists the ID at both positions.
                fullNodesById[nodeId] = FullNode(
                    id = nodeId,
                    function = currentFunction,
                    label = statementClean,
                    callee = directCallee,
                    isSourceCall = directCallee != null && directCallee in cfg.sourceFunctions,
                    isSinkCall = directCallee != null && directCallee in cfg.sinkFunctions
                )
                functionNodeIds.getOrPut(currentFunction) { mutableListOf() }.add(nodeId)

                if (opcode == "ret") {
                    functionReturnNodeIds.getOrPut(currentFunction) { linkedSetOf() }.add(nodeId)
                }

                if (directCallee != null) {
                    val calleeInfo = memberSymbolByFunction[directCallee]
                    val calleeClassSymbol = calleeInfo?.ownerQualified
                    // The first argument of a call to a member function is treated as its
                    // receiver. It is tagged with the callee's owner class so later loads and
                    // indirect calls through it can find that class.
                    if (calleeClassSymbol != null) {
                        val receiverArgVar = callArgVarsInOrder.firstOrNull()
                        if (receiverArgVar != null) {
                            val classSet = setOf(calleeClassSymbol)
                            addObjectClassCandidates(objectRefByVar, receiverArgVar, classSet)
                            addObjectClassCandidates(objectRefByPtr, receiverArgVar, classSet)
                        }
                    }
                    val argStateByIndex = linkedMapOf<Int, CallArgumentState>()
                    callArgVarsInOrder.forEachIndexed { idx, argVar ->
                        val argNo = idx + 1
                        val funcTargets = functionTargetsForVariable(argVar, funcRefByVar, funcRefByPtr)
                            .filter { isLikelyFunctionSymbol(sectionFunctionSet, it) }
                            .toSet()
                        val objectCandidates = objectClassCandidatesForVariable(argVar, objectRefByVar, objectRefByPtr)
                        val vtableCandidates = vtableOwnerCandidatesForVariable(argVar, vtableRefByVar, vtableRefByPtr)
                        val originIndexes = paramOriginIndexesForVariable(argVar, paramOriginsByVar, paramOriginsByPtr)
                        argStateByIndex[argNo] = CallArgumentState(
                            functionTargets = funcTargets,
                            objectClassCandidates = objectCandidates,
                            vtableOwnerCandidates = vtableCandidates,
                            paramOriginIndexes = originIndexes
                        )
                    }
                    callSites += CallSite(
                        calleeFunction = directCallee,
                        callerFunction = currentFunction,
                        callNodeId = nodeId,
                        callArgStateByIndex = argStateByIndex
                    )
                }

                val indirectCallVar = indirectMatch?.groupValues?.getOrNull(2)?.trim()?.takeIf { it.isNotBlank() }
                if (indirectCallVar != null) {
                    val receiverArgVar = callArgVarsInOrder.firstOrNull()
                    val receiverClassCandidates = mutableSetOf<String>()
                    if (receiverArgVar != null) {
                        receiverClassCandidates += objectClassCandidatesForVariable(receiverArgVar, objectRefByVar, objectRefByPtr)
                        receiverClassCandidates += vtableOwnerCandidatesForVariable(receiverArgVar, vtableRefByVar, vtableRefByPtr)
                    }
                    // Also reuse vtable owner metadata discovered for the dispatched callee value itself.
                    receiverClassCandidates += vtableOwnerCandidatesForVariable(indirectCallVar, vtableRefByVar, vtableRefByPtr)
                    // The enclosing class is used only when neither the receiver nor the callee
                    // value produced a candidate. It never widens an existing candidate set.
                    if (receiverClassCandidates.isEmpty() && currentFunctionClassSymbol != null) {
                        receiverClassCandidates += currentFunctionClassSymbol!!
                    }
                    val dispatchSlotIndex = resolveDispatchSlotIndexForVariable(
                        indirectCallVar,
                        vtableSlotByVar,
                        loadedPtrByDefVar
                    )
                    val localCandidates = functionTargetsForVariable(indirectCallVar, funcRefByVar, funcRefByPtr)
                        .filter { isLikelyFunctionSymbol(sectionFunctionSet, it) }
                        .toSet()
                    val callArgOriginParamIndexesForPending = paramOriginIndexesForVariable(indirectCallVar, paramOriginsByVar, paramOriginsByPtr)
                    val receiverOriginParamIndexesForPending = receiverArgVar?.let {
                        paramOriginIndexesForVariable(it, paramOriginsByVar, paramOriginsByPtr)
                    }.orEmpty()

                    pendingIndirectCalls += PendingIndirectCallSite(
                        callerFunction = currentFunction,
                        callNodeId = nodeId,
                        calleeVar = indirectCallVar,
                        localCandidateFunctions = localCandidates,
                        receiverClassCandidates = receiverClassCandidates,
                        dispatchSlotIndex = dispatchSlotIndex,
                        originParamIndexes = callArgOriginParamIndexesForPending,
                        receiverParamIndexes = receiverOriginParamIndexesForPending,
                        callArgCount = callArgVarsInOrder.size
                    )
                }

                // For calls, only arguments count as uses; the callee value itself does not. Sink
                // calls keep only the configured sink parameters. Other calls drop the implicit
                // this argument when one is detected.
                val usedVars = if (directMatch != null || indirectMatch != null) {
                    val hasImplicitThisArg = hasImplicitThisArgument(callArgVarsInOrder)
                    val relevantArgVars = if (directCallee != null && directCallee in cfg.sinkFunctions) {
                        val hitSinkParams = cfg.sinkParamMap[directCallee].orEmpty()
                        selectSinkArgVars(callArgVarsInOrder, hitSinkParams, hasImplicitThisArg)
                    } else if (hasImplicitThisArg) {
                        callArgVarsInOrder.drop(1)
                    } else {
                        callArgVarsInOrder
                    }

                    relevantArgVars
                        .asSequence()
                        .map { it.removePrefix("%") }
                        .filter { it.isNotBlank() && it != callDefVar }
                        .toSet()
                } else {
                    varRe.findAll(statementRaw)
                        .map { it.value.removePrefix("%") }
                        .filter { it.isNotBlank() && it != callDefVar }
                        .toSet()
                }

                for (used in usedVars) {
                    // A data edge only exists when the defining statement appeared earlier in the
                    // same section. Uses of parameters or of later definitions add nothing.
                    defByVar[used]?.let { dataEdges += it to nodeId }
                }

                val loadMatch = loadRe.find(statementRaw)
                if (loadMatch != null) {
                    val loadDefVar = loadMatch.groupValues[1].trim()
                    val ptrVar = loadMatch.groupValues[2].trim()
                    if (loadDefVar.isNotBlank()) {
                        loadedPtrByDefVar[loadDefVar] = ptrVar
                        addObjectClassCandidates(
                            target = objectRefByVar,
                            sourceVar = loadDefVar,
                            candidates = objectClassCandidatesForVariable(ptrVar, objectRefByVar, objectRefByPtr)
                        )
                        addVtableOwnerCandidates(
                            target = vtableRefByVar,
                            sourceVar = loadDefVar,
                            candidates = vtableOwnerCandidatesForVariable(ptrVar, vtableRefByVar, vtableRefByPtr)
                        )
                        val ownerCandidatesFromLoadedPtr = objectClassCandidatesForVariable(ptrVar, objectRefByVar, objectRefByPtr)
                        addVtableOwnerCandidates(
                            target = vtableRefByVar,
                            sourceVar = loadDefVar,
                            candidates = ownerCandidatesFromLoadedPtr
                        )
                        // The slot index follows the value through the load. A call through the
                        // loaded function pointer can then still report which vtable slot it came
                        // from.
                        vtableSlotByVar[ptrVar]?.let { slot ->
                            vtableSlotByVar[loadDefVar] = slot
                        }
                        addParamOriginIndexes(
                            target = paramOriginsByVar,
                            sourceVar = loadDefVar,
                            indexes = paramOriginIndexesForVariable(ptrVar, paramOriginsByVar, paramOriginsByPtr)
                        )
                    }
                    // A load depends on the latest store to the same pointer name, tracked by name
                    // only with no alias analysis. A load with no earlier store in the section
                    // gets no memory edge.
                    storeByPtrVar[ptrVar]?.let { dataEdges += it to nodeId }
                }

                val storeMatch = storeRe.find(statementRaw)
                if (storeMatch != null) {
                    val ptrVar = storeMatch.groupValues.getOrNull(2).orEmpty().trim()
                    if (ptrVar.isNotBlank()) {
                        // Later stores to the same pointer replace earlier ones, so only the last
                        // store feeds later loads.
                        storeByPtrVar[ptrVar] = nodeId

                        val storedRawValue = storeMatch.groupValues.getOrNull(1).orEmpty().trim()
                        val storedVar = storedVarRe.find(storedRawValue)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }

                        if (storedVar != null) {
                            addObjectClassCandidates(
                                target = objectRefByPtr,
                                sourceVar = ptrVar,
                                candidates = objectClassCandidatesForVariable(storedVar, objectRefByVar, objectRefByPtr)
                            )
                            addVtableOwnerCandidates(
                                target = vtableRefByPtr,
                                sourceVar = ptrVar,
                                candidates = vtableOwnerCandidatesForVariable(storedVar, vtableRefByVar, vtableRefByPtr)
                            )
                            vtableSlotByVar[storedVar]?.let { slot ->
                                vtableSlotByVar[ptrVar] = slot
                            }

                            // Values stored during the prologue that are not defined locally are taken as incoming parameters.
                            if (!defByVar.containsKey(storedVar) &&
                                storedVar !in functionParamVarToIndex &&
                                inPrologue
                            ) {
                                functionParamVarToIndex[storedVar] = nextParamIndex
                                nextParamIndex++
                            }

                            val storedVarParamIdx = functionParamVarToIndex[storedVar]
                            if (storedVarParamIdx != null) {
                                addParamOriginIndexes(paramOriginsByVar, storedVar, setOf(storedVarParamIdx))
                                addParamOriginIndexes(paramOriginsByPtr, ptrVar, setOf(storedVarParamIdx))

                                // Only parameter 1 named like "this" is tagged with the enclosing
                                // class, both on the value and on the slot it is spilled to.
                                if (storedVarParamIdx == 1 && storedVar.startsWith("this")) {
                                    currentFunctionClassSymbol?.let { classSymbol ->
                                        val classSet = setOf(classSymbol)
                                        addObjectClassCandidates(objectRefByVar, storedVar, classSet)
                                        addObjectClassCandidates(objectRefByPtr, ptrVar, classSet)
                                    }
                                }
                            }

                            addParamOriginIndexes(
                                target = paramOriginsByPtr,
                                sourceVar = ptrVar,
                                indexes = paramOriginIndexesForVariable(storedVar, paramOriginsByVar, paramOriginsByPtr)
                            )
                        }
                    }
                }

                val bitcastMatch = bitcastRe.find(statementRaw)
                if (bitcastMatch != null) {
                    val dstVar = bitcastMatch.groupValues[1].trim()
                    val srcVar = bitcastMatch.groupValues[2].trim()
                    if (dstVar.isNotBlank() && srcVar.isNotBlank()) {
                        addObjectClassCandidates(
                            target = objectRefByVar,
                            sourceVar = dstVar,
                            candidates = objectClassCandidatesForVariable(srcVar, objectRefByVar, objectRefByPtr)
                        )
                        addVtableOwnerCandidates(
                            target = vtableRefByVar,
                            sourceVar = dstVar,
                            candidates = vtableOwnerCandidatesForVariable(srcVar, vtableRefByVar, vtableRefByPtr)
                        )
                        vtableSlotByVar[srcVar]?.let { slot ->
                            vtableSlotByVar[dstVar] = slot
                        }
                        addParamOriginIndexes(
                            target = paramOriginsByVar,
                            sourceVar = dstVar,
                            indexes = paramOriginIndexesForVariable(srcVar, paramOriginsByVar, paramOriginsByPtr)
                        )
                    }
                }

                val vtableSlotPtrMatch = vtableSlotPointerRe.find(statementRaw)
                if (vtableSlotPtrMatch != null) {
                    val dstVar = vtableSlotPtrMatch.groupValues[1].trim()
                    val srcVar = vtableSlotPtrMatch.groupValues[2].trim()
                    // A slot offset that does not fit in an Int records no slot. The owner and
                    // origin facts below are still copied.
                    val slotIndex = vtableSlotPtrMatch.groupValues[3].toIntOrNull()
                    if (slotIndex != null && dstVar.isNotBlank()) {
                        vtableSlotByVar[dstVar] = slotIndex
                    }
                    if (dstVar.isNotBlank() && srcVar.isNotBlank()) {
                        addVtableOwnerCandidates(
                            target = vtableRefByVar,
                            sourceVar = dstVar,
                            candidates = vtableOwnerCandidatesForVariable(srcVar, vtableRefByVar, vtableRefByPtr)
                        )
                        addParamOriginIndexes(
                            target = paramOriginsByVar,
                            sourceVar = dstVar,
                            indexes = paramOriginIndexesForVariable(srcVar, paramOriginsByVar, paramOriginsByPtr)
                        )
                    }
                }

                // Function targets come from @symbols in the text, from used variables and from
                // the loaded pointer. They are attached to the defined variable under both maps,
                // so a later lookup by either name finds them.
                val functionTargetsFromInstruction = extractFunctionSymbols(functionSymbolRe, sectionFunctionSet, statementRaw)
                val functionTargetsFromUsedVars = usedVars.flatMapTo(linkedSetOf()) { usedVar ->
                    functionTargetsForVariable(usedVar, funcRefByVar, funcRefByPtr)
                }
                val functionTargetsFromLoadedPtr = loadMatch?.groupValues?.getOrNull(2)
                    ?.trim()
                    ?.let { ptrVar -> functionTargetsForVariable(ptrVar, funcRefByVar, funcRefByPtr) }
                    .orEmpty()

                val resolvedTargets = linkedSetOf<String>()
                resolvedTargets += functionTargetsFromInstruction
                resolvedTargets += functionTargetsFromUsedVars
                resolvedTargets += functionTargetsFromLoadedPtr

                if (callDefVar != null && resolvedTargets.isNotEmpty()) {
                    addFunctionTargets(funcRefByVar, callDefVar, resolvedTargets)
                    addFunctionTargets(funcRefByPtr, callDefVar, resolvedTargets)
                }

                // This runs after the defined-variable targets above. A stored function symbol or
                // function-valued variable is therefore recorded against the pointer even when the
                // store defines nothing.
                if (storeMatch != null) {
                    val storeValueRaw = storeMatch.groupValues.getOrNull(1).orEmpty().trim()
                    val ptrVar = storeMatch.groupValues.getOrNull(2).orEmpty().trim()
                    if (ptrVar.isNotBlank()) {
                        val storedVar = storedVarRe.find(storeValueRaw)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
                        val storeTargets = linkedSetOf<String>()
                        storeTargets += extractFunctionSymbols(functionSymbolRe, sectionFunctionSet, storeValueRaw)
                        if (storedVar != null) {
                            storeTargets += functionTargetsForVariable(storedVar, funcRefByVar, funcRefByPtr)
                        }
                        addFunctionTargets(funcRefByPtr, ptrVar, storeTargets)
                    }
                }

                // Parameter origins spread only through the listed value-forwarding opcodes.
                // Loads, casts and vtable offsets are handled by their own branches, and other
                // results start with no origin.
                if (callDefVar != null && opcode in originPropagatingOpcodes) {
                    val originSet = linkedSetOf<Int>()
                    usedVars.forEach { usedVar ->
                        originSet += paramOriginIndexesForVariable(usedVar, paramOriginsByVar, paramOriginsByPtr)
                    }
                    addParamOriginIndexes(
                        target = paramOriginsByVar,
                        sourceVar = callDefVar,
                        indexes = originSet
                    )
                }

                // The defining node is recorded last, so this statement's own uses above still see
                // the previous definition of the same name.
                if (callDefVar != null) {
                    defByVar[callDefVar] = nodeId
                }
                currentNodeId = nodeId
                continue
            }

            // A "D:" fact line belongs to the most recent node. The section header and alloca
            // clear that node, so such lines are dropped there.
            if (currentNodeId != null && line.trimStart().startsWith("D:")) {
                val nodeId = currentNodeId!!
                val sourceParams = cfg.sourceParamMap[currentFunction].orEmpty()
                val sinkParams = cfg.sinkParamMap[currentFunction].orEmpty()

                // Only the first node whose fact mentions a configured parameter becomes the
                // direct source node. Later matching facts in the same function are ignored.
                if (currentFunction in cfg.sourceFunctions && dFactReferencesConfiguredFunctionParam(line, currentFunction, sourceParams)) {
                    directSourceNodeByFunction.putIfAbsent(currentFunction, nodeId)
                }
                if (currentFunction in cfg.sinkFunctions && dFactReferencesConfiguredFunctionParam(line, currentFunction, sinkParams)) {
                    directSinkNodeByFunction.putIfAbsent(currentFunction, nodeId)
                }
                i += 1
                continue
            }
            i += 1
        }

        val callSitesWithPendingResolution = callSites.toMutableList()
        val functionParamFunctionTargets = linkedMapOf<String, MutableMap<Int, MutableSet<String>>>()
        val functionParamObjectClasses = linkedMapOf<String, MutableMap<Int, MutableSet<String>>>()
        val functionParamVtableOwners = linkedMapOf<String, MutableMap<Int, MutableSet<String>>>()

        // Propagate argument facts of direct calls into callee parameter summaries until nothing changes.
        var changed = true
        // Each pass pushes argument facts from direct call sites into callee parameter summaries.
        // Summaries are looked up for the caller, so facts pass along chains of calls. For
        // example, if A passes its parameter 2 unchanged as argument 1 to B, B's parameter 1 gains
        // A's parameter 2 targets. The loop stops only when no merge reports a change.
        while (changed) {
            changed = false
            for (call in callSites) {
                val calledFuncParamFuncTargets = functionParamFunctionTargets[call.callerFunction].orEmpty()
                val calledFuncParamObjectClasses = functionParamObjectClasses[call.callerFunction].orEmpty()
                val calledFuncParamVtableOwners = functionParamVtableOwners[call.callerFunction].orEmpty()

                for ((spIdx, spState) in call.callArgStateByIndex) {
                    val argTargets = spState.functionTargets.toMutableSet()
                    spState.paramOriginIndexes.forEach { origin ->
                        argTargets += calledFuncParamFuncTargets[origin].orEmpty()
                    }
                    // Intrinsics ("llvm." prefix) and symbols without a section are never kept as
                    // function-pointer targets.
                    val funcCandidates = argTargets.filter { it.isNotBlank() && !it.startsWith("llvm.") && it in sectionFunctionSet }.toSet()
                    if (mergeSymbolSetByFunctionAndParam(functionParamFunctionTargets, call.calleeFunction, spIdx, funcCandidates)) {
                        changed = true
                    }

                    // Object classes and vtable owners are merged into both summaries. A receiver
                    // known by either kind can then select a vtable entry.
                    val objCandidates = mutableSetOf<String>()
                    objCandidates += spState.objectClassCandidates
                    objCandidates += spState.vtableOwnerCandidates
                    spState.paramOriginIndexes.forEach { origin ->
                        objCandidates += calledFuncParamObjectClasses[origin].orEmpty()
                        objCandidates += calledFuncParamVtableOwners[origin].orEmpty()
                    }
                    if (mergeSymbolSetByFunctionAndParam(functionParamObjectClasses, call.calleeFunction, spIdx, objCandidates)) {
                        changed = true
                    }

                    val vtableCandidates = mutableSetOf<String>()
                    vtableCandidates += spState.vtableOwnerCandidates
                    vtableCandidates += spState.objectClassCandidates
                    spState.paramOriginIndexes.forEach { origin ->
                        vtableCandidates += calledFuncParamVtableOwners[origin].orEmpty()
                        vtableCandidates += calledFuncParamObjectClasses[origin].orEmpty()
                    }
                    if (mergeSymbolSetByFunctionAndParam(functionParamVtableOwners, call.calleeFunction, spIdx, vtableCandidates)) {
                        changed = true
                    }
                }
            }
        }

        val unresolvedIndirectCalls = mutableListOf<PendingIndirectCallSite>()
        for (pending in pendingIndirectCalls) {
            val propagatedCallee = linkedSetOf<String>()
            pending.originParamIndexes.forEach { origin ->
                propagatedCallee += functionParamFunctionTargets[pending.callerFunction].orEmpty()[origin].orEmpty()
            }

            val propagatedCalleeFiltered = propagatedCallee
                .filter { it.isNotBlank() && !it.startsWith("llvm.") && it in sectionFunctionSet }
                .toSet()

            // When the receiver carries no parameter origin, the origins of the callee value
            // itself are used to look up receiver classes.
            val receiverOriginIndexes = if (pending.receiverParamIndexes.isNotEmpty()) {
                pending.receiverParamIndexes
            } else {
                pending.originParamIndexes
            }

            val propagatedReceiverClasses = linkedSetOf<String>()
            receiverOriginIndexes.forEach { origin ->
                propagatedReceiverClasses += functionParamObjectClasses[pending.callerFunction].orEmpty()[origin].orEmpty()
                propagatedReceiverClasses += functionParamVtableOwners[pending.callerFunction].orEmpty()[origin].orEmpty()
            }

            val effectiveReceiverClasses = linkedSetOf<String>()
            effectiveReceiverClasses += pending.receiverClassCandidates
            effectiveReceiverClasses += propagatedReceiverClasses.filter { it.isNotBlank() }

            val receiverScopedCalleeCandidates = linkedSetOf<String>()
            val pendingSlot = pending.dispatchSlotIndex
            // Exact lookup by receiver class and slot. These candidates are added without a
            // signature check.
            if (vtableDispatchIndex != null && pendingSlot != null) {
                effectiveReceiverClasses.forEach { receiverClass ->
                    vtableDispatchIndex.targetsByOwnerBySlot[receiverClass]?.get(pendingSlot)?.let {
                        receiverScopedCalleeCandidates += normalizeLlSymbol(it)
                    }
                }
            }

            // Method name and explicit parameter count of every already known candidate, excluding
            // constructors and destructors. When present, they narrow the slot-wide matches below.
            val signatureHintsFromReceiverLocal = mutableSetOf<Pair<String, Int>>()
            (pending.localCandidateFunctions + propagatedCalleeFiltered + receiverScopedCalleeCandidates).forEach { candidate ->
                val info = memberSymbolByFunction[normalizeLlSymbol(candidate)] ?: return@forEach
                if (info.isConstructor || info.isDestructor) return@forEach
                signatureHintsFromReceiverLocal += info.methodName to info.explicitParamCount
            }

            val pendingCallArgCount = pending.callArgCount
            // The first argument is taken as the receiver. For example, 3 arguments give 2
            // explicit parameters. With no arguments the count is null and no count filter
            // applies.
            val explicitParamCount = if (pendingCallArgCount > 0) (pendingCallArgCount - 1).coerceAtLeast(0) else null

            val signatureFilteredSlotMatches = mutableSetOf<String>()
            if (vtableDispatchIndex != null && pendingSlot != null) {
                val targetsBySlot = vtableDispatchIndex.targetsBySlot[pendingSlot].orEmpty()
                targetsBySlot.forEach { raw ->
                    val target = normalizeLlSymbol(raw)
                    if (target.isBlank() || target.startsWith("llvm.") || target !in sectionFunctionSet) return@forEach

                    val targetInfo = memberSymbolByFunction[target]
                    if (targetInfo != null && (targetInfo.isConstructor || targetInfo.isDestructor)) return@forEach

                    // Signature hints take precedence over the argument count. With hints, a
                    // target lacking member info is rejected. With only a count, it is kept.
                    if (signatureHintsFromReceiverLocal.isNotEmpty()) {
                        val targetSignature = targetInfo?.let { it.methodName to it.explicitParamCount }
                        if (targetSignature == null || targetSignature !in signatureHintsFromReceiverLocal) {
                            return@forEach
                        }
                    } else if (explicitParamCount != null) {
                        if (targetInfo != null && targetInfo.explicitParamCount != explicitParamCount) {
                            return@forEach
                        }
                    }

                    signatureFilteredSlotMatches += target
                }
            }
            // Outside the receiver-scoped lookup, STRICT accepts a slot-wide match only when it is
            // unambiguous.
            val disambiguatedSlotCandidate = if (indirectDispatchResolutionMode == IndirectDispatchResolutionMode.STRICT) {
                signatureFilteredSlotMatches.singleOrNull()
            } else {
                null
            }
            val unresolvedFallbackSlotCandidates = if (indirectDispatchResolutionMode == IndirectDispatchResolutionMode.SLOT_SIGNATURE_FALLBACK) {
                signatureFilteredSlotMatches
            } else {
                emptySet()
            }

            // All sources are combined and filtered again, so every call edge points to a function
            // that has a section.
            val inferredCalleeCandidates = linkedSetOf<String>().apply {
                addAll(pending.localCandidateFunctions.map(::normalizeLlSymbol))
                addAll(propagatedCalleeFiltered.map(::normalizeLlSymbol))
                addAll(receiverScopedCalleeCandidates)
                disambiguatedSlotCandidate?.let { add(it) }
                addAll(unresolvedFallbackSlotCandidates)
            }.filter {
                it.isNotBlank() && !it.startsWith("llvm.") && it in sectionFunctionSet
            }.toSet()

            // Calls with no candidate get no call edge and are only reported in the log below.
            if (inferredCalleeCandidates.isEmpty()) {
                unresolvedIndirectCalls += pending
                continue
            }

            for (inferredCallee in inferredCalleeCandidates) {
                // Each inferred callee gets its own call site. These carry no argument states
                // because propagation has already finished.
                callSitesWithPendingResolution += CallSite(
                    calleeFunction = inferredCallee,
                    callerFunction = pending.callerFunction,
                    callNodeId = pending.callNodeId
                )
            }
        }

        // Unresolved calls are only reported when a dispatch index was given. At most 10 are
        // listed and the rest are counted.
        if (vtableDispatchIndex != null && unresolvedIndirectCalls.isNotEmpty()) {
            val preview = unresolvedIndirectCalls.take(10).joinToString("; ") {
                "${it.callerFunction}::${it.callNodeId} callee=%${it.calleeVar}"
            }
            val suffix = if (unresolvedIndirectCalls.size > 10) "; ... (+${unresolvedIndirectCalls.size - 10} more)" else ""
            logger.lifecycle(
                "stigConvertPhasarRawToDot: strict dispatch unresolved indirect calls={}, preview={}",
                unresolvedIndirectCalls.size,
                preview + suffix
            )
        }

        val functionCallEdges = callSitesWithPendingResolution
            .mapNotNull { cs ->
                val caller = cs.callerFunction.trim()
                val callee = cs.calleeFunction.trim()
                if (caller.isBlank() || callee.isBlank()) null else caller to callee
            }
            .toCollection(linkedSetOf())

        // Nodes are linked in the order they were read. alloca statements never appear, so their
        // neighbours are joined directly. A function with several sections gets its node lists
        // chained together.
        for ((_, nodeIds) in functionNodeIds) {
            nodeIds.zipWithNext().forEach { (a, b) ->
                if (a in fullNodesById.keys && b in fullNodesById.keys) {
                    controlEdges += a to b
                }
            }
        }

        // Each call links to the callee's first node. Every return of the callee links back to the
        // node following the call. A call that is the caller's last node gets no return edge.
        for (call in callSitesWithPendingResolution) {
            firstNodeByFunction[call.calleeFunction]?.let { calleeFirst ->
                if (calleeFirst in fullNodesById.keys) {
                    controlEdges += call.callNodeId to calleeFirst
                }
            }

            val callerNodes = functionNodeIds[call.callerFunction].orEmpty()
            val callIdx = callerNodes.indexOf(call.callNodeId)
            val retNext = if (callIdx >= 0 && callIdx + 1 < callerNodes.size) callerNodes[callIdx + 1] else null
            if (retNext != null && retNext in fullNodesById.keys) {
                functionReturnNodeIds[call.calleeFunction].orEmpty().forEach { retNode ->
                    if (retNode in fullNodesById.keys) {
                        controlEdges += retNode to retNext
                    }
                }
            }
        }

        val dataEdgesValidated = dataEdges.filterTo(linkedSetOf()) { (a, b) ->
            a in fullNodesById.keys && b in fullNodesById.keys
        }
        // A control edge that repeats a data edge is dropped. Each pair then appears once in the
        // union, and the control set stays disjoint from the data set.
        val controlEdgesValidated = controlEdges
            .filterTo(linkedSetOf()) { (a, b) -> a in fullNodesById.keys && b in fullNodesById.keys }
            .filterTo(linkedSetOf()) { (from, to) -> from to to !in dataEdgesValidated }

        val edgeUnion = dataEdgesValidated
            .toCollection(linkedSetOf())
            .also { it.addAll(controlEdgesValidated) }

        val preferredSourceEndpointByCallContext = buildPreferredSourceEndpointAliasByCallContext(
            cfg = cfg,
            callSites = callSitesWithPendingResolution,
            demangledByFunction = demangledSectionFunctions
        )
        val preferredSourceEndpointByFunction = buildPreferredSourceEndpointAliasByFunction(
            cfg = cfg,
            functionCallEdges = functionCallEdges,
            demangledByFunction = demangledSectionFunctions
        )

        val sourceNodeEndpointSymbols = fullNodesById.values
            .mapNotNull { node ->
                resolveSourceEndpointSymbol(
                    cfg = cfg,
                    preferredSourceEndpointByCallContext = preferredSourceEndpointByCallContext,
                    preferredSourceEndpointByFunction = preferredSourceEndpointByFunction,
                    callerFunction = node.function,
                    calleeFunction = node.callee
                )?.let { endpoint -> node.id to endpoint }
            }
            .toMap()
            .toMutableMap()

        // Call-based endpoints win because putIfAbsent keeps any endpoint already resolved for
        // that node.
        cfg.sourceFunctions.forEach { srcFn ->
            directSourceNodeByFunction[srcFn]?.takeIf { it in fullNodesById }?.let { sourceNodeId ->
                sourceNodeEndpointSymbols.putIfAbsent(sourceNodeId, srcFn)
            }
        }

        val sourceNodeIds = sourceNodeEndpointSymbols.keys.toMutableSet()
        // Sink nodes are direct calls to configured sinks plus the first fact-matched node inside
        // each sink function.
        val sinkNodeIds = fullNodesById.values
            .asSequence()
            .filter { it.isSinkCall }
            .map { it.id }
            .toMutableSet()
        cfg.sinkFunctions.forEach { sinkFn ->
            directSinkNodeByFunction[sinkFn]?.takeIf { it in fullNodesById }?.let { sinkNodeId ->
                sinkNodeIds += sinkNodeId
            }
        }

        return FullGraph(
            fullNodesById,
            edgeUnion,
            controlEdgesValidated,
            sourceNodeIds,
            sinkNodeIds,
            functionCallEdges,
            sourceNodeEndpointSymbols
        )
    }
}
