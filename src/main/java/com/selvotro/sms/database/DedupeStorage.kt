package com.selvotro.sms.database

/** Key-value read access for dedupe state. */
interface DedupeStorage {
    fun get(key: String): String?
}
