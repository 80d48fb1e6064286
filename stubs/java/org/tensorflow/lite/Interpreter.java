/*
 * STAND-IN for TensorFlow Lite's Interpreter (served only as an AAR). It runs one kind of model:
 * a linear one, the model buffer holding n float weights followed by one float bias;
 * run(float[] input, FloatBuffer output) puts sum(w[i] * input[i]) + bias.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class Interpreter {
    private final FloatBuffer model;

    public Interpreter(ByteBuffer model) {
        this.model = model.asFloatBuffer();
    }

    public void run(Object input, Object output) {
        float[] in = (float[]) input;
        float sum = model.get(in.length);
        for (int i = 0; i < in.length; i++) sum += model.get(i) * in[i];
        ((FloatBuffer) output).put(0, sum);
    }
}
