/*
 * Pairs a set of category names with a title and a block look.
 */
package com.altatix.scene.infra

import com.altatix.scene.look.BlockLook

data class CloudChapter(
    val categories: Set<String>,
    val title: String,
    val look: BlockLook,
)
