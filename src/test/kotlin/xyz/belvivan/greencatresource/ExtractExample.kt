/*
 * Runs ArchiveGuardService under Robolectric the way the app would, and offers a manual entry
 * point that extracts a real archive named on the command line. ExtractRun links an engine into
 * the app's native library folder and registers a receiver before any request. Each extract call
 * clears the collected broadcasts, runs the service with the intent that startExtract produced,
 * and pumps the main looper until the finished broadcast arrives. ExtractExample uses one
 * ExtractRun and prints every broadcast it collected.
 */
package xyz.belvivan.greencatresource

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Android's part of one extraction under Robolectric: Debian's 7zz linked as the bundled
 * libgreen_cat_7z.so, a receiver for the service's broadcasts, and the real service run with
 * the intent that startExtract started. An empty engine path links no engine.
 */
class ExtractRun(engine: String = "/usr/bin/7zz") {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The receiver fills this on the main looper, and extract clears it on each call, so it holds
     * the latest request's broadcasts.
     */
    val broadcasts = mutableListOf<Intent>()
    /**
     * Each extract call sets this to the service instance that handled that request.
     */
    lateinit var service: ArchiveGuardService

    init {
        val libDir = Files.createTempDirectory("native-lib").toFile()
        if (engine.isNotEmpty()) {
            // A symlink lets the service find the engine under the fixed library name without
            // copying the binary.
            Files.createSymbolicLink(File(libDir, "libgreen_cat_7z.so").toPath(), Paths.get(engine))
        }
        app.applicationInfo.nativeLibraryDir = libDir.path
        val filter = IntentFilter(ArchiveGuardService.actionProgress)
        filter.addAction(ArchiveGuardService.actionFinished)
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from within the app.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts += intent
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    /** Runs one request to its end and returns its ARCHIVE_FINISHED broadcast. */
    fun extract(
        archive: String,
        output: String,
        password: String = "",
        volumes: List<String> = emptyList(),
        requestId: String = "request-1"
    ): Intent {
        broadcasts.clear()
        ArchiveGuardService.startExtract(app, archive, output, password, volumes, requestId)
        // Robolectric does not run a started service by itself, so the recorded intent is taken
        // back here and run by hand.
        val intent = shadowOf(app).nextStartedService
        service = Robolectric.buildService(ArchiveGuardService::class.java, intent)
            .create().startCommand(0, 1).get()
        // 60 s in nanoseconds; each pass idles the main looper, where broadcasts are delivered,
        // and the check throws if no finished broadcast comes in time.
        val deadline = System.nanoTime() + 60_000_000_000L
        while (broadcasts.none { it.action == ArchiveGuardService.actionFinished }) {
            check(System.nanoTime() < deadline) { "no ARCHIVE_FINISHED within a minute" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The loop stops as soon as a finished broadcast shows up, so the last one collected is
        // taken as that broadcast.
        return broadcasts.last()
    }
}

/**
 * The start: mvn -q test -Dtest=ExtractExample -Darchive=PATH -Doutput=DIR
 * [-Dpassword=TEXT] [-Dvolumes=PATH,PATH,...]
 */
@RunWith(RobolectricTestRunner::class)
class ExtractExample {
    @Test
    fun extract() {
        val run = ExtractRun()
        // Absent properties become empty strings, so a missing archive or output reaches the
        // service and comes back as its error; volumes are split on commas and empty pieces are
        // dropped.
        run.extract(
            archive = System.getProperty("archive").orEmpty(),
            output = System.getProperty("output").orEmpty(),
            password = System.getProperty("password").orEmpty(),
            volumes = System.getProperty("volumes").orEmpty().split(',').filter(String::isNotEmpty)
        )
        for (broadcast in run.broadcasts) {
            if (broadcast.action == ArchiveGuardService.actionProgress) {
                println(
                    "progress ${broadcast.getStringExtra(ArchiveGuardService.extraStage)} " +
                        "${broadcast.getLongExtra(ArchiveGuardService.extraCompleted, 0)}/" +
                        "${broadcast.getLongExtra(ArchiveGuardService.extraTotal, 0)}"
                )
            } else {
                // Any broadcast other than progress is treated as the finished one, since the
                // receiver listens for only those two actions.
                println(
                    "finished success=${broadcast.getBooleanExtra(ArchiveGuardService.extraSuccess, false)} " +
                        "error=${broadcast.getStringExtra(ArchiveGuardService.extraError)}"
                )
            }
        }
    }
}
