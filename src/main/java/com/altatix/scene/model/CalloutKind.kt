/*
 * Callout tones, each written to JSON as its lowercase id.
 */
package com.altatix.scene.model

import com.fasterxml.jackson.annotation.JsonValue

/** A callout's tone. */
enum class CalloutKind(@JsonValue val id: String) {
    INSIGHT("insight"),
    WARN("warn"),
    NEXT("next");
}
