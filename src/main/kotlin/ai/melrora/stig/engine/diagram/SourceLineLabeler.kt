package ai.melrora.stig.engine.diagram

import ai.melrora.stig.metamodels.highway.CodeConstructKind
import ai.melrora.stig.metamodels.vista.Vista
import java.io.File

/** Gives each instruction and segment the text of its source line, read from the source file when it is here. */
object SourceLineLabeler {
    fun label(vista: Vista): Vista {
        val files = hashMapOf<File, List<String>?>()
        return vista.copy(codeConstructViews = vista.codeConstructViews.map { view ->
            val source = view.construct.source
            val line = view.construct.line
            if (view.construct.kind == CodeConstructKind.FUNCTION || source == null || line == null) return@map view
            val lines = files.getOrPut(source.file) { source.file.takeIf { it.isFile }?.let { runCatching { it.readLines() }.getOrNull() } }
            lines?.getOrNull(line - 1)?.trim()?.takeIf { it.isNotEmpty() }?.let { view.copy(sourceText = it) } ?: view
        })
    }
}
