package cn.pelrodor.sdk.file;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * 文件系统处理器.
 * <p>
 * 处理来自 iFlow 进程的文件系统操作请求
 */
@Slf4j
public class FileSystemHandler {

    private final boolean readOnly;
    private final long maxFileSize;
    private final Set<Path> allowedDirs;

    public FileSystemHandler() {
        // A null list allows only the working directory; 10 * 1024 * 1024 = 10,485,760 bytes.
        this(null, false, 10 * 1024 * 1024); // 默认10MB限制
    }

    public FileSystemHandler(List<String> allowedDirs, boolean readOnly, long maxFileSize) {
        this.readOnly = readOnly;
        this.maxFileSize = maxFileSize;
        this.allowedDirs = new HashSet<>();

        // Entries are made absolute and normalized once, so they compare directly with normalized
        // request paths.
        if (allowedDirs != null && !allowedDirs.isEmpty()) {
            for (String dir : allowedDirs) {
                Path resolvedPath = Paths.get(dir).toAbsolutePath().normalize();
                this.allowedDirs.add(resolvedPath);
            }
        } else {
            this.allowedDirs.add(Paths.get("").toAbsolutePath().normalize());
        }

        log.info("FileSystemHandler initialized with " + this.allowedDirs.size() + " allowed directories");
        for (Path dir : this.allowedDirs) {
            log.debug("  Allowed: " + dir);
        }
    }

    /**
     * 检查路径是否允许访问.
     *
     * @param filePath 文件路径
     * @return 是否允许访问
     */
    private boolean isPathAllowed(String filePath) {
        try {
            // normalize() resolves "." and ".." first, so "allowed/../x" is checked as "x".
            // Symbolic links are then resolved on both sides, so a link inside an allowed directory
            // that points outside it is denied. Path.startsWith compares whole name elements, so
            // "/data/bc" does not match "/data/b". An unparsable path counts as denied.
            Path absPath = realPath(Paths.get(filePath).toAbsolutePath().normalize());

            for (Path allowedDir : allowedDirs) {
                if (absPath.startsWith(realPath(allowedDir))) {
                    return true;
                }
            }

            log.warn("Path not in allowed directories: " + absPath);
            return false;
        } catch (Exception e) {
            log.error("Error checking path: " + e.getMessage());
            return false;
        }
    }

