/*
 * Provides a declaration language for bitcode rewrite rules, from which a build script produces
 * one registry config. Endpoint builders make BitcodeFunctionEndpoint values, and selectors refine
 * them by returning modified copies, never by changing their input. Transfer and model helpers
 * combine endpoints into edges, groups and BitcodeFunctionModel values. Each rule-declaring method
 * builds one BitcodeTransformRule and routes it through addRule into a private list. toConfig is
 * meant to run after all declarations: it rejects duplicate identities and overlapping function
 * rules, then returns a snapshot of the list.
 */
package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.engine.config.BitcodeArrayField
import ai.melrora.stig.engine.config.BitcodeFloatingPointTolerance
import ai.melrora.stig.engine.config.BitcodeFunctionEndpoint
import ai.melrora.stig.engine.config.BitcodeFunctionEndpointKind
import ai.melrora.stig.engine.config.BitcodeFunctionModel
import ai.melrora.stig.engine.config.BitcodeFunctionModelKind
import ai.melrora.stig.engine.config.BitcodeIntegerConstraint
import ai.melrora.stig.engine.config.BitcodeMemoryField
import ai.melrora.stig.engine.config.BitcodeMemoryFieldType
import ai.melrora.stig.engine.config.BitcodeMemoryRange
import ai.melrora.stig.engine.config.BitcodeMemorySource
import ai.melrora.stig.engine.config.BitcodeRewriteKind
import ai.melrora.stig.engine.config.BitcodeScalarConstant
import ai.melrora.stig.engine.config.BitcodeTransferDeclaration
import ai.melrora.stig.engine.config.BitcodeTransferEdge
import ai.melrora.stig.engine.config.BitcodeTransferGroup
import ai.melrora.stig.engine.config.BitcodeTransformRegistryConfig
import ai.melrora.stig.engine.config.BitcodeTransformReviewStatus
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.DefinitionMode
import ai.melrora.stig.engine.config.Inlining
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.references.StigRepoFile

/**
 * The class is open, and all state lives in the private rule list. Declaration order is kept, so
 * toConfig emits rules in the order the script called the declaring methods.
 */
open class BitcodeTransformRegistryDsl {
    /**
     * Only addRule appends to this list, and only toConfig reads it. Rules are never removed, so
     * declaring the same target twice is caught only later, by the identity check in toConfig.
     */
    private val rules = mutableListOf<BitcodeTransformRule>()

    /**
     * These aliases let a script write NEW, MODIFIED or CONFIRMED without importing
     * BitcodeTransformReviewStatus. Every declaring method defaults to NEW.
     */
    val NEW = BitcodeTransformReviewStatus.NEW
    val MODIFIED = BitcodeTransformReviewStatus.MODIFIED
    val CONFIRMED = BitcodeTransformReviewStatus.CONFIRMED

    /**
     * These are aliases for DefinitionMode. UNKNOWN is the default mode on every declaring method
     * that takes a mode, and the list overload of transfer accepts an empty edge list only under
     * it.
     */
    val UNKNOWN = DefinitionMode.UNKNOWN
    val ADD = DefinitionMode.ADD
    val REWRITE = DefinitionMode.REWRITE
    /**
     * This base endpoint has no member path. The thisObject(field, count) function copies it and
     * only sets the two paths.
     */
    val thisObject =
        BitcodeFunctionEndpoint(BitcodeFunctionEndpointKind.THIS_OBJECT)
    /**
     * The returnValue(field) function copies this base value. addRule refuses it as the source of
     * any edge in a REWRITE_FUNCTION_WITH_TRANSFER rule.
     */
    val returnValue =
        BitcodeFunctionEndpoint(BitcodeFunctionEndpointKind.RETURN_VALUE)

    /**
     * Dotted strings become path segments: field "a.b" gives memberPath [a, b], and a null field
     * or count gives an empty list. This overload sets parameterIndex and leaves parameterName
     * unset.
     */
    fun parameter(
        index: Int,
        field: String? = null,
        count: String? = null,
    ): BitcodeFunctionEndpoint = BitcodeFunctionEndpoint(
        BitcodeFunctionEndpointKind.PARAMETER,
        parameterIndex = index,
        memberPath = field?.split('.').orEmpty(),
        memberCountPath = count?.split('.').orEmpty(),
    )

