/*
 * Draws one texture over the whole viewport as a four-vertex triangle strip, multiplying each
 * texture coordinate by a caller's 4x4 matrix before sampling. The constructor links the shader
 * pair, looks up locations by the names in the shader sources and creates one framebuffer. blit
 * then draws either into whatever surface is current or, through that framebuffer, into a 2D
 * texture. The static texture helpers work without an instance. Every call needs a GL context
 * current on the calling thread, and program and framebuffer stay allocated until release.
 */
package com.caldetro.natrender;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Draws a texture over the whole frame through a texture transform. */
public final class GLBlitEncoder {

    /**
     * The two-float texCoord attribute is read into a vec4 with z 0 and w 1, so the matrix's
     * translation column applies; only xy of the product reaches the fragment shader.
     */
    private static final String VERTEX_SHADER =
        "attribute vec4 position;\n" +
        "attribute vec4 texCoord;\n" +
        "uniform mat4 transform;\n" +
        "varying vec2 uv;\n" +
        "void main () {\n" +
        "    gl_Position = position;\n" +
        "    uv = (transform * texCoord).xy;\n" +
        "}\n";
    /**
     * samplerExternalOES reads only textures bound to GL_TEXTURE_EXTERNAL_OES, which is why blit
     * binds that target rather than GL_TEXTURE_2D.
     */
    private static final String EXTERNAL_FRAGMENT_SHADER =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "uniform samplerExternalOES sampler;\n" +
        "varying vec2 uv;\n" +
        "void main () {\n" +
        "    gl_FragColor = texture2D(sampler, uv);\n" +
        "}\n";
    /**
     * Corners go bottom-left, bottom-right, top-left, top-right, the order a four-vertex triangle
     * strip needs to cover clip space from -1 to 1.
     */
    private static final FloatBuffer POSITIONS = floatBuffer(-1, -1, 1, -1, -1, 1, 1, 1);
    private static final FloatBuffer TEX_COORDS = floatBuffer(0, 0, 1, 0, 0, 1, 1, 1);

    private final int program, framebuffer;
    private final int positionAttribute, texCoordAttribute, transformUniform;

    /**
     * Create a blit encoder that samples external (camera) textures.
     * Must be called on a thread with a current GL context.
     */
    public static GLBlitEncoder externalBlitEncoder () {
        return new GLBlitEncoder(VERTEX_SHADER, EXTERNAL_FRAGMENT_SHADER);
    }

    /** Create an external (camera) texture and return its ID. */
    public static int getExternalTexture () {
        return createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /** Create a 2D texture with no storage and return its ID. */
    public static int getTexture () {
        return createTexture(GLES20.GL_TEXTURE_2D);
    }

    /** Delete a texture. */
    public static void releaseTexture (int texture) {
        GLES20.glDeleteTextures(1, new int[] { texture }, 0);
    }

    /**
     * Draw a texture into the current surface.
     * @param texture External texture to draw.
     * @param transform 4x4 texture transform.
     */
    public void blit (int texture, float[] transform) {
        // Bind
        GLES20.glUseProgram(program);
        // The sampler uniform is never set, so it keeps its default of unit 0; activating unit 0
        // before binding is what makes it read this texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glUniformMatrix4fv(transformUniform, 1, false, transform, 0);
        // These are client-side arrays: GL reads two tightly packed floats per vertex from each
        // direct buffer's current position, which floatBuffer leaves at 0.
        GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 0, POSITIONS);
        GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, TEX_COORDS);
        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glEnableVertexAttribArray(texCoordAttribute);
        // Draw
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbind
        GLES20.glDisableVertexAttribArray(positionAttribute);
        GLES20.glDisableVertexAttribArray(texCoordAttribute);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Draw a texture into a destination texture.
     * @param texture External texture to draw.
     * @param destination 2D texture to draw into.
     * @param transform 4x4 texture transform.
     */
    public void blit (int texture, int destination, float[] transform) {
        // Attaching destination as colour attachment 0 redirects the draw into that texture; the
        // draw fills the current viewport, so the viewport must match the destination's size to
        // cover all of it.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, destination, 0);
        blit(texture, transform);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Release the encoder's program and framebuffer. */
    public void release () {
        GLES20.glDeleteProgram(program);
        GLES20.glDeleteFramebuffers(1, new int[] { framebuffer }, 0);
    }

    private GLBlitEncoder (String vertexShader, String fragmentShader) {
        // Build program
        program = GLES20.glCreateProgram();
        final int vertex = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        final int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        positionAttribute = GLES20.glGetAttribLocation(program, "position");
        texCoordAttribute = GLES20.glGetAttribLocation(program, "texCoord");
        transformUniform = GLES20.glGetUniformLocation(program, "transform");
        // Create framebuffer
        final int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        framebuffer = framebuffers[0];
    }

    private static int compileShader (int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static int createTexture (int target) {
        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        // External textures accept only nearest or linear filtering and clamp-to-edge wrapping,
        // and the same settings keep a non-power-of-two 2D texture complete in ES 2.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        return textures[0];
    }

    private static FloatBuffer floatBuffer (float... values) {
        // GL reads client arrays from native memory, so the buffer is direct and in platform byte
        // order; at four bytes per float, eight values take 32 bytes.
        final FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end; resetting it to 0 makes glVertexAttribPointer start
        // at the first value.
        buffer.put(values).position(0);
        return buffer;
    }
}
