/*
 * Parses the server's XML reply into a Response by running a fixed list of component parsers over
 * one DOM tree. The constructor creates one XPath object, hands it to every component and compiles
 * each component's expressions up front. parse then builds the document and, under the parser's
 * lock, lets each component read its part into a single ResponseBuilder in array order, finishing
 * with createResponse. Component also offers helpers that turn a node's attributes or child
 * elements into string maps.
 */
package com.zalvebex.api.parser;

import android.support.annotation.NonNull;

import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.components.AccountParser;
import com.zalvebex.api.parser.components.AdBodyParser;
import com.zalvebex.api.parser.components.AdConfigParser;
import com.zalvebex.api.parser.components.AdProviderParser;
import com.zalvebex.api.parser.components.RegisterIapParser;
import com.zalvebex.api.parser.components.RewardOfferParser;
import com.zalvebex.api.parser.components.SessionParser;
import com.zalvebex.api.parser.components.UTCTimeParser;
import com.zalvebex.api.parser.components.VastConfigParser;
import com.zalvebex.api.parser.components.ZoneConfigParser;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * Turns the server's XML reply into a Response: every component reads its part of the document
 * into one ResponseBuilder.
 */
public class ResponseParser {
    @NonNull
    private final Component[] mComponents;

    public ResponseParser() {
        // Shared by all components, which is why their parse calls must not run concurrently.
        XPath xPath = XPathFactory.newInstance().newXPath();
        mComponents = new Component[]{
                new SessionParser(xPath),
                new UTCTimeParser(xPath),
                new AdConfigParser(xPath),
                new VastConfigParser(xPath),
                new ZoneConfigParser(xPath),
                new AdProviderParser(xPath),
                new AdBodyParser(xPath),
                new RewardOfferParser(xPath),
                new AccountParser(xPath),
                new RegisterIapParser(xPath)
        };
        // Compiling here means parse never meets an uncompiled expression. A bad expression is a
        // programming error, so it surfaces as an unchecked exception and the parser cannot be
        // constructed.
        try {
            for (Component component : mComponents) {
                component.compileExpressions();
            }
        } catch (XPathExpressionException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws when the text is not XML.
     */
    @NonNull
    public Response parse(@NonNull String xml) throws Exception {
        // A new DocumentBuilder is made per call, outside the lock, so documents can be parsed in
        // parallel and only the XPath work is serialized.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        ResponseBuilder builder = new ResponseBuilder();
        // XPath objects are not thread-safe, and replies may be parsed on several network threads.
        synchronized (this) {
            for (Component component : mComponents) {
                component.parse(document, builder);
            }
        }
        return builder.createResponse();
    }

    /**
     * Reads one part of the reply with the XPath expressions it compiles.
     */
    public abstract static class Component {
        @NonNull
        protected final XPath mXPath;

        public Component(@NonNull XPath xPath) {
            mXPath = xPath;
        }

        /**
         * Called once by the ResponseParser constructor, before any parse; the expression fields
         * stay null until then.
         */
        protected abstract void compileExpressions() throws XPathExpressionException;

        public abstract void parse(@NonNull Document document, @NonNull ResponseBuilder builder);

        /**
         * The node's attributes by name; empty when it has none.
         */
        @NonNull
        protected HashMap<String, String> getAttributes(@NonNull Node node) {
            HashMap<String, String> values = new HashMap<>();
            // DOM returns null for nodes that are not elements, such as the document or a text
            // node, hence the check.
            NamedNodeMap attributes = node.getAttributes();
            if (attributes != null) {
                for (int i = 0; i < attributes.getLength(); i++) {
                    Node attribute = attributes.item(i);
                    values.put(attribute.getNodeName(), attribute.getNodeValue());
                }
            }
            return values;
        }

        /**
         * The text of each child element by its name; a later child of the same name wins.
         */
        @NonNull
        protected HashMap<String, String> getChildValues(@NonNull Node node) {
            HashMap<String, String> values = new HashMap<>();
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    // getTextContent joins the text of all descendants, so <b>x<c>y</c></b> maps b
                    // to "xy". Text and comment children are skipped.
                    values.put(child.getNodeName(), child.getTextContent());
                }
            }
            return values;
        }
    }
}
