/*
 * Three startup stages in order, each with a title, a description and a dot string showing how
 * many steps are done.
 */
package com.dalrenia.forum

// 启动检查
enum class BootstrapStage(val title: String, val description: String, val completedSteps: String) {
    CheckingVersion("正在检查版本", "正在准备 QJWForum 服务", "●  ○  ○"),
    FetchingDomain("正在拉取最新域名", "正在从安全配置连接论坛服务器", "●  ●  ○"),
    ConnectingServer("正在连接服务器", "正在验证当前服务地址", "●  ●  ●")
}
