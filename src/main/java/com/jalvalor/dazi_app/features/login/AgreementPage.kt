/*
 * Holds an agreement page's web address together with its display title.
 */
package com.jalvalor.dazi_app.features.login

data class AgreementPage(val url: String, val title: String)
