package de.seltatec.android.common.retrofit;

import c.b.f;
import c.b.x;
import c.b_2;

public interface ScalarService {
    @f
    b_2<String> fetchString(@x String url);
}
