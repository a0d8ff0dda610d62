/*
 * Game interaction modes; Jackson serializes each as its lowercase id string.
 */
package com.altatix.scene.model

import com.fasterxml.jackson.annotation.JsonValue

/** A game's interaction mode. */
enum class PlayKind(@JsonValue val id: String) {
    PREDICT("predict"),
    PICK("pick"),
    BREAK("break"),
    KNOB("knob");
}