    /**
     * This is the by-name twin of the index overload. It sets parameterName instead of
     * parameterIndex and splits field and count the same way.
     */
    fun parameter(
        name: String,
        field: String? = null,
        count: String? = null,
    ): BitcodeFunctionEndpoint = BitcodeFunctionEndpoint(
        BitcodeFunctionEndpointKind.PARAMETER,
        parameterName = name,
        memberPath = field?.split('.').orEmpty(),
        memberCountPath = count?.split('.').orEmpty(),
    )

    /**
     * A numeric constant is stored in the signed slot of BitcodeScalarConstant, while the Boolean
     * overload below uses the boolean slot.
     */
    fun constant(value: Long): BitcodeFunctionEndpoint = BitcodeFunctionEndpoint(
        BitcodeFunctionEndpointKind.CONSTANT,
        constant = BitcodeScalarConstant(signed = value),
    )

    fun constant(value: Boolean): BitcodeFunctionEndpoint = BitcodeFunctionEndpoint(
        BitcodeFunctionEndpointKind.CONSTANT,
        constant = BitcodeScalarConstant(boolean = value),
    )

    /**
     * No count path can be given here, unlike thisObject. Calling with no field returns a copy
     * equal to the returnValue property.
     */
    fun returnValue(
        field: String? = null,
    ): BitcodeFunctionEndpoint = returnValue.copy(
        memberPath = field?.split('.').orEmpty(),
    )

    fun thisObject(
        field: String? = null,
        count: String? = null,
    ): BitcodeFunctionEndpoint = thisObject.copy(
        memberPath = field?.split('.').orEmpty(),
        memberCountPath = count?.split('.').orEmpty(),
    )

    /**
     * Because of this guard, elements(elements(x)) fails with IllegalArgumentException.
     */
    fun elements(input: BitcodeFunctionEndpoint): BitcodeFunctionEndpoint {
        require(!input.arrayElements) { "elements() cannot be nested." }
        return input.copy(arrayElements = true)
    }

    fun eachElement(array: BitcodeFunctionEndpoint, field: String? = null): BitcodeFunctionEndpoint {
        // Null marks eachElement as not applied yet. Even with no field, the path becomes an empty
        // list rather than null, so a second eachElement on the result is rejected.
        require(array.eachElementPath == null) { "eachElement() cannot be nested." }
        return array.copy(eachElementPath = field?.split('.').orEmpty())
    }

    /**
     * This guard makes member and memory mutually exclusive. Neither selector can be added to an
     * endpoint that has a selected memory or a member path, including one set through the field
     * argument of parameter or thisObject. The path replaces, never extends.
     */
    fun member(input: BitcodeFunctionEndpoint, path: String): BitcodeFunctionEndpoint {
        require(input.memory == null && input.memberPath.isEmpty()) {
            "Member endpoints cannot be nested with endpoint selectors."
        }
        return input.copy(memberPath = path.split('.'))
    }

    /**
     * This convenience overload turns a repository file into its absolute path and delegates with
     * source set and nativeCompileUnit null. The result always takes the source branch of the
     * overload below. Its originalCompileUnit is passed through as given, so that overload's
     * default is not used.
     */
    fun implementation(
        qualifiedFunctionName: String,
        source: StigRepoFile,
        mode: DefinitionMode = DefinitionMode.UNKNOWN,
        inlining: Inlining = Inlining.NEVER,
        mangledSymbol: String? = null,
        originalCompileUnit: StigRepoFile? = null,
        reason: String? = null,
        originalSource: Any? = null,
        reviewStatus: BitcodeTransformReviewStatus = BitcodeTransformReviewStatus.NEW,
    ) {
        implementation(
            qualifiedFunctionName,
            source = source.file.absolutePath,
            mode = mode,
            inlining = inlining,
            mangledSymbol = mangledSymbol,
            originalCompileUnit = originalCompileUnit,
            reason = reason,
            originalSource = originalSource,
            reviewStatus = reviewStatus,
        )
    }

