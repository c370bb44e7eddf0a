package com.zalvebex.caching.vast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.caching.CacheableVastObject;
import com.zalvebex.vast.util.DefaultMediaPicker;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a CacheableVastObject out of a parsed InLine ad and the Wrapper ads that led to it.
 */
public class CacheableVastObjectFactory {
    @NonNull
    private final DefaultMediaPicker mMediaPicker;

    public CacheableVastObjectFactory(@NonNull DefaultMediaPicker mediaPicker) {
        mMediaPicker = mediaPicker;
    }

    /**
     * @param inLine   the InLine element of the ad.
     * @param wrappers the Wrapper elements followed on the way, outermost first; their impression,
     *                 error, tracking and click tracking URLs are added to the InLine's.
     * @return the object, or null when no Linear creative has a supported media file.
     */
    @Nullable
    public CacheableVastObject create(@NonNull ModelParsingInfo info, @NonNull Element inLine, @NonNull List<Element> wrappers) {
        Element linear = null;
        Element mediaFile = null;
        for (Element candidate : linears(inLine)) {
            List<Element> mediaFiles = new ArrayList<>();
            for (Element mediaFilesElement : children(candidate, "MediaFiles")) {
                mediaFiles.addAll(children(mediaFilesElement, "MediaFile"));
            }
            mediaFile = mMediaPicker.pick(mediaFiles);
            if (mediaFile != null) {
                linear = candidate;
                break;
            }
        }
        if (mediaFile == null) {
            return null;
        }

        List<String> impressions = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        Map<String, List<String>> tracking = new LinkedHashMap<>();
        List<String> clickTracking = new ArrayList<>();
        String clickThrough = null;
        List<Element> ads = new ArrayList<>(wrappers);
        ads.add(inLine);
        for (Element ad : ads) {
            addTexts(children(ad, "Impression"), impressions);
            addTexts(children(ad, "Error"), errors);
            // The InLine's tracking comes from the picked Linear only; a Wrapper's from all of its
            // Linear creatives.
            List<Element> adLinears = ad == inLine ? List.of(linear) : linears(ad);
            for (Element adLinear : adLinears) {
                for (Element events : children(adLinear, "TrackingEvents")) {
                    for (Element event : children(events, "Tracking")) {
                        String url = text(event);
                        if (url != null) {
                            tracking.computeIfAbsent(event.getAttribute("event"), k -> new ArrayList<>()).add(url);
                        }
                    }
                }
                for (Element clicks : children(adLinear, "VideoClicks")) {
                    addTexts(children(clicks, "ClickTracking"), clickTracking);
                    if (ad == inLine) {
                        for (Element through : children(clicks, "ClickThrough")) {
                            clickThrough = text(through);
                        }
                    }
                }
            }
        }

        Element duration = first(children(linear, "Duration"));
        return new CacheableVastObject(info, text(mediaFile), mediaFile.getAttribute("type").trim(),
                parseInt(mediaFile.getAttribute("width")), parseInt(mediaFile.getAttribute("height")),
                duration != null ? parseDuration(text(duration)) : -1,
                impressions, errors, tracking, clickThrough, clickTracking);
    }

    /**
     * Parses "HH:MM:SS" or "HH:MM:SS.mmm" into ms; -1 when malformed.
     */
    static long parseDuration(@Nullable String value) {
        if (value == null) {
            return -1;
        }
        String[] parts = value.split(":");
        if (parts.length != 3) {
            return -1;
        }
        try {
            return Long.parseLong(parts[0].trim()) * 3600000L + Long.parseLong(parts[1].trim()) * 60000L
                    + Math.round(Double.parseDouble(parts[2].trim()) * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @NonNull
    private static List<Element> linears(@NonNull Element ad) {
        List<Element> linears = new ArrayList<>();
        for (Element creatives : children(ad, "Creatives")) {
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
        String text = element.getTextContent().trim();
        return text.isEmpty() ? null : text;
    }

    private static void addTexts(@NonNull List<Element> elements, @NonNull List<String> out) {
        for (Element element : elements) {
            String text = text(element);
            if (text != null) {
                out.add(text);
            }
        }
    }

    private static int parseInt(@Nullable String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
