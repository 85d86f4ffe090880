/*
 * Boots the forum app: it sets the system bar look, initializes the stores, caches and API client,
 * builds one shared image loader, then runs a Compose startup flow. Startup state lives in
 * remembered variables. An effect keyed on retryTrigger resolves the server domain, taking a fast
 * path when a cached domain exists and refreshing it in the background. An effect keyed on
 * domainReady reports the launch. Until a domain is ready the bootstrap screen with a retry action
 * is shown; after that AppNav is shown, overlaid by the bootstrap screen while isUpdating holds,
 * with update and release notes dialogs on top.
 */
package com.dalrenia.forum

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.core.view.WindowCompat
import coil.ImageLoader
import coil.compose.LocalImageLoader
import coil.decode.GifDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.dalrenia.forum.navigation.AppNav
import com.dalrenia.forum.ui.theme.QJWForumTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        window.statusBarColor = Color.rgb(246, 248, 252)
        window.navigationBarColor = Color.rgb(255, 255, 255)
        // Light-appearance flags make the bar icons dark, so they stay visible on the near-white
        // bar colors set just above.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        // 初始化组件
        UserStore.init(this)
        UnreadStore.init(this)
        AppAnalytics.init(this)
        DisplaySettings.init(this)
        ContentCache.init(this)
        ForumCache.init(this)
        ProfileCache.init(this)
        DomainManager.init(this)

        ApiClient.init()

        // The loader is provided only in the AppNav branch. It decodes GIFs, keeps a memory cache
        // of up to a quarter of the memory Coil allows the app, and keeps a disk cache under
        // cacheDir of 150 × 1024 × 1024 = 157,286,400 bytes.
        val imageLoader = ImageLoader.Builder(applicationContext)
            .components {
                add(GifDecoder.Factory())
            }
            .memoryCache {
                MemoryCache.Builder(applicationContext)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("qjw_image_cache"))
                    .maxSizeBytes(150L * 1024L * 1024L)
                    .build()
            }
            .build()

        setContent {
            // domainReady picks AppNav or the bootstrap screen. isUpdating starts true so the
            // overlay is up on the first frame. retryTrigger only keys the effect below, so
            // bumping it cancels and restarts the domain load.
            var domainReady by remember { mutableStateOf(false) }
            var isUpdating by remember { mutableStateOf(true) }
            var resolvedDomain by remember { mutableStateOf("") }
            var loadingFailed by remember { mutableStateOf(false) }
            var maintenanceMessage by remember { mutableStateOf<String?>(null) }
            var retryTrigger by remember { mutableStateOf(0) }
            var loadingStage by remember { mutableStateOf(BootstrapStage.CheckingVersion) }
            var updateInfo by remember { mutableStateOf<AppUpdateInfo?>(null) }
            // Read once when first composed; after that only the dialog's dismiss callback changes
            // it.
            var showReleaseNotes by remember { mutableStateOf(shouldShowReleaseNotes()) }

            // 启动时检查一次更新
            LaunchedEffect(Unit) {
                // A null result is ignored, so this check never clears a dialog that the domain
                // config has already set.
                AppUpdateManager.check(force = true) { info ->
                    if (info != null) {
                        updateInfo = info
                    }
                }
            }

            // 域名加载与配置刷新 - 按重试触发器动态更新
            LaunchedEffect(retryTrigger) {
                // elapsedRealtime is monotonic, so the minimum waits below are unaffected by
                // wall-clock changes.
                val start = SystemClock.elapsedRealtime()
                isUpdating = true
                loadingFailed = false
                
                // 第一阶段：让动画稳定展现，防止闪开
                loadingStage = BootstrapStage.CheckingVersion
                
                val cached = DomainManager.domain
                if (cached.isNotBlank()) {
                    // 有缓存：立即进入
                    domainReady = true
                    resolvedDomain = cached
                    loadingStage = BootstrapStage.ConnectingServer
                    
                    // The refresh is a child of the effect and is not awaited. isUpdating can turn
                    // false before it finishes, and a retry cancels it along with the effect.
                    launch {
                        val refreshed = DomainManager.updateDomain()
                        val config = DomainManager.configUpdateInfo
                        if (config != null) {
                            updateInfo = config
                        }
                        maintenanceMessage = DomainManager.maintenanceMessage
                        if (maintenanceMessage != null) {
                            // A maintenance notice arriving after a cached start swaps AppNav out
                            // for the bootstrap screen, which then shows the message and 重试.
                            domainReady = false
                            loadingFailed = true
                        } else if (refreshed) {
                            resolvedDomain = DomainManager.domain
                        }
                    }

                    // 关键：给缓存用户也保留最基本的停留时间，防止一闪即过
                    val minWait = 800L
                    val elapsed = SystemClock.elapsedRealtime() - start
                    if (minWait > elapsed) delay(minWait - elapsed)
                    
                    isUpdating = false
                    return@LaunchedEffect
                }
                
                // 无缓存：先展现检查动画
                delay(350)
                // This stage is only reached when no domain is cached, after a 350 ms pause that
                // lets the checking stage be seen.
                loadingStage = BootstrapStage.FetchingDomain
                
                val ok = DomainManager.updateDomain()
                val config = DomainManager.configUpdateInfo
                if (config != null) {
                    updateInfo = config
                }
                maintenanceMessage = DomainManager.maintenanceMessage
                // A failed fetch still counts as ready if DomainManager holds a non-blank domain,
                // but any maintenance message blocks startup.
                domainReady = maintenanceMessage == null && (ok || DomainManager.domain.isNotBlank())

                resolvedDomain = DomainManager.domain
                // Set here and by a maintenance notice on the cached path, so the retry button
                // appears only after a fresh fetch fails or during maintenance.
                loadingFailed = !domainReady
                
                if (domainReady) {
                    loadingStage = BootstrapStage.ConnectingServer
                    // Keeps the connecting stage on screen for 650 ms before the overlay can
                    // close.
                    delay(650)
                }
                
                val minwait = 1500L
                val elapsed = SystemClock.elapsedRealtime() - start
                // Example: success at 500 ms plus the 650 ms pause gives 1150 ms, so 350 ms more.
                // A failure at 600 ms skips the pause and waits 900 ms.
                if (minwait > elapsed) delay(minwait - elapsed)
                
                // On failure domainReady stays false, so the bootstrap screen remains, now with
                // loadingFailed set and the retry button.
                isUpdating = false
            }

            // Runs every time domainReady turns true, including again after a maintenance flip and
            // a later retry. runCatching drops any failure of the report, and of the block list
            // refresh (a saved session's block list is loaded here; sign-in loads it too).
            LaunchedEffect(domainReady) {
                if (domainReady) {
                    runCatching { ApiClient.api.reportAppLaunch(AppAnalytics.installId()) }
                    runCatching { BlockStore.refresh() }
                }
            }

            val darkTheme = DisplaySettings.useDarkTheme(isSystemInDarkTheme())
            // Captured before the override so the device density is kept and only fontScale comes
            // from DisplaySettings.
            val baseDensity = LocalDensity.current
            QJWForumTheme(
                darkTheme = darkTheme
            ) {
                CompositionLocalProvider(
                    LocalDensity provides Density(
                        density = baseDensity.density,
                        fontScale = DisplaySettings.fontScale
                    )
                ) {
                    if (domainReady) {
                        CompositionLocalProvider(LocalImageLoader provides imageLoader) {
                            Box(Modifier.fillMaxSize()) {
                                AppNav()
                                if (isUpdating) {
                                    // This overlay only shows while the domain is already usable,
                                    // so it never reports failure and its retry does nothing.
                                    DomainBootstrapScreen(stage = loadingStage, loadFailed = false, errorMessage = null, resolvedDomain = resolvedDomain, onRetry = {})
                                }
                                
                                // Waits until the overlay is gone and no update dialog is pending,
                                // so the two dialogs never stack.
                                if (showReleaseNotes && !isUpdating && updateInfo == null) {
                                        ReleaseNotesDialog(
                                            onDismiss = {
                                                markReleaseNotesSeen()
                                                showReleaseNotes = false
                                            }
                                        )
                                }
                            }
                        }
                    } else {
                        // onRetry bumps retryTrigger, which restarts the domain-loading effect
                        // from its first stage.
                        DomainBootstrapScreen(
                            stage = loadingStage,
                            loadFailed = loadingFailed,
                            errorMessage = maintenanceMessage,
                            resolvedDomain = resolvedDomain,
                            onRetry = {
                                retryTrigger += 1
                            }
                        )
                    }
                    
                    // Placed outside the domainReady branch so it can also appear over the
                    // bootstrap screen. A forced update ignores outside dismissal and has no 稍后
                    // button. 更新 logs the action and opens downloadUrl in an external viewer but
                    // leaves the dialog open.
                    updateInfo?.let { info ->
                        AlertDialog(
                            onDismissRequest = { if (!info.force) updateInfo = null },
                            confirmButton = { 
                                Button(onClick = { 
                                    AppAnalytics.action("app_update_opened", info.versionName)
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))) 
                                }) { Text("更新") } 
                            },
                            dismissButton = if (!info.force) {
                                { TextButton(onClick = { updateInfo = null }) { Text("稍后") } }
                            } else null,
                            title = { Text("发现新版本 ${info.versionName}") },
                            text = { Text(info.message) }
                        )
                    }
                }
            }
        }
    }

    /**
     * A missing key returns the default, which differs from the current marker, so a first launch
     * shows the notes.
     */
    private fun shouldShowReleaseNotes(): Boolean {
        val prefs = getSharedPreferences(RELEASE_NOTES_PREF, MODE_PRIVATE)
        return prefs.getString(RELEASE_NOTES_KEY, "") != CURRENT_RELEASE_NOTES
    }

    /**
     * apply() writes in the background; showReleaseNotes is cleared separately, so the dialog
     * closes at once.
     */
    private fun markReleaseNotesSeen() {
        getSharedPreferences(RELEASE_NOTES_PREF, MODE_PRIVATE)
            .edit()
            .putString(RELEASE_NOTES_KEY, CURRENT_RELEASE_NOTES)
            .apply()
    }

    /**
     * Changing CURRENT_RELEASE_NOTES makes the notes dialog show once more for every user who saw
     * the old value.
     */
    private companion object {
        const val RELEASE_NOTES_PREF = "qjw_release_notes"
        const val RELEASE_NOTES_KEY = "last_seen_release"
        const val CURRENT_RELEASE_NOTES = "profile_and_moderation_update_2_1_3"
    }
}
