package com.pelsafen.kpass

import example.APP_CHANNEL
import example.DartSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndAnswersOnBothChannels() {
        val dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertEquals("", dart.call("getDatabaseName"))
        assertEquals(false, dart.call("isKPassAutofillSelected", channel = APP_CHANNEL))
    }
}
