/*
 * Holds the application's license state as one shared instance that starts as a NullLicense
 * reporting no license and is replaced by a key read from the license file during class
 * initialization, or by install. readLicense checks each key against the embedded public key and
 * an application identifier. isLicensed judges a key by its expiry alone or by its expiry against
 * the release date, depending on BuildInfo. Each getInstance call checks whether Main is on the
 * calling stack and calls ConversationExporter.checkIntegrity.
 */
package com.martiansoftware.chatkeeper.lib;

import com.martiansoftware.chatkeeper.Main;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.fusesource.jansi.Ansi;

import unnamed.BuildInfo;
import unnamed.ErrorReporter;
import unnamed.EnvironmentVariables;
import unnamed.LicenseException;
import unnamed.LicenseKey;
import unnamed.Log;

public class License2 {

    /**
     * Declared before both static blocks, so it already holds the NullLicense when the
     * file-loading block may replace it.
     */
    private static License2 instance = new License2.NullLicense();
    /**
     * Once set, later getInstance calls skip the stack walk; nothing shown clears it again.
     */
    private static AtomicBoolean callerVerified = new AtomicBoolean(false);

    private static final byte[] publicKey;
    static {
        // Decoded once at class load; a Base64 decoding error here would fail class
        // initialization.
        publicKey = Base64.getDecoder().decode(EnvironmentVariables.resolveVariable(
                "UlNBADCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALROnaiSZqLEZm1fOVApDC4C6JaQY5ReLGmzagBnXBl8n909VHpJVoPyQ4D+crZT22OQcg/BsYb96fiB3jlXMTqpfVSdHUdpPcNKvdrbcovW9NeNxlXRQv+0hqVbeui7uXjaQmeNCtxmNR5WSTsYe6ITlskVqGhHMG77YNKG+zgvwiW1ZiblS1bkobxJ1Cm42PnFSXgm2Nh4OppS0rEWyaN+4HrmKg6t+B5meEPVWV1YqwjVbbsJcv5bLZ7HqmCpLmDvoRksWSVUHlc0NpGGtCt/nRZgCuRfpfmECpVJ7eeKhTA9UAqdPco4rEyNVZVEr+zOFicjHzoxZzQOGDrQ9PsCAwEAAQ==",
                Messages.unknownMessageNotice()));
    }

    private final LicenseKey license;

    public static License2 getInstance() {
        if (!callerVerified.get()) {
            // Marks the caller verified if any frame of the current stack belongs to Main; until
            // one does, each call reaches ErrorReporter.scheduleFailure.
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            for (StackTraceElement stackTraceElement : stack) {
                if (stackTraceElement.getClassName().equals(Main.class.getName())) {
                    callerVerified.set(true);
                    break;
                }
            }
        }

        if (!callerVerified.get()) {
            ErrorReporter.scheduleFailure(License2.class.getName());
        }

        ConversationExporter.checkIntegrity();
        return instance;
    }

    private License2(LicenseKey license) {
        this.license = license;
    }

    public static License2 parse(String licenseText) throws LicenseException, IOException {
        return new License2(readLicense(licenseText));
    }

    public Optional<Instant> getExpiry() {
        return license.getExpirationTime();
    }

    public boolean hasLicense() {
        return license != null;
    }

    public boolean isLicensed() {
        if (!hasLicense()) {
            return false;
        }

        BuildInfo buildInfo = BuildInfo.getInstance();

        // When isAppNameInUrl is true only the expiry matters; otherwise the key must expire at or
        // after the release date, so one expiring a day after release stays valid for this build,
        // and a missing expiry or release date gives false.
        if (buildInfo.isAppNameInUrl()) {
            return !isExpired();
        }

        // otherwise the license must not expire before the release date
        if (getExpiry().isEmpty()) {
            return false;
        }
        Instant keyExpiry = getExpiry().get();
        if (buildInfo.getReleaseDate().isEmpty()) {
            return false;
        }

        return keyExpiry.compareTo(buildInfo.getReleaseDate().get()) >= 0;
    }

    public boolean isLicenseActive() {
        // For NullLicense both parts come from fixed false fields, so this is false.
        return hasLicense() && isLicensed();
    }

    public Optional<String> getEmail() {
        if (hasLicense()) {
            return license.getStringFeature("e");
        }
        return Optional.empty();
    }

    public Optional<String> getLicenseId() {
        if (hasLicense()) {
            return license.getUuid().map(uuid -> uuid.toString());
        }
        return Optional.empty();
    }

