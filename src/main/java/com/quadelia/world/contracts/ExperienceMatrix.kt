/*
 * Defines a serializable experience-item snapshot with label maps, plus helpers that map a status
 * string to a short label and a usable flag.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class ExperienceMatrix(
    val schema: String,
    val version: Int,
    val snapshotDate: String,
    val title: String,
    val referenceNotice: String,
    val statusLabels: Map<String, String>,
    val dependencyLabels: Map<String, String>,
    val items: List<ExperienceItem>,
)

val experienceStatuses = setOf("ready", "local", "session", "demo", "service", "planned")

/**
 * Any status not matched above, including "planned" and unknown values, gets the same
 * not-yet-migrated label.
 */
fun experienceStatusShort(status: String): String = when (status) {
    "ready" -> "已接入"
    "local" -> "本机保存"
    "session" -> "当前会话"
    "demo" -> "前端演示"
    "service" -> "待接服务"
    else -> "尚未迁移"
}

/**
 * Only three statuses count as usable, so "demo", "service", "planned" and unknown values return
 * false.
 */
fun experienceUsable(status: String): Boolean = status in setOf("ready", "local", "session")
