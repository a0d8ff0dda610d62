/*
 * Holds a compose file's services, the links between them, and any problem notes.
 */
package com.altatix.scene.services

data class ServiceGraph(
    val title: String,
    val nodes: List<ServiceNode>,
    val links: List<ServiceLink>,
    val notes: List<String>,
)
