package com.selvotro.sms.ui.onboarding.screens

import kotlinx.coroutines.flow.FlowCollector

/** Invokes onSaved for every emitted value. */
internal class CredentialsScreenSavedCollector(private val onSaved: () -> Unit) :
        FlowCollector<Unit> {
    /**
     * The emitted value is Unit and ignored; only the emission matters.
     */
    override suspend fun emit(value: Unit) {
        onSaved()
    }
}
