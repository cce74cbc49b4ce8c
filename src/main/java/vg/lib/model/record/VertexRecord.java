/*
 * Holds one vertex's row data: a final id and global UUID, plus a mutable graph model id, parent
 * id and composite flag. Ordering compares ids only, and clone builds a new record with the same
 * field values.
 */
package vg.lib.model.record;

import java.io.Serializable;
import java.util.UUID;

public class VertexRecord implements Cloneable, Serializable, Comparable<VertexRecord> {
  /**
   * A parent id meaning the vertex has no parent; isRoot tests for exactly this value.
   */
  public final static int NO_PARENT_ID = -1;

  private final int id;
  private int graphModelId;
  private final UUID globalId;
  private int parentId;
  private boolean composite;

  public VertexRecord(
      int id,
      int graphModelId,
      UUID globalId,
      int parentId,
      boolean composite
  ) {
    this.id = id;
    this.graphModelId = graphModelId;
    this.globalId = globalId;
    this.parentId = parentId;
    this.composite = composite;
  }

  public boolean isRoot() {
    return parentId == NO_PARENT_ID;
  }

  @Override
  public VertexRecord clone() {
    return new VertexRecord(id, graphModelId, globalId, parentId, composite);
  }

  /**
   * equals and hashCode are not overridden here, so two records with equal ids compare as 0 yet
   * stay distinct objects to equals.
   */
  @Override
  public int compareTo(VertexRecord o) {
    return Integer.compare(id, o.id);
  }

  public int getId() {
    return id;
  }

  public int getGraphModelId() {
    return graphModelId;
  }

  public void setGraphModelId(int graphModelId) {
    this.graphModelId = graphModelId;
  }

  public UUID getGlobalId() {
    return globalId;
  }

  public int getParentId() {
    return parentId;
  }

  public void setParentId(int parentId) {
    this.parentId = parentId;
  }

  public boolean isComposite() {
    return composite;
  }

  public void setComposite(boolean composite) {
    this.composite = composite;
  }
}
