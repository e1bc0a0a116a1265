package com.vallenex.android.backoffice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One person of a credits list (credits.hosts.host, credits.actors.actor or
 * credits.directors.director).
 */
public class ItvPersonObject {

    public final String name;

    /**
     * Reads "name", or else joins "firstName" and "lastName". An entry with neither throws, so
     * CreditsFactory skips it.
     */
    public ItvPersonObject(JSONObject person) throws JSONException {
        if (person.has("name")) {
            name = person.getString("name");
        } else {
            String fullName = (person.optString("firstName") + " " + person.optString("lastName")).trim();
            if (fullName.isEmpty()) {
                throw new JSONException("no name in " + person);
            }
            name = fullName;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