    /**
     * originalCompileUnit defaults to nativeCompileUnit when a caller omits it. That compile unit
     * also becomes the fallback for originalSource.
     */
    fun implementation(
        qualifiedFunctionName: String,
        source: String? = null,
        nativeCompileUnit: StigRepoFile? = null,
        mode: DefinitionMode = DefinitionMode.UNKNOWN,
        inlining: Inlining = Inlining.NEVER,
        mangledSymbol: String? = null,
        originalCompileUnit: StigRepoFile? = nativeCompileUnit,
        reason: String? = null,
        originalSource: Any? = null,
        reviewStatus: BitcodeTransformReviewStatus = BitcodeTransformReviewStatus.NEW,
    ) {
        // Exactly one of the two inputs must be present: both given or both null fails the xor
        // check.
        require((source != null) xor (nativeCompileUnit != null)) {
            "implementation('$qualifiedFunctionName') requires exactly one source or nativeCompileUnit."
        }
        // A blank path is rejected here, before any rule is built.
        require(source == null || source.isNotBlank()) { "Implementation source must not be blank." }
        // A native compile unit can only add a function. Combining it with REWRITE fails, so
        // REWRITE_FUNCTION_WITH_IMPLEMENTATION always comes with a source string.
        require(nativeCompileUnit == null || mode != DefinitionMode.REWRITE) {
            "A nativeCompileUnit supplies a missing implementation with ADD; use source for a replacement."
        }
        val rewrite = mode == DefinitionMode.REWRITE
        // The mode alone picks the kind. REWRITE gives REWRITE_FUNCTION_WITH_IMPLEMENTATION, while
        // UNKNOWN and ADD both give ADD_FUNCTION_IMPLEMENTATION.
        val kind = when {
            rewrite -> BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION
            else -> BitcodeRewriteKind.ADD_FUNCTION_IMPLEMENTATION
        }
        // The source lands in exactly one of replacementSource or sourceFile, chosen by the
        // rewrite flag. When a nativeCompileUnit is given, both stay null.
        addRule(
            BitcodeTransformRule(
                kind = kind,
                symbol = validateQualifiedFunctionName(qualifiedFunctionName),
                originalCompileUnit = originalCompileUnit,
                replacementSource = source.takeIf { rewrite },
                sourceFile = source.takeIf { !rewrite },
                nativeCompileUnit = nativeCompileUnit,
                reason = reason,
                mangledSymbol = validateMangledSymbol(mangledSymbol),
                originalSource = originalSourceReference(originalSource ?: originalCompileUnit),
                reviewStatus = reviewStatus,
                mode = mode,
                inlining = inlining,
            ),
        )
    }

    /**
     * This declares a REWRITE_FUNCTION_TO_NOP rule. Like every function rule here, originalSource
     * falls back to originalCompileUnit when not given. No inlining or transfers are set.
     */
    fun nop(
        qualifiedFunctionName: String,
        mode: DefinitionMode = DefinitionMode.UNKNOWN,
        mangledSymbol: String? = null,
        reason: String? = null,
        originalCompileUnit: StigRepoFile? = null,
        originalSource: Any? = null,
        reviewStatus: BitcodeTransformReviewStatus = BitcodeTransformReviewStatus.NEW,
    ) {
        addRule(
            BitcodeTransformRule(
                kind = BitcodeRewriteKind.REWRITE_FUNCTION_TO_NOP,
                symbol = validateQualifiedFunctionName(qualifiedFunctionName),
                originalCompileUnit = originalCompileUnit,
                reason = reason,
                mangledSymbol = validateMangledSymbol(mangledSymbol),
                originalSource = originalSourceReference(originalSource ?: originalCompileUnit),
                reviewStatus = reviewStatus,
                mode = mode,
            ),
        )
    }

