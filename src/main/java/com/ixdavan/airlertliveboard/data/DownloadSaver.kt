/*
 * Saves exported content as a file in the public Downloads folder, and can also hand a URL to an
 * external app and show toasts. saveText and saveBase64 clean the file name with safeName, turn
 * the payload into bytes and take the caller's MIME type or guessMime's. They then pass everything
 * to saveBytes, which does the write for the device's Android version. Failures come back as
 * false, not as exceptions.
 */
package com.ixdavan.airlertliveboard.data

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset

/**
 * Writes text/base64 content to the public Downloads folder.
 * Android 10+ goes through MediaStore; older versions write the file
 * directly and return false quietly on any failure.
 */
object DownloadSaver {

    /**
     * Null or blank input uses the fallback. Every character other than letters, digits, dot,
     * underscore and hyphen becomes an underscore, and the result is cut to 120 characters. For
     * example, " my report.csv" becomes "my_report.csv".
     */
    fun safeName(raw: String?, fallback: String): String {
        val n = (raw ?: fallback).trim().ifBlank { fallback }
        return n.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)
    }

    fun saveText(context: Context, filename: String?, text: String?, mime: String?): Boolean {
        val name = safeName(filename, "airlert-export.txt")
        // A null text saves an empty file instead of failing.
        val bytes = (text ?: "").toByteArray(Charset.forName("UTF-8"))
        return saveBytes(context, name, bytes, mime ?: guessMime(name))
    }

    fun saveBase64(context: Context, filename: String?, b64: String?, mime: String?): Boolean {
        val name = safeName(filename, "airlert-export.bin")
        return try {
            // Malformed base64 throws IllegalArgumentException, which the catch turns into false;
            // a null payload decodes to zero bytes.
            val bytes = Base64.decode(b64 ?: "", Base64.DEFAULT)
            saveBytes(context, name, bytes, mime ?: guessMime(name))
        } catch (_: Exception) {
            false
        }
    }

    /** Opens the URL in an external app; returns false if blank or no app could handle it. */
    fun openInBrowser(context: Context, url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            // NEW_TASK lets this start from a non-Activity context; ActivityNotFoundException
            // lands in the catch.
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
            true
        } catch (_: Exception) {
            false
        }
    }

    fun toastSaved(context: Context, filename: String) {
        Toast.makeText(context, "Saved to Downloads: $filename", Toast.LENGTH_LONG).show()
    }

    fun toastOpenedBrowser(context: Context) {
        Toast.makeText(context, "Opening browser to download…", Toast.LENGTH_SHORT).show()
    }

    /**
     * Matching ignores case, so "Data.JSON" gets application/json; an unknown extension gets
     * application/octet-stream.
     */
    private fun guessMime(name: String): String = when {
        name.lowercase().endsWith(".csv") -> "text/csv"
        name.lowercase().endsWith(".json") -> "application/json"
        name.lowercase().endsWith(".txt") -> "text/plain"
        name.lowercase().endsWith(".html") || name.lowercase().endsWith(".htm") -> "text/html"
        name.lowercase().endsWith(".apk") -> "application/vnd.android.package-archive"
        name.lowercase().endsWith(".pdf") -> "application/pdf"
        else -> "application/octet-stream"
    }

    private fun saveBytes(context: Context, name: String, bytes: ByteArray, mime: String): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, mime)
                    // While IS_PENDING is 1, the entry stays hidden from other apps until the
                    // bytes are written.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
                // The result is null either when openOutputStream threw or when it returned null;
                // a successful use block yields Unit, which is non-null.
                if (runCatching { resolver.openOutputStream(uri)?.use { it.write(bytes) } }.getOrNull() == null) {
                    // Nothing was written: drop the pending entry so it does not keep the name.
                    resolver.delete(uri, null, null)
                    return false
                }
                // Clearing first means the update only sets IS_PENDING to 0, which publishes the
                // file.
                values.clear()
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                true
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // The mkdirs result is not checked; if the folder is still missing,
                // FileOutputStream throws and the catch returns false.
                if (!dir.exists()) dir.mkdirs()
                val out = File(dir, name)
                // A file with the same name is overwritten.
                FileOutputStream(out).use { it.write(bytes) }
                // The scan lists the file in media views; its result is ignored.
                MediaScannerConnection.scanFile(context, arrayOf(out.absolutePath), arrayOf(mime), null)
                true
            }
        } catch (_: Exception) {
            false
        }
    }
}
