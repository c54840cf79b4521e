/*
 * Shows and edits the SMS filter configuration held by SMSFilterViewModel. The config flow drives
 * the switch, mode, rule list and allowed SIM slots, and the simState flow drives the SIM section.
 * Each control calls a view model method at once. The screen itself keeps only which rule dialog
 * is open and whether a SIM change was refused. FilterRuleDialog holds its own draft of one rule
 * and hands a finished SMSFilterRule back. The screen adds it or updates a rule depending on the
 * index it opened the dialog with.
 */
package com.selvotro.sms.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selvotro.sms.helpers.SMSFilterHelper.FilterMode
import com.selvotro.sms.models.SMSFilterRule

/** Settings for which received SMS are forwarded; every change is saved at once. */
@Composable
fun SMSFilterScreen(onBack: () -> Unit) {
    // Scoped to the owner of this composition, so recomposition returns the same view model.
    val viewModel: SMSFilterViewModel = viewModel()
    val config by viewModel.config.collectAsState()
    val simState by viewModel.simState.collectAsState()
    // The rule being edited: null when no dialog is open, -1 for a new rule.
    var editing by remember { mutableStateOf<Int?>(null) }
    // Set after each SIM checkbox change from toggleSimSlot's result, so a later accepted change
    // hides the message again; Allow all SIMs also clears it.
    var simRefused by remember { mutableStateOf(false) }
    // Runs once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { viewModel.refreshSims() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("SMS filter") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Filter received SMS", modifier = Modifier.weight(1f))
                Switch(checked = config.isEnabled, onCheckedChange = viewModel::setEnabled)
            }
            Text("Mode", style = MaterialTheme.typography.titleMedium)
            // Each pair is one radio button; the selected one is the mode equal to config.mode.
            listOf(
                FilterMode.ALLOW_LIST to "Allow list: forward only SMS matching a rule",
                FilterMode.BLOCK_LIST to "Block list: forward all SMS but those matching a rule",
            ).forEach { (mode, label) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = config.mode == mode, onClick = { viewModel.setMode(mode) })
                    Text(label)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Rules", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // -1 opens the dialog with no initial rule, since getOrNull(-1) is null.
                TextButton(onClick = { editing = -1 }) { Text("Add rule") }
            }
            if (config.rules.isEmpty()) Text("No rules yet")
            config.rules.forEachIndexed { index, rule ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With SENDER, CONTAINS and pattern abc the row reads Sender contains "abc",
                    // with " (case sensitive)" appended when set.
                    Text(
                        "${optionLabel(rule.filterTarget)} ${optionLabel(rule.matchType).lowercase()} " +
                            "\"${rule.pattern}\"" + if (rule.caseSensitive) " (case sensitive)" else "",
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = { editing = index }) {
                        Icon(Icons.Default.Edit, contentDescription = "Edit rule")
                    }
                    // Rules are addressed by list position, so edit and delete use the index
                    // shown.
                    IconButton(onClick = { viewModel.deleteRule(index) }) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete rule")
                    }
                }
            }
            Text("SIM slots", style = MaterialTheme.typography.titleMedium)
            // Order matters: a running or unfinished look-up shows first, then missing permission,
            // then no SIMs; when SIMs are listed no status line appears.
            when {
                simState.refreshing || !simState.detected -> Text("Detecting SIMs…")
                !simState.hasPermission -> Text("Allow phone access to choose SIM slots; SMS from every SIM pass.")
                simState.sims.isEmpty() -> Text("No active SIM found")
            }
            // A null list is treated as empty.
            val allowed = config.allowedSimSlots.orEmpty()
            simState.sims.forEach { sim ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An empty allowed list ticks every box; with allowed = [1] only SIM 2 is
                    // ticked.
                    Checkbox(
                        checked = allowed.isEmpty() || sim.slot in allowed,
                        onCheckedChange = { simRefused = !viewModel.toggleSimSlot(sim.slot) },
                    )
                    // Slots are zero-based, so slot 0 is labelled SIM 1.
                    Text("SIM ${sim.slot + 1}" + (sim.label?.let { " ($it)" } ?: ""))
                }
            }
            if (simRefused) Text("At least one SIM must stay allowed", color = MaterialTheme.colorScheme.error)
            Row {
                TextButton(onClick = { simRefused = false; viewModel.allowAllSims() }) { Text("Allow all SIMs") }
                // Disabled during a look-up, so no second one is started from here while one runs.
                TextButton(onClick = viewModel::refreshSims, enabled = !simState.refreshing) { Text("Refresh") }
            }
        }
    }

    // The dialog exists only while editing is non-null. A negative index adds the rule, and any
    // other index replaces the rule at that position. Both paths close the dialog by resetting
    // editing.
    editing?.let { index ->
        FilterRuleDialog(
            initial = config.rules.getOrNull(index),
            onDismiss = { editing = null },
            onConfirm = { rule ->
                if (index < 0) viewModel.addRule(rule) else viewModel.updateRule(index, rule)
                editing = null
            },
        )
    }
}

