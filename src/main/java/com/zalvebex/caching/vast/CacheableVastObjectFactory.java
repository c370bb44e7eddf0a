/*
 * Turns an InLine ad element into a CacheableVastObject by gathering the MediaFile elements under
 * each Linear creative and letting the media picker choose one. Creatives are walked in document
 * order, and the first Linear whose files yield a pick decides the result; later ones are not
 * looked at. The static children, first and text helpers read only direct child elements and
 * trimmed text, and the parser task imports them for its own tree walks.
 */
package com.zalvebex.caching.vast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.caching.CacheableVastObject;
import com.zalvebex.vast.util.DefaultMediaPicker;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a CacheableVastObject out of a parsed InLine ad.
 */
public class CacheableVastObjectFactory {
    @NonNull
    private final DefaultMediaPicker mMediaPicker;

    public CacheableVastObjectFactory(@NonNull DefaultMediaPicker mediaPicker) {
        mMediaPicker = mediaPicker;
    }

    /**
     * @param inLine the InLine element of the ad.
     * @return the object, or null when no Linear creative has a supported media file.
     */
    @Nullable
    public CacheableVastObject create(@NonNull ModelParsingInfo info, @NonNull Element inLine) {
        // Linears arrive in document order across every Creatives and Creative element, so the
        // earliest one with a pickable file wins.
        for (Element linear : linears(inLine)) {
            List<Element> mediaFiles = new ArrayList<>();
            // All MediaFiles groups of one Linear are merged before picking, so the picker
            // compares files across groups.
            for (Element mediaFilesElement : children(linear, "MediaFiles")) {
                mediaFiles.addAll(children(mediaFilesElement, "MediaFile"));
            }
            Element mediaFile = mMediaPicker.pick(mediaFiles);
            if (mediaFile != null) {
                // The URL is the MediaFile's trimmed text and may be null when the element is
                // blank; the type is the trimmed type attribute.
                return new CacheableVastObject(info, text(mediaFile), mediaFile.getAttribute("type").trim());
            }
        }
        return null;
    }

    @NonNull
    private static List<Element> linears(@NonNull Element inLine) {
        List<Element> linears = new ArrayList<>();
        for (Element creatives : children(inLine, "Creatives")) {
            for (Element creative : children(creatives, "Creative")) {
                linears.addAll(children(creative, "Linear"));
            }
        }
        return linears;
    }

    /**
     * The direct child elements with the given name.
     */
    @NonNull
    static List<Element> children(@NonNull Element parent, @NonNull String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        // Only direct children are matched, not deeper descendants; the node type check skips
        // text, comment and CDATA nodes, and names compare exactly and case-sensitively.
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    @Nullable
    static Element first(@NonNull List<Element> elements) {
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * The trimmed text (CDATA included), null when empty.
     */
    @Nullable
    static String text(@NonNull Element element) {
        // getTextContent joins the text of all descendant nodes, CDATA included, so the trim
        // removes whitespace around a wrapped URL and whitespace-only content gives null.
        String text = element.getTextContent().trim();
        return text.isEmpty() ? null : text;
    }
}
