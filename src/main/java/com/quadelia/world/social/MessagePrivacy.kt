package com.quadelia.world.social

/* Message privacy controls. */
data class MessagePrivacy(
    val allowDirect: Boolean = true,
    val allowGroup: Boolean = true,
    val allowBusiness: Boolean = true,
)
