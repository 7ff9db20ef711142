/* Stand-in for the host platform: a file service; it reads a stored file by its URL. */
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    InputStream getInputStream(String url);
}
