/*
 * Builds the text shown to users: console messages that use @|style ...|@ markup, and markdown
 * footers and index headers built with ReportBlock. Most messages branch on the License2 singleton
 * and fill String.formatted templates with the program-name, website and contact constants.
 * BuildInfo supplies the version and release date shown. The help, license and notice texts are
 * only returned; they are printed elsewhere.
 */
package com.martiansoftware.chatkeeper.lib;

import com.martiansoftware.openai.chatgpt.types.Message;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;

import unnamed.ReportBlock;
import unnamed.BuildInfo;
import unnamed.DateFormats;

public class Messages {

    /**
     * These constants are substituted into the templates below, so changing one changes every
     * message that uses it.
     */
    private static final String PROGRAM_NAME = "ChatKeeper";
    private static final String PROGRAM_CMD = "chatkeeper";
    private static final String WEBSITE = "https://vendor.example/chatkeeper";
    private static final String PRODUCT_URL = WEBSITE;
    private static final String EMAIL = "chatkeeper-help@vendor.example";
    
    /**
     * Builds the ChatKeeper update check URL
     * @return the update check URL
     */
    public static String updateCheckUrl() {
        StringBuilder result = new StringBuilder("https://vendor.example/chatkeeper/check-for-updates");
        // The parameters follow a '#', so they sit in the URL fragment. A missing value from
        // getUpdateUrl leaves myVersion empty.
        result.append("#myVersion=%s".formatted(BuildInfo.getInstance().getUpdateUrl().orElse("")));
        if (License2.getInstance().hasLicense()) {
            // The expiry is added only when a license is present; a license with no expiry still
            // adds the parameter with an empty value.
            var expires = License2.getInstance().getExpiry().map(DateFormats::formatForUrl).orElse("");
            result.append("&myLicenseExpires=%s".formatted(expires));
        }
        return result.toString();
    }

    /**
     * Returns a CLI-friendly message describing whether the running
     * instance is unlicensed, licensed, or licensed but expired.
     * @return the message
     */
    public static String licenseStatusMessage() {
        String format;
        
        if (License2.getInstance().hasLicense()) {
            // With an expiry the second %s becomes "released before <date>", so the sentence reads
            // "for any ... version released before <date>"; without one it reads "version ever
            // released".
            String expDate = License2.getInstance().getExpiry().map(ld -> "released before " + DateFormats.formatDate(ld)).orElse("ever released");
            format = """
                    @|bold,green Licensed to %s to enable all features forever
                    for any ChatKeeper version %s.|@
                    %s
                    @|bold,blue Thanks for being a customer!|@
                    """;
            // The inner template fills its own %n and %s with the website before being passed in,
            // so the outer formatted call inserts it as plain text. A missing email becomes "you",
            // and an unexpired license leaves the third slot empty.
            return format.formatted(
                License2.getInstance().getEmail().orElse("you"),
                expDate,
                License2.getInstance().isExpired() ? """
                        %n@|yellow Enabling all features for any versions released after this date will
                        require a new license. See %s for
                        details.|@
                        """.formatted(WEBSITE)
                    : ""
                );
        } 

        // The unlicensed branch uses literal \n line breaks and takes three arguments: name, the
        // FREE_CONVERSATION_LIMIT count for %d, and the website.
        return "@|bold,yellow This is the free/unlicensed version of %s, which means you're\nmissing out on some features and are limited to processing %d\nconversations from a ChatGPT Data Export.|@\n\n@|bold,green To unlock everything forever in this version and any new releases\nin the next year, visit %s to buy an\ninexpensive forever license.|@\n\n@|bold,green I'm tired of everything being a subscription, and I bet you are, too!|@\n".formatted(
                PROGRAM_NAME, 
                ConversationExporter.FREE_CONVERSATION_LIMIT,
                WEBSITE);
    }
    
