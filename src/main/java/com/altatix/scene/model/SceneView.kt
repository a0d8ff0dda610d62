/*
 * Lists the two scene views, each serialized as its id.
 */
package com.altatix.scene.model

import com.fasterxml.jackson.annotation.JsonValue

enum class SceneView(@get:JsonValue val id: String) {
    FLOOR("floor"),
    RELAY("relay");

    companion object {
        fun of(id: String?): SceneView? {
            // Trimming and lowercasing let " Floor " match FLOOR. Null or unknown ids give null.
            val normalized = id?.trim()?.lowercase()
            return entries.firstOrNull { it.id == normalized }
        }
    }
}
