/*
 * Extracts ad configuration from the /xml/bootstrap/ad_config element. An auto_load child sets the
 * auto-load-on-start and on-ad-close flags on the ResponseBuilder, and each cache element under a
 * vast child becomes a VastCacheConfig. A missing ad_config element leaves the builder untouched.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.caching.VastCacheConfig;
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
 * The server can send ad configuration data.
 */
public class AdConfigParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + AdConfigParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public AdConfigParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/bootstrap/ad_config");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        Node adConfigNode;

        try {
            // XPathConstants.NODE yields only the first matching element, so any further ad_config
            // elements are ignored.
            adConfigNode = (Node)xPathExpression.evaluate(document, XPathConstants.NODE);
            if(adConfigNode == null){
                return;
            }
            NodeList adConfigChildren = adConfigNode.getChildNodes();
            for(int i=0; i<adConfigChildren.getLength(); i++){
                Node child = adConfigChildren.item(i);
                // Children other than auto_load and vast are ignored.
                if (child.getNodeName().equals("auto_load")) {
                    // Get auto load on start and on ad close values
                    parseAutoLoad(child, builder);
                } else if(child.getNodeName().equals("vast")) {
                    NodeList vastChildren = child.getChildNodes();
                    for(int j=0; j<vastChildren.getLength(); j++){
                        Node vastChild = vastChildren.item(j);
                        // Every cache child calls setVastCacheConfig again, so several cache
                        // elements each reach the builder in turn.
                        if (vastChild.getNodeName().equals("cache")) {
                            // Get vast cache config values
                            parseVastCacheConfig(vastChild, builder);

                        }
                    }
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse AdConfigParser", e);
        }
    }

    private void parseVastCacheConfig(Node cacheNode, ResponseBuilder builder){

        if(cacheNode == null){
            return;
        }

        // Fields stay null when their element is absent, so a partial config carries nulls for the
        // missing settings.
        Integer cacheSize = null;
        Integer ttl = null;
        Integer numCell = null;
        Integer numWifi = null;
        Float diskPressure = null;

        try {
            if(cacheNode.hasChildNodes()){
                Node child = cacheNode.getFirstChild();
                while (child != null)
                {
                    // Only elements are inspected; text and whitespace nodes between them are
                    // stepped over by the sibling walk.
                    if (child.getNodeType() == Node.ELEMENT_NODE)
                    {
                        String childName = child.getNodeName();
                        if(childName.equals("num_ads")){
                            Node num_ads_child = child.getFirstChild();
                            // Children of num_ads are matched by name without a type check; text
                            // nodes are named "#text", so they never match cell or wifi.
                            while(num_ads_child != null){
                                if(num_ads_child.getNodeName().equals("cell")){
                                    numCell = Integer.parseInt(num_ads_child.getTextContent());
                                }else if(num_ads_child.getNodeName().equals("wifi")){
                                    numWifi = Integer.parseInt(num_ads_child.getTextContent());
                                }
                                num_ads_child = num_ads_child.getNextSibling();
                            }

                        } else if(childName.equals("size")){
                            // Text is parsed as is, so surrounding whitespace such as " 50 "
                            // throws.
                            cacheSize = Integer.parseInt(child.getTextContent());
                        } else if(childName.equals("ttl_s")){
                            ttl = Integer.parseInt(child.getTextContent());
                        } else if (childName.equals("disk_pressure")) {
                            diskPressure = Float.parseFloat(child.getTextContent());
                        }
                    }

                    child = child.getNextSibling();
                }
            }

            // For example, a cache element holding only size 50 and ttl_s 3600 gives
            // VastCacheConfig(null, null, 50, 3600, null). Any one unparseable value throws before
            // this line, so no config is set at all.
            VastCacheConfig config = new VastCacheConfig(numCell, numWifi, cacheSize, ttl, diskPressure);
            builder.setVastCacheConfig(config);

        } catch (NumberFormatException e) {}
    }

    /**
     * Each flag is set only when its child is present: "1" gives true, any other text gives false,
     * and an absent child leaves that setter uncalled.
     */
    private void parseAutoLoad(Node autoloadNode, ResponseBuilder builder){
        if(autoloadNode == null)
            return;

        HashMap<String, String> childVals = getChildValues(autoloadNode);

        String onStartVal = childVals.get("on_start");
        if (onStartVal != null) {
            builder.setAutoloadOnStart(onStartVal.equals("1"));
        }

        String onAdCloseVal = childVals.get("on_ad_close");
        if (onAdCloseVal != null) {
            builder.setAutoloadOnAdClose(onAdCloseVal.equals("1"));
        }

    }

}
