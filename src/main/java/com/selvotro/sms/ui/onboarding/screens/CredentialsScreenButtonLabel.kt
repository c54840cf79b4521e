/*
 * Row-scoped button text whose wording depends on the adding flag.
 */
package com.selvotro.sms.ui.onboarding.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CredentialsScreenButtonLabel(adding: Boolean) {
    // True gives "Save API key"; false gives "Next →".
    Text(if (adding) "Save API key" else "Next →")
}
