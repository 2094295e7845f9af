package com.jalvalor.dazi_app.core.net

/**
 * The full URL is url plus path, so each path begins with a slash. The system property
 * dazi.api.base replaces the host part, so a run can point the app at another server.
 */
enum class ApiBase(val url: String) {
    PHP(System.getProperty("dazi.api.base", "https://api.typing-service.example") + "/typing"),
    GO(System.getProperty("dazi.api.base", "https://api.typing-service.example")),
}
