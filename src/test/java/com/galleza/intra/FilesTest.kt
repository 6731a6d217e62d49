/*
 * Robolectric tests for the file helpers. They cover stream and file copying with a progress
 * callback that may refuse, creating or finding app files, making, clearing and deleting folders,
 * storage figures from StatFs, human-readable sizes, and the paths built for lecture and download
 * folders.
 */
package com.galleza.intra

import android.os.Environment
import android.os.StatFs
import com.galleza.intra.utils.IOUtils
import com.galleza.intra.utils.PathUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    @Test
    fun copyStopsOnARefusalOnlyBelowThreeQuarters() {
        fun copy(refuseFrom: Int): Pair<Boolean, Int> {
            val out = ByteArrayOutputStream()
            // The callback gets the bytes copied so far first and returns false to refuse. With
            // the last argument 100, a refusal from 700 of 1000 bytes (70%) stops the copy at 700.
            // A refusal from 800 (80%) comes past three quarters, so the copy finishes all 1000
            // bytes.
            val done = IOUtils.copyStream(ByteArrayInputStream(ByteArray(1000)), out, { copied, _ -> copied < refuseFrom }, 100)
            return done to out.size()
        }
        assertEquals(false to 700, copy(700))
        assertEquals(true to 1000, copy(800))
        // An empty source is expected to give false.
        assertFalse(IOUtils.copyStream(ByteArrayInputStream(ByteArray(0)), ByteArrayOutputStream(), { _, _ -> false }))

        val src = File(app.filesDir, "a.txt").apply { writeText("a") }
        val dest = File(app.filesDir, "b.txt").apply { writeText("b") }
        // An existing dest is kept unless the third argument is true.
        assertFalse(IOUtils.copyFile(src, dest, false))
        assertTrue(IOUtils.copyFile(src, dest, true))
        assertEquals("a", dest.readText())
        // Scans this process's open file descriptors to check that no handle to dest is left open
        // after copying.
        assertTrue("dest closed", File("/proc/self/fd").listFiles()!!.none { runCatching { it.canonicalFile }.getOrNull() == dest.canonicalFile })
        assertFalse(IOUtils.copyFile(File(app.filesDir, "missing"), dest, true))
    }

    @Test
    fun refusalAboveThreeQuartersOfALargeStreamIsIgnored() {
        val total = 30_000_000
        val sink = object : OutputStream() { override fun write(b: Int) {} }
        // total / 10 * 8 is 24,000,000, which is 80% of 30,000,000, so the refusal comes past
        // three quarters and the copy must still succeed.
        assertTrue(IOUtils.copyStream(ByteArrayInputStream(ByteArray(total)), sink, { copied, _ -> copied < total / 10 * 8 }))
    }

    @Test
    fun appFilesAreCreatedWhenMissingAndKeptWhenPresent() {
        for (get in listOf(PathUtils::getExternalFile, PathUtils::getInternalFile)) {
            val file = get("notes", "memo.txt", true)
            assertTrue(file.isFile)
            file.writeText("보존")
            assertEquals("보존", get("notes", "memo.txt", true).readText())
            // false asks not to create the file, so a missing one stays missing.
            assertFalse(get("notes", "other.txt", false).exists())
        }
    }

    @Test
    fun ensureDeleteAndClearFolders() {
        val dir = IOUtils.ensureDir(File(app.filesDir, "x/y"))
        // ensureDir is expected to drop a .nomedia file into the folder it creates.
        assertTrue(File(dir, ".nomedia").isFile)
        val top = File(app.filesDir, "x")
        assertTrue(IOUtils.clearFolderRecursive(top))
        // Clearing empties the folder but keeps it; deleteRecursive below removes the folder
        // itself.
        assertTrue(top.isDirectory && top.list()!!.isEmpty())
        IOUtils.ensureDir(File(top, "z"))
        assertTrue(IOUtils.deleteRecursive(top))
        assertFalse(top.exists())
    }

    @Test
    fun storageFiguresAndReadableByteCounts() {
        val path = app.filesDir.path
        ShadowStatFs.registerStats(path, 100, 40, 30)
        val block = StatFs(path).blockSizeLong
        // The registered stats are 100 total, 40 free and 30 available blocks. Free is expected to
        // use the available count (30) and busy to be total minus available (70), each multiplied
        // by the block size.
        assertEquals(listOf(100 * block, 30 * block, 70 * block),
            listOf(IOUtils.totalMemory(path), IOUtils.freeMemory(path), IOUtils.busyMemory(path)))

        assertEquals("999 B", IOUtils.humanReadableByteCount(999, false))
        // 1536 / 1024 = 1.5 in binary units (KiB); 1,500,000 / 1000² = 1.5 in SI units (MB).
        assertEquals("1.5 KiB", IOUtils.humanReadableByteCount(1536, false))
        assertEquals("1.5 MB", IOUtils.humanReadableByteCount(1_500_000, true))
    }

    @Test
    fun appPathsAndDownloadNamesWithReservedCharactersReplaced() {
        val external = PathUtils.getExternalStoragePath()
        assertEquals(app.getExternalFilesDir(null)!!.path + "/", external)
        val docs = PathUtils.getLecturesDocumentsDir("Math", 12)
        assertEquals("${external}Lectures/Math/12/docs", docs.path)
        assertTrue(File(docs, ".nomedia").exists())

        val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        // Reserved characters are expected to be replaced: ':' becomes '-', '?' is dropped, '/'
        // becomes '_', '*' becomes '-', '<' and '>' become '(' and ')', and the leading space is
        // trimmed.
        assertEquals(File(root, "Intra/a-b/x_y/f-(n).pdf"), PathUtils.getDownloadFile("a:b?", "x/y", " f*<n>.pdf"))
        // A 130-character name is expected to come back cut to 126 characters.
        assertEquals(126, PathUtils.getDownloadFile("c", "l", "n".repeat(130)).name.length)
    }
}
