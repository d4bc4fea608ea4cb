/*
 * Carries new text and an integer justification for a text shape to World3D's TextChange3D
 * overload; the string is stored as given, null included.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

public class TextChange3D extends ShapeCommand3D {
    final public String text;
    final public int justification;

    public TextChange3D(final Accessor3D_xjal shape, final String text, final int justification) {
        super(shape);
        this.text = text;
        this.justification = justification;
    }

    @Override
    void execute(final World3D world) {
        world.execute(this);
    }
}
