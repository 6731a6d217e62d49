/*
 * Checks that ZipUtils lists and extracts archives whose entry names are in UTF-8, EUC-KR or
 * Shift_JIS. It also refuses an entry that climbs out of the target folder and lists nothing for a
 * file that is not a zip. zip stores each name's UTF-8 bytes as the entry's content, so an
 * extracted file can be checked against its own path.
 */
package com.galleza.intra

import com.galleza.intra.utils.ZipUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipUtilsTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * ZipOutputStream flags names as UTF-8 only for that charset. With the others, names are
     * stored in the given charset and carry no flag.
     */
    private fun zip(charset: String, vararg names: String) = folder.newFile().also { file ->
        ZipOutputStream(file.outputStream(), Charset.forName(charset)).use { out ->
            names.forEach { out.putNextEntry(ZipEntry(it)); out.write(it.toByteArray()) }
        }
    }

    @Test
    fun listsAndExtractsUtf8AndEucKrNames() {
        val out = folder.newFolder("out")
        for (charset in listOf("UTF-8", "EUC-KR")) {
            val archive = zip(charset, "보고서.txt", "docs/회의록.txt")
            assertArrayEquals(arrayOf("보고서.txt", "docs/회의록.txt"), ZipUtils.getFiles(archive))
            // Both rounds extract into the same folder, so the second writes over the first's
            // files.
            ZipUtils.unzip(archive, out)
            assertEquals("docs/회의록.txt", File(out, "docs/회의록.txt").readText())
        }
    }

    @Test
    fun listsAndExtractsANameTheDetectorReads() {
        val archive = zip("Shift_JIS", "東京本社の会議資料です")
        assertArrayEquals(arrayOf("東京本社の会議資料です"), ZipUtils.getFiles(archive))
        ZipUtils.unzip(archive, folder.newFolder("out"))
        assertEquals("東京本社の会議資料です", File(folder.root, "out/東京本社の会議資料です").readText())
    }

    @Test(expected = IOException::class)
    fun refusesEntriesOutsideTheTargetFolder() {
        try {
            ZipUtils.unzip(zip("UTF-8", "../evil.txt"), folder.newFolder("out"))
        } finally {
            // This runs whether or not unzip throws. The entry would land in the temporary root,
            // one level above out.
            assertFalse(File(folder.root, "evil.txt").exists())
        }
    }

    @Test
    fun unreadableArchiveListsNothing() {
        assertEquals(0, ZipUtils.getFiles(folder.newFile().apply { writeText("not a zip") }).size)
    }
}
