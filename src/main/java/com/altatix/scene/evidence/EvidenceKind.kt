package com.altatix.scene.evidence

import com.fasterxml.jackson.annotation.JsonValue

/** Provenance of a link's evidence, serialized by its [id]. */
enum class EvidenceKind(@get:JsonValue val id: String) {
    /**
     * JSON carries the id string, so renaming an id changes the wire format.
     */
    PARSED("parsed"),
    INFERRED("inferred"),
    STALE("stale"),
    OBSERVED("observed"),
}
