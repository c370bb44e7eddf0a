/*
 * Reads reward and offer elements from their attributes and adds each to the builder as a Reward
 * or an Offer, rewards first. Each element's attributes become a string map, which is checked for
 * its required keys with StringUtil.isNullOrEmpty and then read as ints through HashMapCaster.
 * Both loops share one try, so an evaluation failure on the rewards also skips every offer, while
 * rewards already added stay in the builder.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.Offer;
import com.zalvebex.data.Reward;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.HashMapCaster;
import com.zalvebex.util.StringUtil;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads the rewards and offers of the zones. An entry without the zone it belongs to (or, for an
 * offer, without its id) is skipped.
 */
public class RewardOfferParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + RewardOfferParser.class.getSimpleName();
    private XPathExpression rewardsXPathExpression;
    private XPathExpression offersXPathExpression;

    public RewardOfferParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        rewardsXPathExpression = mXPath.compile("/xml/rewards/reward");
        offersXPathExpression = mXPath.compile("/xml/offers/offer");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            NodeList rewards = (NodeList) rewardsXPathExpression.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < rewards.getLength(); i++) {
                HashMap<String, String> values = getAttributes(rewards.item(i));
                // Checked on the raw map before the HashMapCaster is built. The other reward
                // attributes, such as amount and item_id, are passed on without a check.
                if (StringUtil.isNullOrEmpty(values.get("zone_id"))) {
                    continue;
                }
                HashMapCaster map = new HashMapCaster(values);
                builder.addReward(new Reward(map.getInt("zone_id"), map.get("preroll_msg"), map.get("reward_msg"),
                        map.get("item"), map.getInt("amount"), map.getInt("item_id")));
            }
            NodeList offers = (NodeList) offersXPathExpression.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < offers.getLength(); i++) {
                HashMap<String, String> values = getAttributes(offers.item(i));
                // An offer needs both zone_id and id. Its other attributes, such as t and amount,
                // reach HashMapCaster without a check.
                if (StringUtil.isNullOrEmpty(values.get("zone_id")) || StringUtil.isNullOrEmpty(values.get("id"))) {
                    continue;
                }
                HashMapCaster map = new HashMapCaster(values);
                // content_id stays null, rather than going through getInt, when it is absent or
                // empty.
                Integer contentId = StringUtil.isNullOrEmpty(values.get("content_id")) ? null : map.getInt("content_id");
                float price;
                // Float.parseFloat throws NullPointerException on a missing price and
                // NumberFormatException on text such as "abc". Both are RuntimeExceptions, so
                // either case gives 0, while a price of "1.99" gives 1.99f.
                try {
                    price = Float.parseFloat(values.get("price"));
                } catch (RuntimeException e) {
                    price = 0f;
                }
                builder.addOffer(new Offer(map.getInt("id"), map.getInt("zone_id"), map.getInt("t"), contentId,
                        map.get("currency"), price, map.get("item"), map.getInt("amount")));
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse RewardOfferParser", e);
        }
    }
}
