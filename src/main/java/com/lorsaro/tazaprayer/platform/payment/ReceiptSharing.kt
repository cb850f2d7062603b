/*
 * Writes a payment receipt PDF into the app cache and builds intents that let other apps view or
 * share it through a content URI with read access. `save` checks the receipt number and the PDF
 * header, then writes the file; its returned `File` is what `viewIntent` and `shareIntent` take.
 * Both map that file through the `FileProvider` authority "packageName.fileprovider" and attach
 * the URI with a read grant.
 */
package com.lorsaro.tazaprayer.platform.payment

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

object ReceiptSharing {
    private val receiptNumber = Regex("TAZA-(OPS|HIBAH)-[0-9]{8}-[A-F0-9]{12}")

    fun save(context: Context, number: String, bytes: ByteArray): File {
        // The number also becomes the file name; the pattern admits only letters, digits and
        // hyphens, so it cannot add path separators.
        require(receiptNumber.matches(number))
        // At least 8 bytes are required and the first five must be "%PDF-"; anything else throws
        // `IllegalArgumentException` before any disk write.
        require(bytes.size >= 8 && bytes.copyOfRange(0, 5).toString(Charsets.US_ASCII) == "%PDF-")
        val directory = File(context.cacheDir, "payment-receipts")
        // Throws `IllegalStateException` when the directory is absent and cannot be created.
        check(directory.isDirectory || directory.mkdirs())
        val file = File(directory, "$number.pdf")
        // A receipt saved again under the same number overwrites the earlier file.
        FileOutputStream(file).use { it.write(bytes) }
        return file
    }

    private fun uri(context: Context, file: File): Uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file,
    )

    fun viewIntent(context: Context, file: File): Intent {
        val content = uri(context, file)
        return Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/pdf").apply {
            // The same URI is set as `ClipData` so the read-permission flag applies to it.
            clipData = ClipData.newRawUri("TAZA Prayer receipt", content)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    fun shareIntent(context: Context, file: File, title: String): Intent {
        val content = uri(context, file)
        val send = Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, content).apply {
                clipData = ClipData.newRawUri("TAZA Prayer receipt", content)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        // The chooser shows `title`, and the wrapped send intent keeps its stream, `ClipData` and
        // grant flag.
        return Intent.createChooser(send, title)
    }
}
