package com.fenletor.gopick.settings

import com.fenletor.gopick.widget.timepreference.TimePreference
import org.junit.Assert.assertEquals
import org.junit.Test

/** The reboot time is kept as "HH:mm"; the alarm and the time picker read its hour and minute. */
class TimePreferenceTest {
    @Test
    fun readsHourAndMinute() {
        // Zero-padded parts read as plain numbers: "07" gives 7 and "05" gives 5; hours run up to
        // 23.
        assertEquals(7, TimePreference.getHourFormat("07:45"))
        assertEquals(45, TimePreference.getMinuteFormat("07:45"))
        assertEquals(23, TimePreference.getHourFormat("23:05"))
        assertEquals(5, TimePreference.getMinuteFormat("23:05"))
    }
}
