/*
 * Maps each attribute owner kind to a fixed integer id; valueOf(int) scans the constants and
 * returns null for an unknown id.
 */
package vg.lib.model.record;

import java.util.Arrays;

public enum AttributeOwnerType {
  VERTEX(1),
  EDGE(2),
  GRAPH_MODEL(3);

  private final int id;

  private AttributeOwnerType(int id) {
    this.id = id;
  }

  public static AttributeOwnerType valueOf(int id) {
    return Arrays.stream(values())
        .filter(value -> value.id == id)
        .findFirst()
        .orElse(null);
  }

  public int getId() {
    return id;
  }
}
