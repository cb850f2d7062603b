/*
 * Supplies the user-facing location text in Malay and English: fixed guidance for manual
 * coordinate entry, and one message per LocationStatus. The message method builds a
 * Malay-to-English pair for the given status, then returns one half based on a language flag. Both
 * strings for a status therefore sit side by side and should be edited together.
 */
package com.lorsaro.tazaprayer.platform.location

object LocationCopy {
    /**
     * Manual-entry hint in Malay; its ranges and example coordinates match the English constant
     * below, so update both together.
     */
    const val MANUAL_BM = "Darjah perpuluhan: latitud −90 hingga 90, longitud −180 hingga 180. Contoh Tokyo: 35.6762, 139.6503; Sydney: −33.8688, 151.2093. Masukkan lokasi fizikal anda."
    const val MANUAL_EN = "Decimal degrees: latitude −90 to 90, longitude −180 to 180. Examples Tokyo: 35.6762, 139.6503; Sydney: −33.8688, 151.2093. Enter your physical location."

    fun message(status: LocationStatus, english: Boolean): String {
        // The when expression covers every LocationStatus value, so adding a status without a
        // matching branch stops compilation.
        val pair = when (status) {
            LocationStatus.IDLE -> "Pilih Gunakan lokasi atau koordinat manual." to "Choose Use location or manual coordinates."
            LocationStatus.REQUEST_PERMISSION -> "Benarkan lokasi semasa menggunakan aplikasi; lokasi anggaran juga boleh digunakan." to "Allow location while using the app; approximate location also works."
            LocationStatus.DENIED -> "Lokasi tidak dibenarkan. Cuba lagi atau gunakan koordinat manual." to "Location denied. Retry or use manual coordinates."
            LocationStatus.SETTINGS_REQUIRED -> "Kebenaran lokasi perlu disemak dalam Tetapan Android; koordinat manual masih boleh digunakan." to "Review location permission in Android settings; manual coordinates still work."
            LocationStatus.SERVICES_OFF -> "Hidupkan perkhidmatan lokasi dalam Tetapan Android, kemudian kembali; atau gunakan koordinat manual." to "Turn on location services in Android settings and return, or use manual coordinates."
            LocationStatus.ACQUIRING -> "Mendapatkan lokasi…" to "Getting location…"
            LocationStatus.TIMEOUT -> "Lokasi belum diperoleh. Cuba lagi atau gunakan koordinat manual." to "Location timed out. Retry or use manual coordinates."
            LocationStatus.STALE -> "Lokasi terdahulu sudah lama. Dapatkan lokasi semula atau gunakan koordinat manual." to "Previous location is too old. Retry or use manual coordinates."
            LocationStatus.UNAVAILABLE -> "Tiada sumber lokasi yang boleh digunakan. Cuba lagi atau gunakan koordinat manual." to "No usable location provider. Retry or use manual coordinates."
            LocationStatus.INVALID_MANUAL -> "Semak julat dan nombor perpuluhan kedua-dua koordinat. Bearing tidak ditentukan di kutub/Kaabah/antipod." to "Check both decimal coordinates and ranges. Bearing is undefined at the poles/Kaabah/antipode."
            LocationStatus.READY -> "Lokasi tersedia; semak asal, umur dan ketepatan yang dipaparkan." to "Location available; check the displayed origin, age and accuracy."
        }
        // For example, DENIED with english true returns "Location denied. Retry or use manual
        // coordinates."; with false it returns the Malay first element.
        return if (english) pair.second else pair.first
    }
}