/** Adds or edits one rule: pattern, match type, what to check and case. */
@Composable
internal fun FilterRuleDialog(
    initial: SMSFilterRule?,
    onDismiss: () -> Unit,
    onConfirm: (SMSFilterRule) -> Unit,
) {
    // These remember calls have no keys, so the draft is seeded from initial when the dialog
    // enters composition and kept while it stays open.
    val pattern = remember { mutableStateOf(initial?.pattern.orEmpty()) }
    // A new rule defaults to CONTAINS on SENDER, case-insensitive.
    val matchType = remember { mutableStateOf(initial?.matchType ?: SMSFilterRule.MatchType.CONTAINS) }
    val filterTarget = remember { mutableStateOf(initial?.filterTarget ?: SMSFilterRule.FilterTarget.SENDER) }
    val caseSensitive = remember { mutableStateOf(initial?.caseSensitive ?: false) }
    val matchTypeExpanded = remember { mutableStateOf(false) }
    val filterTargetExpanded = remember { mutableStateOf(false) }
    // Save stays disabled while the pattern is blank, whitespace included; Cancel or dismissing
    // calls onDismiss and keeps the rules as they were.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) "Add rule" else "Edit rule") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = pattern.value,
                    onValueChange = PatternChangeAction(pattern),
                    label = { Text("Pattern") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                ExposedDropdownMenuBox(
                    expanded = matchTypeExpanded.value,
                    onExpandedChange = MatchTypeExpandToggle(matchTypeExpanded),
                ) {
                    // Read-only with an empty change handler; the text changes only when a menu
                    // entry is picked.
                    OutlinedTextField(
                        value = optionLabel(matchType.value),
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Match type") },
                        trailingIcon = { MatchTypeTrailingIcon(matchTypeExpanded) },
                        modifier = Modifier.menuAnchor().fillMaxWidth(),
                    )
                    ExposedDropdownMenu(
                        expanded = matchTypeExpanded.value,
                        onDismissRequest = MatchTypeDismiss(matchTypeExpanded),
                    ) {
                        // Lists every match type in declaration order; a pick sets the draft and
                        // closes the menu.
                        SMSFilterRule.MatchType.values().forEach { type ->
                            DropdownMenuItem(
                                text = { Text(optionLabel(type)) },
                                onClick = {
                                    matchType.value = type
                                    matchTypeExpanded.value = false
                                },
                            )
                        }
                    }
                }
                ExposedDropdownMenuBox(
                    expanded = filterTargetExpanded.value,
                    onExpandedChange = FilterTargetExpandToggle(filterTargetExpanded),
                ) {
                    FilterTargetField(filterTarget, filterTargetExpanded)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = caseSensitive.value, onCheckedChange = { caseSensitive.value = it })
                    Text("Case sensitive")
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = FilterRuleConfirmAction(onConfirm, pattern, matchType, filterTarget, caseSensitive),
                enabled = pattern.value.isNotBlank(),
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** An enum constant as a label: STARTS_WITH shows as "Starts with". */
private fun optionLabel(option: Enum<*>): String =
    option.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercaseChar() }
