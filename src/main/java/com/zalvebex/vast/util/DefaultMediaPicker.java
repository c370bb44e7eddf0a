package com.zalvebex.vast.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import org.w3c.dom.Element;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Picks the VAST MediaFile to download: among the playable types, the one whose size is closest to
 * the screen's, judged by aspect ratio first and then by area. Orientation is ignored, since the
 * ad may rotate.
 */
public class DefaultMediaPicker {
    public static final List<String> SUPPORTED_TYPES = Arrays.asList("video/mp4", "video/3gpp", "video/webm");

    private final int mScreenLong;
    private final int mScreenShort;

    public DefaultMediaPicker(@NonNull Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // At least 1, so the aspect and area divisions in score never divide by zero.
        mScreenLong = Math.max(1, Math.max(metrics.widthPixels, metrics.heightPixels));
        mScreenShort = Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels));
    }

    /**
     * @param mediaFiles the MediaFile elements of one Linear creative.
     * @return the best playable one, or null when none has a playable type and a URL.
     */
    @Nullable
    public Element pick(@NonNull List<Element> mediaFiles) {
        Element best = null;
        double bestScore = Double.MAX_VALUE;
        for (Element mediaFile : mediaFiles) {
            // A file with an unplayable type or no URL text is never picked, whatever its size.
            if (!isSupported(mediaFile.getAttribute("type")) || mediaFile.getTextContent().trim().isEmpty()) {
                continue;
            }
            double score = score(parseInt(mediaFile.getAttribute("width")), parseInt(mediaFile.getAttribute("height")));
            // Strict less-than: on a tie the earlier file in the list stays.
            if (best == null || score < bestScore) {
                best = mediaFile;
                bestScore = score;
            }
        }
        return best;
    }

    public static boolean isSupported(@Nullable String type) {
        if (type == null) {
            return false;
        }
        // Parameters such as "; codecs=..." are ignored.
        int semicolon = type.indexOf(';');
        String mime = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.US);
        return SUPPORTED_TYPES.contains(mime);
    }

    /**
     * Lower is better. A file without a size scores worse than any sized one.
     */
    private double score(int width, int height) {
        if (width <= 0 || height <= 0) {
            // Any sized score stays far below 1000, since int sizes bound each log term. Sized
            // files therefore always win, and among unsized files the first one is kept.
            return 1000;
        }
        // Long side over short side, so a portrait file scores like its landscape twin.
        double aspect = (double) Math.max(width, height) / Math.min(width, height);
        double screenAspect = (double) mScreenLong / mScreenShort;
        double area = (double) width * height;
        double screenArea = (double) mScreenLong * mScreenShort;
        // Logs make errors symmetric: half or double the screen area both cost ln 2 ≈ 0.69. Aspect
        // error weighs twice. Example: 1280x720 on a 1920x1080 screen has matching aspect and an
        // area ratio of 0.444, giving a score of about 0.81.
        return 2 * Math.abs(Math.log(aspect / screenAspect)) + Math.abs(Math.log(area / screenArea));
    }

    private static int parseInt(@Nullable String value) {
        try {
            // A null or non-numeric attribute gives 0, which score treats as unsized.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
