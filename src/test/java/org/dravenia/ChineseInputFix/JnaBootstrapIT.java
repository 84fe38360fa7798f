/*
 * JnaBootstrap's rules, run through the stand-in of the game on copies of the built mod folder:
 * the jar found beside a build/ folder when the mod's jar is not under jars/, and a lib/ folder
 * without JNA, which is logged while the mod goes on loading.
 */
package org.dravenia.ChineseInputFix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JnaBootstrapIT {

    @Test
    void withoutJarsFolderTheModRootIsTheFolderAboveBuild(@TempDir Path tmp) throws Exception {
        Path mod = GameRun.copyMod(tmp.resolve("mod"));
        Files.createDirectories(mod.resolve("build/libs"));
        Files.move(mod.resolve("jars/ChineseInputFix.jar"), mod.resolve("build/libs/ChineseInputFix.jar"));
        Path info = mod.resolve("mod_info.json");
        Files.writeString(info, Files.readString(info).replace("jars/ChineseInputFix.jar", "build/libs/ChineseInputFix.jar"));
        Files.createDirectories(tmp.resolve("work"));

        GameRun run = GameRun.play(mod, tmp.resolve("work"), "frames 1");
        assertTrue(run.log.contains("[JnaBootstrap] JNA动态注入成功"), run.log);
    }

    @Test
    void missingJnaIsLoggedAndTheModGoesOnLoading(@TempDir Path tmp) throws Exception {
        Path mod = GameRun.copyMod(tmp.resolve("mod"));
        Files.delete(mod.resolve("lib/jna-5.14.0.jar"));
        Files.createDirectories(tmp.resolve("work"));

        GameRun run = GameRun.play(mod, tmp.resolve("work"), "field 1 1 50 20", "frames 2", "campaign", "show");
        int failed = run.log.indexOf("[JnaBootstrap] JNA注入失败: error:");
        assertTrue(failed >= 0, run.log);
        assertTrue(run.log.indexOf("中文输入修复 v2.2 已加载") > failed);
        assertTrue(run.out.startsWith("field 1 added\n2 frames run\nscreen: campaign\n"), run.out);
        assertTrue(run.out.contains("scripts: org.dravenia.ChineseInputFix.InputCoordinator\n"), run.out);
    }
}
