/*
 * Bundles nine account, content, creator, live, commerce and service sections into one read-only
 * serializable value.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * Encoded keys follow these property names, so renaming a property changes the serialized form.
 */
@Serializable
data class NativeBootstrap(
  val profile: NativeAccountProfile,
  val privacy: NativeContentPrivacy,
  val preferences: NativePreferences,
  val notifications: NativeNotifications,
  val followRequests: NativeFollowRequests,
  val creator: NativeCreatorOverview,
  val live: NativeLiveCenter,
  val commerce: NativeCommerceCenter,
  val services: NativeServices,
)
