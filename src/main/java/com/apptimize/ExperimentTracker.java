/*
 * Visitor that acts only on results whose applied-result handler is active. For each such result
 * it records one variant per result id and collects the current result's variable and outcome
 * entries into collections passed in by the caller. Variable entries are keyed by name, and the
 * owning result id is kept in a parallel map. A name clash is logged, and when the name already
 * has an entry it is also counted as a conflict on the session. currentResult and appliedResult
 * are not set by the constructor and must be assigned before any visit.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

class ExperimentTracker extends BaseVisitor {
    private final Map<Long, Variant> variantsByKey;
    private final Map<Long, Variant> recordedVariants;
    private final Set<Long> seenIds;
    private final Map<String, VariableValue> entriesByName;
    private final Map<String, Long> idsByName;
    private final List<Outcome> entries;
    private final ExecutionContext storage;
    ResultContext currentResult;
    AppliedResultHandler appliedResult;

    public ExperimentTracker(Map<Long, Variant> variantsByKey, Map<Long, Variant> recordedVariants,
                             Set<Long> seenIds, Map<String, VariableValue> entriesByName,
                             Map<String, Long> idsByName, List<Outcome> entries,
                             ExecutionContext storage) {
        this.variantsByKey = variantsByKey;
        this.recordedVariants = recordedVariants;
        this.seenIds = seenIds;
        this.entriesByName = entriesByName;
        this.idsByName = idsByName;
        this.entries = entries;
        this.storage = storage;
    }

    /**
     * Example: if result id 7 already has a variant in variantsByKey, the merge of the result with
     * that variant is stored under 7. A non-zero loop flag replaces the merge with a fresh variant
     * built from the result alone.
     */
    private void recordVariant(Result result) {
        Variant variant;
        Variant existing = variantsByKey.get(result.getId());
        if(existing != null) {
            variant = Variant.merge(result, existing);
            if(BaseEvent.loopFlag != 0) {
                variant = Variant.fromResult(result);
            }
        } else {
            variant = Variant.fromResult(result);
        }

        // variantsByKey is only read here. Output goes to recordedVariants and seenIds, so
        // repeated visits for one id overwrite the recorded variant, and the set keeps a single
        // copy of the id.
        recordedVariants.put(result.getId(), variant);
        seenIds.add(result.getId());
    }

    @Override
    public boolean visitVariant(Result result) {
        if(appliedResult.isActive()) {
            recordVariant(result);
        }

        return true;
    }

    /**
     * A repeated name is checked against both maps. An existing entry logs a warning and records a
     * conflict, and with a zero flag the id check is then skipped. An existing id alone logs an
     * error. Either way, the new entry and its result id then overwrite the old ones.
     */
    private void trackEntry(Result result, ModelEntry entryOrTest) {
        int testFlag = BaseEvent.loopFlag;

        if(entryOrTest instanceof VariableValue) {
            VariableValue newEntry = (VariableValue)entryOrTest;
            String nameOrKey = newEntry.getName();
            checked: {
                if (entriesByName.containsKey(nameOrKey)) {
                    warned: {
                        // With a zero flag, a test definition logs only its own warning, and a
                        // non-zero flag logs both warnings.
                        if(newEntry instanceof TestDefinition) {
                            Logger.warn(LogLevel.DEFAULT, messages[5] + ModelEntry.format(nameOrKey));

                            if(testFlag == 0) {
                                break warned;
                            }
                        }

                        Logger.warn(LogLevel.DEFAULT, messages[4] + ModelEntry.format(nameOrKey));
                    }

                    storage.getSession().record(Keys.CONFLICT);

                    if(testFlag == 0) {
                        break checked;
                    }
                }
                // Reached when the name has only a known id, or after a conflict when the flag is
                // non-zero.
                if (idsByName.containsKey(nameOrKey)) {
                    if(newEntry instanceof TestDefinition) {
                        Logger.error(LogLevel.DEFAULT, messages[3] + ModelEntry.format(nameOrKey) + messages[1]);

                        if(testFlag == 0) {
                            break checked;
                        }
                    }

                    Logger.error(LogLevel.DEFAULT, messages[0] + ModelEntry.format(nameOrKey) + messages[2]);
                }
            }

            entriesByName.put(nameOrKey, newEntry);
            idsByName.put(nameOrKey, result.getId());

            // With a zero flag, a variable entry is never also checked as an outcome entry.
            if(testFlag == 0) {
                return;
            }
        }
        if(entryOrTest instanceof OutcomeEntry) {
            entries.add(((OutcomeEntry) entryOrTest).getOutcome());
        }
    }

    @Override
    public boolean visitEntry(ModelEntry entry) {
        // With no result in context, or with an inactive handler, the entry is passed on without
        // being tracked.
        if(currentResult.getResult() != null && appliedResult.isActive()) {
            trackEntry(currentResult.getResult(), entry);
        }

        // Unlike the other visitors here, the continue-or-stop answer comes from the base class.
        return super.visitEntry(entry);
    }


    /**
     * Message table indexed by the log calls above, filled once at class load.
     */
    private static final String[] messages;

    // Decodes the XOR-encoded string table.
    static {
        String[] strings = new String[6];
        for(int i = 0; i < strings.length; i++) {
            char[] characters = "".toCharArray();
            int length = characters.length;
            int shift = 0;

            while (length > shift) {
                char shiftCode;
                // Each character is XORed with one of five key values, chosen by its position
                // modulo 5.
                switch(shift % 5) {
                    case 0:
                        shiftCode = 0x6F;
                        break;
                    case 1:
                        shiftCode = 0xC;
                        break;
                    case 2:
                        shiftCode = 0x48;
                        break;
                    case 3:
                        shiftCode = 0x2E;
                        break;
                    default:
                        shiftCode = 0x3E;
                        break;
                }

                characters[shift] = (char)(characters[shift] ^ shiftCode);
                shift++;
            }

            strings[i] = new String(characters).intern();
        }
        messages = strings;
    }
}
