package com.lorsaro.tazaprayer.platform.audio

import com.lorsaro.tazaprayer.core.model.AudibleMode
import com.lorsaro.tazaprayer.core.model.PrayerAudioSetting
import com.lorsaro.tazaprayer.core.model.PrayerId
import org.junit.Assert.assertEquals
import org.junit.Test

class AzanRecordingTest {
    /** The Fajr default, in the catalogue and in a fresh setting, resolves to the catalogue's Fajr call. */
    @Test
    fun fajrDefaultResolvesToPlayableFajrRecording() {
        val stored = PrayerAudioSetting(PrayerId.FAJR, false, AudibleMode.FULL_AZAN, false).recordingId
        val recording = AzanRecording.find(AzanRecording.effectiveId(PrayerId.FAJR, stored))
        assertEquals(AzanVariant.FAJR, recording?.variant)
        assertEquals(MuazzinCatalogue.choices(PrayerId.FAJR).first().second.resource, AzanRecording.resource(PrayerId.FAJR))
    }
}
