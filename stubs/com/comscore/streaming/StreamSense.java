package com.comscore.streaming;

import com.comscore.analytics.ApplicationTag;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the comScore library's streaming tag (no registry serves that library). It holds
 * the clip and player labels and sends each event as a streaming measurement through the
 * application tag, with the event's position and labels.
 */
public class StreamSense {
    private final Map<String, String> clip = new HashMap<>();
    private final Map<String, String> labels = new HashMap<>();

    public void setLabel(String name, String value) {
        labels.put(name, value);
    }

    public void setClipLabel(String name, String value) {
        clip.put(name, value);
    }

    public void resetClip() {
        clip.clear();
    }

    public void notifyEvent(String event, long position, Map<String, String> eventLabels) {
        Map<String, String> all = new HashMap<>(labels);
        all.putAll(clip);
        if (eventLabels != null) {
            all.putAll(eventLabels);
        }
        all.put("cs_event", event);
        all.put("cs_position", String.valueOf(position));
        ApplicationTag.measure("stream", all, false);
    }
}
