/*
 * Orders map entries by their String keys alone, ignoring the values.
 */
package com.jalvalor.dazi_app.features.practice

class SyllableEntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int {
        return compareValues(a.key,b.key)
    }
}
