package autofill

/**
 * The entry field that an autofill search matches against.
 */
enum class SearchField {
    /**
     * Ordinals follow declaration order, so reordering changes any ordinal in use.
     */
    Title,
    URL
}
