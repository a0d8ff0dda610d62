/*
 * Two inline extensions turn the elements of a Jackson node into a list, one keeping every mapped
 * result and one leaving out the nulls.
 */
package com.altatix.jackson

import tools.jackson.databind.JsonNode

/** The elements of this node, each mapped by [f]. */
inline fun <R> JsonNode.mapElements(f: (JsonNode) -> R): List<R> {
    val out = ArrayList<R>()
    for (element in this) out.add(f(element))
    return out
}

/** The elements of this node mapped by [f], leaving out the nulls. */
inline fun <R : Any> JsonNode.mapNotNullElements(f: (JsonNode) -> R?): List<R> {
    val out = ArrayList<R>()
    for (element in this) f(element)?.let(out::add)
    return out
}
