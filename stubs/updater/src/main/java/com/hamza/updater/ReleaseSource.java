/*
 * Stand-in for the updater library, which its maker does not publish to a package registry.
 * Written from what BarcodeLabelSuiteApp calls; it reads a release feed in the public release
 * service's JSON form.
 */
package com.hamza.updater;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/**
 * Where releases come from: the latest release of one repository, and the download among its
 * assets whose name matches a glob such as {@code *-setup.exe}.
 */
public final class ReleaseSource {

    /** The feed's base address; a run on this machine points it at a local server. */
    public static final String BASE_URL_PROPERTY = "updater.api.url";
    private static final String DEFAULT_BASE_URL = "https://api.github.com";

    private final String repository;
    private final String assetPattern;

    private ReleaseSource(String repository, String assetPattern) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.assetPattern = assetPattern;
    }

    /** {@code repository} is {@code owner/name}. */
    public static ReleaseSource github(String repository) {
        return new ReleaseSource(repository, "*");
    }

    public ReleaseSource asset(String pattern) {
        return new ReleaseSource(repository, Objects.requireNonNull(pattern, "pattern"));
    }

    /** The latest release's version (without a leading "v") and its matching download, if any. */
    public record Release(String version, Optional<URI> download) {
    }

    Release latest() throws IOException, InterruptedException {
        String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL).replaceAll("/+$", "");
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/repos/" + repository + "/releases/latest"))
                .header("Accept", "application/vnd.github+json")
                .timeout(Duration.ofSeconds(20))
                .build();
        HttpResponse<String> response;
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL).build()) {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        if (response.statusCode() != 200) {
            throw new IOException("release feed answered HTTP " + response.statusCode());
        }
        JsonNode release = new ObjectMapper().readTree(response.body());
        String tag = release.path("tag_name").asText("");
        if (tag.isBlank()) {
            throw new IOException("release feed names no version");
        }
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + assetPattern);
        Optional<URI> download = Optional.empty();
        for (JsonNode asset : release.path("assets")) {
            if (matcher.matches(Path.of(asset.path("name").asText("-")))) {
                download = Optional.of(URI.create(asset.path("browser_download_url").asText()));
                break;
            }
        }
        return new Release(tag.replaceFirst("^[vV]", ""), download);
    }
}
