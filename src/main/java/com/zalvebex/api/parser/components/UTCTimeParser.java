/*
 * Passes the numeric text of /xml/bootstrap/utc_time to the ResponseBuilder as the server time,
 * leaving it unset when the element is missing, empty or not an integer.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

/**
 * If the server sends the current UTC time, passes it on to the response builder.
 */
public class UTCTimeParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + UTCTimeParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public UTCTimeParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/bootstrap/utc_time/text()");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        String value;
        try {
            // STRING evaluation of a text() path gives the value of the first text node, or an
            // empty string when there is none, which the length check then skips.
            value = (String)xPathExpression.evaluate(document, XPathConstants.STRING);
            if(value != null && value.length() > 0){
                try {
                    // For example <utc_time>12345</utc_time> sets 12345L, while surrounding
                    // whitespace makes parseLong throw.
                    builder.setServerTime(Long.parseLong(value));
                }catch (NumberFormatException e){
                    // Server time is not a number; it is ignored.
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse UTCTimeParser", e);
        }
    }
}
