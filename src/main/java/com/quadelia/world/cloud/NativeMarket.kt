package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * Named only by the world and market classes beside NativeCloudApi; none of them reads a member.
 */
@Serializable
class NativeMarket
