/*
 * Draws one Tab per title, and all of them read and write the same selectedTab state, so only one
 * tab is selected at a time.
 */
package com.selvotro.sms.ui.onboarding.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CredentialsScreenTabs(
    tabs: List<String>,
    selectedTab: MutableState<Int>
) {
    tabs.forEachIndexed { index, title ->
        Tab(
            selected = selectedTab.value == index,
            onClick = { selectedTab.value = index },
            text = {
                Text(
                    text = title,
                )
            }
        )
    }
}
