package net;

import api.ApiClient;

/**
 * The order screens' name for {@link ApiClient}.
 */
public class RequestTask extends ApiClient {
}
