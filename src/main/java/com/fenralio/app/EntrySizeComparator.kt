package com.fenralio.app

import com.fenralio.app.engine.Occurrence

class EntrySizeComparator<T> : Comparator<MutableMap.Entry<String, MutableList<Occurrence>>> {
    /**
     * Reversed operands sort entries by occurrence count, largest first.
     */
    override fun compare(a: MutableMap.Entry<String, MutableList<Occurrence>>, b: MutableMap.Entry<String, MutableList<Occurrence>>): Int = b.value.size.compareTo(a.value.size)
}