    /**
     * This mirrors nop but with REWRITE_FUNCTION_TO_NO_RETURN. The same symbol and mangled-symbol
     * handling applies.
     */
    fun noreturn(
        qualifiedFunctionName: String,
        mode: DefinitionMode = DefinitionMode.UNKNOWN,
        mangledSymbol: String? = null,
        reason: String? = null,
        originalCompileUnit: StigRepoFile? = null,
        originalSource: Any? = null,
        reviewStatus: BitcodeTransformReviewStatus = BitcodeTransformReviewStatus.NEW,
    ) {
        addRule(
            BitcodeTransformRule(
                kind = BitcodeRewriteKind.REWRITE_FUNCTION_TO_NO_RETURN,
                symbol = validateQualifiedFunctionName(qualifiedFunctionName),
                originalCompileUnit = originalCompileUnit,
                reason = reason,
                mangledSymbol = validateMangledSymbol(mangledSymbol),
                originalSource = originalSourceReference(originalSource ?: originalCompileUnit),
                reviewStatus = reviewStatus,
                mode = mode,
            ),
        )
    }

    /**
     * The single-edge form wraps one BitcodeTransferEdge in a list. addRule then rejects the rule
     * if from is a returnValue endpoint.
     */
    fun transfer(
        qualifiedFunctionName: String,
        from: BitcodeFunctionEndpoint,
        to: BitcodeFunctionEndpoint,
        mode: DefinitionMode = DefinitionMode.UNKNOWN,
        mangledSymbol: String? = null,
        originalCompileUnit: StigRepoFile? = null,
        reason: String? = null,
        originalSource: Any? = null,
        reviewStatus: BitcodeTransformReviewStatus = BitcodeTransformReviewStatus.NEW,
        zeroInitializeReturn: Boolean = false,
    ) {
        addRule(
            BitcodeTransformRule(
                kind = BitcodeRewriteKind.REWRITE_FUNCTION_WITH_TRANSFER,
                symbol = validateQualifiedFunctionName(qualifiedFunctionName),
                originalCompileUnit = originalCompileUnit,
                transfers = listOf(transfer(from, to)),
                reason = reason,
                mangledSymbol = validateMangledSymbol(mangledSymbol),
                originalSource = originalSourceReference(originalSource ?: originalCompileUnit),
                reviewStatus = reviewStatus,
                zeroInitializeReturn = zeroInitializeReturn,
                mode = mode,
            ),
        )
    }

    /**
     * Declares every transfer edge of one function at once; an empty list rewrites the
     * function to an unknown result.
     */
    fun transfer(
        qualifiedFunctionName: String,
        transfers: List<BitcodeTransferDeclaration>,
        mode: DefinitionMode = DefinitionMode.UNKNOWN,
        mangledSymbol: String? = null,
        originalCompileUnit: StigRepoFile? = null,
        reason: String? = null,
        originalSource: Any? = null,
        reviewStatus: BitcodeTransformReviewStatus = BitcodeTransformReviewStatus.NEW,
        zeroInitializeReturn: Boolean = false,
    ) {
        // An empty list is allowed only under UNKNOWN mode. For example, transfer("f",
        // emptyList()) passes, while the same call with mode = ADD throws.
        require(transfers.isNotEmpty() || mode == DefinitionMode.UNKNOWN) {
            "transfer('$qualifiedFunctionName') requires at least one edge or a typed operation."
        }
        addRule(
            BitcodeTransformRule(
                kind = if (transfers.isEmpty()) {
                    BitcodeRewriteKind.REWRITE_FUNCTION_TO_UNKNOWN
                } else {
                    BitcodeRewriteKind.REWRITE_FUNCTION_WITH_TRANSFER
                },
                symbol = validateQualifiedFunctionName(qualifiedFunctionName),
                originalCompileUnit = originalCompileUnit,
                transfers = transfers.flatMap(BitcodeTransferDeclaration::edges).distinct(),
                reason = reason,
                mangledSymbol = validateMangledSymbol(mangledSymbol),
                originalSource = originalSourceReference(originalSource ?: originalCompileUnit),
                reviewStatus = reviewStatus,
                zeroInitializeReturn = zeroInitializeReturn,
                mode = mode,
            ),
        )
    }

    /**
     * The vararg form copies the array into a list and forwards every argument by position, so it
     * follows the same empty-list and mode rules.
     */
    fun transfer(
        qualifiedFunctionName: String,
        vararg transfers: BitcodeTransferDeclaration,
        mode: DefinitionMode = DefinitionMode.UNKNOWN,
        mangledSymbol: String? = null,
        originalCompileUnit: StigRepoFile? = null,
        reason: String? = null,
        originalSource: Any? = null,
        reviewStatus: BitcodeTransformReviewStatus = BitcodeTransformReviewStatus.NEW,
        zeroInitializeReturn: Boolean = false,
    ) {
        transfer(
            qualifiedFunctionName, transfers.toList(), mode, mangledSymbol, originalCompileUnit,
            reason, originalSource, reviewStatus, zeroInitializeReturn,
        )
    }

