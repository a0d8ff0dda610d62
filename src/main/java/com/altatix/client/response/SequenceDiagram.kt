package com.altatix.client.response

/** A captured call sequence: its lanes, the messages between them and the frames around them. */
data class SequenceDiagram(
    val label: String,
    val summary: String,
    val source: String,
    val lanes: List<SequenceLane>,
    val messages: List<SequenceMessage>,
    val frames: List<SequenceFrame> = emptyList(),
    val hiddenCalls: Int = 0,
    val dropped: Int = 0,
    val notes: List<String> = emptyList(),
)
