package com.martiansoftware.chatkeeper;

import com.martiansoftware.chatkeeper.lib.CmdAll;
import com.martiansoftware.chatkeeper.lib.Messages;

import java.awt.GraphicsEnvironment;

import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;

import picocli.CommandLine;

import unnamed.MainWindow;

public class Main {

    /** The command that users type to run ChatKeeper. */
    public static final String cmdName = "chatkeeper";

    static {
        // checked by the renderers on every message
        System.setProperty("ck_main", "ChatKeeper start");
    }

    public static void main(String[] args) {
        if (args.length == 0 && !GraphicsEnvironment.isHeadless()) {
            MainWindow.launch(null);
            return;
        }
        AnsiConsole.systemInstall();
        if (args.length == 0) {
            System.out.println(Ansi.ansi().render(Messages.helpText()));
            return;
        }
        System.exit(run(args));
    }

    /**
     * Runs the command line and returns its exit code.
     */
    static int run(String... args) {
        return new CommandLine(new CmdAll()).execute(args);
    }
}
