package com.altatix.scene.function

import com.altatix.client.response.ActivityNode

/** A run of one function's consecutive top-level steps, readable as a unit. */
data class FunctionPart(
  val from: Int,
  val to: Int,
  val nodes: List<ActivityNode>,
  /** Whoever wrote the function already named this span; speak it. */
  val comment: String? = null,
  /** When several such spans merged, their names, in reading order. */
  val merged: List<String> = emptyList(),
) {
  /**
   * These are the steps that name a callee; their label may still be null or blank.
   */
  val calls: List<ActivityNode> get() = nodes.filter { it.callee != null }
}
