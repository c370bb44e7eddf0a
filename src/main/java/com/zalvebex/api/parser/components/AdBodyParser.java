/*
 * Reads each body element under /xml/ad_bodies into an AdAdapterParameters and adds it to the
 * builder. The body expression is absolute and evaluated against the document. The values, beacons
 * and end card expressions are relative and are evaluated against each body node in turn through
 * getNamedValues.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.AdAdapterParameters;
import com.zalvebex.log.FuseLog;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the ad bodies, one per adapter id: its values, its beacon URLs and its end card, each a
 * list of elements whose name attribute is the key and whose text is the value.
 */
public class AdBodyParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + AdBodyParser.class.getSimpleName();
    private XPathExpression bodiesXPathExpression;
    private XPathExpression valuesXPathExpression;
    private XPathExpression beaconsXPathExpression;
    private XPathExpression endCardXPathExpression;

    public AdBodyParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        bodiesXPathExpression = mXPath.compile("/xml/ad_bodies/body");
        valuesXPathExpression = mXPath.compile("values/v");
        beaconsXPathExpression = mXPath.compile("beacons/b");
        endCardXPathExpression = mXPath.compile("end_card/v");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            NodeList bodies = (NodeList) bodiesXPathExpression.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < bodies.getLength(); i++) {
                Node body = bodies.item(i);
                try {
                    // A missing id reaches parseInt as null, which also throws
                    // NumberFormatException, so a body without a numeric id is dropped and the
                    // loop goes on with the next one. For example, <body id="3"> holding
                    // <values><v name="a">x</v></values> yields id 3, values {a=x} and empty
                    // beacon and end card maps.
                    int id = Integer.parseInt(getAttributes(body).get("id"));
                    builder.addAdAdapterParameters(new AdAdapterParameters(id,
                            getNamedValues(body, valuesXPathExpression),
                            getNamedValues(body, beaconsXPathExpression),
                            getNamedValues(body, endCardXPathExpression)));
                } catch (NumberFormatException e) {
                    FuseLog.w(TAG, "Ad body without an adapter id, skipped");
                }
            }
        } catch (XPathExpressionException e) {
            // Reached only on an evaluation failure, which stops the loop; bodies already added
            // stay in the builder.
            FuseLog.e(TAG, "Could not parse AdBodyParser", e);
        }
    }

    @NonNull
    private HashMap<String, String> getNamedValues(@NonNull Node body, @NonNull XPathExpression expression) throws XPathExpressionException {
        HashMap<String, String> values = new HashMap<>();
        NodeList nodes = (NodeList) expression.evaluate(body, XPathConstants.NODESET);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // An element without a name attribute is skipped, a repeated name keeps the later
            // text, and an absent section gives an empty map.
            String name = getAttributes(node).get("name");
            if (name != null) {
                values.put(name, node.getTextContent());
            }
        }
        return values;
    }
}
