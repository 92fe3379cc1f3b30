/*
 * Visitor that appends every visited result to a raw list given by the caller and always continues
 * the walk.
 */
package com.apptimize;

import java.util.List;

class VariantCollector extends BaseVisitor {
    final List variants;
    final ResponseModel owner;

    VariantCollector(ResponseModel model, List variants) {
        this.owner = model;
        this.variants = variants;
    }

    @Override
    public boolean visitVariant(Result result) {
        variants.add(result);
        return true;
    }
}
