/*
 * Callback that flips showApiKey on each call, so two calls restore the starting value.
 */
package com.selvotro.sms.ui.onboarding.screens

import androidx.compose.runtime.MutableState

internal class CredentialsScreenToggleApiKey(private val showApiKey: MutableState<Boolean>) :
        () -> Unit {
    override fun invoke() {
        showApiKey.value = !showApiKey.value
    }
}
