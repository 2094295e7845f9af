/*
 * Turns an (index, item) key function into an index-only key lookup.
 */
package com.jalvalor.dazi_app.features.practice

class SyllableItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(index,items.get(index))
    }
}
