package com.altatix.scene.function

/**
 * A stage's name, its verb, and a phrase for what it does.
 */
data class StageName(val name: String, val verb: String, val does: String)
