/*
 * Visitor that gathers styles into a raw list given by the caller. Entries add their own styles,
 * filter visits add the filter's style, and both always continue the walk.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class StyleCollector extends BaseVisitor {
    final List styles;
    final ResponseModel owner;

    StyleCollector(ResponseModel model, List styles) {
        this.owner = model;
        this.styles = styles;
    }

    /**
     * Factory with no model and a fresh empty list.
     */
    static StyleCollector create() {
        return new StyleCollector(null, new ArrayList());
    }

    @Override
    public boolean visitEntry(ModelEntry entry) {
        entry.collectStyles(styles);

        return true;
    }

    @Override
    public boolean visitStyle(Filter entry) {
        styles.add(entry.getStyle());

        return true;
    }
}
