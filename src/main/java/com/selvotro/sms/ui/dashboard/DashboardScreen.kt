package com.selvotro.sms.ui.dashboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentRecomposeScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selvotro.sms.dtos.SimUsedDTO
import com.selvotro.sms.helpers.AppNotice
import com.selvotro.sms.helpers.CardAction
import com.selvotro.sms.helpers.HealthStatus
import com.selvotro.sms.helpers.Links
import com.selvotro.sms.helpers.NoticeLevel
import com.selvotro.sms.helpers.PermissionItem
import com.selvotro.sms.helpers.PermissionItems
import com.selvotro.sms.ui.onboarding.OnboardingActivity
import com.selvotro.sms.ui.settings.SMSFilterScreen

/** Starts the onboarding's add-API-key flow for the saved device. */
fun openAddApiKey(context: Context) {
    context.startActivity(OnboardingActivity.addApiKeyIntent(context))
}

/** The app's home: notices, permissions, switches, device, plan and SIMs; or the SMS filter settings. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen() {
    val viewModel: DashboardViewModel = viewModel()
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    var showFilter by rememberSaveable { mutableStateOf(false) }
    // Permissions granted in the dialog or on the settings page show on return. A refusal leaves the
    // state equal, so the screen is recomposed for the banners to take up Android's answer.
    val recompose = currentRecomposeScope
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        viewModel.reloadLocal()
        recompose.invalidate()
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.reloadLocal() }

    if (showFilter) {
        BackHandler { showFilter = false }
        SMSFilterScreen(onBack = { showFilter = false })
        return
    }

    val act: (CardAction) -> Unit = { action ->
        when (action) {
            is CardAction.RequestPermissions -> {
                PermissionItems.markRequested(context, action.permissions)
                permissionLauncher.launch(action.permissions.map { it.manifestName }.toTypedArray())
            }
            CardAction.OpenAppSettings -> context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
            )
        }
    }
    val red = state.permissions.filter { it.status == HealthStatus.ERROR }
    val amber = state.permissions.filter { it.status == HealthStatus.WARNING }
    val activity = context as? Activity
    val banners = PermissionBannersState(red, amber, PermissionItems.actionFor(activity, red), PermissionItems.actionFor(activity, amber), act)
    val topBarAction = DashboardTopBarAction(viewModel)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("SMS Gateway") },
                actions = { with(topBarAction) { invoke() } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            state.notices.forEach { notice -> NoticeBanner(notice, viewModel) }
            if (banners.hasRed) PermissionBanner(BannerTone.ERROR, "Permission needed", banners.redItems, banners.redAction, banners.act)
            if (banners.hasAmber) {
                PermissionBanner(BannerTone.WARNING, "Permission recommended", banners.amberItems, banners.amberAction, banners.act)
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    SwitchRow("Gateway enabled", state.gatewayEnabled, DashboardToggleGatewayAction(viewModel))
                    SwitchRow("Receive SMS", state.receiveSmsEnabled, DashboardSetReceiveSmsAction(viewModel))
                    TextButton(onClick = { showFilter = true }) { Text("SMS filter settings") }
                }
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Device ID", style = MaterialTheme.typography.titleSmall)
                    Text(state.deviceId, style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = DashboardAddApiKeyAction(context)) { Text("Add API key") }
                }
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Subscription", style = MaterialTheme.typography.titleSmall)
                        state.planName?.let { SubscriptionPlanLabel(state.planFree, it)() }
                    }
                    Row {
                        TextButton(onClick = SubscriptionPricingAction(context)) { Text("View plans") }
                        TextButton(onClick = SubscriptionAccountAction(context)) { Text("Account") }
                    }
                }
            }
            state.sims.forEach { SimCard(it) }
        }
    }
}

@Composable
private fun NoticeBanner(notice: AppNotice, viewModel: DashboardViewModel) {
    val context = LocalContext.current
    val tone = when (notice.level) {
        NoticeLevel.ERROR -> BannerTone.ERROR
        NoticeLevel.WARNING -> BannerTone.WARNING
        NoticeLevel.INFO -> BannerTone.NEUTRAL
    }
    Banner(
        tone = tone,
        title = notice.title,
        text = notice.text,
        actionLabel = notice.actionLabel,
        onAction = { notice.action?.let { Links.open(context, it.url) } },
        onClose = if (notice.dismissible) DashboardCloseNoticeAction(viewModel, notice) else null,
    )
}

@Composable
private fun PermissionBanner(
    tone: BannerTone,
    title: String,
    items: List<PermissionItem>,
    action: CardAction?,
    act: (CardAction) -> Unit,
) {
    Banner(
        tone = tone,
        title = title,
        text = items.joinToString("\n") { "${it.title}: ${it.detail}" },
        actionLabel = when (action) {
            is CardAction.RequestPermissions -> "Grant"
            CardAction.OpenAppSettings -> "Open settings"
            null -> null
        },
        onAction = { action?.let(act) },
        onClose = null,
    )
}

@Composable
private fun Banner(
    tone: BannerTone,
    title: String?,
    text: String,
    actionLabel: String?,
    onAction: () -> Unit,
    onClose: (() -> Unit)?,
) {
    val (container, content) = when (tone) {
        BannerTone.ERROR -> MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
        BannerTone.WARNING -> Color(0xFFFFE8B0) to Color(0xFF4A3300)
        BannerTone.NEUTRAL -> MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSecondaryContainer
    }
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = container, contentColor = content)) {
        Row(Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp)) {
            Column(Modifier.weight(1f).padding(top = 4.dp)) {
                title?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
                Text(text, style = MaterialTheme.typography.bodyMedium)
                if (actionLabel != null) TextButton(onClick = onAction) { Text(actionLabel) }
            }
            if (onClose != null) {
                IconButton(onClick = onClose) { Icon(Icons.Outlined.Close, contentDescription = "Close notice") }
            }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** A SIM; a tap copies its subscription id. */
@Composable
private fun SimCard(sim: SimUsedDTO) {
    val clipboard = LocalClipboardManager.current
    val copySubscriptionId = { sim.subscriptionId?.let { clipboard.setText(AnnotatedString(it.toString())) }; Unit }
    Card(
        Modifier
            .fillMaxWidth()
            .pointerInput(sim.subscriptionId) { detectTapGestures(onTap = SimCardCopyOffsetAction(copySubscriptionId)) }
            .semantics(mergeDescendants = true) {
                onClick(label = "Copy subscription ID", action = SimCardCopyBooleanAction(copySubscriptionId))
            },
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("SIM ${sim.slotIndex?.plus(1) ?: ""}".trim(), style = MaterialTheme.typography.titleSmall)
            listOfNotNull(sim.carrierName, sim.displayName).distinct().joinToString(" · ").takeIf { it.isNotEmpty() }?.let { Text(it) }
            Text("Subscription ID: ${sim.subscriptionId ?: "unknown"}", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
