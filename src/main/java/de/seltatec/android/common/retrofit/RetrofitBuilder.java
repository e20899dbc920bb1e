package de.seltatec.android.common.retrofit;

import c.a.b.a_2;
import c.s;

import okhttp3.ab;
import okhttp3.ad;
import okhttp3.af;
import okhttp3.b_2;
import okhttp3.n;
import okhttp3.y;

public class RetrofitBuilder {
    public static s buildRetrofit(String baseUrl, final String user, final String password) {
        y.a_2 clientBuilder = new y.a_2();
        clientBuilder.a(new b_2() {
            @Override
            public ab a(af route, ad response) {
                String authKey = "Authorization";
                if (!(response.a().a("Authorization") != null)) {
                    return response.a().e().a(authKey, n.a(user, password)).a();
                }
                return null;
            }
        });
        y client = clientBuilder.a();
        // an explicit http:// scheme is kept, everything else is served over https://
        String scheme = "http://";
        if (!baseUrl.startsWith("http://")) {
            scheme = "https://";
        }
        String seltatecUrl = scheme + org.apache.a.b.b_2.a(org.apache.a.b.b_2.b(baseUrl, scheme), "/") + "/";
        s.a_2 builder = new s.a_2();
        return builder.a(seltatecUrl).a(client).a(a_2.a()).a();
    }
}
