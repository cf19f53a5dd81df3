/*
 * Remembers the last edited label template between runs. inMemory() keeps it in a field, while
 * file() stores it as JSON through TemplateJsonService. The file variant turns every read or write
 * failure into an empty result or a silent no-op. userFile() places that file in a per-user
 * folder.
 */
package com.caldarel.barcodelabel.app;

import com.caldarel.barcodelabel.data.TemplateJsonService;
import com.caldarel.barcodelabel.model.LabelTemplate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

interface LastDesign {
    Optional<LabelTemplate> load();

    void save(LabelTemplate template);

    static LastDesign inMemory() {
        return new LastDesign() {
            private LabelTemplate saved;

            @Override
            public Optional<LabelTemplate> load() {
                return Optional.ofNullable(saved);
            }

            @Override
            public void save(LabelTemplate template) {
                saved = template;
            }
        };
    }

    static LastDesign file(Path file) {
        return new LastDesign() {
            @Override
            public Optional<LabelTemplate> load() {
                if (!Files.isRegularFile(file)) {
                    return Optional.empty();
                }
                try {
                    return Optional.of(new TemplateJsonService().read(file));
                } catch (IOException | RuntimeException unreadable) {
                    return Optional.empty();
                }
            }

            @Override
            public void save(LabelTemplate template) {
                try {
                    Files.createDirectories(file.toAbsolutePath().getParent());
                    // The JSON is first written to a sibling .tmp file and then moved over the
                    // target atomically, so a reader never sees a half-written design. Keeping
                    // both files in one directory lets the atomic move work.
                    Path partial = file.resolveSibling(file.getFileName() + ".tmp");
                    new TemplateJsonService().write(partial, template);
                    Files.move(partial, file, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException | RuntimeException ignored) {
                    // Failing to save the last design must not interrupt shutdown.
                }
            }
        };
    }

    static LastDesign userFile() {
        return file(userFile(System.getenv("APPDATA"), System.getProperty("user.home")));
    }

    /**
     * Example: with appData null or blank and home "/home/u", the result is
     * /home/u/.barcode-label-suite/last-design.label.json; otherwise the file goes into a
     * subfolder of the APPDATA folder.
     */
    static Path userFile(String appData, String home) {
        Path folder = appData == null || appData.isBlank()
                ? Path.of(home, ".barcode-label-suite")
                : Path.of(appData, "Barcode Label Suite");
        return folder.resolve("last-design.label.json");
    }
}
