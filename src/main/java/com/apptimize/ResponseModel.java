/*
 * Model read from a JSON object by parse and written back by toJson, holding a type, key,
 * priority, tag and required-key lists, rule and condition sets, and lists of actions, triggers,
 * filters and rewards. Each query method creates a collector or finder around an output holder,
 * wraps it in a TwoStageChain and passes it to accept, which hands this model to the visitor. The
 * method then returns what the visitor filled in. getChildren exposes the four child lists as
 * nodes for those walks. JSON field names come from a string table decoded when the class loads.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model object holding rules, conditions, actions, triggers, filters and rewards, parsed from and
 * serialized to JSON.
 */
public class ResponseModel extends BaseModel implements Jsonable, ModelNode {
    /**
     * parse accepts only 4 here, while the no-argument constructor uses -1.
     */
    private final int type;
    /**
     * parse rejects an empty key, while the no-argument constructor leaves it null.
     */
    private final String key;
    /**
     * Required integer when parsed, returned by getPriority; -1 in the empty model.
     */
    private final int priority;
    private final List<String> tags;
    /**
     * Must hold at least one non-empty entry when parsed. toJson always writes it, even when
     * empty.
     */
    private final List<String> requiredKeys;
    /**
     * Built by RuleSet.parse from the model's own object and written back into that object by
     * writeTo; kept by reference, not copied.
     */
    private final RuleSet rules;
    private final ConditionSet conditions;
    private final List<ModelAction> actions;
    private final List<Payload> triggers;
    private final List<Filter> filters;
    private final List<ConditionGroup> rewards;

