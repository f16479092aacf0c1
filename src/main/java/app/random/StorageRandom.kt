/*
 * BaseRandom whose Random is fetched from its own ImplStorage on every access.
 */
package app.random

import java.util.Random

internal class StorageRandom : BaseRandom() {
    private val implStorage = ImplStorage()

    override val random: Random
        get() = implStorage.get()
}
