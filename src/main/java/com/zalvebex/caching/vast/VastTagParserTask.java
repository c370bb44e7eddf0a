/*
 * Turns each ModelParsingInfo into either a CacheableVastObject or a VAST error code and reports
 * one of the two to the listener. process treats the tag as a URL to fetch or as inline XML,
 * parses it with doctype declarations refused where the parser supports that, checks the root and
 * picks the first Ad holding an InLine or Wrapper. An InLine goes to the factory; a Wrapper's
 * VASTAdTagURI becomes the next tag to fetch, up to MAX_WRAPPER_DEPTH hops. One deadline, set per
 * tag, bounds every fetch and read along the wrapper chain, and failures travel as VastException
 * carrying the error code and any HTTP status.
 */
package com.zalvebex.caching.vast;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.webkit.URLUtil;

import com.zalvebex.caching.CacheableVastObject;
import com.zalvebex.caching.VastCacheManager;
import com.zalvebex.log.FuseLog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import static com.zalvebex.caching.vast.CacheableVastObjectFactory.children;
import static com.zalvebex.caching.vast.CacheableVastObjectFactory.first;
import static com.zalvebex.caching.vast.CacheableVastObjectFactory.text;

/**
 * Fetches and parses VAST tags, follows Wrapper ads to their InLine ad and builds the objects to
 * cache. Each tag ends in exactly one listener call, made on the thread that runs doInBackground.
 */
public class VastTagParserTask extends AsyncTask<List<ModelParsingInfo>, Void, Void> {
    private static final String TAG = "VastTagParserTask";

    /** IAB VAST error codes. */
    public static final int ERROR_XML_PARSE = 100;
    public static final int ERROR_SCHEMA_VALIDATION = 101;
    /**
     * Raised when a Wrapper has no VASTAdTagURI or its text is not a valid URL.
     */
    public static final int ERROR_WRAPPER = 300;
    /** The tag's URI (or a Wrapper's) failed: timeout, connection error or a non-2xx status. */
    public static final int ERROR_TAG_URI_TIMEOUT = 301;
    public static final int ERROR_WRAPPER_LIMIT = 302;
    /** No ad in the document, whether it came directly or after wrappers. */
    public static final int ERROR_NO_ADS = 303;
    /**
     * Raised when the InLine has no Linear media file that the picker accepts.
     */
    public static final int ERROR_NO_SUPPORTED_MEDIA = 403;
    /**
     * Reported for any runtime exception thrown while processing a tag.
     */
    public static final int ERROR_UNDEFINED = 900;

    /** The HTTP status reported when the tag was inline XML or no response came back. */
    public static final int HTTP_STATUS_NONE = 0;
    /**
     * Example: five Wrappers are followed, and a sixth Wrapper gives ERROR_WRAPPER_LIMIT.
     */
    public static final int MAX_WRAPPER_DEPTH = 5;
    /**
     * Used when processingTimeout is zero or negative.
     */
    public static final long DEFAULT_TIMEOUT_MS = 10000;

    @NonNull
    private final CacheableVastObjectFactory mFactory;
    @NonNull
    private final Listener mListener;

    public interface Listener {
        void onTagParsed(CacheableVastObject o);

        /**
         * @param httpResponseCode the status of the last fetch, or HTTP_STATUS_NONE.
         */
        void onParsingError(int vastError, int httpResponseCode, ModelParsingInfo info);
    }

    /**
     * The context is not kept.
     */
    public VastTagParserTask(@NonNull Context context, @NonNull CacheableVastObjectFactory factory, @NonNull Listener listener) {
        mFactory = factory;
        mListener = listener;
    }

    /**
     * Public so that callers can run the parsing synchronously on their own thread.
     */
    @SafeVarargs
    @Override
    public final Void doInBackground(List<ModelParsingInfo>... lists) {
        // Tags run one after another on the calling thread, each finishing with its listener call
        // before the next starts; a parsing failure in one tag does not stop the rest.
        for (List<ModelParsingInfo> list : lists) {
            for (ModelParsingInfo info : list) {
                process(info);
            }
        }
        return null;
    }

