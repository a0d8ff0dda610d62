package com.altatix.scene.source

/** Per-file facts and the cross-file calls between them. */
data class CodeFiles(
    val files: List<FileFacts>,
    val calls: List<FileCall>,
) {
    /**
     * Built once on first use; for a duplicate path, the last entry in files wins.
     */
    val byPath: Map<String, FileFacts> by lazy { files.associateBy { it.path } }

    /** Non-empty modules actually present in the files. */
    val modules: Set<String> by lazy { files.map { it.module }.filter { it.isNotEmpty() }.toSet() }
}
