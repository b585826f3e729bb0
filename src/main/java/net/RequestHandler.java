package net;

/**
 * The order screens' form of {@link api.ApiTask}.
 */
public interface RequestHandler {

    ApiRequest buildRequest();

    void handleResponse(String response);
}
