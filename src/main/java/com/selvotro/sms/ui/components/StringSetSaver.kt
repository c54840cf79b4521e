package com.selvotro.sms.ui.components

import androidx.compose.runtime.saveable.Saver

/** Saves an immutable [Set] into a [rememberSaveable]-compatible [ArrayList]. */
val StringSetSaver: Saver<Set<String>, ArrayList<String>> = Saver(
    save = { ArrayList(it) },
    restore = { it.toSet() },
)
