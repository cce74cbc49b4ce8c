package vg.lib.config;

import java.awt.Color;

/**
 * Settings of the library that a program may change before it builds its views.
 */
public class VGConfigSettings {

    public static Color GRAPH_VIEW_VERTEX_DEFAULT_SELECT_HIGHLIGHTING_COLOR = new Color(0, 120, 215, 160);
    public static Color GRAPH_VIEW_EDGE_DEFAULT_SELECT_HIGHLIGHTING_COLOR = new Color(0, 120, 215, 160);

    /**
     * Logs details that are only worth their cost while looking into a problem.
     */
    public static boolean DIAGNOSTIC_MODE = false;
}
