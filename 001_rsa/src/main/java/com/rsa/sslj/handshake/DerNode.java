/*
 * Represents a decoded ASN.1 element that keeps its full encoding and, for a SEQUENCE decoded
 * against a schema, its field values in schema order. get reads a field by position, and
 * getOptional reads one by context tag through the schema.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ArrayCopier;

import java.util.List;

/**
 * A decoded ASN.1 value: either a raw element, or a SEQUENCE decoded against a registered
 * schema whose fields are read by position or by context tag.
 */
final class DerNode extends DerValue {

    private final byte[] encoding;

    /** The schema the fields were decoded with, or null for a raw element. */
    private final DerSchemaRegistry.Schema schema;

    /** The field values in schema order, null for an absent OPTIONAL field. */
    private final List<DerValue> fields;

    /**
     * Stores the array and the list as given; only getEncoded copies.
     */
    DerNode(byte[] encoding, DerSchemaRegistry.Schema schema, List<DerValue> fields) {
        this.encoding = encoding;
        this.schema = schema;
        this.fields = fields;
    }

    /**
     * @param contextTag a tag from DerCodec.contextTag.
     * @return this element, to be placed as the field with the given context tag.
     */
    DerNode child(int contextTag) {
        return this;
    }

    /**
     * @param index the position of the field in the schema.
     * @return the value of the field, or null when an OPTIONAL field is absent.
     */
    DerValue get(int index) {
        // A raw element has no fields, so access is refused rather than returning null, which
        // would read as an absent OPTIONAL field.
        if (fields == null) {
            throw new IllegalStateException("Element was not decoded against a schema");
        }
        return fields.get(index);
    }

    /**
     * @param contextTag a tag from DerCodec.contextTag.
     * @return the value of the field with the tag, or null when absent.
     */
    DerValue getOptional(int contextTag) {
        if (fields == null) {
            throw new IllegalStateException("Element was not decoded against a schema");
        }
        // A tag that no schema field declares gives index -1 and so null, the same as an absent
        // field.
        int index = schema.indexOfTag(DerCodec.tagNumber(contextTag));
        return (index < 0) ? null : fields.get(index);
    }

    @Override
    byte[] getEncoded() {
        // Returns a copy, so callers cannot change the stored encoding.
        return ArrayCopier.copy(encoding);
    }
}
