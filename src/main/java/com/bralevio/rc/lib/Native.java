/*
 * Loads the native libraries and declares the static JNI entry points they supply; jniInit has to
 * run before any other native method is called.
 */
package com.bralevio.rc.lib;

public class Native {
    public static void jniInit() {
        System.loadLibrary("nobexjni");
        System.loadLibrary("ffmpeg");
        // Runs only after both libraries load, because a failed loadLibrary throws
        // UnsatisfiedLinkError and init is never reached.
        Native.init();
    }
    
    public static native int find_and_begin(int codecId);
    public static native int init();
    public static native int begin_wma(byte[] incoming, int incoming_len);
    public static native int decode(byte[] incoming, int incoming_len, byte[] out, int out_len);
    public static native int decode_wma(byte[] incoming, int incoming_len, byte[] out, int out_len);
    public static native int decode_wma_more(byte[] incoming, int incoming_len, byte[] out, int out_len);
    public static native int input_length_used();
    public static native int free();
    public static native int enquire(int[] data_in_arrays);
}
