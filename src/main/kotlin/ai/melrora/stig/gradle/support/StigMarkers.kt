package ai.melrora.stig.gradle.support

import org.gradle.api.file.RegularFileProperty

/** Writes the task's marker file: one `key=value` line per field. */
internal fun writeMarker(markerFile: RegularFileProperty, vararg fields: Pair<String, Any?>) {
    val file = markerFile.get().asFile
    file.parentFile.mkdirs()
    file.writeText(fields.joinToString("") { (key, value) -> "$key=$value\n" })
}

/** The same, called on the marker file (`markerFile.writeMarker(...)`). */
@JvmName("writeMarkerFile")
internal fun RegularFileProperty.writeMarker(vararg fields: Pair<String, Any?>) = writeMarker(this, *fields)
