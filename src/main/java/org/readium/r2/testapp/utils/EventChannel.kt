/*
 * Queues events in an unbounded channel and lets an owner drain it only while started. Events sent
 * while the owner is stopped wait in the buffer.
 */
package org.readium.r2.testapp.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Events each delivered once, while the receiving owner is started. */
class EventChannel<T> {

    private val channel = Channel<T>(Channel.UNLIMITED)

    fun send(event: T) {
        channel.trySend(event)
    }

    fun receive(owner: LifecycleOwner, callback: (T) -> Unit) {
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each event is taken by exactly one collector; repeatOnLifecycle cancels this
                // loop on stop and restarts it on start.
                for (event in channel) callback(event)
            }
        }
    }
}
