package com.martiansoftware.openai.chatgpt.types;

import java.util.Map;

/**
 * One part of a multimodal content block: either a string or an object
 * whose "content_type" tells what it holds.
 */
public class MultiModalPart {

    private static final String CONTENTTYPE_IMAGE_ASSET_POINTER = "image_asset_pointer";
    private static final String CONTENTTYPE_AUDIO_TRANSCRIPTION = "audio_transcription";
    private static final String CONTENTTYPE_AUDIO_ASSET_POINTER = "audio_asset_pointer";
    private static final String CONTENTTYPE_REAL_TIME_USER_AUDIO_VIDEO_ASSET_POINTER = "real_time_user_audio_video_asset_pointer";

    private final Object part;

    public MultiModalPart(Object part) {
        this.part = part;
    }

    public boolean isText() {
        return part instanceof String;
    }

    public String text() {
        return isText() ? (String) part : null;
    }

    public boolean isImage() {
        return isCT(CONTENTTYPE_IMAGE_ASSET_POINTER);
    }

    public boolean isAudioTranscription() {
        return isCT(CONTENTTYPE_AUDIO_TRANSCRIPTION);
    }

    public boolean isAudioAssetPointer() {
        return isCT(CONTENTTYPE_AUDIO_ASSET_POINTER);
    }

    public boolean isRealTimeUserAudioVideoAssetPointer() {
        return isCT(CONTENTTYPE_REAL_TIME_USER_AUDIO_VIDEO_ASSET_POINTER);
    }

    private boolean isCT(String ct) {
        return ct.equals(get("content_type"));
    }

    /**
     * The value of the given key of an object part, or null for a string part.
     */
    public Object get(String key) {
        return part instanceof Map<?, ?> m ? m.get(key) : null;
    }
}
