/*
 * Lets the user choose a subfolder inside the sync folder, where conversation indexes and new
 * conversations are saved. A SyncFolderPicker bound to the export path in settings does the work:
 * building its widgets, computing this step's state in refresh, and taking the saved "path"
 * property in applyProperties.
 */
package unnamed;

import java.nio.file.Paths;
import java.util.Properties;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.chatkeeper.lib.GuiOptions;

class NewConversationsPage extends MainWindow.Tab {

    /**
     * Reads and writes the export path through app.settings. As a field initializer, it relies on
     * app being set by the Tab constructor.
     */
    private final SyncFolderPicker subfolderPicker = new SyncFolderPicker(
            "<b>These items should be saved in:</b>", app,
            () -> app.settings.getExportPath(),
            p -> app.settings.setExportPath(p)
    );

    NewConversationsPage(MainWindow app) {
        super(app, "New Conversations");
    }

    @Override
    void buildContent(PageLayout page) {
        addIconHeader(page, 3);

        page.add(Panels.createHtmlLabel("""
        ChatKeeper will also:
        <ul>
            <li>Create Markdown files that index your conversations
            <li>Save new conversations in subfolders organized by date</li>
        </ul>
        By default, these will be in your Sync Folder set earlier.<br/><br/>
        If you prefer, ChatKeeper can instead save these in a subfolder (e.g. “My ChatGPT Conversations”, etc.)
        """));

        PageLayout.ComponentSink s = new PageLayout.ComponentSink("Within your Sync Folder, where should conversation indexes and new conversations go?");
        s.add(Panels.createHtmlLabel("ChatKeeper will create this folder automatically if needed."));
        s.addSpacer();
        // The chooser title must be set before buildInto, which creates the widgets.
        subfolderPicker.withFolderChooserTitle("Choose Subfolder for New Conversations");
        subfolderPicker.buildInto(s);
        page.add(s);
    }


    @Override
    void refresh(ExportOptions options) {
        this.setState(subfolderPicker.refreshState(options));
    }

    @Override
    void applyProperties(Properties p) {
        var pathString = GuiOptions.getStringProperty(p, "path");
        // A missing property becomes a null path and is passed to the picker unchanged.
        var path = (pathString == null) ? null : Paths.get(pathString);
        subfolderPicker.applyPath(path);
    }

}
