package com.jalvalor.dazi_app.features.practice

class SyllableItemContentType<T>(private val items: List<T>) : Function1<Int, Any?> {
    // Items carry no content type; the lookup only checks the index
    override fun invoke(index: Int): Any? {
        // Kept so an out-of-range index throws here too.
        items.get(index)
        return null
    }
}