    // Encoded string table, decoded once at class load
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Uses the same position-keyed XOR cycle as the other string table, with its own keys: index 3
     * uses 106, and index 5 wraps back to 86.
     */
    @NotNull
    private static String decode(@NotNull final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Empty placeholder: every list is empty, the rule and condition sets wrap empty lists, the
     * numbers are -1 and the key is null, values that parse itself would reject.
     */
    public ResponseModel()
    {
        this.type = -1;
        this.key = null;
        this.priority = -1;
        this.tags = Collections.emptyList();
        this.requiredKeys = Collections.emptyList();
        this.rules = new RuleSet(Collections.<TargetingCondition>emptyList());
        this.conditions = new ConditionSet(Collections.<TargetingCondition>emptyList());
        this.actions = Collections.emptyList();
        this.triggers = Collections.emptyList();
        this.filters = Collections.emptyList();
        this.rewards = Collections.emptyList();
    }

    /**
     * Each list is copied into a new unmodifiable list, so later changes to the caller's lists do
     * not reach the model. Rules and conditions are stored as passed. Package-private, so parse is
     * the public way to build a filled model.
     */
    ResponseModel(
            final int type,
            @NotNull final String key,
            final int priority,
            @NotNull final List<String> tags,
            @NotNull final List<String> requiredKeys,
            @NotNull final RuleSet rules,
            @NotNull final ConditionSet conditions,
            @NotNull final List<ModelAction> actions,
            @NotNull final List<Payload> triggers,
            @NotNull final List<Filter> filters,
            @NotNull final List<ConditionGroup> rewards) {
        this.type = type;
        this.key = key;
        this.priority = priority;
        this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
        this.requiredKeys = Collections.unmodifiableList(new ArrayList<>(requiredKeys));
        this.rules = rules;
        this.conditions = conditions;
        this.actions = Collections.unmodifiableList(new ArrayList<>(actions));
        this.triggers = Collections.unmodifiableList(new ArrayList<>(triggers));
        this.filters = Collections.unmodifiableList(new ArrayList<>(filters));
        this.rewards = Collections.unmodifiableList(new ArrayList<>(rewards));
    }

    /**
     * Validates in a fixed order and stops at the first failure. The type must equal 4, the key
     * must be non-empty, the priority must be present, and requiredKeys must be a present array of
     * non-empty strings with at least one entry. Tags, actions, triggers, filters and rewards are
     * optional arrays that become empty lists when absent.
     */
    @NotNull
    public static ResponseModel parse(@NotNull final JSONObject json, @NotNull final ExecutionContext ctx) {
        try {
            final int type = json.getInt(STRINGS[19]);
            // A type of 3 or 5 fails here, before any other field is read.
            if (type != 4) {
                throw new InvalidDataException(STRINGS[18]);
            }

            final String key = json.getString(STRINGS[10]);
            if (key == null || "".equals(key)) {
                throw new InvalidDataException(STRINGS[17]);
            }

            final int priority = json.getInt(STRINGS[13]);
            final List<String> tags = new ArrayList<>();
            final JSONArray tagsJson = json.optJSONArray(STRINGS[21]);
            if (tagsJson != null) {
                for (int i = 0; i != tagsJson.length(); ++i) {
                    tags.add(tagsJson.getString(i));
                }
            }
            final List<String> requiredKeys = new ArrayList<>();
            // Unlike optJSONArray used for the other lists, getJSONArray throws when the field is
            // missing, so this array is mandatory.
            final JSONArray requiredKeysJson = json.getJSONArray(STRINGS[16]);
            for (int i = 0; i != requiredKeysJson.length(); ++i) {
                final String requiredKey = requiredKeysJson.getString(i);
                if (requiredKey == null || "".equals(requiredKey)) {
                    throw new InvalidDataException(STRINGS[11]);
                }
                requiredKeys.add(requiredKey);
            }
            // An empty array passes the loop above untouched, so only this check enforces at least
            // one entry.
            if (requiredKeys.size() == 0) {
                throw new InvalidDataException(STRINGS[9]);
            }

            // Both sets read from the model's own object, so their fields sit beside the ones read
            // here rather than under a nested field.
            final RuleSet rules = RuleSet.parse(json, ctx);
            final ConditionSet conditions = ConditionSet.parse(json, ctx);

            final List<ModelAction> actions = new ArrayList<>();
            final JSONArray actionsJson = json.optJSONArray(STRINGS[20]);
            if (actionsJson != null) {
                for (int i = 0; i != actionsJson.length(); ++i) {
                    actions.add(ModelAction.parse(actionsJson.getJSONObject(i), ctx));
                }
            }

            final List<Payload> triggers = new ArrayList<>();
            final JSONArray triggersJson = json.optJSONArray(STRINGS[14]);
            if (triggersJson != null) {
                for (int i = 0; i != triggersJson.length(); ++i) {
                    triggers.add(Payload.parse(triggersJson.getJSONObject(i), ctx));
                }
            }

            final List<Filter> filters = new ArrayList<>();
            final JSONArray filterJson = json.optJSONArray(STRINGS[15]);
            if (filterJson != null) {
                for (int i = 0; i != filterJson.length(); ++i) {
                    filters.add(Filter.parse(filterJson.getJSONObject(i), ctx));
                }
            }

            final List<ConditionGroup> rewards = new ArrayList<>();
            final JSONArray rewardsJson = json.optJSONArray(STRINGS[12]);
            if (rewardsJson != null) {
                for (int i = 0; i < rewardsJson.length(); ++i) {
                    rewards.add(ConditionGroup.parse(rewardsJson.getJSONObject(i), ctx));
                }
            }

            // The constructor freezes copies of these working lists.
            return new ResponseModel(type, key, priority, tags, requiredKeys, rules, conditions, actions, triggers, filters, rewards);
        } catch (Throwable thrown) {
            // Catches everything, including the InvalidDataException thrown above and checked
            // JSONException from the getters, and rethrows each unchanged rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to the type variable is erased, so no check runs and the original throwable
        // propagates. The RuntimeException return type exists only so callers can write throw
        // sneakyThrow(...) and the compiler sees that path end.
        throw (T) thrown;
    }

    /**
     * Type, key, priority and required keys are always written. Tags and the four child lists are
     * written only when non-empty, matching parse treating them as optional.
     */
    @Override
    @NotNull
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(STRINGS[2], type);
        json.put(STRINGS[3], key);
        json.put(STRINGS[8], priority);
        if (!tags.isEmpty()) {
            final JSONArray tagsJson = new JSONArray();
            for (String s : tags) {
                tagsJson.put(s);
            }
            json.put(STRINGS[7], tagsJson);
        }
        final JSONArray requiredKeysJson = new JSONArray();
        for (String s : requiredKeys) {
            requiredKeysJson.put(s);
        }
        json.put(STRINGS[5], requiredKeysJson);
        // Rules and conditions add their own fields to this same object, mirroring how parse reads
        // them from it.
        rules.writeTo(json);
        conditions.writeTo(json);

        if (!actions.isEmpty()) {
            final JSONArray actionsJson = new JSONArray();
            for (ModelAction action : actions) {
                actionsJson.put(action.toJsonObject());
            }
            json.put(STRINGS[6], actionsJson);
        }

        if (!triggers.isEmpty()) {
            final JSONArray triggersJson = new JSONArray();
            for (Payload t : triggers) {
                triggersJson.put(t.toJson());
            }
            json.put(STRINGS[4], triggersJson);
        }

        if (!filters.isEmpty()) {
            final JSONArray filtersJson = new JSONArray();
            for (Filter f : filters) {
                filtersJson.put(f.toJsonObject());
            }
            json.put(STRINGS[0], filtersJson);
        }

        if (!rewards.isEmpty()) {
            final JSONArray rewardsJson = new JSONArray();
            for (ConditionGroup r : rewards) {
                rewardsJson.put(r.toJsonObject());
            }
            json.put(STRINGS[1], rewardsJson);
        }
        return json;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    @NotNull
    public List<String> getRequiredKeys() {
        return requiredKeys;
    }

    @Override
    @NotNull
    public List<TargetingCondition> getRules() {
        return rules.getRules();
    }

    /**
     * Exposes the {@link TargetingCondition} objects of this model.
     *
     * @return
     *   A list containing the {@link TargetingCondition} of this ResponseModel.
     */
    @Override
    @NotNull
    public List<TargetingCondition> getConditions() {
        return conditions.getConditions();
    }

    /**
     * Exposes the rewards ({@link ConditionGroup} objects) of this model.
     *
     * @return
     *   An immutable list containing the reward conditions {@link ConditionGroup} of this
     *   ResponseModel.
     */
    @NotNull
    public List<ConditionGroup> getRewards() {
        return rewards;
    }

    /**
     * Exposes the pay load triggers ({@link Payload} objects) of this model.
     *
     * @return
     *   An immutable list containing the trigger conditions based on pay load {@link Payload} of
     *   this ResponseModel.
     */
    @NotNull
    public List<Payload> getTriggers() {
        return triggers;
    }

    /**
     * ResultFinder stores its answer in the AtomicReference; if the walk sets nothing, null is
     * returned.
     */
    @Nullable
    public Result findResult(final long versionId, final String appKey, final String userId) {
        final AtomicReference<Result> result = new AtomicReference<>();
        accept(new TwoStageChain(new ResultFinder(this, versionId, appKey, userId, result)));
        return result.get();
    }

    /**
     * Exposes the collection of {@link Outcome} objects that are associated with this model.
     *
     * @return
     *   An ArrayList object containing the collection of {@link Outcome} objects for this
     *   ResponseModel.
     */
    @Override
    @NotNull
    public List<Outcome> collectOutcomes() {
        // Filled by the StyleCollector during accept; each call walks again and returns a new
        // modifiable list.
        final ArrayList<Outcome> result = new ArrayList<>();
        accept(new TwoStageChain(new StyleCollector(this, result)));
        return result;
    }

    /**
     * Exposes the collection of {@link Filter} objects of this model.
     *
     * @return
     *   A list of {@link Filter} objects for this ResponseModel.
     */
    @NotNull
    public List<Filter> getFilters() {
        return filters;
    }

    /**
     * Same pattern as collectOutcomes, with a VariantCollector adding to a new list on each call.
     */
    @NotNull
    public List<Result> collectHandlers() {
        final ArrayList<Result> result = new ArrayList<>();
        accept(new TwoStageChain(new VariantCollector(this, result)));
        return result;
    }

    @NotNull
    public List<ExperimentRecord> collectExperimentRecords()
    {
        // HandlerCollector appends records into this list during the walk.
        final List<ExperimentRecord> records = new ArrayList<>();
        accept(new TwoStageChain(new HandlerCollector(this, records)));
        return records;
    }

    /**
     * Only hands this model to the visitor and returns its answer; going into children is left to
     * the visitor.
     */
    @Override
    public boolean accept(final ModelVisitor visitor) {
        return visitor.visit(this);
    }

    /**
     * Builds a new list on each call in the order actions, triggers, filters, rewards, and returns
     * it unmodifiable. Rules and conditions are not included.
     */
    @Override
    @NotNull
    public List<ModelNode> getChildren() {
        final List<ModelNode> nodes = new ArrayList<>();
        nodes.addAll(actions);
        nodes.addAll(triggers);
        nodes.addAll(filters);
        nodes.addAll(rewards);


        return Collections.unmodifiableList(nodes);
    }
}
