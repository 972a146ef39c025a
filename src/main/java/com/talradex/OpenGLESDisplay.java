/*
 * Native hooks that set up and render the OpenGL ES display.
 */
package com.talradex;

public class OpenGLESDisplay {
    public static native void init(int ratioWidth, int ratioHeight, int angle);
    public static native void render(int angleInDegrees);
}
