/*
 * Holds the inputs an evaluation reads: a ValueLookup source, attribute, property, flag and tag
 * maps, a list of record maps, a version and an evaluation time. The constructor copies each
 * collection and wraps the copy as unmodifiable. withFlags, withTags and withVersion each build a
 * new context by passing the current fields, with one replaced, back through that constructor.
 * Some accessors are alternate views of the same data: getValueLookup and getUserData return the
 * source, getLookBackHours returns the version, and getUrlParameters merges attributes with
 * properties.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable snapshot of the data used during evaluation.
 */
public class EvaluationContext {

    /**
     * The one ValueLookup behind getSource, getValueLookup and getUserData. It is held as given,
     * and equals dereferences it, so it must be non-null for equals to work.
     */
    private final ValueLookup source;
    private final Map<String, Object> attributes;
    private final Map<String, Object> properties;
    private final Map<String, Boolean> flags;
    /**
     * Each record map is copied into its own HashMap, and the list of those copies is
     * unmodifiable.
     */
    private final List<Map<String, Object>> records;
    private final Map<String, Set<String>> tags;
    private final int version;
    private final EvaluationTime evaluationTime;

    /**
     * Every collection argument must be non-null, because each is copied here. evaluationTime may
     * be null, since equals compares it null-safely.
     */
    public EvaluationContext(final ValueLookup source, final Map<String, Object> attributes,
            final Map<String, Object> properties, final Map<String, Boolean> flags,
            final List<Map<String, Object>> records, final Map<String, Set<String>> tags,
            final EvaluationTime evaluationTime, final int version) {
        this.source = source;
        this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(attributes));
        this.properties = Collections.unmodifiableMap(new HashMap<String, Object>(properties));
        this.flags = Collections.unmodifiableMap(new HashMap<String, Boolean>(flags));
        final List<Map<String, Object>> copyRecords = new ArrayList<Map<String, Object>>();
        // Each record is copied as well as the list, so keys later added to or removed from a
        // caller's record map do not reach this context.
        for (final Map<String, Object> s: records) {
            copyRecords.add(new HashMap<>(s));
        }
        this.records = Collections.unmodifiableList(copyRecords);
        this.tags = Collections.unmodifiableMap(new HashMap<String, Set<String>>(tags));
        this.version = version;
        this.evaluationTime = evaluationTime;
    }

    /**
     * The parameter shadows the field, so the new context gets the given flags and this context's
     * other fields, which the constructor copies again. This context is left unchanged.
     */
    public EvaluationContext withFlags(Map<String, Boolean> flags) {
        return new EvaluationContext(source, attributes, properties, flags, records, tags, evaluationTime, version);
    }

    public EvaluationContext withTags(Map<String, Set<String>> tags) {
        return new EvaluationContext(source, attributes, properties, flags, records, tags, evaluationTime, version);
    }

    public EvaluationContext withVersion(int version) {
        return new EvaluationContext(source, attributes, properties, flags, records, tags, evaluationTime, version);
    }

    public ValueLookup getSource() {
        return source;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }

    public Map<String, Set<String>> getTags() {
        return tags;
    }

    public EvaluationTime getEvaluationTime() {
        return evaluationTime;
    }

    public List<Map<String, Object>> getRecords() {
        return records;
    }

    public int getVersion() {
        return version;
    }

    /** The settings that property conditions test for. */
    public ValueLookup getValueLookup() {
        return source;
    }

    /** The settings, which hold the URL templates of key criteria. */
    public ValueLookup getUserData() {
        return source;
    }

    /** The substitutions for URL templates: the device attributes, then the user's. */
    public Map<String, Object> getUrlParameters() {
        // Properties are applied after attributes, so properties win on a shared key: attributes
        // {lang: en} and properties {lang: fr} give lang = fr. Each call returns a new mutable
        // map.
        final Map<String, Object> parameters = new HashMap<String, Object>(attributes);
        parameters.putAll(properties);
        return parameters;
    }

    /** The number appended to group-list URLs: the model version set by withVersion. */
    public int getLookBackHours() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EvaluationContext)) {
            return false;
        }
        final EvaluationContext other = (EvaluationContext) o;
        // Compares all eight fields. Attributes and properties go through MapUtils.equal rather
        // than Map.equals.
        return source.equals(other.getSource())
                && MapUtils.equal(attributes, other.getAttributes())
                && MapUtils.equal(properties, other.getProperties())
                && flags.equals(other.getFlags())
                && records.equals(other.getRecords())
                && tags.equals(other.getTags())
                && (evaluationTime == null ? other.getEvaluationTime() == null : evaluationTime.equals(other.getEvaluationTime()))
                && version == other.getVersion();
    }

    @Override
    public int hashCode() {
        // Mixes only attributes, properties, tags and version. Contexts that differ only in
        // source, flags, records or evaluation time get the same hash. With the same maps, raising
        // version by 1 raises the hash by 1.
        return attributes.hashCode() * 31 + properties.hashCode() * 17 + tags.hashCode() + version;
    }

    @Override
    public String toString() {
        return String.format(format, super.toString(), source, attributes, properties, flags, records, version);
    }

    private static final String format;
    static {
        format = decode("");
    }

    /**
     * XORs each character with one of five fixed keys, chosen by its position modulo 5, and
     * interns the resulting string.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }
}
