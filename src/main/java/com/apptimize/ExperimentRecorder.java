/*
 * Visitor that records, for the payload currently exposed by the filter, each variable entry by
 * name and each outcome entry. It writes into maps and a list passed in by the caller, so the
 * results are shared with that caller. Header visits only log, depending on the stage's state, and
 * always continue the walk. The stage and filter fields are not set by the constructor and must be
 * assigned before any visit, or the visits throw NullPointerException.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

class ExperimentRecorder extends BaseVisitor {
    private final Map<String, VariableValue> variantsByKey;
    private final Map<String, Long> idsByName;
    private final ExecutionContext storage;
    private final List<Outcome> entries;
    PayloadStatus stage;
    CurrentPayloadHandler filter;

    public ExperimentRecorder(Map<String, VariableValue> variantsByKey, Map<String, Long> idsByName,
                              List<Outcome> entries, ExecutionContext storage) {
        this.variantsByKey = variantsByKey;
        this.idsByName = idsByName;
        this.entries = entries;
        this.storage = storage;
    }

    @Override
    public boolean visitHeader(Payload header) {
        // The two checks are independent, so one header can be logged by both.
        if(!stage.conditionsHold() &&
                !stage.isUndecided()) {
            Logger.info(LogLevel.DEFAULT, messages[0] + header.getName());
        }

        if(!stage.isComplete()) {
            Logger.info(LogLevel.DEFAULT, messages[1] + header.getName());
        }

        return true;
    }

    @Override
    public boolean visitEntry(ModelEntry entry) {
        // Entries seen while no payload is current are skipped, but the walk continues.
        if(filter.getCurrent() != null) {
            trackEntry(filter.getCurrent(), entry);
        }

        return true;
    }

    /**
     * A complete stage is skipped, and a decided stage whose conditions fail is logged and
     * skipped. Otherwise a variable entry replaces any earlier entry with the same name, so the
     * last visit wins, and its payload id is stored beside it. A duplicate name is only logged and
     * never rejected.
     */
    private void trackEntry(Payload payload, ModelEntry entryOrTest) {
        int flag = BaseEvent.loopFlag;

        if(stage.isComplete()) {
            return;
        }

        if(!stage.conditionsHold() && !stage.isUndecided()) {
            Logger.info(LogLevel.DEFAULT, messages[3] + payload.getName());

            return;
        }

        if(entryOrTest instanceof VariableValue) {
            VariableValue entry = (VariableValue) entryOrTest;
            String key = entry.getName();
            logged: {
                if (variantsByKey.containsKey(key)) {
                    // For a duplicate that is a TestDefinition, a zero flag logs only the first
                    // message, and a non-zero flag logs both messages.
                    if(entry instanceof TestDefinition) {
                        Logger.debug(LogLevel.DEFAULT, messages[6] + ModelEntry.format(key) + messages[2]);

                        if(flag == 0) {
                            break logged;
                        }
                    }

                    Logger.debug(LogLevel.DEFAULT, messages[4] + ModelEntry.format(key) + messages[5]);
                }
            }

            variantsByKey.put(key, entry);
            idsByName.put(key, payload.getId());

            // With a zero flag, a variable entry is never also checked as an outcome entry. A
            // non-zero flag lets an object of both types be added to the outcomes too.
            if(flag == 0) {
                return;
            }
        }
        if(entryOrTest instanceof OutcomeEntry) {
            entries.add(((OutcomeEntry) entryOrTest).getOutcome());
        }
    }


    /**
     * Message table indexed by the log calls above, filled once at class load.
     */
    private static final String[] messages;

    // Decodes the XOR-encoded string table.
    static {
        String[] strings = new String[7];
        for(int i = 0; i < strings.length; i++) {
            char[] characters = "".toCharArray();
            int length = characters.length;
            int shift = 0;

            while (length > shift) {
                char shiftCode;
                // Each character is XORed with one of five key values, chosen by its position
                // modulo 5; for example, position 6 uses the second value.
                switch(shift % 5) {
                    case 0:
                        shiftCode = 0x79;
                        break;
                    case 1:
                        shiftCode = 0x5C;
                        break;
                    case 2:
                        shiftCode = 0x7B;
                        break;
                    case 3:
                        shiftCode = 0x51;
                        break;
                    default:
                        shiftCode = 0x36;
                        break;
                }

                characters[shift] = (char)(characters[shift] ^ shiftCode);
                shift++;
            }

            // Interning makes equal strings share one instance.
            strings[i] = new String(characters).intern();
        }
        messages = strings;
    }

}
