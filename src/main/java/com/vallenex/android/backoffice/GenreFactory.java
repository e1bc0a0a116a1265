/*
 * Turns the genre fields of a JSON item into a GenreUnit holding one comma-separated string. The
 * first of four layouts that is present decides the source, and the list layouts are joined by
 * concatGenres.
 */
package com.vallenex.android.backoffice;

import com.vallenex.android.ItvArray;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenreFactory {

    private static final String TAG = GenreFactory.class.getSimpleName();

    private static final String LIST_GENRES_TAG = "category";
    private static final String LIST_GENRE_ITEM_TAG = "value";
    private static final String SINGLE_GENRE_TAG = "genre";

    private static final String RECT_TASK_GENRE_LIST_TAG = "genreList";

    private static final String CONCAT_GENRES = SINGLE_GENRE_TAG;

    private static final String GENRE_ARRAY_TAG = "genres";

    private static final String GENRE_NAME_TAG = "name";

    /**
     * Precedence is the "genres" array of objects with "name", then a single "genre" string, then
     * the "category"/"value" string array, then the "genreList" string. With none of them present
     * the genre is "".
     */
    public static GenreUnit newUnit(ItvJSONParser<?> factory, JSONObject item) {
        GenreUnit genre = new GenreImpl();

        String strGenre = "";
        List<String> genres = null;

        if (factory.has(item, GENRE_ARRAY_TAG)) {
            try {
                ItvArray genresArr = factory.getItvArray(item, GENRE_ARRAY_TAG, CONCAT_GENRES);

                int count = genresArr.length();
                // An empty array leaves genres null, so the result is "".
                if (count != 0) {
                    genres = new ArrayList<String>(genresArr.length());

                    for (int i = 0; i < count; i++) {
                        // If an entry lacks "name", the exception stops the loop, but entries
                        // already added stay in genres and are still joined below.
                        genres.add(genresArr.getJSONObject(i).getString(GENRE_NAME_TAG));
                    }
                }
            } catch (JSONException e) {
                ItvLog.w(TAG, "unable to parse " + item.toString() + " error " + e.toString());
            }
        }
        else if (factory.has(item, SINGLE_GENRE_TAG)) {
            strGenre = factory.getString(item, SINGLE_GENRE_TAG);
        }
        else if (factory.has(item, LIST_GENRES_TAG)) {
            JSONArray genresArr = factory.getJSONArray(item, LIST_GENRES_TAG, LIST_GENRE_ITEM_TAG);
            genres = Arrays.asList(ItvArray.toStringArray(genresArr));
        }
        else if (factory.has(item, RECT_TASK_GENRE_LIST_TAG)) {
            strGenre = item.optString(RECT_TASK_GENRE_LIST_TAG);
        }

        if (genres != null) {
            strGenre = concatGenres(genres);
        }

        genre.setGenre(strGenre);

        return genre;
    }

    private static String concatGenres(List<String> genresArr) {
        StringBuilder sb = new StringBuilder("");

        // Adds ", " after every entry except the last: ["Drama", "News"] gives "Drama, News".
        for(int i = 0; i < genresArr.size(); i++) {
            String genre = genresArr.get(i);
            sb.append(genre);

            if (i != genresArr.size()-1) {
                sb.append(", ");
            }
        }

        return sb.toString();
    }
}
