/*
 * Bundles one decoded set of social data, covering live rooms and comments, gift labels,
 * notifications, notices, friends, threads and policy, into one immutable record.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * No property has a default or is nullable, so kotlinx.serialization fails decoding when any field
 * is missing from the input.
 */
@Serializable
data class SocialContent(
    val schema: String,
    val version: Int,
    val snapshotDate: String,
    val dataMode: String,
    val notice: String,
    val liveRooms: List<LiveRoom>,
    val liveComments: List<LiveComment>,
    val giftLabels: List<String>,
    val notifications: List<SocialNotification>,
    val businessNotices: List<BusinessNotice>,
    val friends: List<FriendProfile>,
    val threads: List<SocialThread>,
    val policy: SocialPolicy,
)
