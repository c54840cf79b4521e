/*
 * Parameterless function object that calls clearError on the held view model each time it is
 * invoked.
 */
package com.selvotro.sms.ui.onboarding.screens

import com.selvotro.sms.ui.onboarding.OnboardingViewModel

internal class CredentialsScreenClearError(private val viewModel: OnboardingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}
