/*
 * File helpers: one builds a File object from a path, the other deletes a directory tree that must
 * lie strictly below a base directory.
 */
package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 路径对应的文件，不在磁盘上创建
     */
    public static File createNewFile(String path) {
        return new File(path);
    }

    /**
     * 删除目录及其下全部文件，仅当目录位于baseDir之下
     */
    public static void removeChildrenSafe(String baseDir, File dir) throws IOException {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = dir.toPath().toAbsolutePath().normalize();
        // Both paths are made absolute and normalized first, so dot segments cannot step outside
        // the base: with base /data, the path /data/tmp/../../etc becomes /etc and is refused. The
        // base itself is never deleted.
        if (target.equals(base) || !target.startsWith(base)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(target)) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when its turn comes. A missing target makes Files.walk throw an IOException.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
