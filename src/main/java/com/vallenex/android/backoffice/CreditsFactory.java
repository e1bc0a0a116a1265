/*
 * Builds a CreditsUnit from a JSON item in one of two layouts. When the item has a "credits"
 * object, its host, actor and director entries become ItvPersonObject lists, which are stored on
 * the unit and joined into display strings by the two private concatNames helpers. Otherwise only
 * the director and cast strings are filled. Each comes from the first of several alternative
 * fields that is present, or is an empty string when none is.
 */
package com.vallenex.android.backoffice;

import android.text.TextUtils;

import com.vallenex.android.ItvArray;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditsFactory {

    private static final String TAG = CreditsFactory.class.getSimpleName();

    private static final String DIRECTORS_TAG = "directors";
    private static final String HOSTS_TAG = "hosts";
    private static final String ACTORS_TAG = "actors";
    private static final String CREDITS_TAG = "credits";
    private static final String HOST_ITEM_TAG = "host";
    private static final String ACTOR_ITEM_TAG = "actor";
    private static final String DIRECTOR_ITEM_TAG = "director";

    private static final String EPG_CREDITS_FIRST_LAST_NAME_TAG = "creditsFirstLastName";
    private static final String EPG_CAST_FIRST_LAST_NAME_TAG = "castFirstLastName";

    private static final String VOD_CREDITS_FIRST_NAME_TAG = "creditsFirstName";
    private static final String VOD_CAST_FIRST_NAME_TAG = "castFirstName";

    private static final String CREDITS_CAST_ITEM_TAG = "value";

    private static final String REC_TASK_DIRECTOR_LIST_TAG = "directorList";
    private static final String REC_ASSET_DIRECTOR_TAG = "director";
    private static final String REC_TASK_CAST_LIST_TAG = "castList";
    private static final String REC_ASSET_ACTOR_TAG = "actor";

    /**
     * In the "credits" branch the list setters run only for non-empty lists, but all four string
     * setters always run, so a missing category gives an empty string rather than leaving the
     * value unset.
     */
    public static CreditsUnit newUnit(ItvJSONParser<?> factory, JSONObject item) {
        CreditsUnit credits = new CreditsImpl();


        if (factory.has(item,CREDITS_TAG)) {
            ItvLog.d(TAG, "found credits array");

            List<ItvPersonObject> directorsList = new ArrayList<ItvPersonObject>();
            List<ItvPersonObject> actorsList = new ArrayList<ItvPersonObject>();
            List<ItvPersonObject> hostsList = new ArrayList<ItvPersonObject>();

            ItvArray hosts = factory.getItvArray(item,CREDITS_TAG, HOSTS_TAG, HOST_ITEM_TAG);

            int length = hosts.length();
            if (length != 0) {
                for (int i=0; i<length; i++) {
                    // A malformed entry is logged and skipped, so the stored list can be shorter
                    // than the array.
                    try {
                        hostsList.add(new ItvPersonObject(hosts.getJSONObject(i)));
                    } catch (JSONException e) {
                        ItvLog.e(TAG, e.toString());
                    }
                }

                credits.setHosts(hostsList);
            }

            ItvArray actors = factory.getItvArray(item,CREDITS_TAG, ACTORS_TAG, ACTOR_ITEM_TAG);
            length = actors.length();
            if (length != 0) {
                for (int i=0; i<length; i++) {
                    try {
                        actorsList.add(new ItvPersonObject(actors.getJSONObject(i)));
                    } catch (JSONException e) {
                        ItvLog.e(TAG, actors.getJSONObject(i).toString()+" "+e.toString());
                    }
                }

                credits.setActors(actorsList);
            }

            ItvArray directors = factory.getItvArray(item,CREDITS_TAG, DIRECTORS_TAG, DIRECTOR_ITEM_TAG);
            length = directors.length();
            if (length != 0) {
                for (int i=0; i<length; i++) {
                    try {
                        directorsList.add(new ItvPersonObject(directors.getJSONObject(i)));
                    } catch (JSONException e) {
                        ItvLog.e(TAG, e.toString());
                    }
                }

                credits.setDirectors(directorsList);
            }

            credits.setActorString(concatNames(actorsList));
            credits.setHostString(concatNames(hostsList));
            // Actors come first, then hosts: actors [A, B] and hosts [C] give "A, B, C".
            credits.setCastString(concatNames(actorsList, hostsList));
            credits.setDirectorString(concatNames(directorsList));
        }
        else { // opportunity to handle <credit> from EPG + <cast> from VOD etc as well as directorList and castList from rec tasks or assets
            // Director lookup order is the EPG name array, then the VOD name array, then the plain
            // "directorList" or "director" strings. The first non-null result wins, so an EPG
            // array that is present but empty yields "" and stops the search.
            String strs = optConcatNames(factory, item, EPG_CREDITS_FIRST_LAST_NAME_TAG, CREDITS_CAST_ITEM_TAG);
            if (strs == null) {
                strs = optConcatNames(factory, item, VOD_CREDITS_FIRST_NAME_TAG, CREDITS_CAST_ITEM_TAG);
            }
            if (strs == null) {
                // optString with a null fallback gives null when the key is absent, which keeps
                // the chain going.
                strs = item.optString(REC_TASK_DIRECTOR_LIST_TAG, null);
            }
            if (strs == null) {
                strs = item.optString(REC_ASSET_DIRECTOR_TAG, null);
            }
            if (strs == null) {
                strs = "";
            }
            credits.setDirectorString(strs);

            // Cast follows the same order with the cast tags: EPG, VOD, then "castList" and
            // "actor".
            strs = optConcatNames(factory, item, EPG_CAST_FIRST_LAST_NAME_TAG, CREDITS_CAST_ITEM_TAG);
            if (strs == null) {
                strs = optConcatNames(factory, item, VOD_CAST_FIRST_NAME_TAG, CREDITS_CAST_ITEM_TAG);
            }
            if (strs == null) {
                strs = item.optString(REC_TASK_CAST_LIST_TAG, null);
            }
            if (strs == null) {
                strs = item.optString(REC_ASSET_ACTOR_TAG, null);
            }
            if (strs == null) {
                strs = "";
            }
            credits.setCastString(strs);
        }

        return credits;
    }

    /**
     * Returns null when no tags are given or the first tag is missing, which tells the caller to
     * try its next source. Otherwise it joins the string array at the tag path, so an empty array
     * gives "" rather than null.
     */
    private static String optConcatNames(ItvJSONParser<?> factory, JSONObject item, String...tags) {
        if (tags == null || tags.length == 0 || !factory.has(item, tags[0])) {
            return null;
        }

        JSONArray actorsArr = factory.getJSONArray(item, tags);

        String[] actors = ItvArray.toStringArray(actorsArr);
        List<String> list = Arrays.asList(actors);
        return concatNames(list);
    }

    /**
     * Adds a separator between lists only when both the text so far and the next list are
     * non-empty, so empty lists leave no stray commas: ([], [X, Y]) gives "X, Y". The last-element
     * check compares by reference.
     */
    private static String concatNames(List<ItvPersonObject>... lists) {
        if (lists == null || lists.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder("");

        for (List<ItvPersonObject> list : lists) {
            if (list != lists[0] && !list.isEmpty() && sb.length() > 0) {
                sb.append(", ");
            }
            for (ItvPersonObject name : list) {
                sb.append(name.name);

                if (name != list.get(list.size() - 1)) {
                    sb.append(", ");
                }
            }
        }

        return sb.toString();
    }

    // utility method to concat string values of a List<String>
    private static String concatNames(List<String> nameslist) {
        // Appends ", " after every name and then trims the last two characters: ["A", "B"] becomes
        // "A, B, " and then "A, B", and an empty list stays "".
        StringBuilder sb = new StringBuilder("");
        for (String name : nameslist) {
            sb.append(name);
            sb.append(", ");
        }
        if (!TextUtils.isEmpty(sb)) {
            sb.delete(sb.length() - 2, sb.length());
        }
        return sb.toString();
    }
}
