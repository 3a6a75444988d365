// Stand-in for the Wootric survey SDK (com.wootric.androidsdk, not served here). No survey service
// can be reached, so this only records what the app set and which surveys it asked for.
package com.wootric.androidsdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Wootric {
    /** Every survey() call of the process, as "event" strings, oldest first. */
    public static final List<String> requestedSurveys = Collections.synchronizedList(new ArrayList<String>());

    private final String clientId;
    private final String accountToken;
    private String endUserEmail;
    private HashMap<String, String> properties = new HashMap<>();

    private Wootric(String clientId, String accountToken) {
        this.clientId = clientId;
        this.accountToken = accountToken;
    }

    public static Wootric init(Activity activity, String clientId, String accountToken) {
        return new Wootric(clientId, accountToken);
    }

    public void setEndUserEmail(String endUserEmail) {
        this.endUserEmail = endUserEmail;
    }

    public void setProperties(HashMap<String, String> properties) {
        this.properties = new HashMap<>(properties);
    }

    public void survey(String event) {
        requestedSurveys.add(event);
    }
}
