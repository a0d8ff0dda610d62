/*
 * Enumerates block drawing shapes, each serialized by Jackson as its lowercase id instead of the
 * constant name.
 */
package com.altatix.scene.model

import com.fasterxml.jackson.annotation.JsonValue

/** How a block is drawn. */
enum class BlockShape(@JsonValue val id: String) {
    BOX("box"),
    CYLINDER("cylinder"),
    QUEUE("queue"),
    SLAB("slab"),
    STACK("stack"),
    SHEET("sheet"),
    PERSON("person"),
    CROWD("crowd"),
    DEVICE("device"),
    CLOUD("cloud"),
    CLUSTER("cluster");
}
