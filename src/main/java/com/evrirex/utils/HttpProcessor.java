package com.evrirex.utils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Answers one HTTP request that an HttpHandler has read from a local connection.
 */
public interface HttpProcessor {

    /**
     * @param params  the decoded query parameters, each name with its values in the order given
     * @param headers the request headers, names in lower case
     * @return the plain text body of the answer, or null when the request is not understood
     * @throws IOException when the request cannot be processed
     */
    String process(Map<String, List<String>> params, Map<String, String> headers) throws IOException;
}
