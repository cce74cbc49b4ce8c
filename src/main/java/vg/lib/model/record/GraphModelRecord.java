/*
 * Stored graph model: a fixed id and a name that can change. The one-argument constructor leaves
 * the name null.
 */
package vg.lib.model.record;

import java.io.Serializable;

public class GraphModelRecord implements Serializable {
  private final int id;
  private String name;

  public GraphModelRecord(int id) {
    this(id, null);
  }

  public GraphModelRecord(int id, String name) {
    this.id = id;
    this.name = name;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
