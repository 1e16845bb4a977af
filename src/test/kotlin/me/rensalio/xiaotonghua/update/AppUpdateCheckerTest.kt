/*
 * Parses an update manifest and checks which APK URL downloadUrl picks for each device flag.
 */
package me.rensalio.xiaotonghua.update

import org.junit.Assert.assertEquals
import org.junit.Test

class AppUpdateCheckerTest {
    @Test
    fun eachDeviceGetsItsOwnDownload() {
        val remote = AppUpdateChecker.parse(
            """{"versionCode":18,"apkUrl":"https://a/phone.apk","tabletApkUrl":"https://a/tablet.apk",""" +
                """"watchApkUrl":"https://a/watch.apk","parentApkUrl":"https://a/parent.apk"}""",
        )!!
        assertEquals("https://a/watch.apk", remote.downloadUrl(isWatch = true))
        assertEquals("https://a/tablet.apk", remote.downloadUrl(isTablet = true))
        // With no flag set, the plain apkUrl is used.
        assertEquals("https://a/phone.apk", remote.downloadUrl())
        assertEquals("https://a/parent.apk", remote.downloadUrl(isParent = true))
    }
}
