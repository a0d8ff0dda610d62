package com.altatix.scene.trace

import kotlin.Pair

/**
 * Tallied trace data, keyed by probe.
 *
 * @property calls   calls per probe.
 * @property time    total time per probe.
 * @property edges   counts per pair of probes.
 * @property firstSeen first-seen value per probe.
 * @property unwinds unwind counters per probe.
 * @property missing count of missing entries.
 */
data class TraceTally(
  val calls:     Map<ProbeKey, Int>,
  val time:      Map<ProbeKey, Double>,
  val edges:     Map<Pair<ProbeKey, ProbeKey>, Int>,
  val firstSeen: Map<ProbeKey, Int>,
  val unwinds:   Map<ProbeKey, Int>,
  val missing:   Long
)
