/*
 * Builds the Me page from UserStore and the cached profile. Logged-out users get a login button
 * plus history and settings. Logged-in users also get their content, VIP and recharge entries and
 * a logout button. Admin entries depend only on the cached profile for UserStore.uid having
 * isAdmin set to true, not on a fresh request.
 */
package com.dalrenia.forum

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrenia.forum.navigation.Route

/** “我的”页：登录 / 退出，以及通往个人功能的入口。 */
@Composable
fun MeScreen(onOpen: (Route) -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())
    ) {
        Text("我的", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))
        // Read from the cache on each composition. With no cached profile, the group name and the
        // admin entries are simply absent.
        val profile = ProfileCache.get(UserStore.uid)
        if (UserStore.isLogin()) {
            Text(UserStore.username.orEmpty(), style = MaterialTheme.typography.titleLarge)
            profile?.groupName?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            Spacer(Modifier.height(16.dp))
        } else {
            Button(onClick = { onOpen(Route.Login) }, modifier = Modifier.fillMaxWidth()) { Text("登录") }
            Spacer(Modifier.height(8.dp))
        }
        if (UserStore.isLogin()) {
            MeEntry("我的主题与回复") { onOpen(Route.MyContent) }
        }
        MeEntry("浏览记录") { onOpen(Route.History) }
        MeEntry("显示与流量设置") { onOpen(Route.Settings) }
        if (UserStore.isLogin()) {
            MeEntry("开通 VIP") { onOpen(Route.Vip) }
            MeEntry("C币充值") { onOpen(Route.Recharge) }
        }
        // Not tied to isLogin; it relies on the cache holding an admin profile for the current
        // uid.
        if (profile?.isAdmin == true) {
            MeEntry("管理后台") { onOpen(Route.Admin) }
            MeEntry("订单后台") { onOpen(Route.OrderConsole) }
        }
        if (UserStore.isLogin()) {
            Spacer(Modifier.height(16.dp))
            OutlinedButton(onClick = { UserStore.logout() }, modifier = Modifier.fillMaxWidth()) { Text("退出登录") }
        }
    }
}

@Composable
private fun MeEntry(label: String, onClick: () -> Unit) {
    // Each entry is a full-width button followed by an 8 dp gap, so consecutive entries stay
    // spaced.
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(label) }
    Spacer(Modifier.height(8.dp))
}
