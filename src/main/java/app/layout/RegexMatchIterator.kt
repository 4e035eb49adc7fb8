package app.layout

/** Iterates over the ranges between delimiter matches in a [CharSequence]. */
class RegexMatchIterator(private val source: RegexInput) : Iterator<IntRange> {
    /**
     * A state of 1 means current holds the range to return next. next() then resets the state to
     * -1.
     */
    private var state = -1 // -1 not computed, 0 done, 1 have-one

    private var current: IntRange? = null
    private var nextIndex: Int
    private var start: Int
    private var matchCount = 0

    init {
        start = source.startIndex.coerceIn(0, source.text.length)
        nextIndex = start
    }

    private fun calculateNext() {
        // A negative nextIndex means the final range was already produced, so iteration ends.
        if (nextIndex < 0) {
            state = 0
            current = null
            return
        }

        val limit = source.limit
        // the last range takes the rest of the text once the limit is reached
        if ((limit > 0 && ++matchCount >= limit) || nextIndex > source.text.length) {
            current = start..source.text.lastIndex
            nextIndex = -1
            state = 1
            return
        }

        val finder = source.finder(source.text, nextIndex)
        if (finder == null) {
            current = start..source.text.lastIndex
            nextIndex = -1
        } else {
            // The local start shadows the field. The range runs from the previous match end up to
            // this match, so "a,b" split on "," gives 0..0, then 2..2.
            val (start, len) = finder
            current = this.start until start
            this.start = start + len
            // step past an empty match so the search moves on
            nextIndex = this.start + (if (len == 0) 1 else 0)
        }
        state = 1
    }

    override fun hasNext(): Boolean {
        if (state == -1) calculateNext()
        return state == 1
    }

    override fun next(): IntRange {
        if (state == -1) calculateNext()
        if (state == 0) throw NoSuchElementException()
        val res = current as IntRange
        current = null
        // Resetting to -1 defers computing the following range to the next hasNext or next call.
        state = -1
        return res
    }
}