    private void process(@NonNull ModelParsingInfo info) {
        // Example: processingTimeout 0 gives a 10000 ms budget, while 2500 gives 2500 ms, shared
        // by the first fetch and every wrapper fetch.
        long timeout = info.processingTimeout > 0 ? info.processingTimeout : DEFAULT_TIMEOUT_MS;
        // Milliseconds on the monotonic nanoTime clock, so changes to the wall clock do not move
        // the deadline.
        long deadline = System.nanoTime() / 1000000 + timeout;
        // Keeps the status of the latest successful fetch, so a later error such as a schema
        // failure still reports it; it stays HTTP_STATUS_NONE for inline XML.
        int httpStatus = HTTP_STATUS_NONE;
        String tag = info.xmlOrUrl;
        CacheableVastObject result = null;
        int error;
        try {
            // Each pass handles one document: depth 0 is the original tag and every Wrapper adds
            // one. The loop only leaves by the break on an InLine or by an exception.
            for (int depth = 0; ; depth++) {
                Document document;
                // Only the first tag can be inline XML, because wrapper targets are checked as
                // URLs at the end of the loop.
                if (URLUtil.isValidUrl(tag)) {
                    Fetched fetched = fetch(tag, deadline);
                    httpStatus = fetched.status;
                    // The parser reads from the first non-whitespace byte on and takes the
                    // encoding from the XML declaration or the XML default.
                    document = parse(new InputSource(new ByteArrayInputStream(fetched.body, fetched.start, fetched.body.length - fetched.start)));
                } else {
                    // Trimmed so that leading whitespace does not break an XML declaration.
                    document = parse(new InputSource(new StringReader(tag.trim())));
                }
                Element root = document.getDocumentElement();
                // A root other than VAST counts as a schema failure even with validation off,
                // while isValid runs only when the tag asks for it. Passing no status leaves the
                // fetch status kept above as the one reported.
                if (!"VAST".equals(root.getNodeName()) || (info.shouldValidate && !isValid(root))) {
                    throw new VastException(ERROR_SCHEMA_VALIDATION, HTTP_STATUS_NONE);
                }
                Element ad = null;
                // Only the first Ad with an InLine or Wrapper is used; any other Ads are ignored.
                for (Element candidate : children(root, "Ad")) {
                    if (!children(candidate, "InLine").isEmpty() || !children(candidate, "Wrapper").isEmpty()) {
                        ad = candidate;
                        break;
                    }
                }
                if (ad == null) {
                    throw new VastException(ERROR_NO_ADS, HTTP_STATUS_NONE);
                }
                // When an Ad has both, InLine wins; this can only happen with validation off,
                // since isValid requires exactly one.
                Element inLine = first(children(ad, "InLine"));
                if (inLine != null) {
                    result = mFactory.create(info, inLine);
                    if (result == null) {
                        throw new VastException(ERROR_NO_SUPPORTED_MEDIA, HTTP_STATUS_NONE);
                    }
                    break;
                }
                // Checked only after the InLine case, so an InLine reached at depth 5 still
                // succeeds.
                if (depth >= MAX_WRAPPER_DEPTH) {
                    throw new VastException(ERROR_WRAPPER_LIMIT, HTTP_STATUS_NONE);
                }
                // ad was chosen for holding an InLine or a Wrapper and had no InLine, so wrapper
                // is not null here.
                Element wrapper = first(children(ad, "Wrapper"));
                Element uri = first(children(wrapper, "VASTAdTagURI"));
                tag = uri != null ? text(uri) : null;
                // A relative, empty or non-URL VASTAdTagURI ends the chain, and inline XML inside
                // a wrapper is not accepted.
                if (tag == null || !URLUtil.isValidUrl(tag)) {
                    throw new VastException(ERROR_WRAPPER, HTTP_STATUS_NONE);
                }
            }
            // Reached only through the break above, so result is set here.
            error = VastCacheManager.ERROR_NONE;
        } catch (VastException e) {
            error = e.code;
            // A non-2xx fetch carries its status in the exception and overrides the status kept
            // from an earlier hop; other errors keep that earlier status.
            if (e.httpStatus != HTTP_STATUS_NONE) {
                httpStatus = e.httpStatus;
            }
        } catch (RuntimeException e) {
            FuseLog.e(TAG, "Unexpected error while parsing " + info, e);
            error = ERROR_UNDEFINED;
        }
        // The listener is called outside the try, so that its own exceptions are not reported
        // as parsing errors.
        if (result != null) {
            FuseLog.d(TAG, "Parsed " + result);
            mListener.onTagParsed(result);
        } else {
            // error is always assigned on this path, because every exit from the try without a
            // result passes through one of the catches.
            mListener.onParsingError(error, httpStatus, info);
        }
    }

