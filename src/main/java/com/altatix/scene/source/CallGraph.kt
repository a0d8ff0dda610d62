/*
 * Declares suspending call-graph lookups; every default returns an empty collection or null, so
 * implementations override only what they support.
 */
package com.altatix.scene.source

import com.altatix.client.response.SymbolResponse

interface CallGraph {
    suspend fun declarations(file: String): List<SymbolResponse> = emptyList()
    suspend fun symbol(id: String): CodeSymbol? = null
    suspend fun calls(symbolId: String): List<CodeCall> = emptyList()
    suspend fun changed(files: Collection<String>): Set<String> = emptySet()
}
