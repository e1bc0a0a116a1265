/*
 * Declares the edge communicator contract: a Communicator that is also a Singleton and adds a form
 * login returning an HttpResponse.
 */
package com.vallenex.android.backoffice;

import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

public interface EdgeCommunicator extends Communicator,Singleton {

    final String TAG = EdgeCommunicator.class.getSimpleName();

    HttpResponse login(URL url, Map<String, String> requestHeaders, Map<String, String> params) throws IOException;
}
