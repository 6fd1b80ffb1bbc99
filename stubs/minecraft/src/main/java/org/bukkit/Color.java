// Stand-in for the Bukkit API's Color: an RGB colour, each component 0..255.
package org.bukkit;

public final class Color {
    private final int red, green, blue;

    private Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("Colour components must be 0..255: " + red + ", " + green + ", " + blue);
        }
        return new Color(red, green, blue);
    }

    public int asRGB() {
        return red << 16 | green << 8 | blue;
    }
}
