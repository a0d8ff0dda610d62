package com.altatix.scene.model

import com.fasterxml.jackson.annotation.JsonValue

/** The kind of event a flow carries. */
enum class FlowKind(@JsonValue val id: String) {
    /**
     * Only the id reaches JSON, so changing an id changes the serialized value.
     */
    REQUEST("request"),
    WRITE("write"),
    HEAVY("heavy"),
    ERROR("error"),
    DROPPED("dropped");
}
