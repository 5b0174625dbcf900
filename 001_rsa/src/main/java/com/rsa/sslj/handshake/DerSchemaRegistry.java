/*
 * Parses a restricted ASN.1 SEQUENCE notation into Schema and Field objects and keeps them in a
 * process-wide map by name. register matches the whole text, then splits the brace body on commas
 * and matches each field, and get looks a schema up by name. Any text that does not match throws
 * IllegalArgumentException.
 */
package com.rsa.sslj.handshake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the ASN.1 schemas DerCodec encodes and decodes by name. A schema is one SEQUENCE of
 * fields of type INTEGER, OCTET STRING, BOOLEAN or ANY, each optionally with a context tag
 * (EXPLICIT unless marked IMPLICIT) and OPTIONAL, for example:
 * <pre>
 *   Name ::= SEQUENCE { a INTEGER, b [0] IMPLICIT OCTET STRING OPTIONAL, c [1] ANY OPTIONAL }
 * </pre>
 */
final class DerSchemaRegistry {

    /**
     * DOTALL lets the body span lines; group 1 is the schema name and group 2 is the text between
     * the braces.
     */
    private static final Pattern SCHEMA_PATTERN =
            Pattern.compile("\\s*(\\w+)\\s*::=\\s*SEQUENCE\\s*\\{(.*)\\}\\s*", Pattern.DOTALL);

    /**
     * Groups: 1 field name, 2 tag digits, 3 IMPLICIT, 4 type, 5 OPTIONAL. Example: "b [0] IMPLICIT
     * OCTET STRING OPTIONAL" gives b, 0, implicit, "OCTET STRING", optional.
     */
    private static final Pattern FIELD_PATTERN = Pattern.compile(
            "\\s*(\\w+)\\s+(?:\\[(\\d+)\\]\\s*)?(IMPLICIT\\s+)?(INTEGER|OCTET STRING|BOOLEAN|ANY)(\\s+OPTIONAL)?\\s*");

    /**
     * Concurrent map, so registration and lookup may run on different threads; registering a name
     * again replaces the earlier schema.
     */
    private static final Map<String, Schema> SCHEMAS_BY_NAME = new ConcurrentHashMap<String, Schema>();

    private DerSchemaRegistry() {
    }

    /**
     * Parses and registers a schema under its ASN.1 name.
     *
     * @throws IllegalArgumentException when the text is not a schema of the supported form.
     */
    static void register(SchemaType type, StringBuffer text) {
        Matcher m = SCHEMA_PATTERN.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported schema: " + text);
        }
        List<Field> fields = new ArrayList<Field>();
        // An empty body such as "{}" splits into one empty string, which fails FIELD_PATTERN and
        // throws.
        for (String fieldText : m.group(2).split(",")) {
            Matcher f = FIELD_PATTERN.matcher(fieldText);
            if (!f.matches()) {
                throw new IllegalArgumentException("Unsupported schema field: " + fieldText);
            }
            // Untagged fields get -1, which indexOfTag then matches only when it is asked for -1.
            int tag = (f.group(2) == null) ? -1 : Integer.parseInt(f.group(2));
            fields.add(new Field(f.group(1), tag, f.group(3) != null, f.group(4), f.group(5) != null));
        }
        Schema schema = new Schema(m.group(1), fields);
        // The map key is the name parsed from the text itself.
        SCHEMAS_BY_NAME.put(schema.name, schema);
    }

    /**
     * @throws IllegalArgumentException when no schema has the name.
     */
    static Schema get(String name) {
        Schema schema = SCHEMAS_BY_NAME.get(name);
        if (schema == null) {
            throw new IllegalArgumentException("Unknown schema: " + name);
        }
        return schema;
    }

    /**
     * A registered SEQUENCE schema.
     */
    static final class Schema {
        final String name;
        final List<Field> fields;

        Schema(String name, List<Field> fields) {
            this.name = name;
            // The list is wrapped read-only, so the field order that DerNode indexes by cannot
            // change.
            this.fields = Collections.unmodifiableList(fields);
        }

        /**
         * @return the position of the field with the context tag number, or -1.
         */
        int indexOfTag(int tagNumber) {
            // Linear scan that returns the first match, so if two fields share a tag number the
            // earlier one wins.
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).tag == tagNumber) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * One field of a schema.
     */
    static final class Field {
        final String name;
        /** The context tag number, or -1 when untagged. */
        final int tag;
        final boolean implicit;
        /** "INTEGER", "OCTET STRING", "BOOLEAN" or "ANY". */
        final String type;
        final boolean optional;

        Field(String name, int tag, boolean implicit, String type, boolean optional) {
            this.name = name;
            this.tag = tag;
            this.implicit = implicit;
            this.type = type;
            this.optional = optional;
        }
    }
}
