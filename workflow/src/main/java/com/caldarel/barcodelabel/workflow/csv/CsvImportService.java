package com.caldarel.barcodelabel.workflow.csv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads .csv, .tsv and .txt files in UTF-8: a header row, then data rows. Fields may be quoted,
 * with "" for a quote and with delimiters or line breaks inside. The delimiter is the one of
 * comma, tab, semicolon and bar that occurs most often in the header row.
 */
public final class CsvImportService {

    private static final char[] DELIMITERS = {',', '\t', ';', '|'};

    public CsvDataset read(Path path) throws IOException {
        String text = Files.readString(path, StandardCharsets.UTF_8);
        // Spreadsheet programs often start UTF-8 files with a byte order mark.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        char delimiter = delimiter(text);
        List<Line> lines = parse(text, delimiter);
        if (lines.isEmpty()) {
            throw new IOException("The file has no header row: " + path.getFileName());
        }
        List<String> headers = lines.getFirst().cells().stream().map(String::strip).toList();
        List<Map<String, String>> rows = new ArrayList<>();
        List<Integer> sourceRows = new ArrayList<>();
        for (Line line : lines.subList(1, lines.size())) {
            Map<String, String> row = new LinkedHashMap<>();
            for (int column = 0; column < headers.size(); column++) {
                // Short rows get empty cells; cells past the last header are dropped.
                row.put(headers.get(column), column < line.cells().size() ? line.cells().get(column) : "");
            }
            rows.add(row);
            sourceRows.add(line.row());
        }
        return new CsvDataset(headers, rows, delimiter, sourceRows);
    }

    private static char delimiter(String text) {
        char best = ',';
        int bestCount = 0;
        for (char candidate : DELIMITERS) {
            int count = 0;
            boolean quoted = false;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '"') {
                    quoted = !quoted;
                } else if (!quoted && (c == '\n' || c == '\r')) {
                    break;
                } else if (!quoted && c == candidate) {
                    count++;
                }
            }
            if (count > bestCount) {
                best = candidate;
                bestCount = count;
            }
        }
        return best;
    }

    /** A parsed record and the file row it starts on (the first row is 1). */
    private record Line(int row, List<String> cells) {
    }

    private static List<Line> parse(String text, char delimiter) {
        List<Line> lines = new ArrayList<>();
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        int row = 1;
        int start = 1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    if (c == '\n') {
                        row++;
                    }
                    cell.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == delimiter) {
                cells.add(cell.toString());
                cell.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                end(lines, cells, cell, start);
                row++;
                start = row;
            } else {
                cell.append(c);
            }
        }
        end(lines, cells, cell, start);
        return lines;
    }

    /** Closes a record; a blank line is no record, but still counts as a file row. */
    private static void end(List<Line> lines, List<String> cells, StringBuilder cell, int row) {
        cells.add(cell.toString());
        cell.setLength(0);
        if (cells.size() > 1 || !cells.getFirst().isEmpty()) {
            lines.add(new Line(row, List.copyOf(cells)));
        }
        cells.clear();
    }
}