    public static String conversationFooter() {
        ReportBlock f = new ReportBlock();
        
        // The footer branches on isLicensed, while updateCheckUrl and licenseStatusMessage branch
        // on hasLicense.
        if (License2.getInstance().isLicensed()) {
            f.paragraph(p -> {
                // With no email, who is empty and the sentence simply ends after the linked
                // product name.
                String who = License2.getInstance().getEmail().map(s -> " for " + s).orElse("");
                p.write("This conversation was converted to markdown by ")
                 .link(productNameWithVersion(), PRODUCT_URL)
                 .write("%s.", who);
            });
            
        } else {
            
            // Unlicensed output is a TIP callout titled "Make this even better!" that wraps one
            // paragraph with the limit count and a purchase link.
            f.callout(ReportBlock.Level.TIP, "Make this even better!", p -> p.paragraph(tip -> {
                tip.write("This conversation was converted to markdown by the free version of ")
                 .link(productNameWithVersion(), PRODUCT_URL)
                 .write(", which means you're missing out on some features and are limited to processing %d conversations from a ChatGPT Data Export.  ", ConversationExporter.FREE_CONVERSATION_LIMIT)
                 .write("To unlock everything forever for this version and any new releases in the next year, please consider ")
                 .link("buying an inexpensive forever license", PRODUCT_URL)
                 .write(".  I'm tired of everything being a subscription, and I bet you are, too!");
            }));
        }
        
        return f.build();
    }
    
    public static String productNameWithVersion() {
        // With a version value of 1.2 this gives the program name followed by " v1.2"; with none
        // it is just the program name.
        return "%s%s".formatted(
                PROGRAM_NAME,
                BuildInfo.getInstance().getUpdateUrl().map(v -> " v%s".formatted(v)).orElse("")
                );
    }

    public static String indexFooter() {
        ReportBlock f = new ReportBlock();
        
        // Same structure as conversationFooter, with wording about the index instead of a
        // conversation.
        if (License2.getInstance().isLicensed()) {
            f.paragraph(p -> {
                String who = License2.getInstance().getEmail().map(s -> " for " + s).orElse("");
                p.write("This index was created by ")
                 .link(productNameWithVersion(), PRODUCT_URL)
                 .write("%s.", who);
            });
            
        } else {
            
            f.callout(ReportBlock.Level.TIP, "Make this even better!", p -> p.paragraph(tip -> {
                tip.write("This index was created by the free version of ")
                 .link(productNameWithVersion(), PRODUCT_URL)
                 .write(", which means you're missing out on some features and are limited to processing %d conversations from a ChatGPT Data Export.  ", ConversationExporter.FREE_CONVERSATION_LIMIT)
                 .write("To unlock everything forever for this version and any new releases in the next year, please consider ")
                 .link("buying an inexpensive forever license", PRODUCT_URL)
                 .write(".  I'm tired of everything being a subscription, and I bet you are, too!");
            }));
        }

        return f.build();
    }
    
    public static String expiredLicenseNotice(Optional<Instant> expiry) {
        // expiry.get() throws NoSuchElementException on an empty Optional, so callers must pass a
        // present expiry. A missing release date makes the last clause read "released after that".
        return """
                @|bold,yellow %n
                Your license enables all features forever for any version of %s
                released before %s, but this version of %s was
                released %s.
                
                %s will still work, but with limited functionality.|@
                
                """.formatted(
                        PROGRAM_NAME, DateFormats.formatDate(expiry.get()),
                        PROGRAM_NAME, BuildInfo.getInstance().getReleaseDate().map(ld -> "on " + DateFormats.formatDate(ld)).orElse("after that"),
                        PROGRAM_NAME);
    }
        
