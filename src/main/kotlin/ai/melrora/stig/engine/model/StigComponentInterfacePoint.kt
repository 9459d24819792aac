package ai.melrora.stig.engine.model

/**
 * One interface point of a component: the LLVM function [name] (and its [demangledName]) that carries [topic], or
 * its [field], in [direction]; the tainted value is the return value ([ret]) or the parameters at the indices
 * [params]; [asil] is the rating of the data ("QM", "A" … "D") when known.
 */
data class StigComponentInterfacePoint(
    val mode: StigComponentInterfacePointMode,
    val direction: StigComponentInterfacePointDirection,
    val topic: String,
    val field: String?,
    val name: String,
    val demangledName: String? = null,
    val ret: Boolean,
    val params: List<Int>,
    val asil: String?,
) {
    companion object {
        /** The form whose callers name the tainted value returnValue and parameters. */
        operator fun invoke(
            mode: StigComponentInterfacePointMode,
            direction: StigComponentInterfacePointDirection,
            topic: String,
            field: String?,
            name: String,
            demangledName: String? = null,
            returnValue: Boolean,
            parameters: List<Int>,
            asil: String?,
        ): StigComponentInterfacePoint =
            StigComponentInterfacePoint(mode, direction, topic, field, name, demangledName, returnValue, parameters, asil)
    }
}
