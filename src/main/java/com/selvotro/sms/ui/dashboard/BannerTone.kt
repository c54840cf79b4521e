/*
 * Three tones a dashboard banner can take: error, warning or neutral.
 */
package com.selvotro.sms.ui.dashboard

enum class BannerTone { ERROR, WARNING, NEUTRAL }
