/*
 * Mutable 4x4 matrix of doubles in public fields m<row><col>, changed in place. Each transform
 * multiplies the current matrix on the left, so calls compose in call order. None of them touches
 * row 3.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

/**
 * 4x4 matrix
 */
public class Matrix4 
{
    public double m00,m01,m02,m03;
    public double m10,m11,m12,m13;
    public double m20,m21,m22,m23;
    public double m30,m31,m32,m33;
    
    public Matrix4(boolean identity) {
    	reset(identity);
    }

    public void reset(boolean identity) {
    	// reset(false) also puts 0 on the diagonal, which gives an all-zero matrix.
    	double v = identity ? 1 : 0;
    	m00 = v; m01 = 0; m02 = 0; m03 = 0;
        m10 = 0; m11 = v; m12 = 0; m13 = 0;
        m20 = 0; m21 = 0; m22 = v; m23 = 0;
        m30 = 0; m31 = 0; m32 = 0; m33 = v;    	
    }
    
    /**
     * Adding only to column 3 equals left-multiplying by a translation while row 3 is 0, 0, 0, 1.
     * For example, identity then translate(2, 3, 4) gives m03=2, m13=3 and m23=4.
     */
    public final void translate(double x, double y, double z) {
    	m03 += x;
    	m13 += y;
    	m23 += z;
    }
    
    /**
     * Each row is scaled together with its translation entry, so earlier translations are scaled
     * too: translate(2, 0, 0) then scale(3, 1, 1) gives m03=6.
     */
    public final void scale(double sx, double sy, double sz) {
    	if (sx != 1) {
    		m00 *= sx; m03 *= sx; m01 *= sx; m02 *= sx;
    	}
    	if  (sy != 1) {
    		m11 *= sy; m13 *= sy; m10 *= sy; m12 *= sy;
    	}
    	if  (sz != 1) {
    		m22 *= sz; m23 *= sz; m20 *= sz; m21 *= sz;
    	}
    }
    
    public final void rotZ(double rz) {
    	if (rz == 0) return;
    	double sz = Math.sin(rz);
    	double cz = Math.cos(rz);
    	// Row 0 is saved because the new row 1 needs its old values. Angles are in radians:
    	// rotZ(PI/2) on identity gives m01 near -1 and m10 near 1.
    	double r1 = m00, r2 = m01, r3 = m02, r4 = m03;  
    	m00 = r1*cz - m10*sz; m01 = r2*cz - m11*sz; m02 = r3*cz - m12*sz; m03 = r4*cz - m13*sz;
    	m10 = r1*sz + m10*cz; m11 = r2*sz + m11*cz; m12 = r3*sz + m12*cz; m13 = r4*sz + m13*cz;
    }
        
    public final void rotX(double rx) {    	
    	if (rx == 0) return;
    	double sx = Math.sin(rx);
    	double cx = Math.cos(rx);
    	double r1 = m10, r2 = m11, r3 = m12, r4 = m13;  
    	m10 = r1*cx - m20*sx; m11 = r2*cx - m21*sx; m12 = r3*cx - m22*sx; m13 = r4*cx - m23*sx;
    	m20 = r1*sx + m20*cx; m21 = r2*sx + m21*cx; m22 = r3*sx + m22*cx; m23 = r4*sx + m23*cx;
    }
    
    public final void rotY(double ry) {
    	if (ry == 0) return;
    	double sy = Math.sin(ry);
    	double cy = Math.cos(ry);
    	double r1 = m00, r2 = m01, r3 = m02, r4 = m03;  
    	// Unlike rotZ and rotX, row 0 gains sin times row 2, and row 2 loses sin times the old row
    	// 0.
    	m00 = r1*cy + m20*sy; m01 = r2*cy + m21*sy; m02 = r3*cy + m22*sy; m03 = r4*cy + m23*sy;
    	m20 = m20*cy - r1*sy; m21 = m21*cy - r2*sy; m22 = m22*cy - r3*sy; m23 = m23*cy - r4*sy;        	
    }
}
