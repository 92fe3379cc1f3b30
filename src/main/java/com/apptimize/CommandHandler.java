/*
 * Each method handles one kind of command and receives the command's JSON object; refresh takes no
 * command.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Receives the view-layer commands of the live server session.
 */
interface CommandHandler {
    void refresh();

    void handleQuery(JSONObject command);

    void handleSelection(JSONObject command);

    void handleAction(JSONObject command);

    void handleRequest(JSONObject command);

    void handleUpdate(JSONObject command);

    void handleEvent(JSONObject command);
}
