package com.altatix.client.response

/** An SQL schema: its tables, the keys between them and the migrations that made them. */
data class DatabaseDiagram(
    val root: String,
    val tables: List<DatabaseTable>,
    val edges: List<DatabaseEdge>,
    val migrations: List<DatabaseMigration> = emptyList(),
    val dialects: List<String> = emptyList(),
    val notes: List<String> = emptyList(),
) {
    /** A foreign key from one table to another, over [columns]. */
    data class DatabaseEdge(
        val id: String,
        val from: String,
        val to: String,
        val columns: List<String>,
        val source: String,
    )

    /** One migration file, in the [order] it runs. */
    data class DatabaseMigration(val order: Int, val label: String, val file: String)
}
