/*
 * A fixed table of 60 zone codes, grouped by state prefix and sorted by code. Each value has the
 * same shape: the state name, an em dash, the code again, then a hyphen and the districts the zone
 * covers. Because of this, a label can be shown without formatting the code separately.
 * linkedMapOf builds a LinkedHashMap, so iterating keys or entries yields them in the listed
 * order, and any list built from it keeps that order. Looking up a code that is not in the table
 * gives null.
 */
package com.lorsaro.tazaprayer.core.data

import java.util.LinkedHashMap

/** Malaysian prayer zone codes mapped to their display names. */
object MalaysianZones {
    /**
     * Each key has five characters: a three-letter state prefix and a two-digit number that
     * restarts at 01 for each prefix, as in "SBH06". Lookups are exact and case-sensitive, so
     * "sbh06" finds nothing. Sabah and Sarawak have nine zones each, while Melaka, Perlis and
     * Pulau Pinang have one. Key order is not the alphabetical order of state names: PLS and PNG
     * come before PRK, yet Perak sorts before Perlis and Pulau Pinang by name. Likewise SGR
     * precedes SWK, while Sarawak sorts before Selangor. Sorting by value would therefore reorder
     * the list.
     */
    val names: LinkedHashMap<String, String> = linkedMapOf(
        "JHR01" to "Johor — JHR01 - Pulau Aur dan Pulau Pemanggil",
        "JHR02" to "Johor — JHR02 - Johor Bahru, Kota Tinggi, Mersing, Kulai",
        "JHR03" to "Johor — JHR03 - Kluang, Pontian",
        "JHR04" to "Johor — JHR04 - Batu Pahat, Muar, Segamat, Gemas Johor, Tangkak",
        "KDH01" to "Kedah — KDH01 - Kota Setar, Kubang Pasu, Pokok Sena (Daerah Kecil)",
        "KDH02" to "Kedah — KDH02 - Kuala Muda, Yan, Pendang",
        "KDH03" to "Kedah — KDH03 - Padang Terap, Sik",
        "KDH04" to "Kedah — KDH04 - Baling",
        "KDH05" to "Kedah — KDH05 - Bandar Baharu, Kulim",
        "KDH06" to "Kedah — KDH06 - Langkawi",
        "KDH07" to "Kedah — KDH07 - Puncak Gunung Jerai",
        "KTN01" to "Kelantan — KTN01 - Bachok, Kota Bharu, Machang, Pasir Mas, Pasir Puteh, Tanah Merah, Tumpat, Kuala Krai, Mukim Chiku",
        "KTN02" to "Kelantan — KTN02 - Gua Musang (Daerah Galas Dan Bertam), Jeli, Jajahan Kecil Lojing",
        "MLK01" to "Melaka — MLK01 - SELURUH NEGERI MELAKA",
        "NGS01" to "Negeri Sembilan — NGS01 - Tampin, Jempol",
        "NGS02" to "Negeri Sembilan — NGS02 - Jelebu, Kuala Pilah, Rembau",
        "NGS03" to "Negeri Sembilan — NGS03 - Port Dickson, Seremban",
        "PHG01" to "Pahang — PHG01 - Pulau Tioman",
        "PHG02" to "Pahang — PHG02 - Kuantan, Pekan, Muadzam Shah",
        "PHG03" to "Pahang — PHG03 - Jerantut, Temerloh, Maran, Bera, Chenor, Jengka",
        "PHG04" to "Pahang — PHG04 - Bentong, Lipis, Raub",
        "PHG05" to "Pahang — PHG05 - Genting Sempah, Janda Baik, Bukit Tinggi",
        "PHG06" to "Pahang — PHG06 - Cameron Highlands, Genting Higlands, Bukit Fraser",
        "PHG07" to "Pahang — PHG07 - Daerah Rompin, (Mukim Rompin, Mukim Endau, Mukim Pontian)",
        "PLS01" to "Perlis — PLS01 - Kangar, Padang Besar, Arau",
        "PNG01" to "Pulau Pinang — PNG01 - Seluruh Negeri Pulau Pinang",
        "PRK01" to "Perak — PRK01 - Tapah, Slim River, Tanjung Malim",
        "PRK02" to "Perak — PRK02 - Kuala Kangsar, Sg. Siput , Ipoh, Batu Gajah, Kampar",
        "PRK03" to "Perak — PRK03 - Lenggong, Pengkalan Hulu, Grik",
        "PRK04" to "Perak — PRK04 - Temengor, Belum",
        "PRK05" to "Perak — PRK05 - Kg Gajah, Teluk Intan, Bagan Datuk, Seri Iskandar, Beruas, Parit, Lumut, Sitiawan, Pulau Pangkor",
        "PRK06" to "Perak — PRK06 - Selama, Taiping, Bagan Serai, Parit Buntar",
        "PRK07" to "Perak — PRK07 - Bukit Larut",
        "SBH01" to "Sabah — SBH01 - Bahagian Sandakan (Timur), Bukit Garam, Semawang, Temanggong, Tambisan, Bandar Sandakan, Sukau",
        "SBH02" to "Sabah — SBH02 - Beluran, Telupid, Pinangah, Terusan, Kuamut, Bahagian Sandakan (Barat)",
        "SBH03" to "Sabah — SBH03 - Lahad Datu, Silabukan, Kunak, Sahabat, Semporna, Tungku, Bahagian Tawau  (Timur)",
        "SBH04" to "Sabah — SBH04 - Bandar Tawau, Balong, Merotai, Kalabakan, Bahagian Tawau (Barat)",
        "SBH05" to "Sabah — SBH05 - Kudat, Kota Marudu, Pitas, Pulau Banggi, Bahagian Kudat",
        "SBH06" to "Sabah — SBH06 - Gunung Kinabalu",
        "SBH07" to "Sabah — SBH07 - Kota Kinabalu, Ranau, Kota Belud, Tuaran, Penampang, Papar, Putatan, Bahagian Pantai Barat",
        "SBH08" to "Sabah — SBH08 - Pensiangan, Keningau, Tambunan, Nabawan, Bahagian Pendalaman (Atas)",
        "SBH09" to "Sabah — SBH09 - Beaufort, Kuala Penyu, Sipitang, Tenom, Long Pasia, Membakut, Weston, Bahagian Pendalaman (Bawah)",
        "SGR01" to "Selangor — SGR01 - Gombak, Petaling, Sepang, Hulu Langat, Hulu Selangor, S.Alam",
        "SGR02" to "Selangor — SGR02 - Kuala Selangor, Sabak Bernam",
        "SGR03" to "Selangor — SGR03 - Klang, Kuala Langat",
        "SWK01" to "Sarawak — SWK01 - Limbang, Lawas, Sundar, Trusan",
        "SWK02" to "Sarawak — SWK02 - Miri, Niah, Bekenu, Sibuti, Marudi",
        "SWK03" to "Sarawak — SWK03 - Pandan, Belaga, Suai, Tatau, Sebauh, Bintulu",
        "SWK04" to "Sarawak — SWK04 - Sibu, Mukah, Dalat, Song, Igan, Oya, Balingian, Kanowit, Kapit",
        "SWK05" to "Sarawak — SWK05 - Sarikei, Matu, Julau, Rajang, Daro, Bintangor, Belawai",
        "SWK06" to "Sarawak — SWK06 - Lubok Antu, Sri Aman, Roban, Debak, Kabong, Lingga, Engkelili, Betong, Spaoh, Pusa, Saratok",
        "SWK07" to "Sarawak — SWK07 - Serian, Simunjan, Samarahan, Sebuyau, Meludam",
        "SWK08" to "Sarawak — SWK08 - Kuching, Bau, Lundu, Sematan",
        "SWK09" to "Sarawak — SWK09 - Zon Khas (Kampung Patarikan)",
        "TRG01" to "Terengganu — TRG01 - Kuala Terengganu, Marang, Kuala Nerus",
        "TRG02" to "Terengganu — TRG02 - Besut, Setiu",
        "TRG03" to "Terengganu — TRG03 - Hulu Terengganu",
        "TRG04" to "Terengganu — TRG04 - Dungun, Kemaman",
        "WLY01" to "Wilayah Persekutuan — WLY01 - Kuala Lumpur, Putrajaya",
        "WLY02" to "Wilayah Persekutuan — WLY02 - Labuan",
    )
}
