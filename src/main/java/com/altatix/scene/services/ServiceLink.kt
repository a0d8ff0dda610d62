package com.altatix.scene.services

/** How two resources talk to each other. */
data class ServiceLink(
    val from: String,
    val to: String,
    val label: String,
    val traffic: Boolean,
)
