package com.altatix.scene.script

/**
 * One catalog entry describing a page.
 *
 * @property id    page id.
 * @property title short title for the catalog row.
 * @property goal  one-phrase teaching point.
 * @property html  optional HTML for the page.
 */
data class ScriptPage(
    val id: String,
    val title: String,
    val goal: String = "",
    val html: String? = null,
)
