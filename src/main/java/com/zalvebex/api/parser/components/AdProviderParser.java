/*
 * Reads ad provider settings from the response. A global timeout comes from the global_to
 * attribute of ad_providers. One AdAdapterConfig is built per p element beneath any ad_providers
 * element, from its attributes and a map of its named ids/id children. Each config is added to the
 * ResponseBuilder in document order.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.StringUtil;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses ad providers
 */
public class AdProviderParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + AdProviderParser.class.getSimpleName();
    private XPathExpression providersXPathExpression;
    private XPathExpression idsXPathExpression;
    private XPathExpression globalTimeoutXPathExpression;

    public AdProviderParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        // The leading // matches ad_providers at any depth, not just under /xml.
        providersXPathExpression = mXPath.compile("//ad_providers/p");
        // Relative path, evaluated in parse with each p element as the context.
        idsXPathExpression = mXPath.compile("ids/id");
        globalTimeoutXPathExpression = mXPath.compile("string(//ad_providers/@global_to)");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            // string() turns a missing attribute into an empty string, which parseInt rejects, so
            // the builder's timeout is set only for an integer value.
            String globalTO = (String)globalTimeoutXPathExpression.evaluate(document, XPathConstants.STRING);
            if(globalTO != null){
                try {
                    int globalToVal = Integer.parseInt(globalTO);
                    builder.setGlobalProviderTimeout(globalToVal);
                } catch (NumberFormatException e) {
                    // GlobalTO not a number. leave the global providers timeout unchanged
                }
            }

            NodeList configs = (NodeList)providersXPathExpression.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < configs.getLength(); i++) {
                Node adapterConfig = configs.item(i);
                HashMap<String, String> values = getAttributes(adapterConfig);

                // A p element without ids gives an empty node list and so an empty id map.
                NodeList idNodes = (NodeList)idsXPathExpression.evaluate(adapterConfig, XPathConstants.NODESET);
                HashMap<String, String> ids = getIdMap(idNodes);

                AdAdapterConfig config = AdAdapterConfig.createFromValues(values, ids);
                builder.addAdAdapterConfigs(config);
            }
        } catch (XPathExpressionException e) {
            // An evaluation error stops parsing at that point; configs already added stay in the
            // builder.
            FuseLog.e(TAG, "Could not parse AdProviderParser", e);
        }
    }

    /**
     * Maps each id element's name attribute to its trimmed text, so <id name="app"> abc </id>
     * gives "app" to "abc". Ids without a name attribute, with an empty name or with empty text
     * are left out, and a repeated name keeps the last value.
     */
    private HashMap<String, String> getIdMap(NodeList idNodes) {
        HashMap<String, String> ids = new HashMap<String, String>();

        for (int j = 0; j < idNodes.getLength(); j++) {

            Node idNode = idNodes.item(j);
            NamedNodeMap attributes = idNode.getAttributes();
            if (attributes != null) {
                final Node nameNode = attributes.getNamedItem("name");
                if (nameNode != null) {
                    final String idName = nameNode.getTextContent();
                    if (!StringUtil.isNullOrEmpty(idName)) {
                        final String value = idNode.getTextContent();
                        if (!StringUtil.isNullOrEmpty(value)) {
                            ids.put(idName, value.trim());
                        }
                    }
                }
            }
        }
        return ids;
    }
}
