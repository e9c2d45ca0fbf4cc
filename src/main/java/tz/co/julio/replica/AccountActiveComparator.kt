/*
 * Comparator that casts both elements to SavedAccount and ranks them by whether their owner equals
 * active.
 */
package tz.co.julio.replica

// Sorts the active account first.
internal class AccountActiveComparator<T>(
    private val active: Int,
) : Comparator<T> {
    /**
     * The arguments are swapped because false sorts before true, so a matching owner comes first.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as SavedAccount).owner == active,
        (a as SavedAccount).owner == active,
    )
}
