/*
 * Reads the first sheet of an Excel workbook into an Inventory of Artifact rows keyed by header
 * text. The header row builds a column list indexed by cell position. The non-empty cells of each
 * later row are stored under the header at the same index, and rows that yield no value are
 * dropped. DataFormatter turns every cell into its displayed text, so numbers and dates keep their
 * cell formatting.
 */
package org.meltelin.core.inventory.processor.reader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;

/**
 * Reads an Excel inventory (.xls or .xlsx): the first row of the first sheet names the columns; every following
 * non-empty row is an artifact.
 */
@Slf4j
public class InventoryReader {

    public Inventory readInventory(File file) throws IOException {
        final Inventory inventory = new Inventory();
        final DataFormatter formatter = new DataFormatter();

        // Opens the file read-only with no password; try-with-resources closes the workbook.
        try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
            final Sheet sheet = workbook.getSheetAt(0);
            final List<String> columns = new ArrayList<>();

            for (Row row : sheet) {
                // The header is the first row that exists, since sheet iteration skips rows that
                // were never created.
                if (row.getRowNum() == sheet.getFirstRowNum()) {
                    for (Cell cell : row) {
                        // Pads the list with null so each header keeps its column index: header
                        // cells only in columns 0 and 3 give [a, null, null, d].
                        while (columns.size() < cell.getColumnIndex()) {
                            columns.add(null);
                        }
                        columns.add(formatter.formatCellValue(cell));
                    }
                    continue;
                }

                final Artifact artifact = new Artifact();
                boolean empty = true;
                for (Cell cell : row) {
                    final String value = formatter.formatCellValue(cell);
                    final int index = cell.getColumnIndex();
                    // Ignores empty text, cells to the right of the last header and cells under a
                    // column that has no header.
                    if (!value.isEmpty() && index < columns.size() && columns.get(index) != null) {
                        artifact.set(columns.get(index), value);
                        empty = false;
                    }
                }
                // A row whose cells were all ignored is skipped rather than added as an empty
                // artifact.
                if (!empty) {
                    inventory.getArtifacts().add(artifact);
                }
            }
        }
        log.debug("Read {} artifacts from {}.", inventory.getArtifacts().size(), file);
        return inventory;
    }
}
