/*
 * Retrofit interface that posts the subscription-validation payload as the form field data to a
 * URL given per call, and parses the reply into DefaultValidateSubscriptionsResponse.
 */
package de.seltatec.android.store;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

import de.seltatec.android.store.reponse.DefaultValidateSubscriptionsResponse;

public interface DefaultStoreProviderService {

    @FormUrlEncoded
    @POST
    Call<DefaultValidateSubscriptionsResponse> validateSubscriptions(@Url String subscriptionUrl, @Field("data") String data);

}
