package com.altatix.scene.story

/** One story group: an optional title, its blocks and its words. */
data class StoryGroup(
    val title: String?,
    val blocks: List<String>,
    val words: List<String> = emptyList(),
)
