package app.layout

/**
 * The input of [RegexMatchIterator]: the text, where to start, the most ranges to give (0 for no
 * limit) and finder, which gives the start and length of the next delimiter at or after an index.
 */
class RegexInput(
    val text: CharSequence,
    val startIndex: Int,
    val limit: Int,
    val finder: (CharSequence, Int) -> Pair<Int, Int>?
)
