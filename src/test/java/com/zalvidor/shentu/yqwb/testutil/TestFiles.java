package com.zalvidor.shentu.yqwb.testutil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.nio.file.Files;

/** Test helpers: write files, and drop the launcher's singletons so each test starts fresh. */
public final class TestFiles {
    private TestFiles() {
    }

    public static File write(File file, String text, String charset) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
        return file;
    }

    public static File write(File file, String text) throws Exception {
        return write(file, text, "UTF-8");
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Sets each class's static singleton field (of its own type) back to null. */
    public static void resetSingletons(Class<?>... classes) throws Exception {
        for (Class<?> cls : classes) {
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == cls) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
