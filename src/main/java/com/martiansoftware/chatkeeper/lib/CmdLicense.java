/*
 * Installs a license code given as the one argument or, when it is absent, read as one line from
 * standard input. A missing or blank code, or one that License2.install rejects with a
 * LicenseException, prints a red message and gives exit code 1; success gives 0. A static flag,
 * set as soon as call begins, lets other code ask through hasInstalledLicense whether this run is
 * an install.
 */
package com.martiansoftware.chatkeeper.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

import unnamed.LicenseException;

@Command(
        name = "install-license",
        mixinStandardHelpOptions = true,
        versionProvider = CmdAll.VersionProvider.class,
        usageHelpAutoWidth = true,
        description = "Installs a ChatKeeper license code.  If no code is given, it is read from standard input."
)
public class CmdLicense implements Callable<Integer> {

    private static boolean installing = false;

    @Parameters(index = "0", arity = "0..1", paramLabel = "LICENSE_CODE", description = "The license code to install")
    private String code;

    /**
     * @return true if this run is installing a license, so the one installed before need not be loaded
     */
    static boolean hasInstalledLicense() {
        return installing;
    }

    @Override
    public Integer call() throws IOException {
        // Set before the code is read or checked, so the flag stays true for the rest of the run
        // even when the install is then refused.
        installing = true;
        if (code == null) {
            System.out.println("Please paste your license code and press Enter:");
            code = new BufferedReader(new InputStreamReader(System.in)).readLine();
        }
        if (code == null || code.isBlank()) {
            System.out.println(Ansi.ansi().fgBrightRed().a("No license code was given.").reset());
            return 1;
        }
        try {
            License2.install(code.trim());
        } catch (LicenseException e) {
            System.out.println(Ansi.ansi().fgBrightRed().a(e.getMessage()).reset());
            return 1;
        }
        return 0;
    }
}
