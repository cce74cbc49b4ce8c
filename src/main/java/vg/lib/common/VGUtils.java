/*
 * Maps storage attribute records to graph attributes, copying the name, string value, type and
 * visibility. The list form keeps the input order and returns an unmodifiable list.
 */
package vg.lib.common;

import java.util.List;

import vg.lib.model.graph.Attribute;
import vg.lib.model.record.AttributeRecord;

public class VGUtils {

    public static Attribute convertToAttribute(AttributeRecord attributeRecord) {
        return new Attribute(attributeRecord.getName(), attributeRecord.getStringValue(),
                attributeRecord.getType(), attributeRecord.isVisible());
    }

    public static List<Attribute> convertToAttributes(List<AttributeRecord> attributeRecords) {
        return attributeRecords.stream().map(VGUtils::convertToAttribute).toList();
    }
}
