/*
 * Checks the picocli converter that turns the images option text into an ImageLocationStrategy.
 * Each of the four accepted forms maps to its strategy name, and the forms that take a path carry
 * the text after the colon as a Path. Any other text raises a TypeConversionException whose
 * message lists the accepted forms.
 */
package com.martiansoftware.chatkeeper.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

class ImageLocationStrategyTest {

    private final ImageLocationStrategy.ImageLocationStrategyConverter converter = new ImageLocationStrategy.ImageLocationStrategyConverter();

    @Test
    void theConverterReadsTheFourFormsOfTheImagesOption() {
        assertEquals(ImageLocationStrategy.StrategyName.NONE, converter.convert("none").getStrategyName());
        ImageLocationStrategy samedir = converter.convert("samedir");
        assertEquals(ImageLocationStrategy.StrategyName.SAMEDIR, samedir.getStrategyName());
        assertNull(samedir.getPath());
        ImageLocationStrategy fixed = converter.convert("fixed:assets/images");
        assertEquals(ImageLocationStrategy.StrategyName.FIXED, fixed.getStrategyName());
        assertEquals(Path.of("assets/images"), fixed.getPath());
        ImageLocationStrategy subdir = converter.convert("subdir:img");
        assertEquals(ImageLocationStrategy.StrategyName.SUBDIR, subdir.getStrategyName());
        assertEquals(Path.of("img"), subdir.getPath());
    }

    @Test
    void theConverterRefusesOtherTextNamingTheFourForms() {
        // Each rejected text breaks a different rule: an unknown word, fixed with nothing after
        // the colon, subdir with no colon or path, and a known name in another case, so matching
        // is case-sensitive.
        for (String bad : new String[] {"everywhere", "fixed:", "subdir", "SameDir"}) {
            var e = assertThrows(CommandLine.TypeConversionException.class, () -> converter.convert(bad));
            assertTrue(e.getMessage().contains("none, samedir, fixed:PATH or subdir:PATH"), e.getMessage());
        }
    }
}
