/*
 * Tests how InfraScenes sorts Terraform nodes into chapters, shortens long "via" lists and refuses
 * modules that hold only minor nodes. The node helper uses its category as both the node's name
 * and its category.
 */
package com.altatix.scene.infra

import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.InfraNode
import com.altatix.scene.SceneException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class InfraScenesTest {
    private fun node(category: String, minor: Boolean = false) =
        InfraNode("aws_x.$category", "resource", "aws_x", category, "X", category, minor, emptyList(), null, null, "main.tf", 1, 2)

    @Test
    fun `a node's chapter is the first whose categories hold its category`() {
        // edge and network both fall in the front door, and billing, held by no chapter, falls
        // into "Everything else".
        assertEquals(
            listOf("The front door", "The front door", "What runs", "Where the data lives", "Everything else"),
            listOf("edge", "network", "container", "database", "billing").map { InfraScenes.chapterOf(node(it)).title },
        )
    }

    @Test
    fun `many attachments read as their mechanisms, counted`() {
        // Three references of one type fold into the type with ×3; the single S3 reference stays
        // as it is.
        assertEquals(
            "via aws_iam_role_policy ×3, aws_s3_bucket.logs",
            InfraScenes.via("via aws_iam_role_policy.kms, aws_iam_role_policy.rds, aws_iam_role_policy.s3, aws_s3_bucket.logs"),
        )
        assertEquals("via aws_iam_role_policy.kms", InfraScenes.via("via aws_iam_role_policy.kms"))
    }

    @Test
    fun `a module of nothing but plumbing is refused`() {
        // A module whose only node is minor has no service to play, so it is refused with 422.
        val refused = assertThrows<SceneException> {
            InfraScenes.scene(InfraDiagram("infra/prod", listOf(node("security", minor = true)), emptyList()))
        }
        assertEquals(422, refused.status)
        assertEquals("infra/prod configures no services to play, only plumbing.", refused.message)
    }
}
