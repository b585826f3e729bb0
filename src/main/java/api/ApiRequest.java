/*
 * Holds one call's url, method name and params. It is built with chained addParam calls and read
 * by ApiClient when it writes the form body.
 */
package api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A shop server call: the api url, its method and its form params.
 */
public class ApiRequest {

    public interface ResponseListener {
        void onSuccess(String response);
    }

    private final String url;
    private final String method;
    /**
     * The map keeps insertion order, so the form lists params as added; adding a key again
     * replaces its value but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public ApiRequest(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public ApiRequest addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
