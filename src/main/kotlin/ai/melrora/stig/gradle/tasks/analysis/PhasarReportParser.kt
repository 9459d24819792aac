package ai.melrora.stig.gradle.tasks.analysis

/**
 * Parses the textual leak report of a PHASAR run.
 * Expected format (one "block" per leak):
 *
 * ```
 *   At IR statement:   CallBase: call void @lcc_platform_hc_fd_set_uint32_t(...) | ID: 42
 *   Fact: %14 = load i32, ptr %fd, align 4 | ID: 13
 *   In Function: main
 * ```
 *
 * Callers that know their sink *symbol* vocabulary can use [leakedSinkSymbols]; generic callers
 * can inspect full [LeakEntry] values.
 */
object PhasarReportParser {

    data class LeakEntry(
        val sinkSymbol: String,
        val sinkInstrId: String,
        val fact: String,
        val functionContext: String? = null,
    )

    private val IR_STATEMENT_REGEX = Regex("\\bAt IR statement:\\s+(.+?)\\s*$")
    // Captures the instruction ID appended at the end of the At-IR-statement line as
    // "| ID: <name>". Anchored to end-of-string so an earlier `| ID:` inside the IR statement
    // body is not taken for it.
    private val INSTR_ID_TAIL_REGEX = Regex("\\|\\s*ID:\\s*(\\S+)\\s*$")
    private val SINK_SYMBOL_REGEX = Regex("@([A-Za-z0-9_.$]+)\\s*\\(")
    private val FACT_LINE_REGEX = Regex("^\\s*Fact:\\s+(.+?)\\s*$")
    private val IN_FUNCTION_LINE_REGEX = Regex("^\\s*In Function:\\s+(.+?)\\s*$")

    fun parse(reportText: String): List<LeakEntry> {
        if (reportText.isBlank()) return emptyList()
        val blocks = reportText.lines()
        val entries = mutableListOf<LeakEntry>()
        var i = 0
        while (i < blocks.size) {
            val irMatch = IR_STATEMENT_REGEX.find(blocks[i])
            if (irMatch == null) {
                i++
                continue
            }
            val rawTail = irMatch.groupValues[1]
            val instrIdMatch = INSTR_ID_TAIL_REGEX.find(rawTail)
            // Empty when the line carries no `| ID:` tail.
            val sinkInstrId = instrIdMatch?.groupValues?.get(1).orEmpty()
            // Strip the trailing `| ID: …` before looking for the sink symbol.
            val irStatement = if (instrIdMatch != null) {
                rawTail.removeRange(instrIdMatch.range).trim()
            } else {
                rawTail
            }
            // Takes the first `@name(` in the statement, e.g. lcc_platform_hc_fd_set_uint32_t in
            // the documented example.
            val symbol = SINK_SYMBOL_REGEX.find(irStatement)?.groupValues?.get(1)
                .orEmpty()
            // These defaults are kept when the block has no Fact or In Function line.
            var fact: String = ""
            var functionContext: String? = null
            var j = i + 1
            // A block ends at the first blank line or the next At-IR-statement line, so Fact or In
            // Function lines after a blank line are not attached. A repeated line overwrites the
            // earlier one.
            while (j < blocks.size && blocks[j].isNotBlank() && IR_STATEMENT_REGEX.containsMatchIn(blocks[j]).not()) {
                FACT_LINE_REGEX.find(blocks[j])?.let { fact = it.groupValues[1] }
                IN_FUNCTION_LINE_REGEX.find(blocks[j])?.let { functionContext = it.groupValues[1] }
                j++
            }
            // Statements with no `@name(` call target are dropped, though their following lines
            // are still consumed.
            if (symbol.isNotBlank()) {
                entries.add(LeakEntry(symbol, sinkInstrId, fact, functionContext))
            }
            // After the lookahead loop, j points to either the next At-IR-statement line or past
            // end-of-input. Advancing to j (not j + 1) keeps a block that directly follows this
            // one from being skipped.
            i = if (j > i) j else i + 1
        }
        return entries
    }

    fun leakedSinkSymbols(reportText: String): Set<String> =
        parse(reportText).map { it.sinkSymbol }.filter { it.isNotBlank() }.toSet()
}
