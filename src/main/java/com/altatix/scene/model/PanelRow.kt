package com.altatix.scene.model

import com.fasterxml.jackson.annotation.JsonValue

/** One labelled value in a panel, with a [mark]. */
data class PanelRow(val label: String, val value: String = "", val mark: Mark = Mark.PLAIN) {
    /**
     * Marks serialize by id, and a row without a mark is written as "plain".
     */
    enum class Mark(@JsonValue val id: String) {
        PLAIN("plain"),
        ON("on"),
        MUTED("muted");
    }
}
