/*
 * Robolectric tests that drive ArchiveGuardService through ExtractRun, either with the real 7zz
 * engine on archives packed by a 7zz process at test time, or with a shell script posing as the
 * engine so that the tests control its output and timing. Each run is judged by its broadcasts:
 * progress intents carry completed and total counts, and one finished intent carries success, an
 * error text and the request id. Tests that watch the service wind down poll Robolectric shadow
 * flags for up to about thirty seconds, because the work ends outside the test thread.
 */
package xyz.belvivan.greencatresource

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class ArchiveGuardServiceTest {
    /**
     * TemporaryFolder gives each test a fresh root; archives, output folders and engine scripts
     * all live there, so no test sees another's files.
     */
    @get:Rule
    val temp = TemporaryFolder()

    private fun sevenZip(vararg args: String) {
        val process = ProcessBuilder("7zz", *args).directory(temp.root).redirectErrorStream(true).start()
        // Output and errors share one stream, which is read to its end before waitFor, so a chatty
        // 7zz cannot stall on a full pipe; a non-zero exit fails the test.
        process.inputStream.readBytes()
        assertEquals(0, process.waitFor())
    }

    /** Two files, one in a sub folder, packed with the given switches. */
    private fun archive(name: String, vararg switches: String): File {
        File(temp.root, "src/sub").mkdirs()
        File(temp.root, "src/a.txt").writeText("alpha")
        // Seed 7 makes the 1000 bytes the same on every run.
        File(temp.root, "src/sub/b.bin").writeBytes(Random(7).nextBytes(1000))
        sevenZip("a", *switches, name, "./src/*")
        return File(temp.root, name)
    }

    /** An engine script that runs [step] and then writes a.txt into the folder given by -o. */
    private fun engineScript(step: String) = temp.newFile("engine.sh").apply {
        // The loop reads the folder from an argument shaped like -o/path into out, so step can use
        // it, for example to wait on out.hold; each ${'$'} puts a literal dollar sign into the
        // Kotlin raw string.
        writeText(
            """
            #!/bin/sh
            for a; do case "${'$'}a" in -o*) out="${'$'}{a#-o}";; esac; done
            $step
            echo data > "${'$'}out/a.txt"
            """.trimIndent()
        )
        // The service runs this script in place of 7zz, so it must be executable.
        setExecutable(true)
    }

    /**
     * Missing extras read as false and as an empty string, so a broadcast without them fails the
     * checks instead of throwing.
     */
    private val Intent.success get() = getBooleanExtra(ArchiveGuardService.extraSuccess, false)
    private val Intent.error get() = getStringExtra(ArchiveGuardService.extraError).orEmpty()
    private fun marker(output: File) = File(output, ".green_cat_extract_complete")

    @Test
    fun plainArchiveUnpacksReportsAndEndsTheService() {
        val archive = archive("plain.7z")
        val output = File(temp.root, "out")
        // A leftover file in the output folder; the test expects the extraction to remove it.
        File(output, "old.txt").apply { parentFile!!.mkdirs() }.writeText("old")
        val run = ExtractRun()

        val finished = run.extract(archive.path, output.path, requestId = "r-7")

        assertTrue(finished.error, finished.success)
        assertEquals("r-7", finished.getStringExtra(ArchiveGuardService.extraRequestId))
        assertEquals("alpha", File(output, "a.txt").readText())
        assertEquals(1000L, File(output, "sub/b.bin").length())
        assertFalse(File(output, "old.txt").exists())
        assertEquals("2", marker(output).readText())
        val progress = run.broadcasts.filter { it.action == ArchiveGuardService.actionProgress }
        val total = archive.length()
        // Progress starts at 0 and ends at the archive's length in bytes, with that length as the
        // total.
        assertEquals(0L, progress.first().getLongExtra(ArchiveGuardService.extraCompleted, -1))
        assertEquals(total, progress.last().getLongExtra(ArchiveGuardService.extraCompleted, -1))
        assertEquals(total, progress.last().getLongExtra(ArchiveGuardService.extraTotal, -1))

        val service = shadowOf(run.service)
        assertEquals(7086, service.lastForegroundNotificationId)
        assertNotNull(run.app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("green_cat_archive"))
        // Waits up to 3000 × 10 ms = 30 s for the service to call stopSelf after the request ends.
        repeat(3000) { if (!service.isStoppedBySelf) Thread.sleep(10) }
        assertTrue(service.isStoppedBySelf)
        assertTrue(service.isForegroundStopped)
        assertTrue(service.notificationShouldRemoved)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun aQueuedRequestKeepsTheWakeLockAndForegroundWhenAnEarlierOneEnds() {
        // The engine blocks while a file named after its output folder plus .hold exists: first
        // has no first.hold and ends at once, while second waits until second.hold is deleted.
        val engine = engineScript("""while [ -e "${'$'}out.hold" ]; do sleep 0.05; done""")
        val archive = temp.newFile("any.7z")
        val hold = temp.newFile("second.hold")
        val run = ExtractRun(engine = engine.path)
        for (name in listOf("first", "second")) {
            ArchiveGuardService.startExtract(run.app, archive.path, File(temp.root, name).path, "", emptyList(), name)
        }
        val started = shadowOf(run.app)
        // Start ids 1 and 2 feed both queued intents to the same service instance.
        val controller = Robolectric.buildService(ArchiveGuardService::class.java, started.nextStartedService)
            .create().startCommand(0, 1)
        controller.withIntent(started.nextStartedService).startCommand(0, 2)
        val service = shadowOf(controller.get())

        // Once the first request ends, the service has called stopSelf, yet the wake lock is still
        // held and foreground still on while the second runs; only deleting the hold lets the
        // second finish and release both.
        repeat(3000) { if (!service.isStoppedBySelf) Thread.sleep(10) }
        assertTrue(service.isStoppedBySelf)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertFalse(service.isForegroundStopped)
        hold.delete()
        repeat(3000) { if (!service.isForegroundStopped) Thread.sleep(10) }
        assertTrue(service.isForegroundStopped)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(File(temp.root, "second/a.txt").exists())
    }

    @Test
    fun passwordRightWrongAndEmpty() {
        val archive = archive("secret.7z", "-pSECRET")
        val output = File(temp.root, "out")
        val run = ExtractRun()

        assertTrue(run.extract(archive.path, output.path, password = "SECRET").success)
        assertEquals("alpha", File(output, "a.txt").readText())

        val wrong = run.extract(archive.path, output.path, password = "WRONG")
        assertFalse(wrong.success)
        // A wrong password makes the engine exit with code 2, which the error text reports after
        // its native-failure prefix.
        assertTrue(wrong.error, wrong.error.startsWith("原生 7z 解压失败（代码 2）："))
        // The marker written by the successful run is gone, so a failed run leaves no completion
        // marker behind.
        assertFalse(marker(output).exists())

        // The engine's prompt for a password must meet the end of its input, not wait on it.
        val empty = run.extract(archive.path, output.path)
        assertFalse(empty.success)
        assertTrue(empty.error, empty.error.contains("password", ignoreCase = true))
        assertFalse(marker(output).exists())
    }

    @Test
    fun splitArchiveVolumesAreCheckedAndUnpacked() {
        // -mx0 stores without compression and -v300b cuts 300-byte volumes; the test expects the
        // data plus headers to fill exactly four volumes, .001 to .004.
        archive("split.7z", "-mx0", "-v300b")
        val volumes = (1..4).map { File(temp.root, "split.7z.00$it").path }
        val output = File(temp.root, "out")
        val run = ExtractRun()

        // The first volume is passed as the archive and the rest as volumes.
        val all = run.extract(volumes[0], output.path, volumes = volumes.drop(1))
        assertTrue(all.error, all.success)
        assertEquals(1000L, File(output, "sub/b.bin").length())

        val foreign = File(temp.root, "notes.txt").apply { writeText("x") }.path
        // A listed file that is not a volume of the set is refused by its name.
        assertEquals(
            "无效的 7z 分卷文件：notes.txt",
            run.extract(volumes[0], output.path, volumes = volumes.drop(1) + foreign).error
        )
        // Passing only .001 of a split set is refused with a hint to download every volume.
        assertEquals(
            "缺少 7z 分卷；请确认 .001、.002 等文件均已下载完成。",
            run.extract(volumes[0], output.path).error
        )
        // With .002 deleted but still listed, the error names the missing volume.
        File(volumes[1]).delete()
        assertEquals(
            "缺少 7z 分卷：split.7z.002",
            run.extract(volumes[0], output.path, volumes = volumes.drop(1)).error
        )
    }

    @Test
    fun badRequestsAreRefused() {
        val archive = archive("plain.7z")
        val output = File(temp.root, "out").path
        val run = ExtractRun()

        val blank = run.extract(archive.path, output, requestId = "")
        assertEquals("缺少压缩包、输出目录或任务编号。", blank.error)
        // Notification id 0 means startForeground was never called, so a request without an id is
        // refused before going foreground, yet still ends with a finished broadcast.
        assertEquals(0, shadowOf(run.service).lastForegroundNotificationId)
        val missing = run.extract(File(temp.root, "gone.7z").path, output)
        assertEquals("找不到已下载的压缩包。", missing.error)

        // An empty engine path leaves no libgreen_cat_7z.so in the native library folder.
        val noEngine = ExtractRun(engine = "")
        val failed = noEngine.extract(archive.path, output)
        assertEquals("手机未安装新的 7z 解压引擎，请更新客户端后重试。", failed.error)

        run.broadcasts.clear()
        noEngine.broadcasts.clear()
        // An intent with no extras must end without any broadcast; both receivers are cleared
        // first, because both are registered on the same application and would each record one.
        Robolectric.buildService(ArchiveGuardService::class.java, Intent(run.app, ArchiveGuardService::class.java))
            .create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(run.broadcasts.isEmpty() && noEngine.broadcasts.isEmpty())
    }

    @Test
    fun percentLinesBecomeProgressOnlyFromZeroToHundred() {
        // With a 200-byte archive, the first 45% line gives 200 × 45 / 100 = 90, the repeated 45%
        // sends nothing new, 123% is out of range and dropped, and the end reports all 200, giving
        // 0, 90, 200.
        val engine = engineScript("""echo ' 45% 1 - a.txt'; echo ' 45% 1 - a.txt'; echo '123%'""")
        val archive = temp.newFile("any.7z").apply { writeBytes(ByteArray(200)) }
        val run = ExtractRun(engine = engine.path)

        assertTrue(run.extract(archive.path, File(temp.root, "out").path).success)
        val completed = run.broadcasts.filter { it.action == ArchiveGuardService.actionProgress }
            .map { it.getLongExtra(ArchiveGuardService.extraCompleted, -1) }
        assertEquals(listOf(0L, 90L, 200L), completed)
    }
}
