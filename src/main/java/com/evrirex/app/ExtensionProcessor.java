package com.evrirex.app;

import com.evrirex.EvriRex;
import com.evrirex.parser.CommandLineParser;
import com.evrirex.utils.HttpProcessor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Answers the browser extension's requests in listen mode.
 * <p>
 * {@code GET /?url=StopListening} ends listen mode. {@code GET /?url=URL} validates the page at
 * URL; with {@code src=PATH} the local file PATH holds the page's source as the browser has it,
 * validated as URL, with the page's headers in {@code type} (Content-Type), {@code lang}
 * (Content-Language), {@code script=true} (Content-Script-Type given) and {@code style=true}
 * (Content-Style-Type given). {@code referer=REFERER} and any number of {@code cookie=NAME=VALUE}
 * go with the page; the request's User-Agent header is the browser's.
 * <p>
 * The answer, in plain text, tells the extension what comes next: a line {@code next=URL}, which
 * is {@code End:} and the URL when the run is over, and a line {@code cancelled=URL} when the
 * run was cancelled, naming the page whose run was cancelled.
 */
public class ExtensionProcessor implements HttpProcessor {

    /** the url that ends listen mode */
    public static final String STOP_LISTENING = "StopListening";

    private static final String END = "End:";

    private final EvriRex evriRex;
    private final CommandLineParser cl;

    /**
     * @param evriRex the main window, which runs the validations
     * @param cl      the parser of the next validation
     */
    public ExtensionProcessor(EvriRex evriRex, CommandLineParser cl) {
        this.evriRex = evriRex;
        this.cl = cl;
    }

    @Override
    public String process(Map<String, List<String>> params, Map<String, String> headers) {
        String url = get(params, "url");
        if (url == null || url.length() == 0) {
            return null;
        }
        if (STOP_LISTENING.equals(url)) {
            evriRex.cancel();
            return "next=" + END;
        }
        cl.setAddOnHttpContentType(get(params, "type"));
        cl.setAddOnHttpContentLanguage(get(params, "lang"));
        cl.setAddOnHttpContentScript("true".equals(get(params, "script")));
        cl.setAddOnHttpContentStyle("true".equals(get(params, "style")));
        List<String> cookies = params.getOrDefault("cookie", Collections.emptyList());
        // the page whose run a cancel ends, unless the run names another
        cl.setCancelledUrl(url);
        evriRex.doExtensionValidation(url, cookies, get(params, "src"), get(params, "referer"), headers.get("user-agent"));
        synchronized (cl) {
            boolean cancelled = cl.getValidator() != null && cl.getValidator().isCancelled();
            return "next=" + cl.getNextUrl() + (cancelled ? "\ncancelled=" + cl.getCancelledUrl() : "");
        }
    }

    private static String get(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }
}
