/*
 * BaseRandom backed by ThreadLocalRandom, looked up again on each access so every calling thread
 * uses its own generator.
 */
package app.random.threadlocal

import app.random.BaseRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

internal class ThreadLocalRandomSource : BaseRandom() {

    override val random: Random
        get() = ThreadLocalRandom.current()

}
