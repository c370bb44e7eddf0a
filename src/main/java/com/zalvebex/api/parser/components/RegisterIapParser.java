/*
 * Reads purchase verification results from the attributes of each /xml/purchase element and passes
 * one VerificationResponse per usable element to the ResponseBuilder. Elements missing either
 * transaction id, or with a verified value that is present but not an integer, are skipped without
 * stopping the rest.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.VerifiedPurchase;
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

/**
 * Parses IAP verification response
 */
public class RegisterIapParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + RegisterIapParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public RegisterIapParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/purchase");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            // parse depends on compileExpressions having set xPathExpression first.
            NodeList purchaseNodes = (NodeList)xPathExpression.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < purchaseNodes.getLength(); i++) {
                try {
                    Node purchaseNode = purchaseNodes.item(i);
                    HashMap<String, String> values = getAttributes(purchaseNode);

                    String verifiedStr = values.get("verified");
                    // An absent or empty verified attribute becomes -1; verified="1" gives 1, and
                    // verified="yes" throws and skips the element.
                    int verified = (verifiedStr != null && verifiedStr.length() != 0) ? Integer.parseInt(verifiedStr) : -1;

                    String transactionId = values.get("tx_id");
                    String originalTransactionId = values.get("o_tx_id");

                    if (StringUtil.isNullOrEmpty(transactionId) || StringUtil.isNullOrEmpty(originalTransactionId)) {
                        // skip purchases without both transaction ids
                        continue;
                    }

                    VerifiedPurchase.VerificationResponse verificationResponse = new VerifiedPurchase.VerificationResponse(verified, transactionId, originalTransactionId);
                    // setPurchaseVerification is called once per qualifying element, in document
                    // order.
                    builder.setPurchaseVerification(verificationResponse);
                } catch (NumberFormatException e) {
                    // problem with integer format. can't register the purchase
                }
            }
        } catch (XPathExpressionException e) {
            // Only the evaluate call throws this, so an evaluation failure reports no purchases.
            FuseLog.e(TAG, "Could not parse RegisterIapParser", e);
        }
    }
}
