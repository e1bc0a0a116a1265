/*
 * Sends edge logins through the URL-based communicator base class. login clears all cookies from
 * the default cookie handler, form-encodes the parameters and posts them. Instances are meant to
 * be created through instantiate, which registers them with ItvFusionApp.
 */
package com.vallenex.android.backoffice;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class EdgeUrlCommunicator extends AbsUrlCommunicator implements EdgeCommunicator {
    private static final String TAG = EdgeUrlCommunicator.class.getSimpleName();
    public static EdgeUrlCommunicator instantiate(Context context, int keyStoreRes) {
        EdgeUrlCommunicator instance=new EdgeUrlCommunicator(context,keyStoreRes);
        ItvFusionApp.onSingletonInstantiated(instance);
        return instance;
    }


    public EdgeUrlCommunicator(Context context, int keyStoreRes) {
        super(context, keyStoreRes);
    }

    @Override
    public void cleanup() {
        //known to be empty
    }

    @Override
    public HttpResponse login(URL url, Map<String, String> requestHeaders, Map<String, String> params) throws IOException {
        // start each login without stale session cookies
        ((CompositeCookieManager)CookieHandler.getDefault()).removeAllCookies();
        StringBuilder sb = new StringBuilder("");

        // Joins key=value pairs with "&" in the map's iteration order and URL-encodes only the
        // values, as UTF-8: {user: "a b"} gives "user=a+b". params must not be null.
        for(String key: params.keySet()) {
            sb.append(sb.length()==0?"":"&");
            sb.append(key).append("=").append(URLEncoder.encode(params.get(key),"UTF-8"));
        }

        // A null header map is replaced with a new one; a map passed by the caller is changed in
        // place to carry the Content-Type.
        if(requestHeaders==null) {
            requestHeaders=new HashMap<String,String>();
        }
        requestHeaders.put("Content-Type","application/x-www-form-urlencoded");

        return post(url, requestHeaders, sb.toString());
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        // Reports the interface type, not the concrete class.
        return EdgeCommunicator.class;
    }
}
