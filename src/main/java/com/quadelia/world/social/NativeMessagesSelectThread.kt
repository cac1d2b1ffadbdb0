package com.quadelia.world.social

import androidx.compose.runtime.MutableState

import com.quadelia.world.contracts.SocialThread

class NativeMessagesSelectThread(
    private val thread: SocialThread,
    private val selectedThreadId: MutableState<String>,
) : () -> Unit {
    /**
     * Selects this thread when invoked, for example as a click callback.
     */
    override fun invoke() {
                selectedThreadId.value = thread.id
            }
}
