package com.altatix.client.response

/** One Terraform resource, data source, module or value, with where it is declared. */
data class InfraNode(
    val id: String,
    val kind: String,
    val type: String,
    val name: String,
    val service: String,
    val category: String,
    val minor: Boolean,
    val details: List<NamedValue>,
    val repeat: String?,
    val icon: String?,
    val file: String,
    val line: Int,
    val endLine: Int,
)
