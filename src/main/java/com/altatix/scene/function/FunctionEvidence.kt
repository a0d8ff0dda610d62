package com.altatix.scene.function

import com.altatix.client.response.ActivityDiagram
import com.altatix.scene.source.CodeSymbol

/**
 * A read function together with the context it was read with: the callers that
 * reach it and, for each call step, what the callee is in the project. [kinds]
 * is keyed by callee.
 */
data class FunctionEvidence(
  val diagram: ActivityDiagram,
  /** The function's own lines, when the source was available. */
  val source: String?,
  val callers: List<CodeSymbol>,
  val callees: Map<String, CodeSymbol>,
  val kinds: Map<String, String>,
)
