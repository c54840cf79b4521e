/*
 * Function object that, when invoked, passes the held context and a fixed registration address to
 * Links.open.
 */
package com.selvotro.sms.ui.onboarding.screens

import android.content.Context
import com.selvotro.sms.helpers.Links

internal class CredentialsScreenRegisterLink(private val context: Context) : () -> Unit {
    override fun invoke() {
        Links.open(context, "https://app.example/register")
    }
}
