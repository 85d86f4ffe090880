/*
 * Fetches the sensitive-word list, and a throwing call yields a failed Result rather than an
 * exception.
 */
package com.dalrenia.forum

suspend fun sensitiveWordsRequest(): Result<SensitiveWordsResponse> = runCatching {
  ApiClient.api.getSensitiveWords()
}
