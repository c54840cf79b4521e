/*
 * Renders a read-only dropdown that picks what part of a message a filter rule checks. The choice
 * goes into the shared filterTarget state, and filterTargetExpanded controls whether the menu is
 * open. The field is the menu anchor, so this must be called inside an ExposedDropdownMenuBox.
 */
package com.selvotro.sms.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.selvotro.sms.models.SMSFilterRule

@Composable
internal fun ExposedDropdownMenuBoxScope.FilterTargetField(
    filterTarget: MutableState<SMSFilterRule.FilterTarget>,
    filterTargetExpanded: MutableState<Boolean>,
) {
    // Labels come from enum names, lowercased and then capitalized: a constant named ABC_DEF shows
    // as "Abc_def".
    val filterTargetOptionLabel: (SMSFilterRule.FilterTarget) -> String = { target ->
        target.name.lowercase().replaceFirstChar { it.uppercaseChar() }
    }
    OutlinedTextField(
        value = filterTargetOptionLabel(filterTarget.value),
        onValueChange = {},
        readOnly = true,
        enabled = false,
        label = { Text("What to check") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(filterTargetExpanded.value) },
        modifier = Modifier.menuAnchor().fillMaxWidth(),
    )
    // Dismissing the menu only closes it and keeps the current target.
    ExposedDropdownMenu(
        expanded = filterTargetExpanded.value,
        onDismissRequest = { filterTargetExpanded.value = false },
    ) {
        // Lists every enum constant in declaration order; a tap stores that target and closes the
        // menu.
        SMSFilterRule.FilterTarget.values().forEach { target ->
            DropdownMenuItem(
                text = { Text(text = filterTargetOptionLabel(target)) },
                onClick = {
                    filterTarget.value = target
                    filterTargetExpanded.value = false
                },
            )
        }
    }
}
