/*
 * Checks the server for a newer build, downloads the APK into the cache and hands it to the system
 * installer. latest decides whether an update exists. downloadApk writes one fixed file on the IO
 * dispatcher and reports percentages as it goes. install opens the File that downloadApk returns
 * through a FileProvider URI.
 */
package com.pritarel.app.core

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/** 应用更新：查询最新版本 → 下载 APK（缓存目录 updates/）→ 经 FileProvider 拉起安装。 */
object AppUpdater {

    data class Info(
        val version: String,
        val changelog: String,
        val downloadUrl: String,
        val force: Boolean,
        val publishedAt: String,
    )

    private val client by lazy { OkHttpClient() }

    /** 服务端版本比已安装的新时返回更新信息，否则 null；请求失败抛出异常 */
    suspend fun latest(role: String): Info? {
        // The request runs before the context check, so a network failure throws even when no
        // context is set.
        val r = ServiceLocator.commonApi.appLatest(role)
        val ctx = ServiceLocator.appContext ?: return null
        // Example: server "42" against versionCode 41 is newer. "1.2.10" against versionName
        // "1.2.9" is also newer, because segments compare as numbers, not as text.
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // 纯数字版本与 versionCode 比较，点分版本与 versionName 逐段比较
        val newer = if ('.' !in r.version) (r.version.toLongOrNull() ?: 0L) > PackageInfoCompat.getLongVersionCode(pi)
        else compareVersions(r.version, pi.versionName.orEmpty()) > 0
        // A newer version without a download URL is reported as no update.
        if (!newer || r.downloadUrl.isBlank()) return null
        return Info(r.version, r.changelog, r.downloadUrl, r.force, r.publishedAt)
    }

    /**
     * Only the digits in each segment count; an empty segment or a missing tail segment is 0. So
     * "2-beta" is 2, and "1.2" equals "1.2.0".
     */
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /** 下载到 cache/updates/；相对地址按 BASE_URL 补全。进度 0..100，每个值只回调一次 */
    suspend fun downloadApk(context: Context, url: String, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        // Relative paths are joined to BASE_URL with exactly one slash, e.g. "apk/a.apk" becomes
        // BASE_URL + "/apk/a.apk".
        val full = if (url.startsWith("http://") || url.startsWith("https://")) url
        else AppConfig.BASE_URL + (if (url.startsWith("/")) url else "/$url")
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val file = File(dir, "update.apk")
        client.newCall(Request.Builder().url(full).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException("下载失败（${resp.code}），请稍后重试", resp.code)
            val body = resp.body ?: throw ApiException("下载失败，请稍后重试", resp.code)
            val total = body.contentLength()
            var done = 0L
            var last = -1
            body.byteStream().use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Integer percent, e.g. 51200 of 204800 bytes gives 25. contentLength is
                        // -1 when no length is sent, which keeps this at 0. Repeated values are
                        // skipped through last.
                        val p = if (total > 0) (done * 100 / total).toInt() else 0
                        if (p != last) { last = p; onProgress(p) }
                    }
                }
            }
            // Ensures a final 100 when the length was unknown or the count never reached it.
            if (last != 100) onProgress(100)
        }
        file
    }

    /** 通过 FileProvider 交给系统安装器 */
    fun install(context: Context, file: File) {
        // The authority must match a FileProvider declared for this package, with a path covering
        // cache/updates, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK is required when
            // context is not an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
