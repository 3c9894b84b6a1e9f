/*
 * Runs a suspend action and swallows any Exception it throws, so the caller carries on.
 */
package com.alvetec.app

suspend fun persistSocketEventToLocalDb(action: suspend () -> Unit) {
    try {
        action()
    } catch (e: Exception) {
    }
}
