/*
 * Targeting criterion whose value is looked up from the evaluation context in two steps: first the
 * user-data template for key, then the context tag for the filled URL.
 */
package com.apptimize;

import java.util.Map;

/**
 * A criterion on a server-hosted group list. {@link #key} names a URL template in
 * the user data; the template, filled from the context, gives the URL whose fetched
 * set the context holds among its groups.
 */
public class KeyCriterion extends Criterion {
    final String key;

    public KeyCriterion(String key) {
        super(TargetingCondition.string(18), key);
        this.key = key;
    }

    @Override
    public Object getValue(EvaluationContext ctx) {
        Map<String, Object> templates = ctx.getUserData().getValues();
        // A null key, missing user values, or a non-string template all give a null value.
        Object template = key == null || templates == null ? null : templates.get(key);
        if (!(template instanceof String)) {
            return null;
        }
        // buildUrl fills the template from the context's URL parameters and look-back hours; if it
        // returns null, the value is null, otherwise the filled URL is the key into the context's
        // tags.
        String url = TargetingCondition.buildUrl((String) template, ctx.getUrlParameters(), ctx.getLookBackHours());
        return url == null ? null : ctx.getTags().get(url);
    }
}
