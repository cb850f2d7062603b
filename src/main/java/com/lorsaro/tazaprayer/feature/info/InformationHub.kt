package com.lorsaro.tazaprayer.feature.info

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorsaro.tazaprayer.core.designsystem.TazaCard
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy

const val SITE = "https://prayer-app.example"

/** Support e-mail address. */
const val SUPPORT_EMAIL = "support@prayer-app.example"

/**
 * Localised title for one info-hub link.
 *
 * @param link the resource to name.
 * @param language the display language.
 * @return the localised title.
 */
fun infoLinkTitle(
    link: InfoLink,
    language: UiLanguage,
): String =
    when (link) {
        InfoLink.ABOUT -> language.copy("Tentang TAZA Prayer", "About TAZA Prayer")
        InfoLink.PRIVACY -> language.copy("Dasar Privasi", "Privacy Policy")
        InfoLink.TERMS -> language.copy("Terma Penggunaan", "Terms of Use")
        InfoLink.SECURITY_DATA -> language.copy("Keselamatan & Data", "Security & Data")
        InfoLink.PAYMENTS -> language.copy("Bayaran & Sumbangan", "Payments & Contributions")
        InfoLink.HIBAH -> language.copy("Hibah kepada Pembangun", "Developer Hibah")
        // The company name is the same in both languages, so it is not passed through copy.
        InfoLink.COMPANY -> "Crescent Labs"
        InfoLink.WEBSITE -> language.copy("Laman web", "Website")
        InfoLink.LICENCES -> language.copy("Lesen & Kredit", "Licences & Credits")
        InfoLink.SUPPORT -> language.copy("Hubungi & Sokongan", "Contact & Support")
    }

/**
 * Links shown in the list. The local OSS licence page has its own entry with a trailing
 * disclosure chevron, so it is excluded from this set of external (↗) links. When payment links
 * are hidden, the Payments and Hibah entries are also omitted.
 */
fun hubLinks(includePaymentLinks: Boolean): List<InfoLink> =
    InfoLink.entries.filter { link ->
        link != InfoLink.LICENCES &&
            (includePaymentLinks || (link != InfoLink.PAYMENTS && link != InfoLink.HIBAH))
    }

/**
 * One external info link as a compact, full-width list row: the title on the left and a subtle ↗
 * hinting that it opens the external website. The row itself carries role=Button and click,
 * while the glyph is decorative.
 *
 * @param link the resource to open when activated.
 * @param language the display language.
 * @param onOpen the open callback.
 */
@Composable
fun InfoLinkRow(
    link: InfoLink,
    language: UiLanguage,
    onOpen: (InfoLink) -> Unit,
) {
    // The padding comes after clickable, so the click area covers the full row width, including
    // the horizontal padding. The 52 dp minimum height keeps the row tall enough to tap
    // comfortably.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .testTag("info_link_${link.id}")
                .semantics { role = Role.Button }
                .clickable { onOpen(link) }
                .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the title take the remaining width, which pushes the glyph to the end
        // edge.
        Text(infoLinkTitle(link, language), modifier = Modifier.weight(1f))
        Text("\u2197", color = MaterialTheme.colorScheme.primary, fontSize = 18.sp)
    }
}

/**
 * The shared information content: developer identity, then a compact list of every resource. Each
 * link opens the website via [onOpen]; [onLocalLicences] opens the local OSS licences page.
 *
 * @param language the display language.
 * @param versionLabel the full version line (display name plus source build code).
 * @param buildIdentity the build identity line, or null to hide it. Shown under the
 * version/developer identity.
 * @param onOpen the open callback for external website links.
 * @param onLocalLicences opens the local bundled OSS licence page in-app.
 * @param includePaymentLinks whether the payment and hibah links are listed.
 */
@Composable
fun InformationHubContent(
    language: UiLanguage,
    versionLabel: String,
    buildIdentity: String?,
    onOpen: (InfoLink) -> Unit,
    onLocalLicences: () -> Unit,
    includePaymentLinks: Boolean = true,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Company and version details stay in their own card, separate from the link list card
        // below.
        TazaCard(modifier = Modifier.testTag("info_identity")) {
            Text("TAZA Prayer", style = MaterialTheme.typography.titleLarge)
            // Tests locate the version line through the "info_version" tag.
            Text(versionLabel, modifier = Modifier.testTag("info_version"))
            Text(
                language.copy("Dibangunkan oleh", "Developed by"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            Text("CRESCENT LABS", style = MaterialTheme.typography.titleSmall)
            // Build identity line, shown only when provided, after the company name.
            buildIdentity?.let {
                // Tests find the build identity line by the "about_source_sha" tag. Renaming that
                // tag breaks those lookups.
                Text(
                    it,
                    modifier = Modifier.testTag("about_source_sha"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // A single compact list card instead of one big card per link. The licences row is the
        // local destination, so it has a disclosure chevron and is not an external ↗.
        TazaCard(elevation = 0.dp) {
            // LICENCES is never in this list, so the Licences title appears only in the local row,
            // never as an external ↗ row.
            val links = hubLinks(includePaymentLinks)
            links.forEachIndexed { index, link ->
                InfoLinkRow(link, language, onOpen)
                // The local Licences row follows Security & Data when the payment links are
                // hidden, and Developer Hibah otherwise.
                val licencesAfterSecurity = link == InfoLink.SECURITY_DATA && !includePaymentLinks
                val licencesAfterHibah = link == InfoLink.HIBAH
                if (licencesAfterSecurity || licencesAfterHibah) {
                    // The inserted Licences row brings its own leading divider. Its trailing
                    // divider comes from the between-rows divider below, which is skipped only
                    // when the anchor is the last link.
                    HorizontalDivider()
                    LocalLicencesRow(language, onLocalLicences)
                }
                // Dividers go only between rows, never after the final one. For example, with five
                // links this draws four dividers.
                if (index < links.lastIndex) HorizontalDivider()
            }
        }

        Text(
            language.copy(
                "Halaman ini dibuka di pelayar anda daripada prayer-app.example dan memerlukan sambungan internet. Waktu solat, azan dan kiblat berfungsi tanpanya.",
                "These pages open in your browser from prayer-app.example and need an internet connection. Prayer times, azan and Qibla work without it.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The local licences entry as a list row with a trailing disclosure chevron.
 *
 * @param language the display language.
 * @param onLocalLicences opens the local bundled OSS licence page in-app.
 */
@Composable
private fun LocalLicencesRow(
    language: UiLanguage,
    onLocalLicences: () -> Unit,
) {
    // This row uses the same height, padding and semantics as InfoLinkRow, so both kinds of row
    // line up in the shared card.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .testTag("info_link_licences")
                .semantics { role = Role.Button }
                .clickable(onClick = onLocalLicences)
                .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            infoLinkTitle(InfoLink.LICENCES, language),
            modifier = Modifier.weight(1f),
        )
        Text("\u203A", fontSize = 24.sp)
    }
}
