// Stand-in for the host platform: the attachment file service, over a folder of this machine (system property
// standin.files, default target/files, else <java.io.tmpdir>/standin-files). A file's URL is its path in the folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileService {
    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    /** The local file of a URL. */
    public Path file(String url) {
        String path = url.startsWith("/") ? url.substring(1) : url;
        return root.resolve(path);
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(file(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the item's stream under its path and returns the URL. */
    public String upload(FileItem item) {
        Path target = file(item.getPath());
        try {
            Files.createDirectories(target.getParent());
            Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath().startsWith("/") ? item.getPath() : "/" + item.getPath();
    }

    static Path defaultRoot() {
        String dir = System.getProperty("standin.files");
        if (dir != null) {
            return Paths.get(dir);
        }
        return Files.isDirectory(Paths.get("target")) ? Paths.get("target", "files")
                : Paths.get(System.getProperty("java.io.tmpdir"), "standin-files");
    }
}
