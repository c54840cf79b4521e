/*
 * Defines onboarding navigation around one shared OnboardingViewModel. Welcome records whether the
 * user is returning before it moves to Credentials. A saved registration then either ends the
 * add-key flow through onExit or replaces the stack with Setup complete. The route strings are
 * private to this file.
 */
package com.selvotro.sms.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.selvotro.sms.ui.onboarding.screens.CredentialsScreen
import com.selvotro.sms.ui.onboarding.screens.SetupCompleteScreen
import com.selvotro.sms.ui.onboarding.screens.WelcomeScreen

private const val WELCOME = "welcome"
private const val CREDENTIALS = "credentials"
private const val SETUP_COMPLETE = "setup_complete"

/** Welcome -> Credentials -> Setup complete; the add-key flow is the Credentials screen alone. */
@Composable
fun OnboardingNavGraph(
    navController: NavHostController,
    viewModel: OnboardingViewModel,
    isAddApiKeyFlow: Boolean,
    onExit: () -> Unit,
    onLaunchQrScanner: () -> Unit,
    onEnterApp: () -> Unit,
) {
    // In the add-key flow Welcome never enters the back stack, which is why Back and saving on
    // Credentials call onExit instead of navigating.
    NavHost(navController, startDestination = if (isAddApiKeyFlow) CREDENTIALS else WELCOME) {
        composable(WELCOME) {
            WelcomeScreen(
                onGetStarted = {
                    viewModel.setReturningUser(false)
                    navController.navigate(CREDENTIALS)
                },
                onReconnect = {
                    viewModel.setReturningUser(true)
                    navController.navigate(CREDENTIALS)
                },
            )
        }
        composable(CREDENTIALS) {
            CredentialsScreen(
                viewModel = viewModel,
                onBack = { if (isAddApiKeyFlow) onExit() else navController.popBackStack() },
                onLaunchQrScanner = onLaunchQrScanner,
                onSaved = {
                    // Registered: Back from here leaves onboarding instead of registering again.
                    if (isAddApiKeyFlow) onExit()
                    else navController.navigate(SETUP_COMPLETE) { popUpTo(WELCOME) { inclusive = true } }
                },
            )
        }
        composable(SETUP_COMPLETE) {
            // Entering the app is left to the caller.
            SetupCompleteScreen(onEnterApp = onEnterApp)
        }
    }
}
