package com.martiansoftware.openai.chatgpt.types;

/**
 * One step of an assistant's reasoning, in a "thoughts" content block.
 */
public class Thought {

    private String summary;
    private String content;

    public String summary() {
        return summary;
    }

    public String content() {
        return content;
    }
}
