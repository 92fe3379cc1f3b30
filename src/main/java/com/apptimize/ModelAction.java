/*
 * Wraps one action's JSON as a leaf of the model tree. parse and toJsonObject each copy the object
 * through its string form, so neither the caller's object nor the stored one can be changed from
 * outside.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action of a model, kept as the JSON object it was received as.
 */
public class ModelAction implements ModelNode {
    private final JSONObject json;

    private ModelAction(JSONObject json) {
        this.json = json;
    }

    public static ModelAction parse(JSONObject json, ExecutionContext ctx) throws JSONException {
        return new ModelAction(new JSONObject(json.toString()));
    }

    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject(json.toString());
    }

    @Override
    public boolean accept(ModelVisitor visitor) {
        // There is no visit overload for actions, so visitors see an action only through
        // visitNode.
        return visitor.visitNode(this);
    }

    @Override
    public List<ModelNode> getChildren() {
        return Collections.emptyList();
    }
}
