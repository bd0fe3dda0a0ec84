package utils.swing.images;

import java.awt.Color;

public class ColorUtils {

    public static int getAlpha(int argb) {
        return (argb >> 24) & 0xFF;
    }

    public static int getRed(int argb) {
        return (argb >> 16) & 0xFF;
    }

    public static int getGreen(int argb) {
        return (argb >> 8) & 0xFF;
    }

    public static int getBlue(int argb) {
        return argb & 0xFF;
    }

    public static void writeARGB(int argb, byte[] target, int offset) {
        target[offset] = (byte) getAlpha(argb);
        target[offset + 1] = (byte) getRed(argb);
        target[offset + 2] = (byte) getGreen(argb);
        target[offset + 3] = (byte) getBlue(argb);
    }

    public static void main(String[] args) {
        Color c = new Color(123, 124, 125, 111);
        int rgb = c.getRGB();
        System.out.println(getAlpha(rgb));
        System.out.println(getRed(rgb));
        System.out.println(getGreen(rgb));
        System.out.println(getBlue(rgb));
    }

    public static void writeRGB(int rgb, byte[] target, int offset) {
        target[offset] = (byte) getRed(rgb);
        target[offset + 1] = (byte) getGreen(rgb);
        target[offset + 2] = (byte) getBlue(rgb);
    }

    public static void writeRGBA(int argb, byte[] target, int offset) {
        target[offset] = (byte) getRed(argb);
        target[offset + 1] = (byte) getGreen(argb);
        target[offset + 2] = (byte) getBlue(argb);
        target[offset + 3] = (byte) getAlpha(argb);
    }

    /**
     * @param baseColor is the base color to modify
     * @param percentageDifference is the amount of change to the colors in the form of a percentage from 0.0 to 1.0.
     * 0.5 represents the non change or when the color shade will be the same as the base color.  Numbers close to 0 represent a darker
     * shade of the base color and numbers closer to 1.0 represent a lighter more white shade of the base color.
     * @return the shaded color, keeping the alpha of the base color
     */
    public static Color getShadeOf(Color baseColor, double percentageDifference) {
        if (percentageDifference < 0) {
            percentageDifference = 0;
        }
        if (percentageDifference > 1) {
            percentageDifference = 1;
        }

        percentageDifference -= .5;
        percentageDifference *= 2;

        int red =
                (int) Math.round(
                Math.max(0, Math.min(255, baseColor.getRed() + 200 * percentageDifference)));
        int green =
                (int) Math.round(
                Math.max(0, Math.min(255, baseColor.getGreen() + 200 * percentageDifference)));
        int blue =
                (int) Math.round(
                Math.max(0, Math.min(255, baseColor.getBlue() + 200 * percentageDifference)));
        int alpha = baseColor.getAlpha();
        return new Color(red, green, blue, alpha);
    }

    public static int getColorInt(int a, int r, int g, int b) {
        return (a << 24 & 0xff000000) |
                (r << 16 & 0x00ff0000) |
                (g << 8 & 0x0000ff00) |
                (b & 0x000000ff);
    }

    public static int getIntFromColor(int Red, int Green, int Blue) {
        Red = (Red << 16) & 0x00FF0000;
        Green = (Green << 8) & 0x0000FF00;
        Blue = Blue & 0x000000FF;

        return 0xFF000000 | Red | Green | Blue;
    }
}
