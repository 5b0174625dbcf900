/*
 * DER encoder and decoder over byte arrays and ByteBuffers. readTlv, readIdentifier and readLength
 * split an element into its class, constructed bit, tag number and contents. The schema decode
 * walks a SEQUENCE's elements against the fields of a DerSchemaRegistry schema in order, and
 * encode does the reverse, wrapping each value in its field's tag. encodeIdentifier, encodeTlv and
 * encodeLength produce definite-length forms that the reader accepts. Schema fields keep their tag
 * as a bare number, or a negative value when untagged.
 */
package com.rsa.sslj.handshake;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes and decodes DER (X.690) for the schemas registered with DerSchemaRegistry, and
 * reads and writes single elements.
 */
final class DerCodec {

    static final int TAG_BOOLEAN = 0x01;
    static final int TAG_INTEGER = 0x02;
    static final int TAG_OCTET_STRING = 0x04;
    static final int TAG_SEQUENCE = 0x30;

    private static final int CLASS_UNIVERSAL = 0x00;
    private static final int CLASS_CONTEXT = 0x80;
    private static final int CONSTRUCTED = 0x20;
    /**
     * Marks an int as a context-specific tag. For example, contextTag(2) is 0x10002, and tagNumber
     * turns it back into 2.
     */
    private static final int CONTEXT_TAG_FLAG = 0x10000;

    private DerCodec() {
    }

    /**
     * @param number a context-specific tag number.
     * @return the tag, as DerNode.child and DerNode.getOptional take it.
     */
    static int contextTag(int number) {
        return CONTEXT_TAG_FLAG | number;
    }

    static int tagNumber(int contextTag) {
        return contextTag & ~CONTEXT_TAG_FLAG;
    }

    /**
     * Decodes the element at the offset without a schema.
     */
    static DerNode decode(DerEncoding encoding, byte[] data, int offset) {
        // Only the first element is read and the bytes after it are ignored. The node carries no
        // schema or values.
        Tlv tlv = readTlv(ByteBuffer.wrap(data, offset, data.length - offset));
        return new DerNode(tlv.encoding, null, null);
    }

    /**
     * Decodes the SEQUENCE at the offset against the named schema.
     *
     * @throws IllegalArgumentException when the data does not fit the schema.
     */
    static DerNode decode(String schemaName, byte[] data, int offset) {
        DerSchemaRegistry.Schema schema = DerSchemaRegistry.get(schemaName);
        Tlv sequence = readTlv(ByteBuffer.wrap(data, offset, data.length - offset));
        // Universal class, constructed, number 16: the SEQUENCE identifier 0x30.
        if (sequence.identifierClass != CLASS_UNIVERSAL || !sequence.constructed || sequence.number != 0x10) {
            throw new IllegalArgumentException("Expected a SEQUENCE");
        }
        List<Tlv> elements = new ArrayList<Tlv>();
        ByteBuffer contents = ByteBuffer.wrap(sequence.contents);
        // Every element inside the SEQUENCE is split off first, so a truncated inner element makes
        // readTlv throw before any field is matched.
        while (contents.hasRemaining()) {
            elements.add(readTlv(contents));
        }

        List<DerValue> values = new ArrayList<DerValue>();
        int next = 0;
        // Fields and elements advance together. A field whose tag fits the next element consumes
        // it. An OPTIONAL field that doesn't fit gets null, and the same element is offered to the
        // next field. For example, fields [0] OPTIONAL then INTEGER against a single INTEGER
        // element give values [null, integer].
        for (DerSchemaRegistry.Field field : schema.fields) {
            Tlv element = (next < elements.size()) ? elements.get(next) : null;
            if (element != null && matches(field, element)) {
                values.add(decodeValue(field, element));
                next++;
            } else if (field.optional) {
                values.add(null);
            } else {
                throw new IllegalArgumentException("Missing field " + field.name);
            }
        }
        // Elements left over after the last field mean the data holds more than the schema allows.
        if (next != elements.size()) {
            throw new IllegalArgumentException("Unexpected element after field " + next);
        }
        return new DerNode(sequence.encoding, schema, values);
    }