    /**
     * Ranges and counted arrays are attached as one BitcodeMemorySource on a copy of the input.
     * The input must not already carry member or memory selectors.
     */
    fun memory(
        input: BitcodeFunctionEndpoint,
        vararg ranges: BitcodeMemoryRange,
        arrays: List<BitcodeArrayField> = emptyList(),
    ): BitcodeFunctionEndpoint {
        // Combined with the guard in member, this lets an endpoint carry a memory selection or a
        // member path, never both.
        require(input.memory == null && input.memberPath.isEmpty()) {
            "A selected-memory endpoint cannot be nested."
        }
        return input.copy(memory = BitcodeMemorySource(ranges.toList(), arrays))
    }

    /**
     * This builds one edge between two endpoints. Unlike the declaring overloads, it adds no rule.
     */
    fun transfer(from: BitcodeFunctionEndpoint, to: BitcodeFunctionEndpoint): BitcodeTransferEdge =
        BitcodeTransferEdge(from, to)

    /**
     * sources and targets only turn varargs into a list and insist on at least one endpoint. The
     * group overloads of transfer below accept any list.
     */
    fun sources(vararg endpoints: BitcodeFunctionEndpoint): List<BitcodeFunctionEndpoint> =
        endpoints.toList().also { require(it.isNotEmpty()) { "sources() requires at least one endpoint." } }

    fun targets(vararg endpoints: BitcodeFunctionEndpoint): List<BitcodeFunctionEndpoint> =
        endpoints.toList().also { require(it.isNotEmpty()) { "targets() requires at least one endpoint." } }

    /**
     * These three overloads build a BitcodeTransferGroup, wrapping a lone endpoint on either side
     * in a one-element list.
     */
    fun transfer(from: BitcodeFunctionEndpoint, to: List<BitcodeFunctionEndpoint>): BitcodeTransferGroup =
        BitcodeTransferGroup(listOf(from), to)

    fun transfer(from: List<BitcodeFunctionEndpoint>, to: BitcodeFunctionEndpoint): BitcodeTransferGroup =
        BitcodeTransferGroup(from, listOf(to))

    fun transfer(from: List<BitcodeFunctionEndpoint>, to: List<BitcodeFunctionEndpoint>): BitcodeTransferGroup =
        BitcodeTransferGroup(from, to)

    /**
     * This declares a REWRITE_FUNCTION_WITH_MODEL rule carrying the given model. No transfers are
     * set, so addRule's edge checks do not apply.
     */
    fun transfer(
        qualifiedFunctionName: String,
        model: BitcodeFunctionModel,
        mode: DefinitionMode = DefinitionMode.UNKNOWN,
        mangledSymbol: String? = null,
        originalCompileUnit: StigRepoFile? = null,
        reason: String? = null,
        originalSource: Any? = null,
        reviewStatus: BitcodeTransformReviewStatus = BitcodeTransformReviewStatus.NEW,
    ) {
        addRule(
            BitcodeTransformRule(
                kind = BitcodeRewriteKind.REWRITE_FUNCTION_WITH_MODEL,
                symbol = validateQualifiedFunctionName(qualifiedFunctionName),
                originalCompileUnit = originalCompileUnit, model = model, reason = reason,
                mangledSymbol = validateMangledSymbol(mangledSymbol),
                originalSource = originalSourceReference(originalSource ?: originalCompileUnit),
                reviewStatus = reviewStatus, mode = mode,
            ),
        )
    }

