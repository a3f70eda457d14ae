// Stand-in for the phone's 3D library (not a renderer), used so the game builds and runs in the
// emulator.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

/**
 * Draws no models: each figure and each primitive point leaves only a small mark where it
 * projects, so the screen shows that the scene is there and moving.
 */
public class Graphics3D {
    private Graphics target;

    public void bind(Graphics g) {
        this.target = g;
    }

    public void release(Graphics g) {
        this.target = null;
    }

    // Marks are drawn at once, so there is nothing left to flush.
    public void flush() {
    }

    // x and y are not used: the game always passes 0.
    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
        this.target.setColor(0x202020);
        this.mark(layout, 0, 0, 0, 3);
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout,
            Effect3D effect, int command, int count, int[] vertices, int[] normals,
            int[] textureCoords, int[] colors) {
        this.target.setColor(0xE0E0E0);
        for (int i = 0; i < count * 3; i += 3) {
            this.mark(layout, vertices[i], vertices[i + 1], vertices[i + 2], 1);
        }
    }

    /**
     * Moves the point into the camera by the layout's matrix and projects it. Points nearer than
     * near (or at the eye, which cannot be projected) or beyond far are skipped.
     */
    private void mark(FigureLayout layout, int x, int y, int z, int size) {
        AffineTrans t = layout.trans;
        long cx = (((long) t.m00 * x + (long) t.m01 * y + (long) t.m02 * z) >> 12) + t.m03;
        long cy = (((long) t.m10 * x + (long) t.m11 * y + (long) t.m12 * z) >> 12) + t.m13;
        long cz = (((long) t.m20 * x + (long) t.m21 * y + (long) t.m22 * z) >> 12) + t.m23;
        if (cz < layout.near || cz > layout.far || cz <= 0) {
            return;
        }
        double focal = layout.centerX / Math.tan(layout.angle * Math.PI / 4096.0);
        int sx = layout.centerX + (int) (cx * focal / cz);
        int sy = layout.centerY + (int) (cy * focal / cz);
        this.target.fillRect(sx - size / 2, sy - size / 2, size, size);
    }
}
