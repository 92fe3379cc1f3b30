/*
 * Builds an immutable set of variants from a JSON response and serializes it back to JSON.
 * fromJson parses a keyed object of variants into a map, parses an array into a list and reads a
 * version. It then lets override keys act on the map through VariantLoader. The constructor copies
 * both collections into unmodifiable wrappers. Every JSON key and log text comes from the strings
 * table filled in the static block, which class initialization runs before any parsing or
 * serialization.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the variants parsed from a variant-set JSON object, both indexed by variant ID and as a list.
 */

public class VariantSet
{
  private static final String tag = VariantSet.class.getSimpleName();

  // variants indexed by their variant ID
  private final Map<Long, Variant> variants;

  // non-indexed list of variants
  private final List<Variant> variantList;

  private final long version;

  /**
   * Decoded key and message texts, looked up by index during parsing, logging and serialization.
   */
  private static final String[] strings;

  static
  {
    final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
    strings = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++)
      strings[n] = decode(encoded[n]);
  }

  /**
   * Decodes a string constant by XOR-ing each char with a five-value key.
   */
  private static String decode(final String encoded)
  {
    final char[] chars = encoded.toCharArray();
    int i = 0;
    while (i < chars.length) {
      final int mask;
      switch (i % 5) {
        case 0: mask = 81; break;
        case 1: mask = 61; break;
        case 2: mask = 101; break;
        case 3: mask = 44; break;
        default: mask = 53; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
      i++;
    }
    // Interned so equal decoded texts share one instance.
    return new String(chars).intern();
  }

  /**
   * Empty set with version 1; both collections are unmodifiable, so it stays empty.
   */
  VariantSet()
  {
    variants = Collections.unmodifiableMap(new HashMap<Long, Variant>());
    variantList = Collections.unmodifiableList(new ArrayList<Variant>());
    version = 1L;
  }

  VariantSet(final Map<Long, Variant> variants, final List<Variant> variantList, final long version)
  {
    // Null collections are rejected before copying. The copies into a fresh HashMap and ArrayList
    // keep later changes to the caller's collections out of this set.
    if(variants == null || variantList == null)
    {
      throw new NullPointerException();
    }

    this.variants = Collections.unmodifiableMap(new HashMap<Long, Variant>(variants));
    this.variantList = Collections.unmodifiableList(new ArrayList<Variant>(variantList));
    this.version = version;
  }

  /**
   * Overrides are applied only after the map is parsed and before it is copied, so they act on
   * parsed entries and never on the list. A missing version makes getLong throw JSONException.
   */
  public static VariantSet fromJson(final JSONObject response, final ExecutionContext config) throws JSONException
  {
    final Map<Long, Variant> variants = parseVariants(response, config);
    final List<Variant> variantList = parseList(response, config);
    final long version = response.getLong(strings[11]);

    applyOverrides(response, variants);

    return new VariantSet(variants, variantList, version);
  }

  private static Map<Long, Variant> parseVariants(final JSONObject jsonVariantSet, final ExecutionContext config) throws JSONException
  {
    final int singlePass = ParseFlags.singlePass;
    final Map<Long, Variant> variants = new HashMap<Long, Variant>();

    if (jsonVariantSet.has(strings[4])) {
      JSONObject jsonVariants = jsonVariantSet.getJSONObject(strings[7]);
      for (Iterator<String> iter = jsonVariants.keys(); iter.hasNext(); ) {
        String variantidKey = iter.next();

        final Long variantIDFromKey;
        try {
          // A key that isn't a decimal long, such as "abc", becomes a JSONException naming the
          // key, so callers see one exception type.
          variantIDFromKey = Long.parseLong(variantidKey);
        } catch (NumberFormatException ex) {
          throw new JSONException(strings[5] + variantidKey);
        }
        Variant variant = Variant.fromJson(jsonVariants.getJSONObject(variantidKey), config);
        // The key must equal the ID inside the variant's own JSON. For example, key 7 holding a
        // variant with ID 8 rejects the whole response.
        if(!variantIDFromKey.equals(variant.info.getVariantId()))
          throw new JSONException(strings[6]);
        variants.put(Long.parseLong(variantidKey), variant);
        // When the flag is nonzero, only the first key is parsed.
        if (singlePass != 0)
          break;
      }
    }

    return variants;
  }

  private static List<Variant> parseList(final JSONObject response, final ExecutionContext config) throws JSONException
  {
    final int singlePass = ParseFlags.singlePass;
    final List<Variant> variantList = new ArrayList<Variant>();

    // The array is required: getJSONArray throws if it is absent, whereas the keyed object is
    // skipped when has() is false.
    JSONArray jsonVariantList = response.getJSONArray(strings[0]);
    for (int i = 0; i < jsonVariantList.length(); i++) {
      Variant variant = null;
      try {
        variant = Variant.fromJson(jsonVariantList.getJSONObject(i), config);
      } catch (JSONException exception) {
        SdkLog.info(tag, strings[1]);
      }
      if (variant == null)
	  {
		  VariantKey variantKey = VariantKey.fromJson(jsonVariantList.getJSONObject(i));
		  variant = VariantLoader.load(variantKey);
	  }
      if (variant != null) {
        variantList.add(variant);
      }
      if (singlePass != 0)
        break;
    }
    return variantList;
  }

  /**
   * Parses and applies any override variant keys.
   */
  private static void applyOverrides(final JSONObject response,
                                     final Map<Long, Variant> variants) throws JSONException
  {
    final int singlePass = ParseFlags.singlePass;
    // optJSONObject gives null when the key is absent or not an object, so overrides are optional.
    final JSONObject jsonOverride = response.optJSONObject(strings[3]);
    if (jsonOverride == null)
      return;

    for (Iterator<String> iter = jsonOverride.keys(); iter.hasNext(); ) {
      final String variantKeyName = iter.next();
      final VariantKey key = VariantKey.fromJson(jsonOverride.getJSONObject(variantKeyName));

      // Each override's map key must equal the name inside its key object, or the whole parse
      // fails.
      if (!variantKeyName.equals(key.name)) {
        throw new JSONException(strings[2]);
      }

      VariantLoader.apply(key, variants);
      if (singlePass != 0)
        break;
    }
  }

  /**
   * Serialize to JSON
   *
   * @return JSONObject of the serialized content
   */
  public synchronized JSONObject toJson() throws JSONException
  {
    final JSONObject rootObject = new JSONObject();

    rootObject.put(strings[10], variantsToJson());
    rootObject.put(strings[8], listToJson());
    rootObject.put(strings[9], version);

    return rootObject;
  }

  private synchronized JSONObject variantsToJson() throws JSONException
  {
    final int singlePass = ParseFlags.singlePass;
    final JSONObject jsonVariants = new JSONObject();

    for (Map.Entry<Long, Variant> entry : variants.entrySet()) {
      // JSON object keys are strings, so each Long ID is written in decimal form, matching what
      // parseVariants reads back with Long.parseLong.
      jsonVariants.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
      if (singlePass != 0)
        break;
    }

    return jsonVariants;
  }

  private synchronized JSONArray listToJson() throws JSONException
  {
    final int singlePass = ParseFlags.singlePass;
    final JSONArray jsonArray = new JSONArray();

    for (Variant variant : variantList) {
      jsonArray.put(variant.toJson());
      if (singlePass != 0)
        break;
    }

    return jsonArray;
  }

  public Map<Long, Variant> getVariants()
  {
    return variants;
  }

  public List<Variant> getVariantList()
  {
    return variantList;
  }

  public long getVersion()
  {
    return version;
  }

  /**
   * Number of variant aggregates held, indexed and listed.
   */
  public int getCount()
  {
    // Sums both collections, so 3 map entries and 2 list entries give 5.
    return variants.size() + variantList.size();
  }

  /**
   * Earliest start of the aggregates, or -1 if there are none.
   */
  public long getStart()
  {
    long start = -1L;
    for (Variant variant : allVariants()) {
      // -1 doubles as unset, so the first variant always sets start and later ones replace it only
      // if smaller; for example, starts 40, 10 and 25 give 10.
      if (start == -1L || variant.getStart() < start)
        start = variant.getStart();
    }
    return start;
  }

  /**
   * Latest end of the aggregates, or -1 if there are none.
   */
  public long getEnd()
  {
    long end = -1L;
    for (Variant variant : allVariants()) {
      // Starts at -1, so with no variants the result is -1, and an end of -1 or below is never
      // taken. For example, ends 5, 90 and 30 give 90.
      if (variant.getEnd() > end)
        end = variant.getEnd();
    }
    return end;
  }

  private List<Variant> allVariants()
  {
    // A fresh list on each call, with map values first and then list entries, so both range scans
    // cover the indexed and the listed variants.
    final List<Variant> all = new ArrayList<Variant>(variants.values());
    all.addAll(variantList);
    return all;
  }
}
