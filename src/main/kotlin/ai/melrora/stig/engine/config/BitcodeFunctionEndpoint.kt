package ai.melrora.stig.engine.config

/** What a transfer or model endpoint refers to. */
enum class BitcodeFunctionEndpointKind { PARAMETER, THIS_OBJECT, RETURN_VALUE, CONSTANT }

/** A scalar constant endpoint: a signed integer or a boolean. */
data class BitcodeScalarConstant(
    val signed: Long? = null,
    val boolean: Boolean? = null,
)

/** A byte range of memory: [offset] and length in [bytes]. */
data class BitcodeMemoryRange(val offset: Long, val bytes: Long)

/** The type of a memory field. */
enum class BitcodeMemoryFieldType { INT32 }

/** The tolerance two floating-point fields are compared with. */
data class BitcodeFloatingPointTolerance(val absolute: Double, val relative: Double)

/** A field of a memory object: its byte [offset], [type] and optional comparison [tolerance]. */
data class BitcodeMemoryField(
    val offset: Long,
    val type: BitcodeMemoryFieldType,
    val tolerance: BitcodeFloatingPointTolerance? = null,
)

/** An array field whose element count is read from the field at [countOffset]; at most [capacity] elements. */
data class BitcodeArrayField(
    val offset: Long,
    val type: BitcodeMemoryFieldType,
    val capacity: Int,
    val countOffset: Long,
    val countType: BitcodeMemoryFieldType = BitcodeMemoryFieldType.INT32,
    val tolerance: BitcodeFloatingPointTolerance? = null,
)

/** The memory an endpoint selects: byte ranges and counted arrays. */
data class BitcodeMemorySource(
    val ranges: List<BitcodeMemoryRange> = emptyList(),
    val arrays: List<BitcodeArrayField> = emptyList(),
)

/**
 * A value a transformed function reads or writes: a parameter (by index or name), `this`, the return value or a
 * constant, narrowed to a member path (and the member holding its count), to its array elements, to a field of
 * each element, or to selected memory.
 */
data class BitcodeFunctionEndpoint(
    val kind: BitcodeFunctionEndpointKind,
    val parameterIndex: Int? = null,
    val parameterName: String? = null,
    val memberPath: List<String> = emptyList(),
    val memberCountPath: List<String> = emptyList(),
    val constant: BitcodeScalarConstant? = null,
    val arrayElements: Boolean = false,
    val eachElementPath: List<String>? = null,
    val memory: BitcodeMemorySource? = null,
)

/** One or more data transfers declared together for a function. */
interface BitcodeTransferDeclaration {
    /** The single edges the declaration stands for. */
    val edges: List<BitcodeTransferEdge>
}

/** Data flows from [from] to [to]. */
data class BitcodeTransferEdge(
    val from: BitcodeFunctionEndpoint,
    val to: BitcodeFunctionEndpoint,
) : BitcodeTransferDeclaration {
    override val edges: List<BitcodeTransferEdge> get() = listOf(this)
}

/** Data flows from each of [from] to each of [to]. */
data class BitcodeTransferGroup(
    val from: List<BitcodeFunctionEndpoint>,
    val to: List<BitcodeFunctionEndpoint>,
) : BitcodeTransferDeclaration {
    override val edges: List<BitcodeTransferEdge> get() = from.flatMap { source -> to.map { BitcodeTransferEdge(source, it) } }
}

/** The typed behaviours a function body can be replaced by. */
enum class BitcodeFunctionModelKind {
    ABSOLUTE_VALUE,
    IS_FINITE,
    STRING_LENGTH,
    ZERO_MEMORY,
    FIELD_EQUALITY,
    INTEGER_VALIDATION,
}

/** An integer field and the values it may take. */
data class BitcodeIntegerConstraint(val field: BitcodeMemoryField, val values: List<Long>)

/**
 * A typed model of a function body: its [kind] over the [inputs], with the memory [ranges], [fields], [arrays] and
 * [integerConstraints] it looks at, and for an integer validation the results for valid and invalid input.
 */
data class BitcodeFunctionModel(
    val kind: BitcodeFunctionModelKind,
    val inputs: List<BitcodeFunctionEndpoint> = emptyList(),
    val ranges: List<BitcodeMemoryRange> = emptyList(),
    val fields: List<BitcodeMemoryField> = emptyList(),
    val arrays: List<BitcodeArrayField> = emptyList(),
    val integerConstraints: List<BitcodeIntegerConstraint> = emptyList(),
    val validResult: Long? = null,
    val invalidResult: Long? = null,
)
