/*
 * Keeps an in-memory back stack of Route values and renders only its top entry. Main is the
 * permanent bottom entry and shows a three-tab scaffold. Screens never touch the stack; they get
 * open, which pushes a route, and back, which pops one, so each callback picks the next route.
 * After posting, the create screen is popped before the new thread is pushed, so back from that
 * thread returns to the board. The selected tab lives apart from the stack, so returning to Main
 * shows the tab that was left, and each change of top route or tab is reported to AppAnalytics.
 */
package com.dalrenia.forum.navigation

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.dalrenia.forum.AdminScreen
import com.dalrenia.forum.AppAnalytics
import com.dalrenia.forum.CreatePostScreen
import com.dalrenia.forum.CreditRechargeScreen
import com.dalrenia.forum.ForumListScreen
import com.dalrenia.forum.ForumThreadListScreen
import com.dalrenia.forum.HomeScreen
import com.dalrenia.forum.LatestThreadsScreen
import com.dalrenia.forum.LoginScreen
import com.dalrenia.forum.MeScreen
import com.dalrenia.forum.MyContentScreen
import com.dalrenia.forum.NotificationManager
import com.dalrenia.forum.PrivateChatScreen
import com.dalrenia.forum.SettingsScreen
import com.dalrenia.forum.ThreadDetailScreen
import com.dalrenia.forum.UserProfileScreen
import com.dalrenia.forum.UserStore
import com.dalrenia.forum.ViewHistoryScreen
import com.dalrenia.forum.VipPurchaseScreen

/** 应用内的页面。Main 是带底部标签的首页 / 板块 / 我的。 */
sealed interface Route {
    data object Main : Route
    data object Login : Route
    data object Settings : Route
    data class Forum(val fid: String) : Route
    data object Latest : Route
    data object History : Route
    /**
     * edit defaults to false; only MyContent's edit callback pushes it as true, and
     * ThreadDetailScreen receives it as startInEdit.
     */
    data class Thread(val tid: String, val edit: Boolean = false) : Route
    data class CreatePost(val fid: String) : Route
    data class User(val uid: String) : Route
    /**
     * otherUid may be null; the profile screen's chat callback passes both values.
     */
    data class Chat(val plid: String, val otherUid: String? = null) : Route
    data object MyContent : Route
    data object Vip : Route
    data object Recharge : Route
    data object Admin : Route
    data object OrderConsole : Route
}

/**
 * These labels serve as NavigationBarItem text and as the analytics name for Main, so their order
 * must match the icon chosen by index and the screen chosen by tab below.
 */
private val tabs = listOf("首页", "板块", "我的")

@Composable
fun AppNav() {
    // Held with remember, not rememberSaveable, so the stack lasts only as long as this
    // composition, while the tab below is saved and restored on its own. It starts as [Main].
    val stack = remember { mutableStateListOf<Route>(Route.Main) }
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val open: (Route) -> Unit = { stack.add(it) }
    // Never removes the last entry, so Main stays at the bottom; at [Main] a call does nothing.
    val back: () -> Unit = { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    // Enabled only while something sits above Main; at Main the system back is left to the
    // activity's default handling.
    BackHandler(enabled = stack.size > 1, onBack = back)

    val route = stack.last()
    // Keyed on both values, so switching tabs on Main reports again even though the route is
    // unchanged. Off Main the name is the route's toString, e.g. Thread(tid=5, edit=false) for a
    // data class or Latest for a data object.
    LaunchedEffect(route, tab) {
        AppAnalytics.screen(if (route == Route.Main) tabs[tab] else route.toString())
    }
    when (route) {
        Route.Main -> Scaffold(
            bottomBar = {
                NavigationBar {
                    tabs.forEachIndexed { index, label ->
                        NavigationBarItem(
                            selected = tab == index,
                            onClick = { tab = index },
                            icon = {
                                Icon(
                                    when (index) {
                                        // Icons follow the order of tabs: index 0 is 首页, 1 is 板块,
                                        // and anything else is 我的.
                                        0 -> Icons.Filled.Home
                                        1 -> Icons.AutoMirrored.Filled.List
                                        else -> Icons.Filled.Person
                                    },
                                    contentDescription = null
                                )
                            },
                            label = { Text(label) }
                        )
                    }
                }
            }
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // Uses the same index rule as the icons: any tab other than 0 or 1 shows MeScreen,
                // which gets open itself and so can push any route.
                when (tab) {
                    0 -> HomeScreen(
                        onOpenThread = { open(Route.Thread(it)) },
                        onOpenForum = { open(Route.Forum(it)) },
                        onOpenLatest = { open(Route.Latest) }
                    )
                    1 -> ForumListScreen(onOpenForum = { open(Route.Forum(it)) })
                    else -> MeScreen(onOpen = open)
                }
            }
        }
        // Both leaving and finishing login just pop, returning to whichever screen pushed Login.
        Route.Login -> LoginScreen(onBack = back, onDone = back)
        Route.Settings -> SettingsScreen(onBack = back)

        is Route.Forum -> ForumThreadListScreen(
            fid = route.fid,
            onOpenThread = { open(Route.Thread(it)) },
            onCreatePost = { open(Route.CreatePost(it)) },
            onBack = back
        )

        Route.Latest -> LatestThreadsScreen(onBack = back, onOpenThread = { open(Route.Thread(it)) })

        Route.History -> ViewHistoryScreen(onBack = back, onOpenThread = { open(Route.Thread(it)) })

        is Route.Thread -> ThreadDetailScreen(
            tid = route.tid,
            startInEdit = route.edit,
            onBack = back,
            onOpenUser = { open(Route.User(it)) },
            onLogin = { open(Route.Login) },
            onOpenVip = { open(Route.Vip) }
        )

        is Route.CreatePost -> CreatePostScreen(
            fid = route.fid,
            onBack = back,
            onLogin = { open(Route.Login) },
            onPosted = { tid -> back(); open(Route.Thread(tid)) }
        )

        is Route.User -> UserProfileScreen(
            route.uid,
            onBack = back,
            onOpenThread = { open(Route.Thread(it)) },
            onOpenChat = { plid, uid -> open(Route.Chat(plid, uid)) }
        )

        is Route.Chat -> PrivateChatScreen(route.plid, route.otherUid, onBack = back, onOpenUser = { open(Route.User(it)) })

        // The same screen pushes Thread routes with edit false to view and with edit true to edit.
        Route.MyContent -> MyContentScreen(
            onBack = back,
            onOpenThread = { open(Route.Thread(it)) },
            onEditThread = { open(Route.Thread(it, edit = true)) }
        )

        // Recharge is pushed above Vip, so going back from it returns to the VIP purchase screen.
        Route.Vip -> VipPurchaseScreen(onBack = back, onRecharge = { open(Route.Recharge) })

        Route.Recharge -> CreditRechargeScreen(onBack = back)

        Route.Admin -> AdminScreen(onBack = back)

        // Calls AdminScreen with a different parameter set: preferences under UserStore.PREF, a
        // NotificationManager and a toast callback, with no onBack. Leaving relies on BackHandler,
        // which is enabled because this route always sits above Main.
        Route.OrderConsole -> {
            // Read during composition, as CompositionLocals must be, so the remember and toast
            // lambdas below can capture it.
            val context = LocalContext.current
            AdminScreen(
                prefs = remember { context.getSharedPreferences(UserStore.PREF, Context.MODE_PRIVATE) },
                notificationManager = remember { NotificationManager() },
                onToast = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
            )
        }
    }
}
