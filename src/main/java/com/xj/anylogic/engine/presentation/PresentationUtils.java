/*
 * Static helper that passes a 3D update to a presentable's first persistent shape when that shape
 * is a Shape; it cannot be instantiated.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

class PresentationUtils {
    private PresentationUtils() {
        throw new UnsupportedOperationException();
    }
    
    static final void update3DPresentation(Presentable presentable, Panel panel, boolean publicOnly) {
        Object shape = presentable.getPersistentShape(0);
        if (shape instanceof Shape) {
            ((Shape)shape).update3D(panel, publicOnly);
        }        
    }
}