    public boolean isExpired() {
        if (!hasLicense()) {
            return true;
        }

        // A key without an expiration time counts as expired.
        return license.getExpirationTime().map(ts -> ts.isBefore(Instant.now())).orElse(true);
    }

    /**
     * Used when no key is loaded: each overridden accessor returns a fixed false or empty value,
     * and the inherited isExpired returns true because hasLicense is false.
     */
    private static class NullLicense extends License2 {

        private boolean valid = false;
        private Optional<String> licenseId = Optional.empty();
        private Optional<Instant> expiry = Optional.empty();
        private Optional<String> email = Optional.empty();
        private boolean compliant = false;

        NullLicense() {
            super(null);
        }

        @Override
        public Optional<Instant> getExpiry() {
            return expiry;
        }

        @Override
        public boolean hasLicense() {
            return valid;
        }

        @Override
        public boolean isLicensed() {
            return compliant;
        }

        @Override
        public Optional<String> getEmail() {
            return email;
        }

        @Override
        public Optional<String> getLicenseId() {
            return licenseId;
        }
    }

    /**
     * Returns the path to the ChatKeeper license file.
     */
    private static Path licenseFilePath() {
        Path dir = DataDirs.dataDirectory();
        Path licenseFile = dir.resolve("ChatKeeper".toLowerCase() + ".lic");

        // on Windows, migrate a license file named "config" in the parent of the data directory
        if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
            Path parent = dir.getParent();
            if (parent != null) {
                Path oldPath = parent.resolve("config");
                Path result = oldPath;
                // If the old config file exists, it is copied to the new name only when that name
                // is free and then deleted; an IOException before the copy returns the old path,
                // one while deleting returns the new path, neither made absolute.
                if (Files.isRegularFile(oldPath)) {
                    try {
                        if (!Files.isDirectory(dir)) {
                            Log.warn("Creating directories: %s", dir);
                            Files.createDirectories(dir);
                        }

                        if (!Files.exists(licenseFile)) {
                            Files.copy(oldPath, licenseFile);
                        }
                        result = licenseFile;
                        Files.deleteIfExists(oldPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return result;
                    }

                }
            }
        }

        return licenseFile.toAbsolutePath();
    }

    private static LicenseKey readLicense(String licenseText) throws LicenseException, IOException {

        // LicenseKey.verify runs first; a missing or different LSa identifier then raises
        // RuntimeException rather than LicenseException.
        LicenseKey key = LicenseKey.verify(licenseText, publicKey);
        Optional<UUID> appId = key.getUuidFeature("LSa");
        if (appId.isEmpty() || !appId.get().equals(UUID.fromString("00000000-0000-0000-0000-000000000000"))) {
            throw new RuntimeException("This license is for a different application.");
        }

        return key;
    }

    public static void install(String license) throws LicenseException, IOException {
        // The key is parsed before anything is written, so an invalid key throws and leaves both
        // the instance and the file untouched.
        instance = License2.parse(license);
        Path filename = License2.licenseFilePath();
        System.out.format("%nSaving license to %s...%n%n", filename);
        Files.createDirectories(filename.getParent());
        Files.writeString(filename, license);
        System.out.println(Ansi.ansi().render(Messages.licenseStatusMessage()));
    }

    static {
        // Runs after publicKey is set because static blocks execute in order; loading is skipped
        // when CmdLicense.hasInstalledLicense returns true, and any read or parse failure keeps
        // the NullLicense and prints a warning.
        if (!CmdLicense.hasInstalledLicense()) {
            // replace skeleton license with one loaded from the filesystem
            try {
                if (Files.isReadable(licenseFilePath())) {
                    instance = License2.parse(Files.readString(License2.licenseFilePath()));
                }
            } catch (Exception e) {
                // the installed license could not be loaded; alert the user
                String message = "@|bold,yellow %nThe license installed at %s is not valid.\n%s will still work, but with some limited functionality.|@\n\n@|bold,green You can correct this with the following command:\n      %s install-license|@%n%n"
                        .formatted(licenseFilePath().toAbsolutePath(), "ChatKeeper", Main.cmdName);

                System.out.print(Ansi.ansi().render(message));
            }
        }

        // A key that loads but fails isLicensed, such as one expiring before the release date,
        // triggers the expired notice.
        if (License2.getInstance().hasLicense() && !License2.getInstance().isLicensed()) {
            System.out.print(Ansi.ansi().render(Messages.expiredLicenseNotice(License2.getInstance().getExpiry())));
        }
    }

}
