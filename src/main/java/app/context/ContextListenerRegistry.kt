/*
 * Keeps the latest Context and a thread-safe set of listeners. setContext pushes each new Context
 * to every registered listener, and a listener added afterwards receives the current Context at
 * once, before it joins the set.
 */
package app.context

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Stores listeners interested in a Context.
 */
internal class ContextListenerRegistry {

    @Volatile
    private var context: Context? = null

    /**
     * Set of listeners interested in the context.
     */
    private val listeners: MutableSet<ContextListener> = CopyOnWriteArraySet()

    internal fun addListener(listener: ContextListener) {
        val currentContext = context
        if (currentContext != null) {
            listener.onContext(currentContext)
        }
        listeners.add(listener)
    }

    internal fun setContext(context: Context) {
        this.context = context
        for (listener in listeners) {
            listener.onContext(context)
        }
    }

    internal fun clearContext() {
        // Listeners are not told when the Context is cleared; clearing only keeps listeners added
        // later from receiving the old Context.
        context = null
    }
}