    @NonNull
    private static Fetched fetch(@NonNull String url, long deadline) throws VastException {
        HttpURLConnection connection = null;
        try {
            // Computed before connecting, so an expired deadline fails without opening a
            // connection; the same remainder serves as the connect timeout and the per-read
            // timeout.
            int remaining = remaining(deadline);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(remaining);
            connection.setReadTimeout(remaining);
            // getResponseCode sends the request and blocks until the status line arrives, within
            // the timeouts set above.
            int status = connection.getResponseCode();
            // A non-2xx status is reported as a URI failure carrying that status, and process
            // passes it on to the listener.
            if (status < 200 || status >= 300) {
                FuseLog.w(TAG, "HTTP " + status + " for " + url);
                throw new VastException(ERROR_TAG_URI_TIMEOUT, status);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    // Called only for its exception: the read timeout applies to each read
                    // separately, so this check ends a slow download once the overall deadline has
                    // passed.
                    remaining(deadline);
                }
            } finally {
                in.close();
            }
            byte[] body = out.toByteArray();
            // Leading whitespace before an XML declaration would not parse.
            int start = 0;
            // Bytes of multi-byte characters widen to negative values, which are not whitespace,
            // so the scan stops at them.
            while (start < body.length && Character.isWhitespace(body[start])) {
                start++;
            }
            return new Fetched(status, body, start);
        } catch (SocketTimeoutException e) {
            FuseLog.w(TAG, "Timeout fetching " + url);
            throw new VastException(ERROR_TAG_URI_TIMEOUT, HTTP_STATUS_NONE);
        } catch (IOException | ClassCastException e) {
            FuseLog.w(TAG, "Could not fetch " + url, e);
            throw new VastException(ERROR_TAG_URI_TIMEOUT, HTTP_STATUS_NONE);
        } finally {
            if (connection != null) {
                // Runs on every path, including the status and timeout throws.
                connection.disconnect();
            }
        }
    }

    /**
     * The ms left until the deadline; throws a timeout when none are left.
     */
    private static int remaining(long deadline) throws VastException {
        long remaining = deadline - System.nanoTime() / 1000000;
        // Zero counts as expired because HttpURLConnection treats a timeout of 0 as no timeout at
        // all.
        if (remaining <= 0) {
            throw new VastException(ERROR_TAG_URI_TIMEOUT, HTTP_STATUS_NONE);
        }
        // Capped so the cast cannot overflow; example: a deadline 1500 ms ahead returns 1500.
        return (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    @NonNull
    private static Document parse(@NonNull InputSource source) throws VastException {
        try {
            // A new factory on each call, so no parser state is shared between tags.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            try {
                // Refusing any DOCTYPE blocks entity declarations; where the feature is unknown,
                // parsing goes on with only entity expansion turned off.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // Not every platform parser knows the feature.
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Warnings and recoverable errors are dropped, and fatal errors are rethrown so that
            // they end as ERROR_XML_PARSE.
            builder.setErrorHandler(SILENT);
            return builder.parse(source);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            FuseLog.w(TAG, "Could not parse the VAST document: " + e.getMessage());
            throw new VastException(ERROR_XML_PARSE, HTTP_STATUS_NONE);
        }
    }

    /**
     * A structural check against VAST: a version on the root, InLine or Wrapper in each Ad and
     * the elements that the schema requires in them.
     */
    private static boolean isValid(@NonNull Element root) {
        // getAttribute returns an empty string for a missing attribute, so a missing or blank
        // version both fail.
        if (root.getAttribute("version").trim().isEmpty()) {
            return false;
        }
        // A root with no Ad children passes here, and process then reports ERROR_NO_ADS.
        for (Element ad : children(root, "Ad")) {
            List<Element> inLines = children(ad, "InLine");
            List<Element> wrappers = children(ad, "Wrapper");
            // Example: an Ad with one InLine and one Wrapper sums to 2 and fails; an Ad with
            // neither sums to 0.
            if (inLines.size() + wrappers.size() != 1) {
                return false;
            }
            for (Element inLine : inLines) {
                // Only the presence of these children is checked, not their content or order.
                if (!hasChildren(inLine, "AdSystem", "AdTitle", "Impression", "Creatives")) {
                    return false;
                }
            }
            for (Element wrapper : wrappers) {
                if (!hasChildren(wrapper, "AdSystem", "VASTAdTagURI")) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean hasChildren(@NonNull Element parent, @NonNull String... names) {
        for (String name : names) {
            if (children(parent, name).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static final ErrorHandler SILENT = new ErrorHandler() {
        @Override
        public void warning(SAXParseException e) {
        }

        @Override
        public void error(SAXParseException e) {
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXException {
            throw e;
        }
    };

    /**
     * start indexes the first non-whitespace byte of body; for an empty or blank response it
     * equals body.length and the parse then fails.
     */
    private static class Fetched {
        final int status;
        @NonNull
        final byte[] body;
        final int start;

        Fetched(int status, @NonNull byte[] body, int start) {
            this.status = status;
            this.body = body;
            this.start = start;
        }
    }

    /**
     * httpStatus is HTTP_STATUS_NONE except when a fetch got a non-2xx response.
     */
    private static class VastException extends Exception {
        final int code;
        final int httpStatus;

        VastException(int code, int httpStatus) {
            super("VAST error " + code);
            this.code = code;
            this.httpStatus = httpStatus;
        }
    }
}
