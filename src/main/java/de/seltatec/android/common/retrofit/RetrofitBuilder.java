/*
 * Builds a Retrofit instance for XML responses whose OkHttp client answers a server's
 * authentication challenge with HTTP Basic credentials, and whose base URL is cut down to the
 * scheme and host of the given URL.
 */
package de.seltatec.android.common.retrofit;

import retrofit2.converter.simplexml.SimpleXmlConverterFactory;
import retrofit2.Retrofit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;

public class RetrofitBuilder {
    public static Retrofit buildRetrofit(String baseUrl, final String user, final String password) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) {
                String authKey = "Authorization";
                // Credentials are added only if the rejected request carried none. Returning null
                // after a request that already had them stops OkHttp from retrying with the same
                // rejected credentials.
                if (response.request().header("Authorization") == null) {
                    return response.request().newBuilder().header(authKey, Credentials.basic(user, password)).build();
                }
                return null;
            }
        });
        OkHttpClient client = clientBuilder.build();
        // an explicit http:// scheme is kept, everything else is served over https://
        String scheme = "http://";
        if (!baseUrl.startsWith("http://")) {
            scheme = "https://";
        }
        String seltatecUrl = scheme + org.apache.commons.lang3.StringUtils.substringBefore(org.apache.commons.lang3.StringUtils.substringAfter(baseUrl, scheme), "/") + "/";
        Retrofit.Builder builder = new Retrofit.Builder();
        return builder.baseUrl(seltatecUrl).client(client).addConverterFactory(SimpleXmlConverterFactory.create()).build();
    }
}
