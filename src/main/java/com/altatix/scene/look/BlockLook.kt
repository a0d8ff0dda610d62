package com.altatix.scene.look

import com.altatix.scene.model.BlockShape

/**
 * How one block looks: shape + colour + marking + relative height. Labels
 * are not part of a look — two blocks can share a look.
 *
 * @property shape geometric form
 * @property tone palette colour
 * @property glyph marking shown on the block
 * @property height relative height units
 */
data class BlockLook(
    val shape: BlockShape,
    val tone: String,
    val glyph: String,
    /** Relative height units. */
    val height: Int,
)
