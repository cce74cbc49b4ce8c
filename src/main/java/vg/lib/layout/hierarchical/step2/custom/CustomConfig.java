/*
 * Groups the integer codes for counting modes, retry limits, vertex, edge and direction types, and
 * adds helpers that pack a chain and vertex index into one long and print a direction.
 */
package vg.lib.layout.hierarchical.step2.custom;

public class CustomConfig {

  public static final int COUNT_CROSSES_TYPE = 1;
  public static final int COUNT_ADDITIONAL_CROSSES_TYPE = 2;
  public static final int COUNT_CROSSES_WITH_TRAPS_TYPE = 3;
  public static final int COUNT_NEIGHBORHOOD_ANOMALIES_TYPE = 4;

  public static final int NUMBER_OF_FAILED_MOVES = 5;
  public static final int NUMBER_OF_FAILED_PASSAGES = 1;

  public static final int REAL_VERTEX_TYPE = 4;
  public static final int DUMMY_VERTEX_TYPE = 3;
  public static final int TOP_OF_CYCLE_VERTEX_TYPE = 2;
  public static final int BOTTOM_OF_CYCLE_VERTEX_TYPE = 1;

  /**
   * DUMMY_EDGE_TYPE 15 is the bitwise OR of the four lower codes 8, 4, 2 and 1, while 48 is 32
   * plus 16.
   */
  public static final int REAL_EDGE_TYPE = 48;
  public static final int REAL_AND_SUITABLE_FOR_CHAIN_EDGE_TYPE = 16;
  public static final int DUMMY_EDGE_TYPE = 15;
  public static final int FROM_DUMMY_TO_REAL_TOP_OF_CYCLE_EDGE_TYPE = 8;
  public static final int FROM_REAL_TO_DUMMY_BOTTOM_OF_CYCLE_EDGE_TYPE = 4;
  public static final int FROM_DUMMY_TO_REAL_TOP_BEACON_EDGE_TYPE = 2;
  public static final int FROM_REAL_TO_DUMMY_BOTTOM_BEACON_EDGE_TYPE = 1;

  public static final int UNKNOWN_DIRECTION = 3;
  public static final int FROM_BOTTOM_TO_TOP_DIRECTION = 2;
  public static final int FROM_TOP_TO_BOTTOM_DIRECTION = 1;

  /**
   * Multiplies in long, so a large chainIndex does not overflow int. For example, chain 3 with
   * vertex 42 gives 30042. Pairs map to distinct keys only while vertexIndex stays within 0..9999.
   */
  public static long toChainIndexWithVertexIndex(int chainIndex, int vertexIndex) {
    return chainIndex * 10000L + vertexIndex;
  }

  /**
   * Any value other than 1 or 2, including 3, yields "UNKNOWN".
   */
  public static String directionToString(int direction){
    return direction == FROM_TOP_TO_BOTTOM_DIRECTION ?
        "DOWN" : (direction == FROM_BOTTOM_TO_TOP_DIRECTION ? "UP" : "UNKNOWN");
  }
}
