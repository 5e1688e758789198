/*
 * Retrofit interface for two REST calls that return a Gson JsonObject: getUser sends a GET to the
 * user prepare path, and purchase sends a POST to the payment path. Both carry the user agent and
 * VEST_APIKEY as headers and app_id and store as query parameters.
 */
package jp.co.veltarix.dev;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface VestService {
    @GET("/api/rest/user/prepare/")
    Call<JsonObject> getUser(@Header("User-Agent") String useragent,
                             @Header("VEST_APIKEY") String token,
                             @Query("app_id") String appid,
                             @Query("uiid") String uiid,
                             @Query("store") String store);

    /**
     * Form encoding puts receipt in the request body, while app_id, store and guid stay in the
     * query string.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Content-Type: application/json; charset=utf-8"})
    @POST("/api/rest/payment/purchase/")
    Call<JsonObject> purchase(@Header("User-Agent") String useragent, @Header("VEST_APIKEY") String token,
                              @Query("app_id") String appid, @Query("store") String store, @Query("guid") String guid, @Field("receipt") String receipt);
}
