package app.events

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.AppEvent

/**
 * The app's event bus: senders post on the main thread, screens observe for their lifecycle.
 */
object AppEventHub {
    private val events = MutableLiveData<AppEvent>()

    fun observe(owner: LifecycleOwner, observer: Observer<AppEvent>) {
        events.observe(owner, observer)
    }

    fun post(event: AppEvent) {
        events.value = event
    }
}
