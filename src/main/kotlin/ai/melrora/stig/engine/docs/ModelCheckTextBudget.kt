package ai.melrora.stig.engine.docs

import java.io.Writer

/**
 * The size budget of a model-check output (SARIF, result tables): the whole output holds at most a given number of
 * bytes (UTF-8), and each message or remediation text in it at most a share of them, shortened with "…".
 */
object ModelCheckTextBudget {
    /** One text may take at most this share of the output's budget, and never more than [MAX_TEXT_CHARS]. */
    private const val TEXT_SHARE = 16L
    private const val MAX_TEXT_CHARS = 65_536L

    /** Shortens the texts of one output to [maxChars] characters; null keeps them whole. */
    class Text internal constructor(private val maxChars: Int?) {
        fun message(text: String): String = shorten(text)

        fun remediation(text: String): String = shorten(text)

        private fun shorten(text: String): String =
            if (maxChars == null || text.length <= maxChars) text else text.take(maxChars - 1).trimEnd() + "…"
    }

    /** Texts kept whole, for an output without a budget. */
    fun unlimited(): Text = Text(null)

    /**
     * Lets [render] write the output [label] into [output] with texts shortened to the budget; fails when the output
     * grows past [maxBytes] bytes.
     */
    fun write(output: Writer, label: String, maxBytes: Long, render: (Text, Writer) -> Unit) {
        require(maxBytes > 0) { "$label: the byte budget must be positive, got $maxBytes." }
        val text = Text(minOf(maxBytes / TEXT_SHARE, MAX_TEXT_CHARS).coerceAtLeast(1).toInt())
        val capped = CappedWriter(output, label, maxBytes)
        render(text, capped)
        capped.flush()
    }

    /** Counts the UTF-8 bytes written through it and refuses the write that would pass [maxBytes]. */
    private class CappedWriter(private val target: Writer, private val label: String, private val maxBytes: Long) : Writer() {
        private var written = 0L

        override fun write(cbuf: CharArray, off: Int, len: Int) {
            var bytes = 0L
            for (index in off until off + len) {
                val char = cbuf[index]
                bytes += when {
                    char.code < 0x80 -> 1
                    char.code < 0x800 || Character.isSurrogate(char) -> 2
                    else -> 3
                }
            }
            check(written + bytes <= maxBytes) { "$label exceeds its budget of $maxBytes bytes." }
            written += bytes
            target.write(cbuf, off, len)
        }

        override fun flush() = target.flush()

        /** The caller owns [target] and closes it. */
        override fun close() = flush()
    }
}
