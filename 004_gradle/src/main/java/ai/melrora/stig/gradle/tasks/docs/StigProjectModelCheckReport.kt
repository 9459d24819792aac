/*
 * Merges per-module model-check reports into two project-level JSON files. Table reports are read
 * whole, joined in path order and written under a byte limit. Result reports are streamed record
 * by record into one size-budgeted array. writeProjectModelCheckReport drives both merges and
 * returns the number of table rows whose kind is "fail". writeModelCheckResults owns the output
 * stream and shortens each record's text before writing it.
 */
package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.docs.ModelCheckTableJson
import ai.melrora.stig.engine.docs.ModelCheckTextBudget
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File

internal const val STIG_PROJECT_MODEL_CHECK_TABLE = "stig/model-check/project--model-check-table.json"
internal const val STIG_PROJECT_MODEL_CHECK_RESULTS = "stig/model-check/project--model-check-results.json"

internal fun writeProjectModelCheckReport(
    reports: Collection<File>,
    tableOutput: File,
    resultsOutput: File,
    maxTableBytes: Long = ModelCheckTableJson.DEFAULT_MAX_BYTES,
    maxResultsBytes: Long = 99_614_720L,
): Int {
    val mapper = jacksonObjectMapper()
    val table = mapper.createArrayNode()
    // Sorting by the '/'-separated path keeps the merged row order the same on every operating
    // system.
    reports.filter { it.name.endsWith("--model-check-table.json") }.sortedBy { it.invariantSeparatorsPath }.forEach { table.addAll(ModelCheckTableJson.read(it)) }
    ModelCheckTableJson.write(tableOutput, table, maxTableBytes)
    // Rows with no kind, or any other kind, are not counted.
    val violationCount = table.count { it.path("kind").asText() == "fail" }
    writeModelCheckResults(resultsOutput, maxResultsBytes) { consume ->
        reports.filter { it.name.endsWith("--model-check-results.json") }.sortedBy { it.invariantSeparatorsPath }.forEach { report ->
            mapper.factory.createParser(report).use { parser ->
                require(parser.nextToken() == JsonToken.START_ARRAY) { "Model-check report must contain an array: $report" }
                // Records are read one at a time, so a whole results report is never held in
                // memory; each element must be an object.
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    require(parser.currentToken == JsonToken.START_OBJECT) { "Invalid model-check record: $report" }
                    consume(mapper.readTree<JsonNode>(parser))
                }
                // A report must hold exactly one top-level array; any tokens after it fail the
                // whole merge.
                require(parser.nextToken() == null) { "Unexpected trailing model-check content: $report" }
            }
        }
    }
    return violationCount
}

/**
 * The records lambda is called once with a consumer, and each record handed to that consumer
 * becomes one element of the output array.
 */
internal fun writeModelCheckResults(file: File, maxBytes: Long = 99_614_720L, records: ((JsonNode) -> Unit) -> Unit) {
    val mapper = jacksonObjectMapper()
    file.parentFile.mkdirs()
    file.bufferedWriter().use { output ->
        ModelCheckTextBudget.write(output, "Model-check results ${file.name}", maxBytes) { text, writer ->
            mapper.factory.createGenerator(writer).use { generator ->
                generator.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
                generator.writeStartArray()
                records { record ->
                    // Shorten the message and textual remediation entries through the text budget
                    val shortened = record.deepCopy<ObjectNode>()
                    val message = shortened.path("message")
                    if (message.isTextual) shortened.put("message", text.message(message.textValue()))
                    val evidence = shortened.path("evidence") as? ObjectNode
                    val remediation = evidence?.path("remediation")
                    // Non-textual remediation items are copied as they are; a remediation that is
                    // not an array is left unchanged.
                    if (evidence != null && remediation?.isArray == true) {
                        val array = evidence.putArray("remediation")
                        remediation.forEach { item -> if (item.isTextual) array.add(text.remediation(item.textValue())) else array.add(item) }
                    }
                    generator.writeTree(shortened)
                }
                generator.writeEndArray()
            }
        }
    }
    // This runs after the writer is closed, so the file length covers the fully flushed output.
    check(file.length() <= maxBytes) { "Model-check result size changed during rendering: $file" }
}
