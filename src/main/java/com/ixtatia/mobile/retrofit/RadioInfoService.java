package com.ixtatia.mobile.retrofit;

import com.ixtatia.mobile.retrofit.model.RadioInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * GET {base_url}radio/{guid}: 200 with the radio info, 404 for an unknown guid.
 */
public interface RadioInfoService {
    @GET("radio/{guid}")
    Call<RadioInfo> getRadioInfo(@Path("guid") String guid);
}
