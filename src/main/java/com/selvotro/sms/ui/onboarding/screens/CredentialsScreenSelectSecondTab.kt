/*
 * Callback that sets the shared tab state to 1, which is the second tab because indices start at
 * zero.
 */
package com.selvotro.sms.ui.onboarding.screens

import androidx.compose.runtime.MutableState

internal class CredentialsScreenSelectSecondTab(private val selectedTab: MutableState<Int>) :
        () -> Unit {
    override fun invoke() {
        selectedTab.value = 1
    }
}