    /**
     * Encodes a SEQUENCE of the named schema. The values are given in schema order: Integer,
     * Long or BigInteger for INTEGER, byte[] for OCTET STRING, Boolean for BOOLEAN, a DerValue for
     * ANY, and null for an absent OPTIONAL field.
     *
     * @throws IllegalArgumentException when a value does not fit its field.
     */
    static DerValue encode(String schemaName, Object[] values) {
        DerSchemaRegistry.Schema schema = DerSchemaRegistry.get(schemaName);
        // values must hold one entry per field, with null for each absent OPTIONAL field.
        if (values.length != schema.fields.size()) {
            throw new IllegalArgumentException("Expected " + schema.fields.size() + " values");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < values.length; i++) {
            DerSchemaRegistry.Field field = schema.fields.get(i);
            // An absent OPTIONAL field writes nothing, so on decode the next element is offered to
            // the following field.
            if (values[i] == null) {
                if (!field.optional) {
                    throw new IllegalArgumentException("Missing value for field " + field.name);
                }
                continue;
            }
            byte[] inner = encodeValue(field, values[i]);
            // Untagged fields are written as encoded. An IMPLICIT tag replaces the identifier but
            // keeps the constructed bit: INTEGER 5 (02 01 05) under [1] becomes 81 01 05. An
            // EXPLICIT tag wraps the whole element instead: A1 03 02 01 05.
            if (field.tag < 0) {
                out.write(inner, 0, inner.length);
            } else if (field.implicit) {
                Tlv tlv = readTlv(ByteBuffer.wrap(inner));
                byte[] element = encodeTlv(encodeIdentifier(CLASS_CONTEXT, tlv.constructed, field.tag), tlv.contents);
                out.write(element, 0, element.length);
            } else {
                byte[] element = encodeTlv(encodeIdentifier(CLASS_CONTEXT, true, field.tag), inner);
                out.write(element, 0, element.length);
            }
        }
        // The result carries no schema or values, only the SEQUENCE encoding with tag 0x30.
        return new DerNode(encodeTlv(TAG_SEQUENCE, out.toByteArray()), null, null);
    }

    static byte[] toBytes(DerValue value) {
        return value.getEncoded();
    }

    /**
     * Moves the buffer past the identifier and length of the element at its position.
     */
    static void skipHeader(ByteBuffer buffer) {
        // None of the contents is read, so the buffer is left at the first contents octet.
        readIdentifier(buffer);
        readLength(buffer);
    }

    /**
     * Reads the element at the buffer's position.
     *
     * @throws IllegalArgumentException when the element does not fit the schema.
     */
    static DerValue parse(VersionSchema schema, ByteBuffer buffer) {
        Tlv tlv = readTlv(buffer);
        // Any universal INTEGER is accepted, and its contents are read as a signed big-endian
        // number.
        if (tlv.identifierClass != CLASS_UNIVERSAL || tlv.number != TAG_INTEGER) {
            throw new IllegalArgumentException("Expected an INTEGER version");
        }
        return new DerInteger(new BigInteger(tlv.contents));
    }

    private static boolean matches(DerSchemaRegistry.Field field, Tlv element) {
        // Tagged fields match on context class and number only, so here an IMPLICIT field and an
        // EXPLICIT field of the same number look alike.
        if (field.tag >= 0) {
            return element.identifierClass == CLASS_CONTEXT && element.number == field.tag;
        }
        return element.identifierClass == CLASS_UNIVERSAL && element.number == universalNumber(field.type);
    }

