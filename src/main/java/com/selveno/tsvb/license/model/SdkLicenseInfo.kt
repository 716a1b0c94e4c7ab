/*
 * Immutable record of one SDK session's license state; the platform defaults to android.
 */
package com.selveno.tsvb.license.model

import com.selveno.tsvb.SelveNoStatus

data class SdkLicenseInfo(
    val customerId: String,
    val userId: String,
    val sessionId: String,
    val licenseStatus: SelveNoStatus,
    val sdkVersion: String,
    val platform: String = "android"
)
