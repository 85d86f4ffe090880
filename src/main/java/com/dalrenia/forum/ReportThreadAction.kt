/*
 * Submits a report with the trimmed reason and shows the resulting message. The reason is cleared
 * and the dialog closed only on success.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState

internal suspend fun reportThreadAction(
    tid: String,
    reportingState: MutableState<Boolean>,
    reportReasonState: MutableState<String>,
    replyMsgState: MutableState<String>,
    showReportDialogState: MutableState<Boolean>,
) {
    reportingState.value = true
    try {
        val result = ApiClient.api.reportThread(tid, reportReasonState.value.trim())
        replyMsgState.value = result.message ?: if (result.code == 0) "举报已提交" else "举报提交失败"
        if (result.code == 0) {
            reportReasonState.value = ""
            showReportDialogState.value = false
        }
    } catch (e: Exception) {
        replyMsgState.value = e.message ?: "举报提交失败"
    } finally {
        // This runs on every exit path, so the reporting flag is reset even after an error.
        reportingState.value = false
    }
}
