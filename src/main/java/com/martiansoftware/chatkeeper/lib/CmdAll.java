/*
 * Defines the root picocli command, which offers the keep and license subcommands with standard
 * help and version options, and supplies the version text that keep also uses.
 */
package com.martiansoftware.chatkeeper.lib;

import java.time.Instant;
import java.util.Optional;

import org.fusesource.jansi.AnsiRenderer;

import picocli.CommandLine;

import unnamed.BuildInfo;
import unnamed.DateFormats;

@CommandLine.Command(
    name = "",
    usageHelpAutoWidth = true,
    mixinStandardHelpOptions = true,
    versionProvider = CmdAll.VersionProvider.class,
    subcommands = { CmdKeep.class, CmdLicense.class }
)
public class CmdAll {

    static class VersionProvider implements CommandLine.IVersionProvider {

        @Override
        public String[] getVersion() throws Exception {
            BuildInfo buildInfo = BuildInfo.getInstance();
            Optional<Instant> buildDate = buildInfo.getReleaseDate();

            // The first line renders Ansi markup; replaceAll closes the bold white span before
            // each ADVENTURE, wraps that word in blinking bold red, then reopens bold white so the
            // rest of the text keeps its style.
            return new String[] {
                AnsiRenderer
                    .render(("@|bold,white ChatKeeper version " + buildInfo.getUpdateUrl().orElse("(undefined)") + "|@")
                    .replaceAll("ADVENTURE", "|@@|blink_slow,bold,red ADVENTURE|@@|bold,white ")),
                buildDate
                    .map(date -> "Built " + DateFormats.formatDate(date))
                    .orElse("(Build time not set)"),
                "",
                Messages.licenseStatusMessage()
            };
        }

        @Override
        public String toString() {
            BuildInfo buildInfo = BuildInfo.getInstance();
            return "%s version %s".formatted(
                "ChatKeeper",
                buildInfo.getUpdateUrl().orElse("(undefined)")
            );
        }
    }
}
