package com.jalvalor.dazi_app.core.net

/**
 * The full URL is url plus path, so each path begins with a slash.
 */
enum class ApiBase(val url: String) {
    PHP("https://api.typing-service.example/typing"),
    GO("https://api.typing-service.example"),
}