    private static int universalNumber(String type) {
        if (type.equals("INTEGER")) {
            return TAG_INTEGER;
        } else if (type.equals("OCTET STRING")) {
            return TAG_OCTET_STRING;
        } else if (type.equals("BOOLEAN")) {
            return TAG_BOOLEAN;
        }
        return -1; // ANY
    }

    private static DerValue decodeValue(DerSchemaRegistry.Field field, Tlv element) {
        byte[] contents;
        byte[] encoding;
        // For an EXPLICIT field the value is the element nested inside the context element, so
        // that inner element is read first.
        if (field.tag >= 0 && !field.implicit) {
            Tlv inner = readTlv(ByteBuffer.wrap(element.contents));
            contents = inner.contents;
            encoding = inner.encoding;
        } else {
            contents = element.contents;
            encoding = element.encoding;
        }

        if (field.type.equals("INTEGER")) {
            // BigInteger reads the contents as two's complement, so 0x80 decodes to -128 and 0x00
            // 0x80 to 128.
            return new DerInteger(new BigInteger(contents));
        } else if (field.type.equals("OCTET STRING")) {
            return new DerOctetString(contents);
        } else if (field.type.equals("BOOLEAN")) {
            // Only one-octet BOOLEANs are accepted, and any nonzero octet reads as true, not only
            // 0xFF.
            if (contents.length != 1) {
                throw new IllegalArgumentException("Bad BOOLEAN in field " + field.name);
            }
            return new DerBoolean(contents[0] != 0);
        }
        // Any other type is kept as its full element encoding, with the outer tag already stripped
        // for an EXPLICIT field.
        return new DerCertificate(encoding);
    }

    private static byte[] encodeValue(DerSchemaRegistry.Field field, Object value) {
        if (field.type.equals("INTEGER")) {
            if (value instanceof BigInteger) {
                return new DerInteger((BigInteger) value).getEncoded();
            } else if (value instanceof Integer || value instanceof Long) {
                // Integer and Long both go through longValue, so they encode the same as a
                // BigInteger of that value.
                return new DerInteger(BigInteger.valueOf(((Number) value).longValue())).getEncoded();
            }
        } else if (field.type.equals("OCTET STRING")) {
            if (value instanceof byte[]) {
                return encodeTlv(TAG_OCTET_STRING, (byte[]) value);
            }
        } else if (field.type.equals("BOOLEAN")) {
            if (value instanceof Boolean) {
                return new DerBoolean(((Boolean) value).booleanValue()).getEncoded();
            }
        } else if (value instanceof DerValue) {
            return ((DerValue) value).getEncoded();
        }
        // Reached when the value's Java type does not fit the field type, for example a String
        // given for an INTEGER field.
        throw new IllegalArgumentException("Value of type " + value.getClass().getName()
                + " does not fit field " + field.name);
    }

    /**
     * @return the identifier octets of a tag (X.690, 8.1.2).
     */
    static byte[] encodeIdentifier(int identifierClass, boolean constructed, int number) {
        int first = identifierClass | (constructed ? CONSTRUCTED : 0);
        // Numbers below 31 fit in the first octet. For example, context class, constructed, number
        // 3 gives 0xA3.
        if (number < 31) {
            return new byte[]{(byte) (first | number)};
        }
        // Otherwise the low five bits are set to ones and the number follows in base 128, high
        // group first, with the top bit set on all but the last octet. For example, 200 gives 0x81
        // 0x48.
        int groups = 1;
        for (int n = number >>> 7; n != 0; n >>>= 7) {
            groups++;
        }
        byte[] id = new byte[1 + groups];
        id[0] = (byte) (first | 0x1F);
        for (int i = groups; i >= 1; i--) {
            id[i] = (byte) ((number & 0x7F) | (i == groups ? 0 : 0x80));
            number >>>= 7;
        }
        return id;
    }

    /**
     * @return the element with a one-octet identifier and the contents.
     */
    static byte[] encodeTlv(int identifier, byte[] contents) {
        return encodeTlv(new byte[]{(byte) identifier}, contents);
    }

