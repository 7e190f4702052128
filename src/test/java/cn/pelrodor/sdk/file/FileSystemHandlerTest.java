/*
 * Unit tests of FileSystemHandler on a temp dir in which only DIR/a is allowed. They cover which
 * paths the handler lets through, how readFile slices lines and caps size, and how writeFile
 * creates folders and overwrites. handler(readOnly, maxFileSize) builds a handler over that one
 * allowed dir. The other folders and files sit beside it or above it.
 */
package cn.pelrodor.sdk.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemHandlerTest {

    @TempDir
    Path dir;

    private FileSystemHandler handler(boolean readOnly, long maxFileSize) {
        return new FileSystemHandler(List.of(dir.resolve("a").toString()), readOnly, maxFileSize);
    }

    @Test
    void accessStaysWithinTheAllowedDirsByWholeElements() throws Exception {
        Files.createDirectories(dir.resolve("a"));
        // DIR/ab starts with the same characters as DIR/a but is a different folder. Refusing it
        // shows that paths are compared by whole elements, not by string prefix.
        Files.createDirectories(dir.resolve("ab"));
        Files.writeString(dir.resolve("a/in.txt"), "in");
        Files.writeString(dir.resolve("ab/next.txt"), "next");
        Files.writeString(dir.resolve("secret.txt"), "secret");
        FileSystemHandler handler = handler(false, 100);

        assertEquals("in", handler.readFile(dir.resolve("a/in.txt").toString(), null, null));
        assertThrows(SecurityException.class, () -> handler.readFile(dir.resolve("ab/next.txt").toString(), null, null));
        // The ".." climbs out of a to DIR/secret.txt, and the read must be refused.
        assertThrows(SecurityException.class, () -> handler.readFile(dir + "/a/../secret.txt", null, null));
        assertThrows(SecurityException.class, () -> handler.writeFile(dir.resolve("secret.txt").toString(), "x"));
        // A file link inside a points at secret.txt, and a folder link inside a points at DIR. The
        // test expects reads and writes through either link to be refused because of where they
        // lead.
        Path link = Files.createSymbolicLink(dir.resolve("a/link.txt"), dir.resolve("secret.txt"));
        Path linkedDir = Files.createSymbolicLink(dir.resolve("a/up"), dir);
        assertThrows(SecurityException.class, () -> handler.readFile(link.toString(), null, null));
        assertThrows(SecurityException.class, () -> handler.writeFile(link.toString(), "x"));
        assertThrows(SecurityException.class, () -> handler.writeFile(linkedDir.resolve("new.txt").toString(), "x"));

        // A read-only handler refuses every write with a message that says "read-only". secret.txt
        // still holds its first text afterwards.
        SecurityException readOnly = assertThrows(SecurityException.class,
                () -> handler(true, 100).writeFile(dir.resolve("secret.txt").toString(), "x"));
        assertTrue(readOnly.getMessage().contains("read-only"));
        assertEquals("secret", Files.readString(dir.resolve("secret.txt")));
    }

    @Test
    void readsSlicesWithinTheSizeCapAndFallsBackToLatin1() throws Exception {
        Path lines = Files.writeString(Files.createDirectories(dir.resolve("a")).resolve("lines.txt"), "1\n2\n3\n4\n");
        // The cap is 8 bytes, and lines.txt is exactly 8 bytes, "1\n2\n3\n4\n", so it may be read.
        FileSystemHandler handler = handler(false, 8);

        assertEquals("2\n3\n", handler.readFile(lines.toString(), 2, 2));
        assertEquals("3\n4", handler.readFile(lines.toString(), 3, null));
        assertEquals("1\n", handler.readFile(lines.toString(), 0, 2));
        assertEquals("", handler.readFile(lines.toString(), 9, 1));

        Path latin1 = Files.write(dir.resolve("a/latin1.txt"), new byte[] {(byte) 0xE9, 'a', '\n', 'b'});
        assertEquals("\u00e9a\nb", handler.readFile(latin1.toString(), 2, 1));

        // Nine bytes now exceed the 8-byte cap, so a read fails with "too large".
        Files.writeString(lines, "123456789");
        IllegalArgumentException tooLarge = assertThrows(IllegalArgumentException.class,
                () -> handler.readFile(lines.toString(), null, null));
        assertTrue(tooLarge.getMessage().contains("too large"));
    }

    @Test
    void writesCreateParentFoldersAndReplaceContent() throws Exception {
        Path file = dir.resolve("a/new/deeper/file.txt");
        FileSystemHandler handler = handler(false, 100);

        handler.writeFile(file.toString(), "first version");
        // The second write replaces the first one's content instead of appending.
        handler.writeFile(file.toString(), "second");

        assertEquals("second", Files.readString(file));
    }
}
