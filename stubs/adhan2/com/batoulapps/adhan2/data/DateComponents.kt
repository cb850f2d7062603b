// Stand-in replacement for adhan2's com.batoulapps.adhan2.data.DateComponents (adhan2 is not served
// here); PrayerTimes hands it on to com.batoulapps.adhan:adhan:1.2.1.
package com.batoulapps.adhan2.data

class DateComponents(val year: Int, val month: Int, val day: Int)
