package com.dortevo.youtubeapi.common.helpers;

import com.dortevo.googlecommon.common.helpers.DefaultHeaders;
import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.youtubeapi.service.YouTubeSignInService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The one place that knows the video service's address. Posts JSON requests to its API and reads
 * the JSON replies. The address is the system property {@link #BASE_URL_PROPERTY} when set (runs
 * and tests point it at the stand-in), else the service's own.
 */
public final class ApiClient {
    public static final String BASE_URL_PROPERTY = "videoservice.url";
    private static final String DEFAULT_BASE_URL = "https://www.youtube.com";
    private static final String API_PATH = "/youtubei/v1/";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Gson sGson = new Gson();

    private ApiClient() {
    }

    public static String getBaseUrl() {
        return getUrl(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }

    /** The address set in a system property, else the default one. */
    public static String getUrl(String property, String defaultUrl) {
        String url = System.getProperty(property);
        return url != null && !url.isEmpty() ? url : defaultUrl;
    }

    /** The service refused the Authorization header. */
    public static class UnauthorizedException extends IllegalStateException {
        UnauthorizedException(String message) {
            super(message);
        }
    }

    /**
     * Posts to an API endpoint ("browse", "like/like"...) and returns the reply, or throws. A
     * refused header is dropped and the request is sent once more with a new one.
     */
    public static JsonObject post(String endpoint, JsonObject body) {
        YouTubeSignInService signIn = YouTubeSignInService.instance();
        String authorization = signIn.getAuthorization();
        try {
            return postTo(API_PATH + endpoint, body, authorization);
        } catch (UnauthorizedException e) {
            if (authorization == null) {
                throw e;
            }
            signIn.onUnauthorized(authorization);
            return postTo(API_PATH + endpoint, body, signIn.getAuthorization());
        }
    }

    public static <T> T post(String endpoint, JsonObject body, Class<T> type) {
        return sGson.fromJson(post(endpoint, body), type);
    }

    /** Posts to any path of the service with the given Authorization header (or none). */
    public static JsonObject postTo(String path, JsonObject body, String authorization) {
        return postToUrl(getBaseUrl() + path, body, authorization);
    }

    /**
     * Posts JSON to a full url (another service) with no Authorization. Any HTTP answer is read:
     * its status is put in the reply as "httpStatus".
     */
    public static JsonObject postToUrl(String url, JsonObject body) {
        return execute(postRequest(url, body, null).build(), false);
    }

    private static JsonObject postToUrl(String url, JsonObject body, String authorization) {
        return execute(postRequest(url, body, authorization).build(), true);
    }

    private static Request.Builder postRequest(String url, JsonObject body, String authorization) {
        Request.Builder request = new Request.Builder()
                .url(url)
                .header("User-Agent", DefaultHeaders.APP_USER_AGENT)
                .post(RequestBody.create(body.toString(), JSON));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return request;
    }

    public static JsonObject get(String path) {
        return execute(new Request.Builder().url(getBaseUrl() + path).header("User-Agent", DefaultHeaders.APP_USER_AGENT).build(), true);
    }

    public static <T> T fromJson(JsonElement json, Class<T> type) {
        return sGson.fromJson(json, type);
    }

    /** The JSON reply; a failed status throws when asked, else it is put in the reply as "httpStatus". */
    private static JsonObject execute(Request request, boolean isFailureThrown) {
        try (Response response = OkHttpManager.instance().getClient().newCall(request).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            if (response.code() == 401 && isFailureThrown) {
                throw new UnauthorizedException(request.url().encodedPath() + ": " + text);
            }
            if (!response.isSuccessful() && isFailureThrown) {
                throw new IllegalStateException("HTTP " + response.code() + " " + request.url().encodedPath() + ": " + text);
            }
            JsonElement json = text.isEmpty() || !text.trim().startsWith("{") ? new JsonObject() : JsonParser.parseString(text);
            JsonObject reply = json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            if (!isFailureThrown) {
                reply.addProperty("httpStatus", response.code());
            }
            return reply;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