    /**
     * Here the Inlining value goes into the rule's inlining field. No DefinitionMode parameter
     * exists, so the rule keeps whatever mode BitcodeTransformRule defaults to.
     */
    fun inlining(
        qualifiedFunctionName: String,
        mode: Inlining,
        mangledSymbol: String? = null,
        originalCompileUnit: StigRepoFile? = null,
        reason: String? = null,
        originalSource: Any? = null,
        reviewStatus: BitcodeTransformReviewStatus = BitcodeTransformReviewStatus.NEW,
    ) {
        addRule(
            BitcodeTransformRule(
                kind = BitcodeRewriteKind.SET_FUNCTION_INLINING,
                symbol = validateQualifiedFunctionName(qualifiedFunctionName),
                originalCompileUnit = originalCompileUnit, reason = reason,
                mangledSymbol = validateMangledSymbol(mangledSymbol),
                originalSource = originalSourceReference(originalSource ?: originalCompileUnit),
                reviewStatus = reviewStatus, inlining = mode,
            ),
        )
    }

    /**
     * Each of these three model builders wraps a single input endpoint under its own model kind.
     */
    fun absoluteValue(input: BitcodeFunctionEndpoint): BitcodeFunctionModel =
        BitcodeFunctionModel(BitcodeFunctionModelKind.ABSOLUTE_VALUE, inputs = listOf(input))

    fun isFinite(input: BitcodeFunctionEndpoint): BitcodeFunctionModel =
        BitcodeFunctionModel(BitcodeFunctionModelKind.IS_FINITE, inputs = listOf(input))

    fun stringLength(input: BitcodeFunctionEndpoint): BitcodeFunctionModel =
        BitcodeFunctionModel(BitcodeFunctionModelKind.STRING_LENGTH, inputs = listOf(input))

    /**
     * The destination is the only input. The ranges passed in are stored on the model in call
     * order.
     */
    fun zeroMemory(
        destination: BitcodeFunctionEndpoint,
        vararg ranges: BitcodeMemoryRange,
    ): BitcodeFunctionModel = BitcodeFunctionModel(
        BitcodeFunctionModelKind.ZERO_MEMORY,
        inputs = listOf(destination),
        ranges = ranges.toList(),
    )

    /**
     * The arguments are passed straight through as offset then byte count, for example
     * byteRange(8, 4) for four bytes starting at offset 8.
     */
    fun byteRange(offset: Long, bytes: Long): BitcodeMemoryRange =
        BitcodeMemoryRange(offset, bytes)

    /**
     * The left and right endpoints become inputs in that order. Scalar fields and counted arrays
     * are both carried on the same FIELD_EQUALITY model.
     */
    fun equalFields(
        left: BitcodeFunctionEndpoint,
        right: BitcodeFunctionEndpoint,
        vararg fields: BitcodeMemoryField,
        arrays: List<BitcodeArrayField> = emptyList(),
    ): BitcodeFunctionModel = BitcodeFunctionModel(
        BitcodeFunctionModelKind.FIELD_EQUALITY,
        inputs = listOf(left, right),
        fields = fields.toList(),
        arrays = arrays,
    )

    /**
     * The tolerance stays null unless given, and is passed to BitcodeMemoryField unchanged.
     */
    fun field(
        offset: Long,
        type: BitcodeMemoryFieldType,
        tolerance: BitcodeFloatingPointTolerance? = null,
    ): BitcodeMemoryField = BitcodeMemoryField(offset, type, tolerance)

    fun floatingPointTolerance(
        absolute: Double,
        relative: Double,
    ): BitcodeFloatingPointTolerance =
        BitcodeFloatingPointTolerance(absolute, relative)

    /**
     * The element count is read at countOffset. Its type defaults to INT32 when not given.
     */
    fun countedArray(
        offset: Long,
        type: BitcodeMemoryFieldType,
        capacity: Int,
        countOffset: Long,
        countType: BitcodeMemoryFieldType = BitcodeMemoryFieldType.INT32,
        tolerance: BitcodeFloatingPointTolerance? = null,
    ): BitcodeArrayField = BitcodeArrayField(
        offset = offset, type = type, capacity = capacity,
        countOffset = countOffset, countType = countType,
        tolerance = tolerance,
    )

    /**
     * This pairs one field with its permitted values, kept in argument order, for use by
     * validateIntegerFields.
     */
    fun allowedValues(field: BitcodeMemoryField, vararg values: Long): BitcodeIntegerConstraint =
        BitcodeIntegerConstraint(field, values.toList())

