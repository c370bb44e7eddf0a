/*
 * Reads two optional VAST settings from a parsed XML response and passes them to the
 * ResponseBuilder. parse uses both XPath fields, which stay null until compileExpressions has
 * compiled them, so compileExpressions must run first. The vast_precache attribute of the
 * zone_config element becomes an int priority list, and the numeric vastVideoExpiry attribute
 * becomes an expiry in days. Each setting has its own try block, so when one fails to evaluate,
 * the other is still read.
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

public class VastConfigParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + VastConfigParser.class.getSimpleName();

    private XPathExpression vastVideoExpiryXPathExpression;
    private XPathExpression zoneConfigXPathExpression;

    public VastConfigParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        vastVideoExpiryXPathExpression = mXPath.compile("/xml/bootstrap/vastconfig/@vastVideoExpiry");
        zoneConfigXPathExpression = mXPath.compile("/xml/zone_config");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            // NODE evaluation yields the first matching element in document order, so if several
            // zone_config elements exist, only the first one's vast_precache is used.
            Node zoneConfig = (Node) zoneConfigXPathExpression.evaluate(document, XPathConstants.NODE);
            if (zoneConfig != null) {
                HashMap<String, String> attrs = getAttributes(zoneConfig);
                String vastPrecache = attrs.get("vast_precache");
                // The builder is called only when the attribute exists, so a response without it
                // leaves the builder's priority list as it was.
                if (vastPrecache != null) {
                    int[] priorityList = StringUtil.toIntArray(vastPrecache, ",");
                    builder.setVastPriorityList(priorityList);
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse VAST priority list");
        }
        try {
            final Number vastVideoExpiry = (Number) vastVideoExpiryXPathExpression.evaluate(document, XPathConstants.NUMBER);
            if (vastVideoExpiry != null) {
                // Under XPath number conversion a missing attribute evaluates to NaN, and
                // NaN.intValue() is 0, so the check below skips it. A value such as 2.9 truncates
                // to 2 days, and zero or negative values are ignored.
                int expiryInDays = vastVideoExpiry.intValue();
                if (expiryInDays > 0) {
                    builder.setVastExpiryDays(expiryInDays);
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse VastConfigParser", e);
        }
    }
}
