/*
 * Holds the options for a hierarchical layout: integer codes that pick each stage's algorithm,
 * spacing values, edge-collapse flags, routing style and fragment labels. The fields are public
 * and can be set directly or through the builder.
 */
package vg.lib.layout.hierarchical;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Builder
@AllArgsConstructor
public class HierarchicalLayoutSettings {

  /**
   * Values for layeringAlgorithm; a no-args instance leaves every int field at 0 and both booleans
   * false.
   */
  public static final int LEGACY_LAYERING_ALGORITHM = 1;
  public static final int CUSTOM_LAYERING_ALGORITHM = 2;

  /**
   * Values for crossingReductionAlgorithm; 0, the no-args default, selects GENERAL.
   */
  public static final int GENERAL_CROSSING_REDUCTION_ALGORITHM = 0;
  public static final int LEGACY_CROSSING_REDUCTION_ALGORITHM = 1;

  public static final int CROSSING_REDUCTION_WITH_DEFAULT_ORDER_ALGORITHM = 3;
  public static final int CUSTOM_CROSSING_REDUCTION_ALGORITHM = 4;

  public static final int LEFT_ALIGNMENT_ALGORITHM = 1;

  public static final int GENERAL_ALIGNMENT_ALGORITHM = 3;
  public static final int LEGACY_ALIGNMENT_ALGORITHM = 4;
  public static final int ALIGNMENT_CUSTOM = 5;

  /**
   * Values for routingStyle; a no-args instance gets 0, the polyline style.
   */
  public static final int POLYLINE_ROUTING_STYLE = 0;
  public static final int ORTHOGONAL_ROUTING_STYLE = 1;
  public static final int SPLINE_ROUTING_STYLE = 2;

  /**
   * Values for fragmentLabel; the default 0 means show.
   */
  public static final int FRAGMENT_LABEL_SHOW = 0;
  public static final int FRAGMENT_LABEL_HIDE = 1;

  public int minVSpaceBetweenPorts;
  public int minVSpaceBetweenRows;
  public int minHSpaceBetweenVertices;
  public int layeringAlgorithm;
  public int crossingReductionAlgorithm;
  public int alignment;
  public boolean collapseEdgeSrc;
  public boolean collapseEdgeTrg;
  public int routingStyle;
  public int fragmentLabel;
}
