/*
 * Reads account registration results from the attributes of each /xml/account_registered element
 * and adds one Account per usable element to the ResponseBuilder. Elements lacking an account id
 * or fuse id, or whose type or error is not an integer, are skipped without stopping the rest.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.FuseError;
import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;
import com.zalvebex.login.Account;
import com.zalvebex.login.AccountType;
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
 * Parses account registration response
 */
public class AccountParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + AccountParser.class.getSimpleName();
    /**
     * Set by compileExpressions; parse depends on that having run first.
     */
    private XPathExpression xPathExpression;

    public AccountParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/account_registered");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            NodeList accountNodes = (NodeList)xPathExpression.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < accountNodes.getLength(); i++) {
                try {
                    Node accountNode = accountNodes.item(i);
                    HashMap<String, String> values = getAttributes(accountNode);

                    String accountID = values.get("account");
                    String fuseID = values.get("fuse_id");
                    // A missing type or error attribute gives parseInt a null, which throws
                    // NumberFormatException and skips the element; for example type="1" error="0"
                    // parse, while type="x" does not.
                    int type = Integer.parseInt(values.get("type"));
                    int error = Integer.parseInt(values.get("error"));

                    if (StringUtil.isNullOrEmpty(accountID) || StringUtil.isNullOrEmpty(fuseID)) {
                        // can't register the account if there is no account id or no Fuse ID
                        continue;
                    }

                    Account account = new Account(accountID, fuseID, AccountType.fromValue(type), FuseError.fromValue(error));

                    builder.addAccount(account);
                } catch (NumberFormatException e) {
                    // problem with integer format. can't register the account
                }
            }
        } catch (XPathExpressionException e) {
            // Only the evaluate call throws this, so an evaluation failure adds no accounts at
            // all.
            FuseLog.e(TAG, "Could not parse AccountParser", e);
        }
    }
}
