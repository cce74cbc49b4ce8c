/*
 * Holds one edge's row data: its own id, its graph model, a global UUID, and parent, source and
 * target ids, plus visible and deleted flags. Equality, hash code and ordering all use only the
 * integer id, so two records with the same id match even when their other fields differ. clone
 * builds a new record from the same field values, with the same UUID reference.
 */
package vg.lib.model.record;

import java.io.Serializable;
import java.util.UUID;

public class EdgeRecord implements Cloneable, Serializable, Comparable<EdgeRecord> {
  private int id;
  private int graphModelId;
  /**
   * The only final field, and it has no setter, so it stays fixed for the record's lifetime.
   */
  private final UUID globalId;
  private int parentId;
  private int sourceId;
  private int targetId;
  private boolean visible;
  private boolean deleted;

  public EdgeRecord(
      int id,
      int graphModelId,
      UUID globalId,
      int parentId,
      int sourceId,
      int targetId,
      boolean visible,
      boolean deleted
  ) {
    this.id = id;
    this.graphModelId = graphModelId;
    this.globalId = globalId;
    this.parentId = parentId;
    this.sourceId = sourceId;
    this.targetId = targetId;
    this.visible = visible;
    this.deleted = deleted;
  }

  /**
   * Because setId can change id, changing it while the record sits in a hash set or map breaks
   * lookups there.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EdgeRecord that = (EdgeRecord) o;
    return id == that.id;
  }

  @Override
  public int hashCode() {
    return id;
  }

  @Override
  public EdgeRecord clone() {
    return new EdgeRecord(id, graphModelId, globalId, parentId, sourceId, targetId, visible, deleted);
  }

  /**
   * Sorts ascending by id; Integer.compare avoids the overflow that subtracting ids would hit,
   * such as Integer.MIN_VALUE against 1.
   */
  @Override
  public int compareTo(EdgeRecord o) {
    return Integer.compare(id, o.id);
  }

  public int getId() {
    return id;
  }

  public int getGraphModelId() {
    return graphModelId;
  }

  public int getParentId() {
    return parentId;
  }

  public int getSourceId() {
    return sourceId;
  }

  public int getTargetId() {
    return targetId;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setGraphModelId(int graphModelId) {
    this.graphModelId = graphModelId;
  }

  public void setParentId(int parentId) {
    this.parentId = parentId;
  }

  public void setSourceId(int sourceId) {
    this.sourceId = sourceId;
  }

  public void setTargetId(int targetId) {
    this.targetId = targetId;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public UUID getGlobalId() {
    return globalId;
  }
}
