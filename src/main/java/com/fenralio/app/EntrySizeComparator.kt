/*
 * Orders string-keyed occurrence-list entries by list size, largest first.
 */
package com.fenralio.app

import com.fenralio.app.engine.Occurrence

class EntrySizeComparator : Comparator<MutableMap.MutableEntry<String, MutableList<Occurrence>>> {
    /**
     * Comparing b to a reverses the order: sizes 5 and 2 give a negative result.
     */
    override fun compare(a: MutableMap.MutableEntry<String, MutableList<Occurrence>>, b: MutableMap.MutableEntry<String, MutableList<Occurrence>>): Int = b.value.size.compareTo(a.value.size)
}
