package ai.melrora.stig.engine.docs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File

/**
 * The model-check table files (`<report>--model-check-table.json`): a JSON array of row objects, which the
 * findings viewer shows as a table. A table larger than its byte budget is refused.
 */
object ModelCheckTableJson {
    /** 95 MiB, below the 100 MB file limit of common Git hosts. */
    const val DEFAULT_MAX_BYTES: Long = 99_614_720L

    private val mapper = jacksonObjectMapper()

    /** Writes [rows] (an [ArrayNode] or any list of row maps) as a JSON array to [file]. */
    fun write(file: File, rows: Any, maxBytes: Long = DEFAULT_MAX_BYTES) {
        val bytes = mapper.writeValueAsBytes(rows)
        require(bytes.size <= maxBytes) { "Model-check table ${file.name} has ${bytes.size} bytes, more than its budget of $maxBytes" }
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }

    /** The rows of the table [file]. */
    fun read(file: File): List<JsonNode> {
        val root = mapper.readTree(file)
        require(root is ArrayNode) { "Model-check table must contain an array: $file" }
        return root.toList()
    }
}
