/*
 * Runs archive extraction in a foreground service by starting a bundled 7z executable as a child
 * process and reporting back through broadcasts limited to this app's package. startExtract packs
 * the paths, password, volume list and request id into an intent. onStartCommand checks them,
 * counts the job, enters the foreground with a wake lock and queues the work on a single-thread
 * executor, so extractions run one at a time in arrival order. extractWithConsole checks the
 * volumes, clears the output directory, turns the engine's percentage lines into byte-scaled
 * progress and counts the extracted files. When the last running job ends, the service releases
 * the wake lock and leaves the foreground.
 */
package xyz.belvivan.greencatresource

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

class ArchiveGuardService : Service() {

    companion object {
        private const val tag = "GreenCatArchive"
        private const val actionExtract =
            "xyz.belvivan.greencatresource.ARCHIVE_EXTRACT"
        private const val notificationId = 7086
        private const val channelId = "green_cat_archive"
        private const val extraArchivePath = "archive_path"
        private const val extraOutputPath = "output_path"
        private const val extraPassword = "password"
        private const val extraVolumes = "volume_paths"

        /**
         * Public keys and actions shared with the receivers of the progress and finish broadcasts;
         * the extras above are only read inside this service.
         */
        const val extraRequestId = "request_id"
        const val extraStage = "stage"
        const val extraCompleted = "completed"
        const val extraTotal = "total"
        const val extraSuccess = "success"
        const val extraError = "error"
        const val actionProgress =
            "xyz.belvivan.greencatresource.ARCHIVE_PROGRESS"
        const val actionFinished =
            "xyz.belvivan.greencatresource.ARCHIVE_FINISHED"
        /**
         * The lookbehind rejects numbers inside longer digit runs: "42%" yields 42, while "150%"
         * yields no match at all.
         */
        private val percentPattern = Regex("""(?<!\d)(100|[1-9]?\d)%""")

        /**
         * Uses startForegroundService, so the service must call startForeground soon after
         * onStartCommand; onStartCommand does this for accepted requests.
         */
        fun startExtract(
            context: Context,
            archivePath: String,
            outputPath: String,
            password: String,
            volumes: List<String>,
            requestId: String
        ) {
            val intent = Intent(
                context,
                ArchiveGuardService::class.java
            ).apply {
                action = actionExtract
                putExtra(extraArchivePath, archivePath)
                putExtra(extraOutputPath, outputPath)
                putExtra(extraPassword, password)
                putStringArrayListExtra(
                    extraVolumes,
                    ArrayList(volumes)
                )
                putExtra(extraRequestId, requestId)
            }
            ContextCompat.startForegroundService(context, intent)
        }
    }

