/* Stand-in for the host platform: the temporary file cache, here files under files/tmp; a file's URL
 * carries its id. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class TempFileCache {
    static File dir() {
        File dir = new File("files/tmp");
        dir.mkdirs();
        return dir;
    }

    public String saveAsFullUrl(String name, byte[] data, int timeoutSeconds) {
        return saveAsFullUrl(name, new ByteArrayInputStream(data), timeoutSeconds);
    }

    /**
     * The timeout is ignored in this stub, so the file stays under files/tmp until something
     * deletes it; the platform's temporary file cache drops it once the timeout passes.
     */
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        try {
            File target = new File(dir(), id + "_" + name);
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return "tempfile/download.do?id=" + id + "&name=" + name;
    }

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        return saveAsFullUrl(name, in, timeoutSeconds);
    }

    /** The local file behind a temp-file URL. */
    public static File file(String url) {
        String id = kd.bos.form.control.UrlUtil.getParam(url, "id");
        File[] files = dir().listFiles((d, n) -> n.startsWith(id + "_"));
        if (files == null || files.length == 0) {
            throw new IllegalArgumentException("no temp file " + url);
        }
        return files[0];
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(file(url).toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
