/*
 * Function object that writes each string it receives into the view model's apiKey property.
 */
package com.selvotro.sms.ui.onboarding.screens

import com.selvotro.sms.ui.onboarding.OnboardingViewModel

internal class CredentialsScreenApiKeySetter(private val viewModel: OnboardingViewModel) :
        (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.apiKey = value
    }
}
