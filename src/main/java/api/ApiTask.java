package api;

/**
 * One call to the shop server: the request is built on the UI thread, the answer is handed back on it.
 */
public interface ApiTask {

    ApiRequest buildRequest();

    void onResponse(String response);
}