    /**
     * Resolves the symbolic links in the part of the path that exists. The rest, not created yet,
     * is appended unchanged; a dangling link fails to resolve.
     *
     * @param path absolute, normalized path
     * @return the path with its existing part resolved
     * @throws IOException if the existing part cannot be resolved
     */
    private static Path realPath(Path path) throws IOException {
        Path existing = path;
        while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
            existing = existing.getParent();
        }
        return existing == null ? path : existing.toRealPath().resolve(existing.relativize(path));
    }

    /**
     * 读取文件内容.
     *
     * @param filePath 文件路径
     * @param line     起始行（可选）
     * @param limit    读取行数（可选）
     * @return 文件内容
     * @throws IOException 读取失败
     */
    public String readFile(String filePath, Integer line, Integer limit) throws IOException {
        if (!isPathAllowed(filePath)) {
            throw new SecurityException("Access denied: " + filePath);
        }

        Path absPath = Paths.get(filePath).toAbsolutePath().normalize();

        if (!Files.exists(absPath)) {
            throw new IOException("File not found: " + filePath);
        }

        if (!Files.isRegularFile(absPath)) {
            throw new IllegalArgumentException("Not a file: " + filePath);
        }

        // Size is checked before reading, so an oversized file is not loaded.
        long fileSize = Files.size(absPath);
        if (fileSize > maxFileSize) {
            throw new IllegalArgumentException("File too large: " + fileSize + " bytes (max: " + maxFileSize + ")");
        }

        try {
            if (line != null || limit != null) {
                // 读取指定行范围
                List<String> lines = Files.readAllLines(absPath, StandardCharsets.UTF_8);
                // line is 1-based. For example, line=3 and limit=2 on a 10-line file give indices
                // 2..3, plus a trailing newline because more lines follow. A missing line starts
                // at the top, a missing limit runs to the end, and line 0 or below clamps to the
                // start.
                int startLine = (line != null) ? line - 1 : 0; // 转换为0索引
                int endLine = startLine + ((limit != null) ? limit : lines.size());

                startLine = Math.max(0, startLine);
                endLine = Math.min(lines.size(), endLine);

                StringBuilder result = new StringBuilder();
                for (int i = startLine; i < endLine; i++) {
                    if (i > startLine) {
                        result.append("\n");
                    }
                    result.append(lines.get(i));
                }

                // An empty range, or one reaching the last line, gets no trailing newline.
                if (endLine > startLine && endLine < lines.size()) {
                    result.append("\n"); // 添加换行如果还有更多内容
                }

                return result.toString();
            } else {
                // 读取整个文件
                return Files.readString(absPath, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // 尝试以二进制读取
            try {
                // Malformed UTF-8 raises an IOException. ISO-8859-1 maps every byte to a
                // character, so this retry returns the whole file and ignores line and limit.
                return Files.readString(absPath, StandardCharsets.ISO_8859_1);
            } catch (IOException e2) {
                throw new IOException("Failed to read file: " + e.getMessage(), e);
            }
        }
    }

    /**
     * 写入文件内容.
     *
     * @param filePath 文件路径
     * @param content  文件内容
     * @throws IOException 写入失败
     */
    public void writeFile(String filePath, String content) throws IOException {
        // Read-only mode refuses writes before any path check or directory creation.
        if (readOnly) {
            throw new SecurityException("File system is in read-only mode");
        }

        if (!isPathAllowed(filePath)) {
            throw new SecurityException("Access denied: " + filePath);
        }

        Path absPath = Paths.get(filePath).toAbsolutePath().normalize();

        // 确保父目录存在
        Path parentDir = absPath.getParent();
        // Parent directories are created as needed, so a new subfolder of an allowed directory can
        // be written.
        if (parentDir != null && !Files.exists(parentDir)) {
            Files.createDirectories(parentDir);
        }

        try {
            // CREATE with TRUNCATE_EXISTING replaces existing content instead of appending.
            Files.writeString(
                    absPath,
                    content,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING
            );
            log.info("Wrote " + content.length() + " characters to " + filePath);
        } catch (IOException e) {
            throw new IOException("Failed to write file: " + e.getMessage(), e);
        }
    }

    /**
     * 添加允许的目录.
     *
     * @param directory 目录路径
     */
    public void addAllowedDirectory(String directory) {
        Path absDir = Paths.get(directory).toAbsolutePath().normalize();
        // Only existing directories can be added; removal needs neither check and ignores unknown
        // paths.
        if (!Files.exists(absDir)) {
            throw new IllegalArgumentException("Directory does not exist: " + directory);
        }
        if (!Files.isDirectory(absDir)) {
            throw new IllegalArgumentException("Not a directory: " + directory);
        }

        allowedDirs.add(absDir);
        log.info("Added allowed directory: " + absDir);
    }

    /**
     * 移除允许的目录.
     *
     * @param directory 目录路径
     */
    public void removeAllowedDirectory(String directory) {
        Path absDir = Paths.get(directory).toAbsolutePath().normalize();
        allowedDirs.remove(absDir);
        log.info("Removed allowed directory: " + absDir);
    }

    /**
     * 获取允许的目录列表.
     *
     * @return 目录列表
     */
    public Set<Path> getAllowedDirectories() {
        // Returns a copy, so callers cannot change the allowed set.
        return new HashSet<>(allowedDirs);
    }

    /**
     * 是否为只读模式.
     *
     * @return 是否只读
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * 获取最大文件大小限制.
     *
     * @return 最大文件大小（字节）
     */
    public long getMaxFileSize() {
        return maxFileSize;
    }
}
