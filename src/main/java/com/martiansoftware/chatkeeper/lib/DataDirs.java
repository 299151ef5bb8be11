package com.martiansoftware.chatkeeper.lib;

import java.nio.file.Path;

import dev.dirs.ProjectDirectories;

/**
 * The per-user folder where ChatKeeper keeps its license, preferences and GUI options.
 */
public class DataDirs {

    public static Path dataDirectory() {
        return Path.of(ProjectDirectories.from("com", "Martian Software", "ChatKeeper").dataDir);
    }
}
