package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The example build, copied into [dir] without its build outputs. */
internal fun copyExample(dir: File) {
    val source = File("example")
    source.walkTopDown().onEnter { it.name != "build" && it.name != ".gradle" }.filter(File::isFile)
        .forEach { it.copyTo(File(dir, it.relativeTo(source).path)) }
}

/** A single-module evidence ZIP of `:brake` whose manifest records [status]; [stored] is what the ZIP really holds. */
internal fun evidenceZip(file: File, status: String, stored: String = status) = file.apply {
    val sha256 = MessageDigest.getInstance("SHA-256").digest(status.toByteArray()).joinToString("") { "%02x".format(it) }
    val manifest = """{"schemaId":"ai.melrora.stig/analysis-evidence","schemaVersion":1,"activity":"brake",
        "gradleProjectPath":":brake","files":[{"path":"pipeline_status.json","bytes":${status.length},"sha256":"$sha256"}]}"""
    ZipOutputStream(outputStream()).use { zip ->
        mapOf("evidence_manifest.json" to manifest, "pipeline_status.json" to stored).forEach { (path, text) ->
            zip.putNextEntry(ZipEntry(path))
            zip.write(text.toByteArray())
            zip.closeEntry()
        }
    }
}
