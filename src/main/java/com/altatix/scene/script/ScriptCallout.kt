package com.altatix.scene.script

/**
 * A callout of a given [kind] carrying [text].
 */
data class ScriptCallout(val kind: String, val text: String)
