/*
 * Stored attribute of a vertex, edge or graph model, keyed by model, owner id, owner type and
 * name. Id, owner and name are fixed, while value, type and visibility can change. The value is
 * always held as a string, and the typed getters parse it on each call.
 */
package vg.lib.model.record;

import java.io.Serializable;
import java.util.UUID;

public class AttributeRecord implements Cloneable, Serializable, Comparable<AttributeRecord> {
  private final int id;
  private final int graphModelId;
  private final int ownerId;
  private final AttributeOwnerType ownerType;
  private final String name;
  private String stringValue;
  private AttributeRecordType type;
  private boolean visible;

  public AttributeRecord(
      int graphModelId,
      int ownerId,
      AttributeOwnerType ownerType,
      String name,
      String stringValue,
      AttributeRecordType type,
      boolean visible
  ) {
    // Records built here get the id -1, so they all compare as equal to one another.
    this(graphModelId, -1, ownerId, ownerType, name, stringValue, type, visible);
  }

  public AttributeRecord(
      int graphModelId,
      int id,
      int ownerId,
      AttributeOwnerType ownerType,
      String name,
      String stringValue,
      AttributeRecordType type,
      boolean visible
  ) {
    this.graphModelId = graphModelId;
    this.id = id;
    this.ownerId = ownerId;
    this.ownerType = ownerType;
    this.name = name;
    this.stringValue = stringValue;
    this.type = type;
    this.visible = visible;
  }

  @Override
  public AttributeRecord clone() {
    // Every field is copied into a new record, so later setValue or setVisible calls on either one
    // do not affect the other.
    return new AttributeRecord(graphModelId, id, ownerId, ownerType, name, stringValue, type, visible);
  }

  @Override
  public int compareTo(AttributeRecord o) {
    // Orders by id alone. Records of different models or owners with equal ids compare as 0.
    return Integer.compare(id, o.id);
  }

  public int getId() {
    return id;
  }

  public int getGraphModelId() {
    return graphModelId;
  }

  public int getOwnerId() {
    return ownerId;
  }

  public AttributeOwnerType getOwnerType() {
    return ownerType;
  }

  public String getName() {
    return name;
  }

  public String getStringValue() {
    return stringValue;
  }

  public AttributeRecordType getType() {
    return type;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * Value and type are set together, with no check that the string parses as that type.
   */
  public void setValue(String stringValue, AttributeRecordType type) {
    this.stringValue = stringValue;
    this.type = type;
  }

  public Integer getIntegerValue() {
    // Parses on every call. A value that is not a decimal integer throws NumberFormatException.
    return stringValue == null ? null : Integer.valueOf(stringValue);
  }

  public void setIntegerValue(Integer value) {
    // Passing null clears the value but still sets the type to INTEGER.
    setValue(value == null ? null : value.toString(), AttributeRecordType.INTEGER);
  }

  public UUID getUUIDValue() {
    // A string that is not a UUID throws IllegalArgumentException.
    return stringValue == null ? null : UUID.fromString(stringValue);
  }
}
