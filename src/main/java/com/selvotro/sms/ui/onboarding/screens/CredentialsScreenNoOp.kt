/*
 * Shared empty callback for parameters that need a function but no action.
 */
package com.selvotro.sms.ui.onboarding.screens

internal val CredentialsScreenNoOp: () -> Unit = {}
