package com.altatix.client.response

/** What one migration changed in a table. */
data class DatabaseChange(val migration: Int, val text: String)
