package com.altatix.client.response

/** One table, where it is declared, and the migrations that changed it. */
data class DatabaseTable(
    val id: String,
    val name: String,
    val file: String,
    val line: Int,
    val endLine: Int,
    val columns: List<DatabaseColumn>,
    val primaryKey: List<String> = emptyList(),
    val migration: Int? = null,
    val changes: List<DatabaseChange> = emptyList(),
) {
    /** One column of the table. */
    data class DatabaseColumn(
        val name: String,
        val type: String,
        val primaryKey: Boolean = false,
        val nullable: Boolean = true,
    )
}
