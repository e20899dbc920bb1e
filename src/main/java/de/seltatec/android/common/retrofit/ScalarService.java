/*
 * Retrofit call that GETs whatever full URL is passed and returns the body as text.
 */
package de.seltatec.android.common.retrofit;

import retrofit2.http.GET;
import retrofit2.http.Url;
import retrofit2.Call;

public interface ScalarService {
    @GET
    Call<String> fetchString(@Url String url);
}
