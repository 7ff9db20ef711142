/* Stand-in for the host platform: a file service; it reads a stored file by its URL, and stores a file in the
 * folder files/attachments under its path, giving the path back. */
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    InputStream getInputStream(String url);

    default String upload(FileItem item) {
        java.io.File file = new java.io.File("files/attachments", item.getPath());
        try {
            java.nio.file.Files.createDirectories(file.getParentFile().toPath());
            java.nio.file.Files.copy(item.getInputStream(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return item.getPath();
    }
}
