/*
 * Turns a colour string into an Android colour int, rejecting null or empty input itself and
 * leaving the format check to Color.parseColor.
 */
package fr.NortaLia.Quran.Audio;

import android.graphics.Color;

/**
 * Parses the colour strings the screens give to setTextColor.
 */
final class ColorParser {
    private ColorParser() {
    }

    /**
     * "#rrggbb", "#aarrggbb" or a colour name ("red") to a colour int: "#bebebe" gives 0xffbebebe.
     *
     * @throws IllegalArgumentException for null, empty or unknown input
     */
    static int parse(final String color) {
        if (color == null || color.length() == 0) {
            throw new IllegalArgumentException("No colour given");
        }
        // Color.parseColor throws IllegalArgumentException for an unknown name or a malformed hex
        // string.
        return Color.parseColor(color);
    }
}
