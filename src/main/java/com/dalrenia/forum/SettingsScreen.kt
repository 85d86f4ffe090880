/*
 * Lays out a settings page whose controls read their current values from DisplaySettings and write
 * changes back through its update methods. Theme and font-size options come from two helpers, each
 * drawing a full-width outlined button that adds a check mark when the stored value equals its
 * own, plus a trailing gap. The data-saver switch hands its new state straight to
 * DisplaySettings.updateDataSaver.
 */
package com.dalrenia.forum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        // onBack is only invoked here; leaving the screen is up to the caller.
        Button(onClick = onBack) { Text("返回") }

        Spacer(Modifier.height(18.dp))
        Text("显示与流量设置", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(18.dp))

        Text("外观", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))

        // These mode strings are what updateThemeMode receives and what themeMode is compared
        // against, so a stored value other than these three marks no button.
        ThemeChoice("跟随系统", "system")
        ThemeChoice("浅色模式", "light")
        ThemeChoice("深色模式", "dark")

        Spacer(Modifier.height(20.dp))
        Text("字体大小", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))

        FontScaleChoice("小", 0.9f)
        FontScaleChoice("标准", 1.0f)
        FontScaleChoice("大", 1.15f)
        FontScaleChoice("特大", 1.3f)

        Spacer(Modifier.height(12.dp))

        Text("省流模式", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Weight 1 gives the text column all width left over after the switch, so a long
            // description wraps instead of pushing the switch off the edge.
            Column(Modifier.weight(1f)) {
                Text("不加载主题缩略图")
                Text(
                    "减少图片流量，点击主题后仍可查看正文图片",
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Switch(
                checked = DisplaySettings.dataSaver,
                onCheckedChange = DisplaySettings::updateDataSaver
            )
        }
    }
}

@Composable
private fun FontScaleChoice(label: String, scale: Float) {
    OutlinedButton(
        onClick = { DisplaySettings.updateFontScale(scale) },
        modifier = Modifier.fillMaxWidth()
    ) {
        // Exact float equality: a stored 1.15f checks only the 1.15f button, while a value such as
        // 1.2f checks none of the four.
        Text(if (DisplaySettings.fontScale == scale) "✓ $label" else label)
    }
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun ThemeChoice(label: String, mode: String) {
    OutlinedButton(
        onClick = { DisplaySettings.updateThemeMode(mode) },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(if (DisplaySettings.themeMode == mode) "✓ $label" else label)
    }
    Spacer(Modifier.height(8.dp))
}
