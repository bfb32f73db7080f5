/*
 * Writes the SuperPage and Resource mockup templates into a temporary directory with a marker map,
 * then checks the generated Java source for the replaced text.
 */
package lanvovia.mockup;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import lanvovia.mockup.output.source.base.Resource;
import lanvovia.mockup.output.source.base.SuperPage;

/** Mockup templates. */
public class OutputTest {
    @Test
    public void writeTemplates() throws Exception {
        File dir = Files.createTempDirectory("mockup").toFile();
        // Each key is a marker in the templates: the assertions show #1 as the base package, #x
        // and #z as sub-package names, and #5 pasted verbatim into the Dominion call.
        Map<String, String> marker = new HashMap<String, String>();
        marker.put("#1", "com.example");
        marker.put("#x", "base");
        marker.put("#z", "site");
        marker.put("#5", "\t\t\"index.html\"");
        new SuperPage().write(new File(dir, "SuperPage.java"), marker);
        // The sub directory does not exist yet, so the later read succeeds only if write creates
        // it.
        new Resource().write(new File(dir, "sub/Resource.java"), marker);
        String page = new String(Files.readAllBytes(new File(dir, "SuperPage.java").toPath()), "UTF-8");
        String res = new String(Files.readAllBytes(new File(dir, "sub/Resource.java").toPath()), "UTF-8");
        assertTrue(page.startsWith("package com.example.base;\n"));
        assertTrue(page.contains("com.example.site.xxx.yyy.SuperPage.class"));
        assertTrue(page.contains("new Dominion(\n\t\t\"index.html\"\n\t);"));
        assertTrue(page.contains("return dir.isAssignableFrom( page.getClass() );"));
        assertTrue(res.contains("public class Resource extends com.example.SuperPage implements Downloadable {"));
        assertFalse(page.contains("#") || res.contains("#1") || res.contains("#x"));
    }
}