    public static String unknownMessageNotice() {
        // The six arguments fill, in order: the FAQ link, product link, name twice, contact email
        // and the FAQ link again.
        return """
                
                ---
                
                @|bold,red Oops, it looks like your ChatGPT export contains some messages I don't
                know how to handle!|@  But I did my best to convert everything else.

                Wherever I encountered one of these messages, I inserted a placeholder
                in the conversation and continued.  Your conversations should still be
                readable.  Each placeholder starts with "ChatKeeper encountered a
                message it does not know how to handle".

                There are a bunch of reasons this can happen (see
                %s for details), but the most
                basic is that @|yellow the data format is a moving target that changes
                whenever OpenAI adds or updates features.|@

                @|bold,green To solve this|@, the first thing you should do is visit
                %s to see if there's a newer version
                of %s available that already knows how to handle these messages.

                If no newer version of %s offers a solution, then please copy
                the details below and email them to me at
                <%s>.  If you are the first person to
                report this issue (and provide info to help me address it), then you'll
                get the update with the fix along with a new or renewed license to
                enable its full functionality regardless of your current license
                status.

                See %s for more information
                about how this works.

                Thanks!

                - Alex
                """.formatted(WEBSITE + "/#faqs", PRODUCT_URL, PROGRAM_NAME, PROGRAM_NAME, EMAIL, WEBSITE + "/#faqs");
    }
        
    public static String describeMessage(Message m) {
        StringBuilder details = new StringBuilder();
        
        // Each field goes on its own indented line under the conversation item, forming a nested
        // list. The conversation title, id, author, recipient, content type and message id are
        // read straight from the message.
        details.append(String.format("    - in conversation \"%s\":%n", m.getConversation().title()));
        details.append(String.format("      - conversation id: %s%n", m.conversationId()));
        details.append(String.format("      - author role: %s%n", m.author().role()));
        details.append(String.format("      - author name: %s%n", m.author().rawName()));
        details.append(String.format("      - recipient: %s%n", m.recipient()));
        details.append(String.format("      - content type: %s%n", m.content().contentType()));
        details.append(String.format("      - message id: %s%n", m.id()));
        return details.toString();
    }
    
    public static String errorSaveNotice(boolean hasErrors, Path logFile) {
        StringBuilder result = new StringBuilder();

        // Errors get red wording asking for help; otherwise yellow wording says the unexpected
        // messages can usually be ignored. Both branches print the log file as an absolute path.
        if (hasErrors) {
            result.append("@|bold,red ChatKeeper encountered some errors and saved details in %s|@".formatted(logFile.toAbsolutePath()));
            result.append("\n\n");
            result.append("Please review this file and send it to <chatkeeper-help@vendor.example> ");
            result.append("for help with these errors.\n\n");
        } else {
            result.append("@|bold,yellow ChatKeeper encountered some unexpected messages and saved details in %s|@".formatted(logFile.toAbsolutePath()));
            result.append("\n\n");
            result.append("Sometimes these unexpected messages can be important, but most of the time they\n");
            result.append("are internal to ChatGPT and don't need to be displayed at all.  These messages\n");
            result.append("can be ignored.\n\n");
            result.append("Please review the file referenced above and send it to <chatkeeper-help@vendor.example> ");
            result.append("for help.\n\n");
        }
        
        return result.toString();
    }
    
    public static String errorReport(String activity, String startDate) {
        StringBuilder result = new StringBuilder();
        // The style markup opens before the sentence and closes after it, so the whole sentence
        // gets bold red.
        result.append("@|bold,red ");
        if (activity == null) {
            result.append("I encountered errors.  A detailed error report can be found below.%n");
        } else {
            result.append(String.format("I encountered errors while I was %s.  A detailed error report can be found below.%n", activity));
        }
        result.append("|@");
        
        String template = """

                If you are running the latest version of %s, please consider sending a
                copy of this report to %s and we will
                do our best to correct the issue.  You can paste the error report into
                the body of the message or simply attach it.  The report should not
                contain any of your sensitive information or data, and we invite you to
                review the report before sending it.

                If you have found a bug and are the first to report it, we will also
                send you a new license once a fix is available so you get the full
                functionality of the fix regardless of your license status.

                You can view our privacy policy at %s.

                @|bold,green Thank you for helping to make %s better!|@

                ---
                [error report]
                %s
                """;
        // The startDate argument fills the last %s, which is placed under the "[error report]"
        // marker.
        result.append(template.formatted(
                PROGRAM_NAME, EMAIL, WEBSITE + "/privacy-policy", PROGRAM_NAME, startDate));
        
        return result.toString();
    }
        
