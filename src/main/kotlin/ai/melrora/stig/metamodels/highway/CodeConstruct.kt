package ai.melrora.stig.metamodels.highway

import java.io.File

/** The kinds of analyzed code the diagrams of a source analysis show. */
enum class CodeConstructKind {
    FUNCTION,
    INSTRUCTION,

    /** A chain of instructions of one function that data flows through (an analyzer data-flow segment). */
    SEGMENT,
}

/**
 * A source file of analyzed code: the repository it lies in ([repoName], "" outside a declared one), its path there
 * (else as compiled) and the [file] on this machine.
 */
data class CodeSource(val repoName: String, val relativePath: String, val file: File)

/**
 * A piece of analyzed code: its [id] in the analysis, its names (as written, LLVM-mangled, demangled), where it
 * stands in the sources and the ASIL of the data it handles.
 */
sealed interface CodeConstruct {
    val id: String
    val kind: CodeConstructKind
    val name: String?
    val mangledName: String?
    val demangledName: String?
    val source: CodeSource?
    val line: Int?
    val asil: ASIL?
}

/** A function of the analyzed code; [mangledName] is its LLVM symbol. */
data class CodeFunction(
    override val id: String,
    override val mangledName: String,
    override val name: String? = null,
    override val demangledName: String? = null,
    override val source: CodeSource? = null,
    override val line: Int? = null,
    override val asil: ASIL? = null,
) : CodeConstruct {
    override val kind: CodeConstructKind get() = CodeConstructKind.FUNCTION
}

/**
 * One IR instruction of [functionId]; a call names its callee ([calleeSymbol], the [mangledName] of a call). An
 * instruction the compiler made up has no line of its own ([isCompilerGenerated]).
 */
data class CodeInstruction(
    override val id: String,
    val functionId: String,
    val calleeSymbol: String? = null,
    override val name: String? = null,
    override val demangledName: String? = null,
    override val source: CodeSource? = null,
    override val line: Int? = null,
    override val asil: ASIL? = null,
    val isCompilerGenerated: Boolean = false,
) : CodeConstruct {
    override val kind: CodeConstructKind get() = CodeConstructKind.INSTRUCTION
    override val mangledName: String? get() = calleeSymbol
}

/** A data-flow segment: the [instructionIds] of [functionId] that data flows through, in flow order. */
data class CodeSegment(
    override val id: String,
    val functionId: String,
    val instructionIds: List<String>,
    override val name: String? = null,
    override val source: CodeSource? = null,
    override val line: Int? = null,
    override val asil: ASIL? = null,
) : CodeConstruct {
    override val kind: CodeConstructKind get() = CodeConstructKind.SEGMENT
    override val mangledName: String? get() = null
    override val demangledName: String? get() = null
}

/**
 * The element a source analysis is about, bound from its configuration rather than a model: [label] names it,
 * the element [type] fixes its level (an activity stands at the level of a component).
 */
fun createBoundElement(id: String, type: ElementType, label: String?, asil: ASIL?): Element =
    BoundElement(id, label, asil, type)

private data class BoundElement(
    override val id: String,
    override val name: String?,
    override val asil: ASIL?,
    override val elementType: ElementType,
) : Element {
    override val description: String? get() = null
    override val parent: Element? get() = null
    override val level: Int
        get() = when (elementType) {
            ElementType.VEHICLE -> 0
            ElementType.ITEM -> 1
            ElementType.SYSTEM -> 2
            ElementType.SUBSYSTEM -> 3
            ElementType.CLUSTER -> 4
            ElementType.COMPONENT, ElementType.ACTIVITY -> 5
            ElementType.UNIT -> 6
        }
}
