/*
 * Shows a Wootric survey to the signed-in user, and only when preferences hold both an
 * organization and a user. It skips the debug flavor and every role except Viewer and Manager. The
 * user id and the organization's role, id and title are attached before the survey is requested.
 */
package com.taltaza.io.helpers

import android.app.Activity
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.models.Authentication
import com.taltaza.io.BuildConfig
import com.wootric.androidsdk.Wootric
import java.util.HashMap

fun startSurvey(activity: Activity, userPrefs: UserPrefsInterface?) {
    val organization = userPrefs?.organization
            ?: return

    val user = userPrefs.user
            ?: return

    // no survey on the debug flavor
    if (BuildConfig.FLAVOR != "debug" &&
            (organization.role == Authentication.Role.Viewer || organization.role == Authentication.Role.Manager)
    ) {
        val wootric = Wootric.init(
                activity,  // android app activity
                "YOUR_WOOTRIC_CLIENT_ID",  // client id
                "YOUR_WOOTRIC_ACCOUNT_TOKEN"// account token
        )

        // Call setters to attach properties
        wootric.setEndUserEmail(user.id.toString())
        // These properties travel with the survey response, so the keys must match what the survey
        // side expects.
        val properties: HashMap<String?, String?> = HashMap()

        properties["user_role"] = organization.role.toString()
        properties["org_id"] = organization.id.toString()
        properties["org_name"] = organization.title

        wootric.setProperties(properties)

        // This is called last so that the identity and properties set above apply to this survey.
        wootric.survey("user_eligible")
    }
}
