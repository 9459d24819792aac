/*
 * Reads a components manifest into ComponentSpec records, choosing a JSON or YAML parser by file
 * extension and falling back from JSON to YAML when the extension is unknown. Both parsers accept
 * either a bare list or a map holding a 'components' list, where each entry is a plain name string
 * or an object of fields. Most parse and shape errors are reported as StigInputException naming
 * the normalized absolute path.
 */
package ai.melrora.stig.engine.commands.common

import ai.melrora.stig.engine.StigInputException
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.yaml.snakeyaml.Yaml
import kotlin.io.path.extension

object ComponentsManifestReader {
    private val log = KotlinLogging.logger {}

    /**
     * Lenient mode also takes unquoted keys and strings; ignoreUnknownKeys has no effect on
     * parseToJsonElement, which only builds a tree.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Keeps list order and duplicates; it trims names and drops null, empty or whitespace-only
     * ones, so [" a ", "", {"name": null}] gives ["a"].
     */
    fun readComponentNames(componentsFile: Path): List<String> =
        readComponentSpecs(componentsFile).mapNotNull { it.name?.trim()?.takeIf { s -> s.isNotBlank() } }

    /**
     * Extension matching ignores case, so Components.YML goes to the YAML reader.
     */
    fun readComponentSpecs(componentsFile: Path): List<ComponentSpec> =
        when (componentsFile.extension.lowercase()) {
            "json" -> readSpecsFromJson(componentsFile)
            "yaml", "yml" -> readSpecsFromYaml(componentsFile)
            "syml" -> {
                log.warn { "SYML manifest parsing is using YAML fallback: ${componentsFile.toAbsolutePath().normalize()}" }
                readSpecsFromYaml(componentsFile)
            }
            else -> {
                // Unknown extension: try JSON first, then YAML.
                try {
                    // Any JSON failure is discarded and YAML is tried; only the YAML failure is
                    // attached as the cause.
                    readSpecsFromJson(componentsFile)
                } catch (jsonError: Throwable) {
                    try {
                        readSpecsFromYaml(componentsFile)
                    } catch (e: Throwable) {
                        throw StigInputException(
                            "Unsupported components manifest format (expected .json/.yaml/.yml/.syml): ${componentsFile.toAbsolutePath().normalize()}",
                            e,
                        )
                    }
                }
            }
        }

    private fun readSpecsFromJson(componentsJson: Path): List<ComponentSpec> {
        val root = try {
            json.parseToJsonElement(Files.readString(componentsJson))
        } catch (e: Exception) {
            throw StigInputException("Failed to parse JSON: ${componentsJson.toAbsolutePath().normalize()}", e)
        }

        // Other keys of a root object are ignored; only its 'components' array is read.
        val arr = when (root) {
            is JsonArray -> root
            is JsonObject -> root["components"] as? JsonArray
                ?: throw StigInputException("Expected key 'components' with an array value in: ${componentsJson.toAbsolutePath().normalize()}")
            else -> throw StigInputException("Expected a JSON array or {components:[...]} object in: ${componentsJson.toAbsolutePath().normalize()}")
        }

        // Object entries take elementDir from the first non-null of elementDir, elementPath and
        // elementDirectory; absent keys leave fields null.
        return arr.mapIndexed { idx, el ->
            when (el) {
                is JsonPrimitive -> {
                    // Numbers, booleans and JSON null are primitives but not strings, so an entry
                    // such as 42 fails here.
                    if (!el.isString) {
                        throw StigInputException("components[$idx] must be a string in: ${componentsJson.toAbsolutePath().normalize()}")
                    }
                    ComponentSpec(
                        name = el.content,
                        elementDir = null,
                        gradlePath = null,
                        basePackage = null,
                        elementType = null,
                    )
                }
                is JsonObject -> ComponentSpec(
                    name = el.primitiveContent("name"),
                    elementDir = el.primitiveContent("elementDir") ?: el.primitiveContent("elementPath") ?: el.primitiveContent("elementDirectory"),
                    gradlePath = el.primitiveContent("gradlePath"),
                    basePackage = el.primitiveContent("basePackage"),
                    elementType = el.primitiveContent("elementType"),
                )
                else -> throw StigInputException("components[$idx] must be a string or object in: ${componentsJson.toAbsolutePath().normalize()}")
            }
        }
    }

    /**
     * contentOrNull turns a JSON null into null and renders numbers and booleans as text, so
     * {"name": 5} gives name "5"; a nested array or object under the key makes jsonPrimitive throw
     * IllegalArgumentException, which is not wrapped here.
     */
    private fun JsonObject.primitiveContent(key: String): String? =
        this[key]?.jsonPrimitive?.contentOrNull

    private fun readSpecsFromYaml(componentsYaml: Path): List<ComponentSpec> {
        val loaded: Any? = try {
            Yaml().load<Any?>(Files.readString(componentsYaml))
        } catch (e: Exception) {
            throw StigInputException("Failed to parse YAML: ${componentsYaml.toAbsolutePath().normalize()}", e)
        }

        val list: List<*> = when (loaded) {
            // An empty document, which SnakeYAML loads as null, yields no components.
            null -> return emptyList()
            is List<*> -> loaded
            is Map<*, *> -> {
                // A 'components' key that is missing or set to null ends in the same error.
                val value = loaded.entries.firstOrNull { it.key == "components" }?.value
                    ?: throw StigInputException("Expected top-level YAML list or a map with key 'components' in: ${componentsYaml.toAbsolutePath().normalize()}")
                value as? List<*>
                    ?: throw StigInputException("Expected 'components' to be a list in: ${componentsYaml.toAbsolutePath().normalize()}")
            }
            else -> throw StigInputException("Expected top-level YAML list or map in: ${componentsYaml.toAbsolutePath().normalize()}")
        }

        // Map fields use safe casts, so a non-string value such as name: 5 silently becomes null,
        // unlike the JSON path, and readComponentNames then drops that entry; scalar entries other
        // than strings, and null entries, throw.
        return list.mapIndexed { idx, el ->
            when (el) {
                is String -> ComponentSpec(
                    name = el,
                    elementDir = null,
                    gradlePath = null,
                    basePackage = null,
                    elementType = null,
                )
                is Map<*, *> -> ComponentSpec(
                    name = el["name"] as? String,
                    elementDir = (el["elementDir"] as? String) ?: (el["elementPath"] as? String) ?: (el["elementDirectory"] as? String),
                    gradlePath = el["gradlePath"] as? String,
                    basePackage = el["basePackage"] as? String,
                    elementType = el["elementType"] as? String,
                )
                else -> throw StigInputException("components[$idx] must be a string or map in: ${componentsYaml.toAbsolutePath().normalize()}")
            }
        }
    }
}
