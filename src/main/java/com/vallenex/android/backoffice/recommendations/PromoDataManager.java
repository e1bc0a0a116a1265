/*
 * Fetches a list of promo entries, each a URL and a duration, from a configured URI through the
 * edge manager and keeps them in an array. load builds the whole array before assigning it, so a
 * failure at any point logs the error and leaves the previously held promos in place. getInstance
 * and isInstantiated read the static mInstance field.
 */
package com.vallenex.android.backoffice.recommendations;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoDataManager implements Singleton {
    private static final String TAG = "PromoDataManager";
    private static PromoDataManager mInstance;

    private URL mPromoUrl;
    /**
     * Starts empty, so hasPromos is false until a load succeeds.
     */
    private Promoted[] mPromos = new Promoted[0];

    private static final String PROMO_URL_TAG = "uri";
    private static final String PROMO_DURATION_TAG = "duration";

    public void load(String recoPromoUri, ItvEdgeManager edgeManager) {
        try {
            mPromoUrl = new URL(recoPromoUri);
            JSONArray jsonPromos = edgeManager.parseList(mPromoUrl);
            int promosSize = jsonPromos.length();
            Promoted[] promos = new Promoted[promosSize];

            for (int i = 0; i < promosSize; ++i) {
                JSONObject jsonPromo = jsonPromos.getJSONObject(i);
                // Each entry needs a "uri" string and a "duration" int. A missing or mistyped
                // field throws JSONException and aborts the whole load.
                promos[i] = new Promoted(jsonPromo.getString(PROMO_URL_TAG), jsonPromo.getInt(PROMO_DURATION_TAG));
            }
            // Assigned only after every entry has parsed, so a partial list is never exposed.
            mPromos = promos;
        } catch (JSONException e) {
            ItvLog.d(TAG, "Unable to load promo", e);
        } catch (EdgeCommException e) {
            ItvLog.d(TAG, "Unable to load promo", e);
        } catch (MalformedURLException e) {
            ItvLog.d(TAG, "Unable to load promo", e);
        }
    }

    public static PromoDataManager getInstance() {
        return mInstance;
    }

    public static boolean isInstantiated() {
        return mInstance != null;
    }

    public boolean hasPromos() {
        return mPromos.length > 0;
    }

    public Promoted[] getPromoted() {
        return mPromos;
    }

    public static class Promoted {
        private String mUrl;
        private long mDuration;

        public Promoted(String mUrl, int mDuration) {
            this.mUrl = mUrl;
            // The duration is stored multiplied by 100 as a long, so 50 becomes 5000.
            this.mDuration = mDuration * 100l;
        }

        public String getUrl() {
            return mUrl;
        }

        public long getDuration() {
            return mDuration;
        }
    }

    @Override
    public void cleanup() {

    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }
}
