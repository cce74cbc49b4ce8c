/*
 * Tells whether a stored element is a vertex or an edge.
 */
package vg.lib.model.record;

public enum ElementType {
  VERTEX,
  EDGE
}