    /**
     * By default the model yields 0 for valid input and 1 for invalid input. Callers can swap in
     * other results through validResult and invalidResult.
     */
    fun validateIntegerFields(
        input: BitcodeFunctionEndpoint,
        vararg constraints: BitcodeIntegerConstraint,
        validResult: Long = 0L,
        invalidResult: Long = 1L,
    ): BitcodeFunctionModel =
        BitcodeFunctionModel(
            BitcodeFunctionModelKind.INTEGER_VALIDATION,
            inputs = listOf(input),
            integerConstraints = constraints.toList(),
            validResult = validResult,
            invalidResult = invalidResult,
        )

    /**
     * The pattern is only trimmed and not passed through validateQualifiedFunctionName, and there
     * is no mangled symbol. A pattern of only whitespace trims to blank and is then rejected by
     * addRule.
     */
    fun rewriteGlobalToZero(
        globalNamePattern: String,
        reason: String? = null,
        originalCompileUnit: StigRepoFile? = null,
        originalSource: Any? = null,
        reviewStatus: BitcodeTransformReviewStatus = BitcodeTransformReviewStatus.NEW,
    ) {
        addRule(
            BitcodeTransformRule(
                kind = BitcodeRewriteKind.REWRITE_GLOBAL_TO_ZERO,
                symbol = globalNamePattern.trim(),
                originalCompileUnit = originalCompileUnit,
                reason = reason,
                originalSource = originalSourceReference(originalSource ?: originalCompileUnit),
                reviewStatus = reviewStatus,
            ),
        )
    }

    /**
     * This is identical to rewriteGlobalToZero except for the REWRITE_GLOBAL_TO_UNKNOWN kind.
     */
    fun rewriteGlobalToUnknown(
        globalNamePattern: String,
        reason: String? = null,
        originalCompileUnit: StigRepoFile? = null,
        originalSource: Any? = null,
        reviewStatus: BitcodeTransformReviewStatus = BitcodeTransformReviewStatus.NEW,
    ) {
        addRule(
            BitcodeTransformRule(
                kind = BitcodeRewriteKind.REWRITE_GLOBAL_TO_UNKNOWN,
                symbol = globalNamePattern.trim(),
                originalCompileUnit = originalCompileUnit,
                reason = reason,
                originalSource = originalSourceReference(originalSource ?: originalCompileUnit),
                reviewStatus = reviewStatus,
            ),
        )
    }

    /**
     * Call this after every declaration has been made. The returned config holds a new list, so
     * rules declared later do not change it.
     */
    internal fun toConfig(): BitcodeTransformRegistryConfig {
        // Rules are grouped by analysisTransformIdentity, and any identity shared by two or more
        // rules is collected. All such identities are reported together, sorted, in one failure.
        val invalid = rules.groupBy(::analysisTransformIdentity)
            .filterValues { it.size > 1 }.keys
        require(invalid.isEmpty()) { "Duplicate bitcode transform registry identity(s): ${invalid.sorted().joinToString()}" }
        // The overlap check runs only after the duplicate check passes, so a script with
        // duplicates never reaches it.
        validateNoOverlappingFunctionRules(rules)
        return BitcodeTransformRegistryConfig(rules.toList())
    }

    /**
     * This is the single gate every declaring method goes through. Checks here run at declaration
     * time, before any cross-rule check in toConfig.
     */
    private fun addRule(rule: BitcodeTransformRule) {
        require(rule.symbol.isNotBlank()) { "bitcode transform symbol must not be blank" }
        // Only transfer-kind rules are checked for edges. This is why the empty-list UNKNOWN case,
        // which uses REWRITE_FUNCTION_TO_UNKNOWN, gets through.
        if (rule.kind == BitcodeRewriteKind.REWRITE_FUNCTION_WITH_TRANSFER) {
            val transfers = rule.transfers
            require(transfers.isNotEmpty()) { "transfer for ${rule.symbol} must configure at least one edge" }
            // This check covers only each edge's source. A returnValue endpoint as a target is
            // accepted.
            require(transfers.all { it.from.kind != BitcodeFunctionEndpointKind.RETURN_VALUE }) {
                "returnValue cannot be a transfer source for ${rule.symbol}"
            }
        }
        rules += rule
    }

}
