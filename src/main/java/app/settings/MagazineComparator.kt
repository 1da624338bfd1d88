/*
 * Orders magazines by their titles using compareValues, which sorts a null title before any
 * non-null one.
 */
package app.settings

import com.flipboard.data.models.Magazine
import java.util.Comparator

class MagazineComparator : Comparator<Magazine> {
    override fun compare(a: Magazine, b: Magazine): Int {
        return compareValues(a.title, b.title)
    }
}
