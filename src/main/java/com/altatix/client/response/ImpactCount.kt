package com.altatix.client.response

/** How many files of one layer a change changes and affects. */
data class ImpactCount(val layer: String, val changed: Int, val affected: Int)
