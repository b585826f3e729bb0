package net;

/**
 * The order screens' name for {@link api.ApiRequest}.
 */
public class ApiRequest extends api.ApiRequest {

    public ApiRequest(String url, String method) {
        super(url, method);
    }
}
