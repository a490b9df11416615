/*
 * Retrofit interface that fetches the JSON message for a given package name.
 */
package de.selnodor.fileupload.motd;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface MotdApi
{
    @GET("/android/{packageName}/motd.json")
    Call<MotdMessage> loadMotd(@Path("packageName") String packageName);
}
