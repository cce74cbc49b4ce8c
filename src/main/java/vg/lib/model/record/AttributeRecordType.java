/*
 * Gives each attribute value kind a fixed integer id, with a reverse lookup and a numeric-kind
 * test.
 */
package vg.lib.model.record;

import java.util.Arrays;

public enum AttributeRecordType {
  BOOLEAN(1),
  INTEGER(2),
  DOUBLE(3),
  UUID(4),
  STRING(5),
  JSON(6);

  private final int id;

  private AttributeRecordType(int id) {
    this.id = id;
  }

  /**
   * A linear scan over the constants; an unmatched id such as 7 yields null rather than an
   * exception.
   */
  public static AttributeRecordType valueOf(int id) {
    return Arrays.stream(values())
        .filter(value -> value.id == id)
        .findFirst()
        .orElse(null);
  }

  /**
   * Only INTEGER and DOUBLE count; any other constant or null gives false.
   */
  public static boolean isRealType(AttributeRecordType type) {
    return type == INTEGER || type == DOUBLE;
  }

  public int getId() {
    return id;
  }
}
