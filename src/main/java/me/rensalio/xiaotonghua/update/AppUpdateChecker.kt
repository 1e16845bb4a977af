/*
 * Checks for a newer app build by fetching a JSON version descriptor and comparing its versionCode
 * with the caller's local code. check runs the request, passes the body to parse and wraps the
 * outcome in a CheckResult, turning errors into Failed with a user-facing message instead of
 * throwing. parse fills blank links with fallbacks, and RemoteVersion.downloadUrl then picks a
 * link per device type.
 */
package me.rensalio.xiaotonghua.update

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 更新检查：
 * ─ 从官网读取 version.json，与本地 versionCode 比较 ─
 * ─ 返回的版本信息里带各形态设备的 APK 下载地址 ─
 */
object AppUpdateChecker {

    const val VERSION_JSON_URL = "https://app.example/version.json"
    /** 官网兜底下载页（apkUrl 为空时用） */
    const val LANDING_URL = "https://app.example/"

    sealed class CheckResult {
        data class UpdateAvailable(val remote: RemoteVersion) : CheckResult()
        data class UpToDate(val remote: RemoteVersion?) : CheckResult()
        data class Failed(val message: String) : CheckResult()
    }

    data class RemoteVersion(
        val versionCode: Int,
        val versionName: String,
        /** 通用下载页（手机/fallback） */
        val apkUrl: String,
        /** 平板专属 APK 直链 */
        val tabletApkUrl: String,
        /** 智能手表专属 APK 直链 */
        val watchApkUrl: String = "",
        /** 家长端专属 APK 直链 */
        val parentApkUrl: String = "",
        val notes: String,
    ) {
        /**
         * 根据 form factor 返回最合适的下载直链。
         *  isParent=TRUE  → 家长端，优先家长专属，否则通用
         *  isWatch=TRUE   → 手表，优先手表专属，否则通用
         *  isTablet=TRUE  → 平板，优先平板专属，否则通用
         *  均为 FALSE     → 手机，用通用
         */
        fun downloadUrl(isTablet: Boolean = false, isWatch: Boolean = false, isParent: Boolean = false): String = when {
            // Order decides ties: parent beats watch, which beats tablet, so downloadUrl(isTablet
            // = true, isWatch = true) returns the watch link.
            isParent -> parentApkUrl.ifBlank { apkUrl }
            isWatch -> watchApkUrl.ifBlank { apkUrl }
            isTablet -> tabletApkUrl.ifBlank { apkUrl }
            else -> apkUrl
        }
    }

    /**
     * Timeouts surface as exceptions, which check reports as a network Failed.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * The blocking execute call runs on Dispatchers.IO, so callers only need a coroutine.
     */
    suspend fun check(localVersionCode: Int, url: String = VERSION_JSON_URL): CheckResult = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(url).header("Accept", "application/json").get().build()
            // use closes the response on every path, including the early returns.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext CheckResult.Failed("暂时查不到新版本，稍后再试。")
                // A missing body becomes an empty string, which parse rejects, so the result is
                // the unreadable-info Failed.
                val body = resp.body?.bytes()?.toString(Charsets.UTF_8).orEmpty()
                val remote = parse(body) ?: return@withContext CheckResult.Failed("版本信息读不懂，稍后再试。")
                // Strictly greater, so remote 5 against local 5 gives UpToDate.
                if (remote.versionCode > localVersionCode) CheckResult.UpdateAvailable(remote)
                else CheckResult.UpToDate(remote)
            }
        } catch (_: Exception) {
            CheckResult.Failed("网络有点问题，过一会儿再检查更新。")
        }
    }

    internal fun parse(body: String): RemoteVersion? = try {
        val json = JSONObject(body)
        // A missing, non-numeric or negative versionCode rejects the whole descriptor.
        val vc = json.optInt("versionCode", -1).takeIf { it >= 0 } ?: return null
        // A blank apkUrl becomes LANDING_URL, and each device link falls back to that resolved
        // apkUrl, so no link in the result is blank.
        val apkUrl = json.optString("apkUrl").ifBlank { LANDING_URL }
        val tabletApkUrl = json.optString("tabletApkUrl").ifBlank { apkUrl }
        val watchApkUrl = json.optString("watchApkUrl").ifBlank { apkUrl }
        val parentApkUrl = json.optString("parentApkUrl").ifBlank { apkUrl }
        RemoteVersion(
            versionCode = vc,
            versionName = json.optString("versionName").ifBlank { vc.toString() },
            apkUrl = apkUrl,
            tabletApkUrl = tabletApkUrl,
            watchApkUrl = watchApkUrl,
            parentApkUrl = parentApkUrl,
            notes = json.optString("notes").trim(),
        )
    } catch (_: Exception) {
        // Malformed JSON makes JSONObject throw, and the null lets check report unreadable data
        // rather than a network error.
        null
    }
}
