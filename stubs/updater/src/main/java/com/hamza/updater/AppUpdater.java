/*
 * Stand-in for the updater library, which its maker does not publish to a package registry.
 * Written from what BarcodeLabelSuiteApp calls.
 */
package com.hamza.updater;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/** Compares the running version with the latest release of a {@link ReleaseSource}. */
public final class AppUpdater {

    private final String appName;
    private final ReleaseSource source;

    private AppUpdater(String appName, ReleaseSource source) {
        this.appName = appName;
        this.source = source;
    }

    public static Builder builder(String appName) {
        return new Builder(Objects.requireNonNull(appName, "appName"));
    }

    public String appName() {
        return appName;
    }

    /** The running version as a packaged launcher reports it; empty in a development run. */
    public Optional<String> currentVersion() {
        return Optional.ofNullable(System.getProperty("jpackage.app-version")).filter(version -> !version.isBlank());
    }

    /** What one check found. */
    public record Check(String latestVersion, boolean newer, Optional<java.net.URI> download) {
    }

    /** Without a known running version any release counts as newer. */
    public Check check() throws IOException, InterruptedException {
        ReleaseSource.Release latest = source.latest();
        boolean newer = currentVersion().map(current -> compare(latest.version(), current) > 0).orElse(true);
        return new Check(latest.version(), newer, latest.download());
    }

    /** Numeric dotted versions: 1.10 is newer than 1.9; a missing part counts as 0. */
    static int compare(String left, String right) {
        int[] a = parts(left);
        int[] b = parts(right);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int difference = Integer.compare(i < a.length ? a[i] : 0, i < b.length ? b[i] : 0);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static int[] parts(String version) {
        return Arrays.stream(version.replaceFirst("^[vV]", "").split("[.-]"))
                .mapToInt(part -> part.matches("\\d+") ? Integer.parseInt(part) : 0).toArray();
    }

    public static final class Builder {
        private final String appName;
        private ReleaseSource source;

        private Builder(String appName) {
            this.appName = appName;
        }

        public Builder source(ReleaseSource releases) {
            this.source = Objects.requireNonNull(releases, "releases");
            return this;
        }

        public AppUpdater build() {
            return new AppUpdater(appName, Objects.requireNonNull(source, "source"));
        }
    }
}