    /**
     * One worker thread makes extractions sequential, and queued stopSelf calls run only after the
     * jobs ahead of them.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var wakeLock: PowerManager.WakeLock? = null
    // Extractions accepted and not yet ended; the wake lock and foreground are given up at 0.
    private var activeExtractions = 0
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    @Volatile private var runningEngine: Process? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        // Intents with any other action are ignored, and START_NOT_STICKY stops the system from
        // restarting the service with a null intent.
        if (intent?.action != actionExtract) {
            return START_NOT_STICKY
        }
        // orEmpty turns a missing extra into an empty string, which the blank check below rejects;
        // an empty password simply means no password switch.
        val archivePath = intent.getStringExtra(
            extraArchivePath
        ).orEmpty()
        val outputPath = intent.getStringExtra(
            extraOutputPath
        ).orEmpty()
        val password = intent.getStringExtra(
            extraPassword
        ).orEmpty()
        val volumePaths = intent.getStringArrayListExtra(
            extraVolumes
        ).orEmpty()
        val requestId = intent.getStringExtra(
            extraRequestId
        ).orEmpty()
        if (
            archivePath.isBlank() ||
            outputPath.isBlank() ||
            requestId.isBlank()
        ) {
            // Reports the refusal with whatever request id arrived, which may be empty.
            finish(
                requestId,
                false,
                "缺少压缩包、输出目录或任务编号。"
            )
            // Queued, so a refused request stops the service only after the extractions before it.
            executor.execute { stopSelf(startId) }
            return START_NOT_STICKY
        }
        // The count rises before the job is queued, so an earlier job finishing in between sees a
        // non-zero count and keeps the foreground state.
        synchronized(this) { activeExtractions++ }
        // Called for every accepted request with the same notification id, which re-posts one
        // notification rather than adding more.
        startForeground(notificationId, createNotification())
        acquireWakeLock()
        executor.execute {
            try {
                val fileCount = extractWithConsole(
                    archivePath = archivePath,
                    outputPath = outputPath,
                    password = password,
                    volumePaths = volumePaths
                ) { stage, completed, total ->
                    progress(
                        requestId = requestId,
                        stage = stage,
                        completed = completed,
                        total = total
                    )
                }
                // Marker in the output directory records the number of extracted files
                val marker = File(
                    outputPath,
                    ".green_cat_extract_complete"
                )
                // The file count is taken before the marker exists, so the marker is not counted
                // in it.
                marker.writeText(fileCount.toString())
                finish(requestId, true, "")
            } catch (error: Throwable) {
                // Catching Throwable also catches require failures, whose messages become the
                // error text in the finish broadcast.
                Log.e(tag, "native 7z worker failed", error)
                // Removes any marker left by an earlier run, because a failure before the output
                // directory is cleared would otherwise leave the old marker in place.
                File(
                    outputPath,
                    ".green_cat_extract_complete"
                ).delete()
                finish(
                    requestId,
                    false,
                    error.message ?: "内置 7z 解压失败。"
                )
            } finally {
                synchronized(this) {
                    if (--activeExtractions == 0) {
                        releaseWakeLock()
                        stopForeground(STOP_FOREGROUND_REMOVE)
                    }
                }
                // stopSelf(startId) only stops the service if no later start request has arrived,
                // so queued jobs keep it alive.
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        releaseWakeLock()
        // shutdownNow interrupts a running extraction, and its engine process is ended.
        executor.shutdownNow()
        runningEngine?.destroy()
        super.onDestroy()
    }

    private fun extractWithConsole(
        archivePath: String,
        outputPath: String,
        password: String,
        volumePaths: List<String>,
        onProgress: (String, Long, Long) -> Unit
    ): Int {
        // Canonical paths resolve relative segments before the engine and the volume matcher see
        // them.
        val archive = File(archivePath).canonicalFile
        require(archive.isFile) {
            "找不到已下载的压缩包。"
        }
        val volumes = validatedVolumes(
            firstVolume = archive,
            requestedVolumes = volumePaths
        )
        // For volumes of 100 and 50 bytes the total is 150; the floor of 1 keeps the total above
        // zero for empty files.
        val totalBytes = volumes.sumOf { it.length() }
            .coerceAtLeast(1L)
        val outputDir = File(outputPath).canonicalFile
        // Earlier contents are removed so that the file count below reflects only this run.
        if (outputDir.exists()) {
            outputDir.deleteRecursively()
        }
        // mkdirs returns false when the directory already exists, so isDirectory accepts that
        // case.
        require(outputDir.mkdirs() || outputDir.isDirectory) {
            "无法创建应用内部解压目录。"
        }
        val sevenZip = File(
            applicationInfo.nativeLibraryDir,
            "libgreen_cat_7z.so"
        )
        require(sevenZip.isFile) {
            "手机未安装新的 7z 解压引擎，请更新客户端后重试。"
        }

        onProgress("正在启动原生 7z 解压", 0L, totalBytes)
        // 7z switches: x extracts with full paths, -o sets the target, -y answers yes to every
        // prompt, and -bsp1 sends progress to standard output.
        val command = mutableListOf(
            sevenZip.absolutePath,
            "x",
            archive.absolutePath,
            "-o${outputDir.absolutePath}",
            "-y",
            "-bsp1"
        )
        if (password.isNotEmpty()) {
            command += "-p$password"
        }
        // Merging stderr into stdout lets the single reader below drain both streams and collect
        // error text into recentConsole.
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()
        // No input, so a password prompt meets its end and the engine exits instead of waiting.
        process.outputStream.close()
        runningEngine = process
        val recentConsole = StringBuilder()
        var lastPercent = -1
        // Reads until end of stream, which comes when the engine exits or closes its output.
        process.inputStream.bufferedReader().use { output ->
            while (true) {
                val line = output.readLine() ?: break
                // Only the last 12,000 characters are kept, so the engine's final error text stays.
                // The error detail is the last 1,600 characters of what was kept.
                recentConsole.appendLine(line)
                if (recentConsole.length > 12_000) {
                    recentConsole.delete(0, recentConsole.length - 12_000)
                }
                // 7z reports progress as "NN%" with -bsp1
                val percent = percentPattern
                    .find(line)
                    ?.groupValues
                    ?.get(1)
                    ?.toIntOrNull()
                // Repeated percentages are skipped, so each distinct value is broadcast once.
                if (
                    percent != null &&
                    percent in 0..100 &&
                    percent != lastPercent
                ) {
                    lastPercent = percent
                    // With 150 total bytes, 42% is reported as 150 * 42 / 100 = 63 completed
                    // bytes.
                    onProgress(
                        "正在使用原生 7z 解压",
                        totalBytes * percent / 100,
                        totalBytes
                    )
                }
            }
        }
        // Reached only after the output stream has ended, so this wait returns the engine's exit
        // status.
        val exitCode = process.waitFor()
        if (exitCode != 0) {
            val detail = recentConsole
                .toString()
                .trim()
                .takeLast(1_600)
                .ifBlank {
                    "压缩包可能不完整、密码错误或存储空间不足。"
                }
            throw IOException("原生 7z 解压失败（代码 $exitCode）：$detail")
        }

        // Counts regular files at every depth; directories are not counted.
        val fileCount = outputDir
            .walkTopDown()
            .count { it.isFile }
        // An exit code of zero with an empty output is still treated as a failure.
        if (fileCount == 0) {
            throw IOException("原生 7z 未生成任何文件，请检查压缩包内容。")
        }
        onProgress("解压完成", totalBytes, totalBytes)
        return fileCount
    }

    private fun validatedVolumes(
        firstVolume: File,
        requestedVolumes: List<String>
    ): List<File> {
        // Names not ending in ".7z.001" (in any case) are treated as a single archive, and
        // requestedVolumes is ignored for them.
        if (!firstVolume.name.endsWith(".7z.001", true)) {
            return listOf(firstVolume)
        }
        // For "pack.7z.001" the captured base is "pack.7z".
        val base = Regex(
            """(?i)^(.*\.7z)\.(\d{3})$"""
        ).matchEntire(firstVolume.name)
            ?.groupValues
            ?.get(1)
            ?: throw IOException("无效的 7z 分卷首文件名。")
        // A volume must share the escaped base name and end in exactly three digits.
        val volumeMatcher = Regex(
            """(?i)^${Regex.escape(base)}\.(\d{3})$"""
        )
        // Volume number -> file, for every existing part of the split archive
        val discovered = (
            requestedVolumes.map { File(it).canonicalFile } +
                firstVolume
            )
            .filter(File::isFile)
            .associateBy { file ->
                volumeMatcher.matchEntire(file.name)
                    ?.groupValues
                    ?.get(1)
                    ?.toInt()
                    ?: throw IOException(
                        "无效的 7z 分卷文件：${file.name}"
                    )
            }
        // At least two volumes are required, including volume 1.
        val lastIndex = discovered.keys.maxOrNull() ?: 0
        require(lastIndex >= 2 && discovered.containsKey(1)) {
            "缺少 7z 分卷；请确认 .001、.002 等文件均已下载完成。"
        }
        // Gaps throw: volumes {1, 2, 4} fail with a message naming pack.7z.003.
        return (1..lastIndex).map { index ->
            discovered[index] ?: throw IOException(
                "缺少 7z 分卷：$base.${
                    index.toString().padStart(3, '0')
                }"
            )
        }
    }

    private fun progress(
        requestId: String,
        stage: String,
        completed: Long,
        total: Long
    ) {
        // setPackage keeps the broadcast inside this app's own receivers.
        sendBroadcast(
            Intent(actionProgress)
                .setPackage(packageName)
                .putExtra(extraRequestId, requestId)
                .putExtra(extraStage, stage)
                .putExtra(extraCompleted, completed)
                .putExtra(extraTotal, total)
        )
    }

    private fun finish(
        requestId: String,
        success: Boolean,
        error: String
    ) {
        sendBroadcast(
            Intent(actionFinished)
                .setPackage(packageName)
                .putExtra(extraRequestId, requestId)
                .putExtra(extraSuccess, success)
                .putExtra(extraError, error)
        )
    }

    private fun acquireWakeLock() {
        // An already held lock is kept as it is, and its timeout is not renewed.
        if (wakeLock?.isHeld == true) return
        wakeLock = (
            getSystemService(POWER_SERVICE) as PowerManager
            )
            .newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "$packageName:archive"
            )
            .apply {
                // The timeout is 6 hours (21,600,000 ms), after which the system releases the lock
                // even if the job is still running.
                acquire(6L * 60L * 60L * 1000L)
            }
    }

    private fun releaseWakeLock() {
        // The isHeld check skips release on a lock whose timeout has already expired.
        wakeLock
            ?.takeIf(PowerManager.WakeLock::isHeld)
            ?.release()
        wakeLock = null
    }

    private fun createNotification(): Notification {
        // Ongoing keeps the notification from being swiped away, and onlyAlertOnce stops repeated
        // startForeground calls from alerting again.
        return NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("绿猫资源站正在解压资源")
            .setContentText("解压在独立进程中进行，切换页面不会中断任务。")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun ensureChannel() {
        // Notification channels exist only from API 26, so older versions skip creating one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        // Low importance shows the notification without sound.
        val channel = NotificationChannel(
            channelId,
            "资源解压",
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = "绿猫资源站正在后台解压资源"
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }
}
