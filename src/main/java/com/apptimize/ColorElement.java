/*
 * Drawable state that holds one color int. merge ignores the state it is given and returns a new
 * ColorDrawable in that color, and visitors receive no callbacks.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class ColorElement extends DrawableStateBase {
    private int color;

    public ColorElement(ElementContext context, int color) {
        super(context);
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    @Override
    public Drawable merge(final DrawableStateBase drawableState) {
        return new ColorDrawable(color);
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public void accept(DrawableVisitor visitor) {
    }

    private static final String typeName;
    static {
        // Decode the XOR-masked type name.
        char[] c = "".toCharArray();
        // XORs each character with a mask that cycles by position modulo 5.
        int position = 0;
        while (position < c.length) {
            int mask;
            switch (position % 5) {
                case 0:
                    mask = 77;
                    break;
                case 1:
                    mask = 125;
                    break;
                case 2:
                    mask = 48;
                    break;
                case 3:
                    mask = 38;
                    break;
                default:
                    mask = 123;
                    break;
            }
            c[position] = (char) (c[position] ^ mask);
            position++;
        }
        typeName = new String(c).intern();
    }
}
