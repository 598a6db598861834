/*
 * Checks that IniFile reads values by section and key, and that saving after set puts a new key
 * right after its section's last entry and appends an unknown section at the end of the file.
 */
package com.zennenix.xclauncher.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class IniFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void missingKeysGoIntoTheirSectionAndMissingSectionsAtTheEnd() throws Exception {
		File file = folder.newFile("app.ini");
		Files.write(file.toPath(), "; box\n[AppInfo]\nname = Game\n\n[Box]\nid=7\n".getBytes("UTF-8"));
		IniFile ini = new IniFile(file);
		assertEquals("Game", ini.get("AppInfo", "name"));
		assertNull(ini.get("Box", "name"));
		ini.set("AppInfo", "game_version", "2.0");
		ini.set("Extra", "a", "b");
		ini.save();
		// The comment, the blank line and "name = Game" are kept as written, while new entries are
		// written as key=value with no spaces.
		assertEquals("; box\n[AppInfo]\nname = Game\ngame_version=2.0\n\n[Box]\nid=7\n[Extra]\na=b\n",
				new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// A fresh instance re-reads the saved file, so the new key can be read back.
		assertEquals("2.0", new IniFile(file).get("AppInfo", "game_version"));
	}
}
