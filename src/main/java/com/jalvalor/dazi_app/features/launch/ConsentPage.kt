/*
 * Holds a consent page's web address together with its display title.
 */
package com.jalvalor.dazi_app.features.launch

data class ConsentPage(val url: String, val title: String)
