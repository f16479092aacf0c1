/*
 * Abstract source of random bits. Its companion, Default, is itself a serializable RandomSource
 * that forwards every nextBits call to one platform-provided instance, which is created once.
 */
package app.random

import platform.RandomProvider
import java.io.Serializable

public abstract class RandomSource {

    public abstract fun nextBits(): Int

    public companion object Default : RandomSource(), Serializable {

        private val platformImpl: RandomSource = RandomProvider.defaultRandom()

        public override fun nextBits(): Int {
            return platformImpl.nextBits()
        }
    }
}
