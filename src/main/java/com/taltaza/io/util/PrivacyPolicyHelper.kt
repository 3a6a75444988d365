/*
 * Supplies the privacy policy statement text and picks the policy file string resource, using the
 * staging resource for the staging and debug flavors.
 */
package com.taltaza.io.util

import android.content.Context
import com.taltaza.io.BuildConfig
import com.taltaza.io.R

fun getPrivacyPolicyText(context: Context): String {
    return context.getString(R.string.privacy_policy_statement)
}

fun privacyPolicyUrl(context: Context): String {
    if (BuildConfig.FLAVOR == "staging" || BuildConfig.FLAVOR == "debug") {
        return context.getString(R.string.privay_policy_pdf_file_staging)
    }

    return context.getString(R.string.privay_policy_pdf_file)
}
