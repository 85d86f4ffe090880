/*
 * Carries a permission response or an error message, each defaulting to null.
 */
package com.dalrenia.forum

data class PermissionCheckResult(
    val response: PermissionResponse? = null,
    val errorMessage: String? = null
)