    static byte[] encodeTlv(byte[] identifier, byte[] contents) {
        byte[] length = encodeLength(contents.length);
        byte[] out = new byte[identifier.length + length.length + contents.length];
        System.arraycopy(identifier, 0, out, 0, identifier.length);
        System.arraycopy(length, 0, out, identifier.length, length.length);
        System.arraycopy(contents, 0, out, identifier.length + length.length, contents.length);
        return out;
    }

    private static byte[] encodeLength(int length) {
        // Lengths below 128 use the short form. Longer lengths use 0x80 plus the octet count, then
        // the length big-endian; 300 gives 82 01 2C.
        if (length < 0x80) {
            return new byte[]{(byte) length};
        }
        int octets = 0;
        for (int n = length; n != 0; n >>>= 8) {
            octets++;
        }
        byte[] out = new byte[1 + octets];
        out[0] = (byte) (0x80 | octets);
        for (int i = octets; i >= 1; i--) {
            out[i] = (byte) length;
            length >>>= 8;
        }
        return out;
    }

    /**
     * Reads the element at the buffer's position and moves past it.
     *
     * @throws IllegalArgumentException when the element is malformed or truncated.
     */
    static Tlv readTlv(ByteBuffer buffer) {
        try {
            int start = buffer.position();
            Tlv tlv = new Tlv();
            int first = readIdentifier(buffer);
            // readIdentifier packs the tag number above the first octet. Masking with 0xC0 keeps
            // that octet's class bits, and shifting right by 8 recovers the number.
            tlv.identifierClass = first & 0xC0;
            tlv.constructed = (first & CONSTRUCTED) != 0;
            tlv.number = first >>> 8;
            int length = readLength(buffer);
            // A length beyond what the buffer holds is rejected before any contents are copied.
            if (length > buffer.remaining()) {
                throw new IllegalArgumentException("Truncated DER element");
            }
            tlv.contents = new byte[length];
            buffer.get(tlv.contents);
            // The whole element, header included, is copied through a duplicate, so the caller's
            // buffer ends just past the element.
            tlv.encoding = new byte[buffer.position() - start];
            ByteBuffer whole = buffer.duplicate();
            whole.position(start);
            whole.get(tlv.encoding);
            return tlv;
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("Truncated DER element", e);
        }
    }

    /**
     * @return the first identifier octet in the low 8 bits and the tag number above them.
     */
    private static int readIdentifier(ByteBuffer buffer) {
        int first = buffer.get() & 0xFF;
        int number = first & 0x1F;
        // Tag numbers of 31 and up use the high-tag form: each following octet carries 7 bits, and
        // reading continues while an octet's top bit is set.
        if (number == 0x1F) {
            number = 0;
            int b;
            do {
                // Rejects the number before it can outgrow an int, allowing for this shift by 7
                // and the later shift by 8 in the return value.
                if (number > (Integer.MAX_VALUE >>> 15)) {
                    throw new IllegalArgumentException("DER tag number too large");
                }
                b = buffer.get() & 0xFF;
                number = (number << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0);
        }
        return (number << 8) | first;
    }

    private static int readLength(ByteBuffer buffer) {
        int b = buffer.get() & 0xFF;
        if (b < 0x80) {
            return b;
        }
        int octets = b & 0x7F;
        // Rejects the indefinite form 0x80 and length fields longer than three octets, so no
        // length above 16,777,215 is read.
        if (octets == 0 || octets > 3) {
            throw new IllegalArgumentException("Unsupported DER length");
        }
        int length = 0;
        for (int i = 0; i < octets; i++) {
            length = (length << 8) | (buffer.get() & 0xFF);
        }
        return length;
    }

    /**
     * One element: identifier, contents and the complete encoding.
     */
    static final class Tlv {
        int identifierClass;
        boolean constructed;
        int number;
        byte[] contents;
        byte[] encoding;
    }
}
