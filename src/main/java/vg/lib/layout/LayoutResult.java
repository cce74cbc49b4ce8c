/*
 * Carries a finished layout: vertices and edges keyed by UUID in insertion order, plus the
 * bounding box size; outside the package it is built through the Lombok builder.
 */
package vg.lib.layout;

import java.awt.Dimension;
import java.awt.Point;
import java.util.LinkedHashMap;
import java.util.UUID;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class LayoutResult {

  private LinkedHashMap<UUID, Vertex> vertices;
  private LinkedHashMap<UUID, Edge> edges;
  private Dimension boundingBoxSize;

  public record Vertex(UUID globalId, Point position, Dimension size) {}

  public record Edge(UUID globalId, UUID sourceGlobalId, UUID targetGlobalId, Point[] points) {}

}
