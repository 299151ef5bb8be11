/*
 * Describes one chat message and the metadata attached to it. Message exposes author, content,
 * recipient and metadata, and its conversation and conversation id can also be set after
 * construction. The nested Metadata filters and sorts citations so callers receive only usable
 * ones. ContentReference describes spans of message text linked to sources, and CanvasMeta
 * identifies a versioned text document. The array accessors contentReferences() and sources()
 * return empty arrays rather than null.
 */
package com.martiansoftware.openai.chatgpt.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Message extends Timestamped {

    private String id;

    private Author author;

    private Content content;

    /**
     * The conversation link has setters, unlike the other fields, which are only read through
     * accessors.
     */
    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String conversationId() {
        return conversationId;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public Conversation getConversation() {
        return conversation;
    }

    private Metadata metadata;
    private String   recipient;
    private String   conversationId;
    private Conversation conversation;
    
    /**
     * Delegates to Content.text(), so the result is empty rather than null when there is no text;
     * content itself must be non-null.
     */
    public String text() {
        return content.text();
    }
    
    public Author author() {
        return author;
    }

    public String id() {
        return id;
    }

    public Content content() {
        return content;
    }

    public Metadata metadata() {
        return metadata;
    }

    public String recipient() {
        return recipient;
    }

    public MessageType messageType() {
        // Builds a new MessageType on every call; nothing is cached.
        return new MessageType(this);
    }


    /**
     * Not the same class as ContentReference.Metadata further below.
     */
    public static class Metadata {

        private String model_slug;
        private boolean      is_visually_hidden_from_conversation;
        private CanvasMeta                canvas;
        private ContentReference[]        content_references;
        private Citation[]                citations;
        private String                    real_author_type;
        private String tool_invoked_message;
        private String tool_invoking_message;

        
        public String modelSlug() {
            return model_slug;
        }

        public boolean isVisuallyHiddenFromConversation() {
            return is_visually_hidden_from_conversation;
        }

        public String toolInvokedMessage() {
            return tool_invoked_message;
        }

        public String toolInvokingMessage() {
            return tool_invoking_message;
        }

        public String realAuthorType() {
            return real_author_type;
        }

        public CanvasMeta canvasMeta() {
            return canvas;
        }

        public ContentReference[] contentReferences() {
            // Never null, so callers can loop over references directly.
            return content_references == null
                    ? new ContentReference[0]
                    : content_references;
        }

        /**
         * Drops citations whose indices are both 0, whose start is after their end, or whose
         * metadata or url is missing, then sorts by start index. For example, spans (0,0), (5,3),
         * (8,9) and (2,4) become (2,4), (8,9). The empty case returns a mutable ArrayList, but
         * Stream.toList returns an unmodifiable list, so callers must not modify the result.
         */
        public List<Citation> citations() {
            return
                    citations == null || citations.length == 0
                            ? new ArrayList<>()
                            : Arrays.stream(citations)
                            .filter(cit -> cit.startIdx() != 0 || cit.endIdx() != 0)
                            .filter(cit -> cit.startIdx() <= cit.endIdx())
                            .filter(cit -> cit.metadata != null)
                            .filter(cit -> cit.metadata.url != null)
                            .sorted((a, b) -> Integer.compare(a.start_ix, b.start_ix))
                            .toList();
        }

        
        public static class Citation {
            private String    citation_format_type;
            private int       start_ix;
            private int       end_ix;
            private CitationMetadata metadata;
            private String    invalid_reason;

            public String citationFormatType() {
                return citation_format_type;
            }

            public int startIdx() {
                return start_ix;
            }

            public int endIdx() {
                return end_ix;
            }

            public String title() {
                // metadata must be non-null here; citations() already drops citations without it.
                // A null title or url reads as "".
                return metadata.title == null ? "" : metadata.title;
            }

            public String url() {
                return metadata.url == null ? "" : metadata.url;
            }

            public String invalidReason() {
                return invalid_reason;
            }

            public static class CitationMetadata {
                
                private String type;
                private String title;
                private String url;
                private String text;
                private Extra extra;
                

                public static class Extra {
                    private int    cited_message_index;
                    private String evidence_text;
                    
                }
            }
        }
    }

    public static class CanvasMeta {
        private String textdoc_id;
        private String textdoc_type;
        private long version;
        private long from_version;
        private String title;

        @Override
        public String toString() {
            // Lists every field, including both version numbers.
            return "CanvasMeta{" +
                    "textdoc_id=" + textdoc_id +
                    ", textdoc_type=" + textdoc_type +
                    ", version=" + version +
                    ", from_version=" + from_version +
                    ", title=" + title +
                    "}";
        }

        public String textdocId() {
            return textdoc_id;
        }

        public String textdocType() {
            return textdoc_type;
        }

        public long version() {
            return version;
        }

        public String title() {
            return title;
        }

        public long fromVersion() {
            return from_version;
        }
    }

    public static class ContentReference {

        /**
         * Known values returned by type().
         */
        public static final String TYPE_WEBPAGE = "webpage";
        public static final String TYPE_HIDDEN = "hidden";
        public static final String TYPE_TLDR = "tldr";
        public static final String TYPE_SOURCES_FOOTNOTE = "sources_footnote";
        public static final String TYPE_BUSINESSES_MAP = "businesses_map";

        private String matched_text;
        private int start_idx;
        private int end_idx;
        private String alt;
        private String url;
        private String type;
        private String invalid_reason;

        private Metadata metadata;
        private Source[]             sources;
        
        public String matchedText() {
            return matched_text;
        }

        public int startIdx() {
            return start_idx;
        }

        public int endIdx() {
            return end_idx;
        }

        public String alt() {
            return alt;
        }

        public String type() {
            return type;
        }

        public String url() {
            return url;
        }

        public String invalidReason() {
            return invalid_reason;
        }

        public Metadata metadata() {
            return metadata;
        }

        public Source[] sources() {
            // Never null, so an absent sources array reads as empty.
            return sources == null
                    ? new Source[0]
                    : sources;
        }

        public static class Metadata {
            private String type;
            private String title;
            private String url;
            private String text;
            private String pub_date;

            public String type() {
                return type;
            }

            public String title() {
                return title;
            }

            public String url() {
                return url;
            }

            public String text() {
                return text;
            }

            /**
             * Returned as the raw string, without parsing.
             */
            public String pubDate() {
                return pub_date;
            }
        }

        public static class Source {
            private String title;
            private String url;
            private String attribution;

            public String title() {
                return title;
            }

            public String url() {
                return url;
            }

            public String attribution() {
                return attribution;
            }
        }
    }

}
