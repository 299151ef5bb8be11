/*
 * Builds the wizard page where the user names a ChatGPT export, through a file chooser, a saved
 * property or a path already in settings. Every path goes through checkExport, which disables the
 * button and opens the export on a SwingWorker thread. Success stores the path in the shared
 * settings, and failure clears it. Afterwards done() on the event thread shows the conversation
 * count or an error. refresh derives the step state, button text and shown path only from whether
 * settings hold a zip path.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.chatkeeper.lib.GuiOptions;
import com.squareup.moshi.JsonEncodingException;

import dev.dirs.UserDirectories;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

/// The "get your export file here" wizard page
class ExportFilePage extends MainWindow.Tab {
    /**
     * The heading also serves as the error display, because a failed check writes its message
     * here.
     */
    private final LabeledComponent<JLabel> headingLabel =
            new LabeledComponent<>(Panels.createHtmlLabel("<b>My ChatGPT Export file is:</b>"));
    private final WrappingLabel selectedFileLabel = new WrappingLabel("No file selected")
            .setWrapWords(true);
    private final WrappingLabel statusLabel = new WrappingLabel("")
            .setWrapWords(true);
    private final JButton chooseButton = new JButton("Choose...");

    @Override
    void refresh(ExportOptions options) {
        // COMPLETE needs only a stored path; an unreadable export never stays stored, because
        // checkExport clears the path on failure.
        final boolean hasZip = options.hasZipPath();
        headingLabel.setRequired(!hasZip);
        selectedFileLabel.setText(hasZip ? options.getZipPath().toString() : "Not Set");
        selectedFileLabel.setToolTipText(selectedFileLabel.getRawText());
        selectedFileLabel.setVisible(hasZip);
        setState(
                hasZip
                        ? WizardFrame.WizardStep.StepState.COMPLETE
                        : WizardFrame.WizardStep.StepState.INPUT_REQUIRED
        );
        chooseButton.setText(
                hasZip
                        ? "Change..."
                        : "Choose..."
        );
    }

    ExportFilePage(final MainWindow mainWindow) {
        super(mainWindow, "ChatGPT Export");
    }

    @Override
    void buildContent(final PageLayout pageLayout) {
        addIconHeader(pageLayout, 1);

        pageLayout.add(Panels.createHtmlLabel("""
                ChatKeeper first needs to know where to find the conversation export file \
                that you received from ChatGPT."""));
        pageLayout.addSpacer();
        pageLayout.add(
                Panels.newRichText()
                        .addPlain("If you don't have an export file (or need a new one), " +
                              "you can request one from ChatGPT by going ")
                        .addLink(new LinkLabel("here", "https://chatgpt.com/#settings/DataControls"))
                        .addPlain(" and clicking \"Export\".  " +
                              "You'll receive an email notification when it's ready.")
        );

        final var sink = new PageLayout.ComponentSink("Where did you save your ChatGPT Export?");
        sink.add(Panels.createHtmlLabel("""
                It probably has a long, cryptic-looking file name ending with "${zip}",
                or perhaps your browser unzipped it and saved a "${js}" or "${js2}" file.
                Either is fine.
                """
                .replace("${zip}", ".zip")
                .replace("${js}", "conversations.json")
                .replace("${js2}", "conversations-000.json")
        ));

        sink.addSpacer();

        headingLabel.layoutInto(sink);
        selectedFileLabel.setForeground(Colors.blue);
        sink.add(selectedFileLabel);

        statusLabel.setVisible(false);
        sink.add(statusLabel);

        sink.add(chooseButton);

        sink.add(Panels.createHtmlLabel("<br/><i>Tip: you can drag and drop your export file onto this window, too.</i>"));

        final var fc = new ExportFileChooser();

        // The chooser starts in the user's downloads folder only when that folder exists;
        // otherwise it keeps its default starting directory.
        final var userDirs = UserDirectories.get();
        if (userDirs != null) {
            final var downloadDir = userDirs.downloadDir;
            if (downloadDir != null && new File(downloadDir).isDirectory()) {
                fc.setCurrentDirectory(new File(downloadDir));
            }
        }

        this.chooseButton.setName("choose-chatgpt-export");
        this.chooseButton.addActionListener((ActionEvent e) -> {
            // Preselecting the stored path opens the chooser at the last export.
            final var location = settings.getZipPath();
            if (location != null) {
                fc.setSelectedFile(location.toFile());
            }
            fc.showOpenDialog(null);
            // On cancel nothing is checked, and settings keep their current path.
            if (fc.isCanceled()) {
                Log.debug("Canceled!");
            } else {
                final var file = fc.getSelectedFile();
                checkExport(file.toPath());
            }
        });

        // A path already in settings when the page is built is checked again, so its count or
        // error appears without any user action.
        if (settings.hasZipPath()) {
            final var path = settings.getZipPath();
            checkExport(path);
        }
        pageLayout.add(sink);
    }

    @Override
    void applyProperties(final Properties props) {
        // A missing zipPath property leaves the current selection as it is.
        final String zipPath = GuiOptions.getStringProperty(props, "zipPath");
        if (zipPath != null) {
            checkExport(Paths.get(zipPath));
        }
    }

    void checkExport(final Path path) {
        path.toString();
        // Disabling the button stops a second check from starting while this one runs; done()
        // enables it again on every branch.
        chooseButton.setEnabled(false);
        this.headingLabel.clearText();
        this.statusLabel.setText("Checking your Chat Export...");
        this.statusLabel.setVisible(true);
        // Parse failures come back as a failed Result rather than an exception, so done() can show
        // a readable message.
        final var sw = new SwingWorker<Result<String>, Void>() {
            protected Result<String> parseExport()
                    throws Exception {
                try {
                    final var export = ConversationExport.open(path, false);
                    // An export with 1 conversation gives "This export contains 1 conversation.";
                    // one with 3 gives "3 conversations".
                    final var message = "<html><i>This export contains ${count} conversation${s}.</i></html>"
                            .replace("${count}", String.valueOf(export.getConversations().size()))
                            .replace("${s}", export.getConversations().size() == 1 ? "" : "s")
                    ;
                    // Runs on the worker thread, so the settings change happens off the event
                    // thread.
                    settings.setZipPath(path);
                    return new Result<>(message, true);
                } catch (final Exception e) {
                    // Clearing the path means the page no longer counts as complete when it is
                    // next refreshed.
                    settings.setZipPath(null);
                    final var message = """
                            ${path}<br/><br/><b>I'm not able to read this ChatGPT Export!</b>  ${oops}\
                            <br/><br/>""".trim()
                            .replace("${path}", path.toString())
                            .replace("${oops}", describeError(e))
                            + "Exports can be very large - perhaps your download was interrupted?";
                    return new Result<>(message, false);
                }
            }

            @Override
            protected void done() {
                try {
                    final var result = this.get();
                    // On failure the status line is hidden and the error goes into the heading. On
                    // success the count goes into the status line and the heading is cleared.
                    if (!result.success()) {
                        statusLabel.setVisible(false);
                        headingLabel.setText(result.get());
                        chooseButton.setText("Choose another...");
                    } else {
                        statusLabel.setText(result.get());
                        statusLabel.setVisible(true);
                        headingLabel.clearText();
                    }

                } catch (final Exception e) {
                    // get() throws when the worker is interrupted or cancelled; the status label
                    // keeps its visibility and shows this text.
                    statusLabel.setText(describeError(e)); // the check itself failed
                }
                chooseButton.setEnabled(true);
            }

            @Override
            protected Result<String> doInBackground() throws Exception {
                return parseExport();
            }

        };
        sw.execute();
    }

    /**
     * Chooses the message by error type: invalid JSON gets a fixed sentence, an IOException whose
     * message names conversations.json or conversations-000.json is shown as it is, and anything
     * else is shown through its toString.
     */
    private String describeError(final Exception e) {
        if (e instanceof JsonEncodingException) {
            return "This export's conversation JSON file does not appear to contain valid JSON.";
        }
        if (e instanceof IOException ioe && (ioe.getMessage() != null && (ioe.getMessage().contains("conversations.json") || ioe.getMessage().contains("conversations-000.json")))) {
            return ioe.getMessage();
        }
        return "The error I encountered was a ${err}".replace("${err}", e.toString());
    }
}
