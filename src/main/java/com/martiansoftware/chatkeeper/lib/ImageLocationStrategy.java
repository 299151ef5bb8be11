/*
 * Pairs one of four strategy names with an optional path, and parses the --images option into that
 * pair. toString prints the lowercase name, followed by a colon and the path when one is held, so
 * a value parsed from subdir:images prints back as subdir:images.
 */
package com.martiansoftware.chatkeeper.lib;

import java.nio.file.Path;

import picocli.CommandLine;

/**
 * Where the images of a conversation are exported to.
 */
public class ImageLocationStrategy {

    public enum StrategyName {
        NONE, SAMEDIR, FIXED, SUBDIR
    }

    private final StrategyName strategyName;
    private final Path path;

    public ImageLocationStrategy(StrategyName strategyName, Path path) {
        this.strategyName = strategyName;
        this.path = path;
    }

    public StrategyName getStrategyName() {
        return strategyName;
    }

    public Path getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path == null ? strategyName.name().toLowerCase() : "%s:%s".formatted(strategyName.name().toLowerCase(), path);
    }

    /**
     * Converts the --images option: none, samedir, fixed:PATH or subdir:PATH
     */
    public static class ImageLocationStrategyConverter implements CommandLine.ITypeConverter<ImageLocationStrategy> {

        @Override
        public ImageLocationStrategy convert(String value) {
            // Matching is exact and case-sensitive, so None or SAMEDIR fall through to the error
            // below.
            if (value.equals("none")) {
                return new ImageLocationStrategy(StrategyName.NONE, null);
            }
            if (value.equals("samedir")) {
                return new ImageLocationStrategy(StrategyName.SAMEDIR, null);
            }
            // The length test rejects a bare prefix: fixed: with nothing after it is an error
            // rather than an empty path, while fixed:out gives FIXED with the path out.
            if (value.startsWith("fixed:") && value.length() > "fixed:".length()) {
                return new ImageLocationStrategy(StrategyName.FIXED, Path.of(value.substring("fixed:".length())));
            }
            if (value.startsWith("subdir:") && value.length() > "subdir:".length()) {
                return new ImageLocationStrategy(StrategyName.SUBDIR, Path.of(value.substring("subdir:".length())));
            }
            throw new CommandLine.TypeConversionException(
                    "\"%s\" is not a valid image export option.  Please use one of: none, samedir, fixed:PATH or subdir:PATH".formatted(value));
        }
    }
}
