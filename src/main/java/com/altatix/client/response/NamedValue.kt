package com.altatix.client.response

/** A value with its name. */
data class NamedValue(val name: String, val value: String)
