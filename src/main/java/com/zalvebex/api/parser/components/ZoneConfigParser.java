/*
 * Turns each /xml/zone_config/zone element of a response into an AdZone and adds it to the
 * ResponseBuilder. parse relies on compileExpressions having set xPathExpression first.
 * getAttributes gathers each element's attributes into a map, which is checked for required keys
 * and then handed to AdZone.createFromValues.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.AdZone;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.StringUtil;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ZoneConfigParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + ZoneConfigParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public ZoneConfigParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/zone_config/zone");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            // NODESET evaluation returns an empty list when nothing matches, so a response without
            // zones adds nothing and logs nothing.
            final NodeList zoneConfigs = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
            final int len = zoneConfigs.getLength();

            for (int i = 0; i < len; i++) {
                final Node zoneConfig = zoneConfigs.item(i);
                final HashMap<String, String> values = getAttributes(zoneConfig);

                // A zone that lacks any of name, id, enabled or freq, or has one of them blank, is
                // logged and skipped while the remaining zones still load. The provider list "w"
                // is not checked here.
                if (StringUtil.isNullOrEmpty(values.get("name"))
                        || StringUtil.isNullOrEmpty(values.get("id"))
                        || StringUtil.isNullOrEmpty(values.get("enabled"))
                        || StringUtil.isNullOrEmpty(values.get("freq"))) {
                    FuseLog.w(TAG, "Invalid values for AdZone config. Rejecting: " + values.toString());
                } else {
                    AdZone zone = AdZone.createFromValues(values);
                    builder.addAdZones(zone);
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse ZoneConfigParser", e);
        }
    }
}
