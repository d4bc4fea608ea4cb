/*
 * Pairs a shape with a second, referenced shape for World3D's PhantomReferenceCommand3D overload;
 * the shape can be dropped by discard(), while reference is final.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

public class PhantomReferenceCommand3D extends ShapeCommand3D {
    final public Accessor3D_xjal reference;

    public PhantomReferenceCommand3D(final Accessor3D_xjal shape, final Accessor3D_xjal reference) {
        super(shape);
        this.reference = reference;
    }

    @Override
    void execute(final World3D world) {
        world.execute(this);
    }
}
