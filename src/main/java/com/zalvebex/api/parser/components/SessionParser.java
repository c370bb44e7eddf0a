/*
 * Reads the attributes of the session element and passes the session id and the ad fetch delay to
 * the builder, each only when it is present and usable. A reply without a session element leaves
 * the builder untouched.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.StringUtil;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads the session element: the session id of a new session and the delay, in ms, before the ad
 * bodies are fetched.
 */
public class SessionParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + SessionParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public SessionParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/session");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            // NODE returns the first matching element or null, so only the first session element
            // is read.
            Node sessionNode = (Node) xPathExpression.evaluate(document, XPathConstants.NODE);
            if (sessionNode == null) {
                return;
            }
            HashMap<String, String> values = getAttributes(sessionNode);
            // An absent or empty id sets nothing on the builder.
            if (!StringUtil.isNullOrEmpty(values.get("id"))) {
                builder.setSessionID(values.get("id"));
            }
            String delay = values.get("ad_fetch_ms");
            if (delay != null) {
                try {
                    // "1500" gives 1500 and "-1" passes through as -1, while "1.5" or "3000000000"
                    // throws and sets nothing.
                    builder.setAutoFetchAdDelay(Integer.parseInt(delay));
                } catch (NumberFormatException e) {
                    // Not a number; the default delay stays.
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse SessionParser", e);
        }
    }
}
