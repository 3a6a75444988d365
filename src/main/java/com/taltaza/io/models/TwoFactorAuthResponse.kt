package com.taltaza.io.models

/**
 * Two-Factor Authentication response class.
 */
data class TwoFactorAuthResponse(
        val authenticated: Boolean
)
