/*
 * An IOException with a fixed message, so IOException handlers also catch it.
 */
package com.lorsaro.tazaprayer.core.data

import java.io.IOException

class MalaysiaTimetableUnavailableException : IOException(
    "No published Malaysia timetable could be retrieved; connect to the internet and try again",
)
