/*
 * Robolectric tests for the backup screen and the zip import helper. The first test seeds workout
 * files, an avatar and a watch-face preferences store in private storage, then exports through the
 * screen's Export row into one temp zip. It then changes all of that, imports the same zip and
 * checks that the files and preferences match the export. The second test builds a zip by hand and
 * calls VitaBridgeZipBackupHelper.importPrivateData directly to see which entry names are refused.
 * pick sends both document pickers to the same zip: it taps a row by its label and feeds the
 * picker result back.
 */
package nodomain.freeyourgadget.gadgetbridge.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.util.backup.VitaBridgeZipBackupHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DataManagementActivityTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    /**
     * One temp zip per test instance: the export writes into it and the import reads it back,
     * while the second test overwrites it with its own entries.
     */
    private val zip = File.createTempFile("backup", ".zip")

    @Test
    fun exportThenImportBringsThePrivateDataBack() {
        val workout = File(app.filesDir, "vb_imported_workouts/run.gpx").apply { parentFile!!.mkdirs(); writeText("<gpx/>") }
        // A .tmp file beside the workout; the export is expected to leave it out of the zip.
        File(app.filesDir, "vb_imported_workouts/partial.tmp").writeText("x")
        File(app.filesDir, "vitabridge_profile_avatar.jpg").writeBytes(byteArrayOf(1, 2, 3))
        val faces = app.getSharedPreferences("vitabridge_watchfaces", Context.MODE_PRIVATE)
        // A string, a string set and an int, so the import has to bring each value back with its
        // own type for the final map comparison to pass.
        faces.edit().putString("active", "face-1").putStringSet("ids", setOf("a", "b")).putInt("count", 2).commit()

        val screen = Robolectric.buildActivity(DataManagementActivity::class.java).setup().get()
        pick(screen, "Export", Intent.ACTION_CREATE_DOCUMENT)
        // Entry names are vitabridge/files/ followed by the path relative to filesDir.
        ZipFile(zip).use { assertNull(it.getEntry("vitabridge/files/vb_imported_workouts/partial.tmp")) }

        // Everything changes after the backup; the import puts the backed-up state back.
        workout.delete()
        // A file created after the export; the import must remove it, so the import replaces the
        // folder rather than merging into it.
        File(app.filesDir, "vb_imported_workouts/later.gpx").writeText("<gpx/>")
        // Clearing and adding an unrelated key checks that the import also drops keys the backup
        // lacks, since the final check compares the whole map.
        faces.edit().clear().putBoolean("other", true).commit()
        pick(screen, "Import", Intent.ACTION_OPEN_DOCUMENT)

        assertEquals("<gpx/>", workout.readText())
        assertFalse(File(app.filesDir, "vb_imported_workouts/later.gpx").exists())
        assertEquals(3, File(app.filesDir, "vitabridge_profile_avatar.jpg").length())
        assertEquals(mapOf("active" to "face-1", "ids" to setOf("a", "b"), "count" to 2), faces.all)
    }

    @Test
    fun importRejectsEntriesOutsideTheWhitelistAndPathsThatClimbOut() {
        // Three entries: one whose path climbs out with .., one in a folder not on the import
        // list, and one in watchface-covers, which is accepted.
        ZipOutputStream(zip.outputStream()).use { out ->
            for (name in listOf("vitabridge/files/../escape.txt", "vitabridge/files/other_dir/x", "vitabridge/files/watchface-covers/c.png")) {
                out.putNextEntry(ZipEntry(name)); out.write(1); out.closeEntry()
            }
        }
        val failed = ArrayList<String>()
        // Names of refused entries are appended to failed in zip order.
        ZipFile(zip).use { VitaBridgeZipBackupHelper.importPrivateData(app, it, failed) { false } }
        assertEquals(listOf("vitabridge/files/../escape.txt", "vitabridge/files/other_dir/x"), failed)
        // The parent of filesDir is where the .. entry would land if it were written.
        assertFalse(File(app.filesDir.parentFile, "escape.txt").exists())
        assertTrue(File(app.filesDir, "watchface-covers/c.png").isFile)
    }

    /** Taps the row and answers the document picker that it opens with the zip file. */
    private fun pick(screen: Activity, row: String, action: String) {
        click(screen.window.decorView, row)
        // The row starts a document picker for a result, and the intent's action tells Export
        // (create) from Import (open).
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        // Answers as the picker would, with the temp zip's file URI.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        // Twenty rounds of idling the main looper and sleeping 20 ms give work running off the
        // main thread about 400 ms to finish and post its results back.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    private fun click(root: View, text: String) {
        // Depth-first search for the first TextView whose whole text equals the label; null when
        // none matches.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var v = find(root)!!
        // The label itself may carry no listener, so climb to the nearest ancestor that has one;
        // the cast fails once the climb passes the root view.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }
}