    public static String helpText() {
        StringBuilder result = new StringBuilder();
        
        try {
            // only the first two lines of the version info
            String[] versionInfo = new CmdAll.VersionProvider().getVersion();
            for (int i = 0; i < 2; i++) {
                result.append(versionInfo[i]);
                result.append(String.format("%n"));
            }
        } catch (Exception ignored) {}
        
        // Nine %s slots are filled in order: the name four times, the website, the command twice,
        // then the name and product link.
        String explanation = """
                
                %s is a simple tool that converts ChatGPT conversation export
                files into local Markdown (text) files.  This is useful for a few
                reasons:
                
                    - Local files can be easily searched.  ChatGPT does not provide
                      a search option.
                    - Markdown files are just text, so you have no software
                      "lock-in." If OpenAI shuts down ChatGPT for any reason, you
                      won't lose your conversations.
                    - For folks who use "second brain" applications (like Obsidian,
                      which I use), it's useful to link to conversations from other
                      documents and notes.
                    - You can organize your converted conversations into whatever
                      directory structure makes sense to you, rather than simply a
                      big list to scroll through.  When you run ChatKeeper again, it
                      will find previously exported conversations and update them in
                      place, wherever you moved them (within the target directory).
                    - Past conversations can be useful.  It's nice to have a backup!
                    - Your past conversations are YOUR data.  Why not have control
                      of them?
                
                @|bold %s has two "subcommands":|@
                
                    - @|bold,green keep|@ converts your exported ChatGPT conversations into local
                      Markdown files.
                    - @|bold,green install-license|@ (optional) is a one-time operation that installs
                      a license code (if you choose to purchase one) to enable all of
                      %s's features.  %s's licensing is different
                      (better!) than the licensing of most applications today.
                      For details about licensing, please visit
                      %s/licensing
                
                For more details about either of these subcommands, type:
                    @|bold %s keep --help|@
                or
                    @|bold %s install-license --help|@
                    
                And for more about %s, please visit
                @|bold %s|@

                """.formatted(
                        PROGRAM_NAME, PROGRAM_NAME, PROGRAM_NAME, PROGRAM_NAME, WEBSITE,
                        PROGRAM_CMD, PROGRAM_CMD, PROGRAM_NAME, PRODUCT_URL);
        
        result.append(explanation);
        // The license status is appended last, so the help always ends by showing whether the
        // running copy is licensed.
        result.append(licenseStatusMessage());
        
        return result.toString();
    }
    
    public static String conversationIndexByUpdate() {
        ReportBlock out = new ReportBlock();
        // The front-matter flag marks the document as the index sorted by update. Other documents
        // are expected to lack this key.
        out.write("---\nchatGPT_conversation_index: true\n---\n")
           .heading("Conversation Index")
           .write("Here are your ChatGPT conversations, ")
           .note("sorted by last activity")
           .write(" (most-recent first).  Each conversation is stored in its own document, and each of those contains a link back to ChatGPT so you can continue the conversation.")
           .newline()
           .paragraph(f -> {
               f.write("Generated by ")
                .link(productNameWithVersion(), PRODUCT_URL)
                .write(" on %s.", DateFormats.formatDateTime(Instant.now()));
           });
        
        return out.build();
    }
    
    public static String conversationIndexByCreation() {
        ReportBlock out = new ReportBlock();
        // Uses a different front-matter key from the update index, so the two index documents can
        // be told apart.
        out.write("---\nchatGPT_conversation_indexByCreation: true\n---\n")
           .heading("Conversation Index")
           .write("Here are your ChatGPT conversations, ")
           .note("sorted by conversation start time")
           .write(" (most-recent first).  Each conversation is stored in its own document, and each of those contains a link back to ChatGPT so you can continue the conversation.")
           .newline()
           .paragraph(f -> {
               f.write("Generated by ")
                .link(productNameWithVersion(), PRODUCT_URL)
                .write(" on %s.", DateFormats.formatDateTime(Instant.now()));
           });
        
        return out.build();
    }
    
}
