/*
 * Describes an app update: version name, download URL, message text and whether it is forced.
 */
package com.dalrenia.forum

data class AppUpdateInfo(val versionName: String, val downloadUrl: String, val message: String, val force: Boolean)
