/* Stand-in for the host platform: the attachment file service, here a local folder: a temp-file URL is
 * read from the temp-file cache (files/tmp), any other URL from files/attachments. */
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import kd.bos.cache.TempFileCache;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return url -> {
            File file = url.startsWith("tempfile/") ? TempFileCache.file(url) : new File("files/attachments", url);
            try {
                return Files.newInputStream(file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
