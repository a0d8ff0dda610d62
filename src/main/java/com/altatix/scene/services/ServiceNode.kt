package com.altatix.scene.services

/** A node on the service map. */
data class ServiceNode(
    val id: String,
    val name: String,
    val kind: String,
    val detail: String,
    val role: String,       // data | cache | queue | front | files | run
    val file: String,       // where it is declared
    val line: Int,          // line in that file
    val logo: String? = null,
)
