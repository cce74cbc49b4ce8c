package vg.lib.model.graph;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import vg.lib.model.record.AttributeRecordType;

/**
 * Attribute of a vertex, an edge or a graph model, detached from its storage record.
 */
@Getter
@ToString
@AllArgsConstructor
public class Attribute {
    private final String name;
    private final String stringValue;
    private final AttributeRecordType type;
    private final boolean visible;
}
