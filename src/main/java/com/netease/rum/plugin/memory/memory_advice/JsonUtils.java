/*
 * Looks up a value in nested maps by a slash-separated path, and throws when any step is missing.
 */
package com.netease.rum.plugin.memory.memory_advice;

import java.util.Map;

public class JsonUtils {
    /**
     * Follows a "/"-separated path ("metrics/availMem") through nested maps.
     */
    @SuppressWarnings("unchecked")
    public static Object getFromPath(String path, Map<String, Object> model) throws MissingPathException {
        Object node = model;
        for (String key : path.split("/")) {
            // This step throws when the current node is not a map or lacks the key. A key whose
            // value is null is returned as null at the last step, but it throws if the path goes
            // past it.
            if (!(node instanceof Map) || !((Map<String, Object>) node).containsKey(key)) {
                throw new MissingPathException(path);
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }
}
