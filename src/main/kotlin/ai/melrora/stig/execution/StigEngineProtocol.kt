/*
 * Serializes a StigEngineRequest to a binary file and parses it back with strict checks. After the
 * magic number and version come the task path and incremental flag, then counted parameter pairs
 * and counted four-string changes; each string is length-prefixed UTF-8. read must consume fields
 * in exactly the order write emits them.
 */
package ai.melrora.stig.execution

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import kotlin.jvm.JvmStatic

object StigEngineProtocol {
    private const val MAGIC = 0x53544947
    private const val VERSION = 2
    private const val MAX_STRING_BYTES = 16 * 1024 * 1024
    private const val MAX_ENTRIES = 10_000_000

    @JvmStatic
    fun write(file: File, request: StigEngineRequest) {
        file.parentFile.mkdirs()
        DataOutputStream(file.outputStream().buffered()).use { output ->
            output.writeInt(MAGIC)
            output.writeInt(VERSION)
            output.string(request.taskPath)
            output.writeBoolean(request.incremental)
            output.writeInt(request.parameters.size)
            // Sorting by key makes the bytes independent of the map's iteration order.
            for ((key, value) in request.parameters.toSortedMap()) {
                output.string(key)
                output.string(value)
            }
            output.writeInt(request.changes.size)
            // Changes are sorted by path, then by change kind; ties keep their list order because
            // the sort is stable.
            for (change in request.changes.sortedWith(compareBy(
                StigEngineFileChange::path,
                StigEngineFileChange::change,
            ))) {
                output.string(change.path)
                output.string(change.change)
                output.string(change.fileType)
                output.string(change.property)
            }
        }
    }

    @JvmStatic
    fun read(file: File): StigEngineRequest =
        DataInputStream(file.inputStream().buffered()).use { input ->
            require(input.readInt() == MAGIC) { "Invalid STIG execution request: $file" }
            require(input.readInt() == VERSION) {
                "Unsupported STIG execution request version: $file"
            }
            val taskPath = input.string()
            val incremental = input.readBoolean()
            val parameters = LinkedHashMap<String, String>()
            repeat(input.count()) {
                val key = input.string()
                // put returns the earlier value, so a non-null result means the key appeared
                // twice.
                require(parameters.put(key, input.string()) == null) {
                    "Duplicate engine parameter: $key"
                }
            }
            val changes = List(input.count()) {
                val path = input.string()
                val change = input.string()
                val fileType = input.string()
                require(change in setOf("ADDED", "MODIFIED", "REMOVED")) {
                    "Invalid engine file change: $change"
                }
                require(fileType in setOf("FILE", "DIRECTORY", "MISSING")) {
                    "Invalid engine file type: $fileType"
                }
                // property is read last, matching the write order of path, change, fileType,
                // property.
                StigEngineFileChange(path, change, fileType, input.string())
            }
            // read() gives -1 only at end of stream, so any extra byte fails.
            require(input.read() == -1) { "Trailing bytes in STIG execution request: $file" }
            StigEngineRequest(taskPath, incremental, parameters, changes)
        }

    /**
     * Rejects negative counts and counts above MAX_ENTRIES before any loop or list is sized from
     * them.
     */
    private fun DataInputStream.count(): Int {
        val count = readInt()
        require(count in 0..MAX_ENTRIES) { "Invalid execution request collection size: $count" }
        return count
    }

    private fun DataInputStream.string(): String {
        val length = readInt()
        // The length is bounded before allocating, so a corrupt prefix cannot request a huge
        // array; readFully fails if the data is truncated.
        require(length in 0..MAX_STRING_BYTES) {
            "Invalid execution request string length: $length"
        }
        val bytes = ByteArray(length)
        readFully(bytes)
        return bytes.toString(Charsets.UTF_8)
    }

    private fun DataOutputStream.string(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // The limit is on encoded bytes: 6,000,000 three-byte characters make 18,000,000 bytes,
        // which is above 16,777,216, so they fail.
        require(bytes.size <= MAX_STRING_BYTES) { "Execution request string is too large" }
        writeInt(bytes.size)
        write(bytes)
    }
}
