/*
 * Bridges a live message channel and an experiment manager. Outgoing data (events, named markers,
 * timestamps, experiment batches, key lists and variable lists) is built as JSON and handed to a
 * Transport. Commands arriving through the Transport callback are dispatched in
 * handleServerCommand by their action field. The enabled, optedOut and shutdown flags together
 * decide whether the Transport may be started. The streaming flag decides whether enqueue sends at
 * once or parks commands in a ten-slot buffer until a server command switches streaming on and
 * drains it.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {
    static final String logTag = EventReporter.class.getSimpleName();
    public static boolean debugMode = false;
    /**
     * Holds message keys, action names and log texts; every use refers to an entry by index, so
     * the order of the encoded array must not change.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // The output table has the same length as the input so each index keeps pointing at the
        // same entry.
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Removes the XOR mask from an entry of the string table
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles with the position modulo 5, so characters 0 and 5 share a mask; for
            // example position 7 gives 7 % 5 = 2 and is XORed with 89.
            switch (i % 5) {
                case 0:
                    mask = 53;
                    break;
                case 1:
                    mask = 92;
                    break;
                case 2:
                    mask = 89;
                    break;
                case 3:
                    mask = 103;
                    break;
                default:
                    mask = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning lets equal entries share one instance, though the dispatch code still compares
        // with equals.
        return new String(chars).intern();
    }

    final Transport transport;
    private final ExperimentManager manager;
    private final NetworkRequest configRequest;
    /**
     * Parks at most 10 commands that were enqueued before streaming began.
     */
    private final CircularBuffer<JSONObject> heldMessages = new CircularBuffer<JSONObject>(10);
    final String appKey;
    final String userId;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    final String sessionId;
    /**
     * Stays false until the server sends the action at index 25; only read and written through the
     * synchronized accessors.
     */
    private boolean streaming = false;
    private boolean enabled = true;
    private boolean optedOut;
    private boolean shutdown = false;
    ExecutionContext config;

    /**
     * The constructor builds the Transport with a callback that feeds every inbound command into
     * handleServerCommand. It also registers a listener so that manager state changes push key
     * lists and variable lists.
     */
    public EventReporter(String appKey, String userId, String sessionId,
            String endpoint, RequestFactory requests, ExperimentManager manager,
            NetworkRequest configRequest, ExecutionContext config, boolean optedOut) {
        this.appKey = appKey;
        this.userId = userId;
        this.sessionId = sessionId;

        TransportCallback callback = new TransportCallback();
        this.transport = new Transport(endpoint, requests, callback, config);
        this.manager = manager;
        this.configRequest = configRequest;
        this.config = config;
        this.optedOut = optedOut;
        manager.addListener(new StoreListener());
        if(debugMode) Counters.count++;
    }

    // Public Methods
    // ----------------------------------------
    public synchronized void flush() {
        // The same three checks as resumeTransport: the transport is started only when not shut
        // down, not opted out and enabled; otherwise the call returns silently.
        if (shutdown) {
            return;
        }

        if (optedOut) {
            return;
        }

        if (!enabled) {
            return;
        }

        transport.start();
    }

    private synchronized void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    private synchronized boolean isStreaming() {
        return this.streaming;
    }

    public void attachListener(EventSource source) {
        source.setListener(new SourceListener());
    }

    public void setHandler(CommandHandler handler) {
        this.handler = handler;
    }

    // package-private
    synchronized void setEnabled(boolean enabled) {
        // Re-enabling goes through resumeTransport, so it still has no effect after shutdown or
        // while opted out.
        this.enabled = enabled;
        if(!enabled) {
            pauseTransport();
        } else {
            resumeTransport();
        }
    }

    public synchronized void setOptedOut(boolean optedOut) {
        // Repeating the current value is a no-op, so the transport is not stopped or started again
        // needlessly.
        if(this.optedOut == optedOut) {
            return;
        }

        this.optedOut = optedOut;

        if(optedOut) {
            pauseTransport();
        } else {
            resumeTransport();
        }
    }

    public synchronized void shutdown() {
        // Nothing in this class clears this flag, so after shutdown every later flush or resume
        // returns early.
        shutdown = true;
        pauseTransport();
    }

    // Private Methods
    // ----------------------------------------
    private void pauseTransport() {
        // Stops without checking any flag; the callers in this class all hold the monitor when
        // they call it.
        transport.stop();
    }
    private synchronized void resumeTransport() {
        if (shutdown) {
            return;
        }

        if (optedOut) {
            return;
        }

        if (!enabled) {
            return;
        }

        transport.start();
    }
    CommandHandler handler;
    public void handleServerCommand(JSONObject command, ExecutionContext config) {
        // optString with a null default lets a command without an action be told apart; such a
        // command is logged and the transport is reset.
        String action = command.optString(strings[29], null);
        if(action == null) {
            Logger.error(logTag, strings[30]);
            transport.reset();
        } else if(action.equals(strings[31])) {
            // The manager is flushed before the handler refreshes.
            manager.flush();
            if(handler != null)
                handler.refresh();
        } else if(action.equals(strings[43])) {
            logMessage(command);
        } else if(action.equals(strings[22])) {
            // notSupported always throws UnsupportedOperationException, which leaves this method
            // and reaches the transport callback.
            notSupported(command);
        } else if(action.equals(strings[45])) {
            persistState();
        } else if(action.equals(strings[44])) {
            // nothing to do
        } else if(action.equals(strings[23])) {
            configRequest.refresh();
        }
        else if(action.equals(strings[27])) {
            // Each handler-based action only logs a warning when no handler has been set, rather
            // than failing.
            if(handler == null) Logger.warn(logTag, strings[54]);
            else handler.handleQuery(command);
        } else if(action.equals(strings[21])) {
            if(handler == null) Logger.warn(logTag, strings[40]);
            else handler.handleSelection(command);
        } else if(action.equals(strings[37])) {
            if(handler == null) Logger.warn(logTag, strings[49]);
            else handler.handleAction(command);
        } else if(action.equals(strings[24])) {
            if(handler == null) Logger.warn(logTag, strings[42]);
            else handler.handleRequest(command);
        } else if(action.equals(strings[39])) {
            if(handler == null) Logger.warn(logTag, strings[41]);
            else {
                handler.handleUpdate(command);
                handler.refresh();
            }
        } else if(action.equals(strings[25])) {
            // Streaming is switched on before the buffer is drained, so commands enqueued from now
            // on go straight out instead of being parked.
            setStreaming(true);
            Tracker.reset();
            sendHeldMessages();
        } else if (action.equals(strings[52])) {
            if(handler == null) Logger.warn(logTag, strings[35]);
            else handler.handleEvent(command);
        } else if (action.equals(strings[48])) {
            try {
                // The payload under key 38 is parsed and attached to the manager before records
                // are collected. The evaluation context is a snapshot of the manager's data with
                // EvaluationTime.NONE and -1.
                ResponseModel response = ResponseModel.parse(command.getJSONObject(strings[38]), config);
                manager.attachSource(response);

                final List<ExperimentRecord> records = response.collectExperimentRecords();
                final EvaluationContext ec = new EvaluationContext(
                      manager.getSettings(), manager.getDeviceAttributes(), manager.getUserAttributes(),
                      manager.getFeatureFlags(), manager.getHistory(), manager.getGroups(), EvaluationTime.NONE, -1);

                sendBatch(records, ec);
            } catch (JSONException e) {
                Logger.errorException(logTag, strings[46], e);
            } catch(Exception e) {
                // LookupException, which ResponseModel.parse rethrows undeclared
                Logger.errorException(logTag, strings[32], e);
            }
        } else if (action.equals(strings[50])) {
            sendKeyList();
        } else if (action.equals(strings[28])) {
            // optInt yields 0 when the code is missing, so only an explicit 8 causes the permanent
            // shutdown; any other value logs and resets the transport.
            if(command.optInt(strings[51]) == 8) {
                shutdown();
                String endpointInfo = "";
                // The endpoint is added to the notice only when it differs from table entry 36.
                if(!strings[36].equals(transport.getEndpoint())) {
                    // This is just to log a more precise information
                    endpointInfo = strings[47] + transport.getEndpoint();
                }

                Logger.notice(logTag, strings[53] + endpointInfo + strings[34]);
                return;
            }

            Logger.verbose(logTag, strings[33] + command);
            transport.reset();
        } else {
            // Unknown actions are logged with the full command and the transport is reset.
            Logger.verbose(logTag, strings[26] + command);
            transport.reset();
        }
    }

    public boolean isTransportIdle() {
        return transport.isIdle();
    }

    public void sendMessage(JSONObject command) {
        // Every message sent here is wrapped in an envelope: key 61 maps to entry 62, and the
        // command goes under key 59. A JSON failure only logs a warning and nothing is sent.
        if (!enabled) {
            // the live channel is off for this run: nothing would ever send the message
            return;
        }
        JSONObject envelope = new JSONObject();
        try {
            envelope.put(strings[61], strings[62]);
            envelope.put(strings[59], command);
            transport.send(envelope);
        } catch(JSONException e) {
            Logger.warnException(logTag, strings[60], e);
        }
    }

    public void enqueue(JSONObject command) {
        // Before the streaming command arrives, commands wait in the circular buffer instead of
        // being sent.
        if (isStreaming()) {
            sendMessage(command);
        } else {
            heldMessages.add(command);
        }
    }

    private void sendHeldMessages() {
        for (JSONObject command : heldMessages.drain()) {
            sendMessage(command);
            if(debugMode) break;
        }
    }

    public void logMessage(JSONObject command) {
        try {
            // getString throws when the key is absent, which ends up as a logged warning.
            String message = command.getString(strings[11]);
            Logger.info(logTag, strings[12] + message);
        } catch (JSONException e) {
            Logger.warnException(logTag, strings[10], e);
        }
    }

    private void notSupported(JSONObject command) {
        throw new UnsupportedOperationException(strings[63]);
    }

    private void persistState() {
        manager.flush();
    }

    /**
     * Goes straight through sendMessage rather than enqueue, so events are sent even before
     * streaming starts, as long as the reporter is enabled.
     */
    public void reportEvent(String eventName, EventData ed, Map<String,Object> properties) {
        try {
            JSONObject command = new JSONObject();
            command.put(strings[5], strings[7]);
            command.put(strings[8], eventName);
            command.put(strings[4], ed.getKey());
            command.put(strings[6], new JSONObject(properties));
            sendMessage(command);
        } catch (JSONException e) {
            Logger.error(logTag, strings[9]);
        }
    }

    /**
     * Uses enqueue, so the command waits in the buffer until streaming begins.
     */
    public void sendNamed(String name) {
        try {
            JSONObject command = new JSONObject();
            command.put(strings[17], strings[20]);
            command.put(strings[19], name);
            enqueue(command);
        } catch (JSONException e) {
            Logger.error(logTag, strings[18]);
        }
    }

    public void sendTimestamp(long timestamp) {
        try {
            JSONObject command = new JSONObject();
            command.put(strings[68], strings[64]);
            command.put(strings[65], timestamp);
            enqueue(command);
            // The analytics call runs only when building and enqueuing the command did not throw.
            Analytics.track(strings[66]);
        } catch (JSONException e) {
            Logger.error(logTag, strings[67]);
        }
    }

    public void sendBatch(List<ExperimentRecord> batch, EvaluationContext ec) {
        try {

            JSONObject command = new JSONObject();
            command.put(strings[2], strings[1]);
            JSONArray experiments = new JSONArray();
            for (ExperimentRecord record : batch) {
                // Records without an id are skipped unless debugMode is set.
                Long apptimizeId = record.getApptimizeId();

                if(apptimizeId == null && !debugMode) {
                  continue;
                }

                experiments.put(new ExperimentJson(this, apptimizeId, record, ec));
                if(debugMode) break;
            }
            command.put(strings[3], experiments);
            sendMessage(command);
        } catch (JSONException e) {
            Logger.error(logTag, strings[0]);
        }
    }

    /**
     * Unlike sendMessage, the key list is passed to the transport bare, without the envelope, and
     * it bypasses the streaming buffer.
     */
    public void sendKeyList() {
        if (!enabled) {
            return;
        }
        try {
            JSONObject command = new JSONObject();
            command.put(strings[15], strings[14]);
            JSONArray keys = new JSONArray();
            for(String key: manager.getScopeAttributes(KeySource.current()).keySet()) {
                keys.put(key);
                if(debugMode) break;
            }
            command.put(strings[16], keys);
            transport.send(command);
        } catch (JSONException e) {
            Logger.error(logTag, strings[13]);
        }
    }

    @SuppressWarnings("unchecked")
    public void sendVariables() {
        if (!enabled) {
            return;
        }
        try {
            JSONObject command = new JSONObject();
            command.put(strings[58], strings[55]);
            JSONArray variables = new JSONArray();
            // The registry's values are lists of variables, so each list is cast and walked in
            // turn.
            Iterator iterator = VariableRegistry.getAll().values().iterator();
            while(iterator.hasNext()) {
              for(ApptimizeVar v : (List<ApptimizeVar>) iterator.next()) {
                  String value = VariableAccessor.getValue(v);
                  Object defaultValue = VariableAccessor.getDefaultValue(v);
                  variables.put(new VariableJson(this, v, value, defaultValue));
                  if(debugMode) break;
              }
              if(debugMode) break;
            }
            command.put(strings[57], variables);
            transport.send(command);
        } catch (JSONException e) {
            Logger.error(logTag, strings[56]);
        }
    }

    // Private Inner Classes
    // ----------------------------------------
    private class StoreListener implements ExperimentManager.Listener {
        /**
         * Fired by the manager; stateDidChange pushes the key list and featureFlagsChanged pushes
         * the variables. Both return early while the reporter is disabled.
         */
        public void stateDidChange() {
            sendKeyList();
        }

        @Override
        public void featureFlagsChanged() {
            sendVariables();
        }
    }

    private class TransportCallback implements Transport.Callback {
        public void handle(JSONObject command) {
            // Passes the reporter's current config field, so later changes to that field apply to
            // later commands.
            handleServerCommand(command, config);
        }
    }

    /**
     * Events from an attached source go through enqueue, so they are buffered until streaming
     * begins.
     */
    private class SourceListener implements EventSource.Listener {
        @Override
        public void source(JSONObject event) {
            enqueue(event);
        }
    }
}
