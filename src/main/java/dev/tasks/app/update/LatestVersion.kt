package dev.tasks.app.update

// The latest published build as reported by the update endpoint.
data class LatestVersion(val versionCode: Int, val versionName: String, val url: String)
