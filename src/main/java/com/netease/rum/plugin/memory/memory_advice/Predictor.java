/*
 * Runs a TensorFlow Lite model on values taken from a nested map. The constructor reads a JSON
 * array of lookup paths from one asset and loads the model from another into a direct buffer.
 * predict resolves each path in order to build the input vector and returns the model's single
 * float output.
 */
package com.netease.rum.plugin.memory.memory_advice;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.netease.rum.util.LogUtil;

import org.json.JSONArray;
import org.tensorflow.lite.Interpreter;

class Predictor {
	private List<String> features = new ArrayList<String>();
	private final Interpreter interpreter;

	/**
	 * A failure reading the feature file is wrapped in IllegalStateException and a failure reading
	 * the model in RuntimeException, so a bad asset stops construction.
	 */
	Predictor(Context context, String modelFilePath, String featureFilePath) {
		try {
			String featrueJsonStr = StreamUtils.readStream(context.getAssets().open(featureFilePath));
			JSONArray JsonArray = new JSONArray(featrueJsonStr);
			for (int i = 0; i < JsonArray.length(); i++) {
				features.add(JsonArray.optString(i));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}


		try (InputStream is = context.getAssets().open(modelFilePath)) {
			this.interpreter = new Interpreter(ByteArrayUtils.streamToDirectByteBuffer(is));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	float predict(Map<String, Object> model) throws MissingPathException {
		float[] input = new float[features.size()];
		for (int i=0; i!=features.size(); i++) {
			String feature = features.get(i);
			LogUtil.d("predict:" + feature);
			Object inputMemoryFeature = JsonUtils.getFromPath(feature, model);
			// A Boolean becomes 1.0 or 0.0 and any other value is cast to Number; input slot i
			// always takes the value for entry i of the feature array.
			input[i] = inputMemoryFeature instanceof Boolean ? (((Boolean) inputMemoryFeature) ? 1.0f : 0.0f) : ((Number)inputMemoryFeature).floatValue();
		}
		FloatBuffer output = FloatBuffer.allocate(1);
		interpreter.run(input, output);
		return (output.get(0));
	}
}
