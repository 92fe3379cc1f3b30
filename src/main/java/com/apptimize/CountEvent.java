package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class CountEvent extends BaseEvent {
    private int count2;

    public static ValueEventBuilder<?> create() {
        return new SimpleValueBuilder(EventNames.COUNT);
    }

    protected CountEvent(ValueEventBuilder<?> builder) {
        super(builder);
        count2 = builder.getPriority();
    }

    @Override
    protected void addExtras(JSONObject jObj) {

    }

    @Override
    protected void writeExtras(JSONObject j3) throws JSONException {
        j3.put("", count2);
    }
}
