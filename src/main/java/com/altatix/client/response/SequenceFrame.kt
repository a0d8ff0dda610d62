package com.altatix.client.response

/** A frame around messages: a loop, an alternative or an optional part. */
data class SequenceFrame(val id: String, val kind: String, val label: String)
