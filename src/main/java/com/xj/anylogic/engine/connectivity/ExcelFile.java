package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.Dimension;
import com.xj.anylogic.engine.HyperArray;
import com.xj.anylogic.engine.TableFunction;
import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.formula.eval.NotImplementedException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * <p>
 * This element lets reading and writing MS Excel files using Apache&nbsp;POI library.
 * </p>
 */
public class ExcelFile implements Serializable {

    public ExcelFile(String fileName, boolean saveToSnapshot) {
        if (fileName == null)
            throw new IllegalArgumentException(Messages.ExcelFile_errorNoFile);
        this.fileName = fileName;
        // Only the snapshot flag starts out set; the workbook stays null until readFile()
        // succeeds.
        this.fileState = saveToSnapshot ? FS_SAVE_TO_SNAPSHOT : 0;
        // Group 1 is an optional sheet name ending in '!', which itself cannot contain '!'. Group
        // 2 holds the column letters and group 3 the row digits, so "Sheet1!AB12" gives "Sheet1",
        // "AB" and "12".
        this.patternSRC = Pattern.compile("(?:([^\\!]+)\\!)?([a-zA-Z]+)(\\d+)"); //$NON-NLS-1$
    }

    /**
     * Sets a file name.
     *
     * @noanylogic
     * @param file file name
     */
    public void setFileName(String file) {
        if (file == null)
            throw new IllegalArgumentException(Messages.ExcelFile_errorNoFile);
        // Setting the same name does nothing: the state stays as it was and nothing is marked
        // unsaved.
        if (file.equals(this.fileName))
            return;
        this.fileName = file;
        // Changing the path marks the data unsaved, so the next writeFile() writes the loaded
        // workbook to the new path. The path is also no longer marked as loaded, so after
        // deserialization it will not be read from disk.
        setChanged();
        fileState &= ~FS_LOADED_FROM_FILE;
    }

    /**
     * (Re-)reads a file to access its data. Call this method if you need to refresh
     * data from file after you updated the file or changed the file path.
     */
    public void readFile() {
        try {
            InputStream stream = new FileInputStream(fileName);
            try {
                readFromStream(stream);
            } finally {
                stream.close();
            }
            // The flags are updated only after a successful read. If the read fails, the previous
            // flags stay as they were, although the workbook field may already have been replaced.
            fileState |= FS_LOADED_FROM_FILE;
            // Reading replaces any unsaved in-memory edits, so after a read there is nothing left
            // to write back.
            fileState &= ~FS_HAS_UNSAVED_DATA; // reading file, nothing to write back to the file
        } catch (Throwable e) {
            throw new RuntimeException(
                    String.format(Messages.ExcelFile_errorReadingFile,
                            fileName, e.toString()),
                    e);
        }
    }

    /**
     * Indicates whether file was successfully read.
     *
     * @return {@code true} if file is successfully read, {@code false} if otherwise
     */
    public boolean isLoaded() {
        return workbook != null;
    }

    /**
     * Returns data type of value contained in the specified cell.
     * <p>
     * <B>Note:</B> If the cell contains formula, receiving error value (of {@code byte} type)
     * from the corresponding cell will return {@link #CELL_TYPE_FORMULA}, <B>not</B> {@link #CELL_TYPE_ERROR}.
     *
     * @param sheet  index of a sheet in the workbook (Excel)
     * @param row    row number in a sheet
     * @param column column number in a sheet
     * @return integer representing data type of cell value (e.g. {@link #CELL_TYPE_NUMERIC})
     */
    public int getCellType(int sheet, int row, int column) {
        return getCell(sheet - 1, row - 1, column - 1).getCellType();
    }

    /**
     * Returns data type of value contained in the specified cell.
     * <p>
     * <B>Note:</B> If the cell contains formula, receiving error value (of {@code byte} type)
     * from the corresponding cell will return {@link #CELL_TYPE_FORMULA}, <B>not</B> {@link #CELL_TYPE_ERROR}.
     *
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet
     * @param column    column number in a sheet
     * @return integer representing data type of cell value (e.g. {@link #CELL_TYPE_NUMERIC})
     */
    public int getCellType(String sheetName, int row, int column) {
        return getCellType(getSheetIndex1based(sheetName), row, column);
    }

    /**
     * Returns a boolean value of a specified cell. An exception will be thrown if data in the cell
     * has cell type other than {@link #CELL_TYPE_BOOLEAN boolean} or {@link #CELL_TYPE_FORMULA formula}
     * which leads in boolean value.
     *
     * @param sheet  index of a sheet in the workbook (Excel)
     * @param row    row number in a sheet
     * @param column column number in a sheet
     * @return boolean value of a cell
     */
    public boolean getCellBooleanValue(int sheet, int row, int column) {
        return getCell(sheet - 1, row - 1, column - 1).getBooleanCellValue();
    }

    /**
     * Returns a numeric (real/double) value of a specified cell. An exception will be thrown if data in the
     * cell has cell type other than {@link #CELL_TYPE_NUMERIC numeric} or {@link #CELL_TYPE_FORMULA formula}
     * which leads in numeric value.
     *
     * @param sheet  index of a sheet in the workbook (Excel)
     * @param row    row number in a sheet
     * @param column column number in a sheet
     * @return numeric value of a cell
     */
    public double getCellNumericValue(int sheet, int row, int column) {
        return getCell(sheet - 1, row - 1, column - 1).getNumericCellValue();
    }

    /**
     * Returns a string value of a specified cell. An exception will be thrown if data in the cell
     * has cell type other than {@link #CELL_TYPE_STRING String} or {@link #CELL_TYPE_FORMULA formula}
     * which leads in String value.
     *
     * @param sheet  index of a sheet in the workbook (Excel)
     * @param row    row number in a sheet
     * @param column column number in a sheet
     * @return String value of a cell
     */
    public String getCellStringValue(int sheet, int row, int column) {
        return getCell(sheet - 1, row - 1, column - 1).getRichStringCellValue().getString();
    }

    /**
     * Returns a formula of a specified cell. An exception will be thrown if data in the
     * cell has cell type other than {@link #CELL_TYPE_FORMULA formula}.
     *
     * @param sheet  index of sheet in the workbook (Excel)
     * @param row    row number in a sheet
     * @param column column number in a sheet
     * @return String value of formula in a cell
     */
    public String getCellFormula(int sheet, int row, int column) {
        return getCell(sheet - 1, row - 1, column - 1).getCellFormula();
    }

    /**
     * Returns an error value (as a numeric {@code byte} constant)
     * of a specified cell. An exception will be thrown if data in the
     * cell has cell type other than {@link #CELL_TYPE_ERROR error}.
     * <p>
     * Note that for error value stored in a formula results in an exception, too,
     * because POI cannot receive error value when it must evaluate formula.
     *
     * @param sheet  index of sheet in the workbook (Excel)
     * @param row    row number in a sheet
     * @param column column number in a sheet
     * @return constant of error value (see POI documentation)
     */
    public byte getCellErrorValue(int sheet, int row, int column) {
        return getCell(sheet - 1, row - 1, column - 1).getErrorCellValue();
    }

    /**
     * <p>
     * Returns a {@link Date java.util.Date} value of a specified cell. An exception will
     * be thrown if data in the cell has cell type other than {@link #CELL_TYPE_NUMERIC numeric},
     * that is, if numbers stored in Excel cells do not represent dates,
     * and also if they are not formatted accordingly in Excel.
     * </p>
     *
     * @param sheet  index of a sheet in the workbook (Excel)
     * @param row    row number in a sheet
     * @param column column number in a sheet
     * @return date type cell value
     */
    public Date getCellDateValue(int sheet, int row, int column) {
        return getCell(sheet - 1, row - 1, column - 1).getDateCellValue();
    }

    /**
     * Returns the underlying workbook object allowing e.g. to
     * get more detailed report about visual formatting, fonts and so on.
     * @return workbook object
     */
    public Workbook getWorkbook() {
        return workbook;
    }

    /**
     * Returns a boolean value of a specified cell. An exception will be thrown if data in the cell
     * has cell type other than {@link #CELL_TYPE_BOOLEAN boolean} or {@link #CELL_TYPE_FORMULA formula}
     * which leads in boolean value.
     *
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet
     * @param column    column number in a sheet
     * @return boolean value of a cell
     */
    public boolean getCellBooleanValue(String sheetName, int row, int column) {
        return getCellBooleanValue(getSheetIndex1based(sheetName), row, column);
    }

    /**
     * Returns a numeric (real/double) value of a specified cell. An exception will be thrown if data in the
     * cell has cell type other than {@link #CELL_TYPE_NUMERIC numeric} or {@link #CELL_TYPE_FORMULA formula}
     * which leads in numeric value.
     *
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet
     * @param column    column number in a sheet
     * @return numeric value of a cell
     */
    public double getCellNumericValue(String sheetName, int row, int column) {
        return getCellNumericValue(getSheetIndex1based(sheetName), row, column);
    }

    /**
     * Returns a string value of a specified cell. An exception will be thrown if data in the cell
     * has cell type other than {@link #CELL_TYPE_STRING String} or {@link #CELL_TYPE_FORMULA formula}
     * which leads in String value.
     *
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet
     * @param column    column number in a sheet
     * @return String value of a cell
     */
    public String getCellStringValue(String sheetName, int row, int column) {
        return getCellStringValue(getSheetIndex1based(sheetName), row, column);
    }

    /**
     * Returns a formula of a specified cell. An exception will be thrown if data in the
     * cell has cell type other than {@link #CELL_TYPE_FORMULA formula}.
     *
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet
     * @param column    column number in a sheet
     * @return String value of formula in a cell
     */
    public String getCellFormula(String sheetName, int row, int column) {
        return getCellFormula(getSheetIndex1based(sheetName), row, column);
    }

    /**
     * Returns an error value (as a numeric {@code byte} constant)
     * of a specified cell. An exception will be thrown if data in the
     * cell has cell type other than {@link #CELL_TYPE_ERROR error}.
     * <p>
     * Note that for error value stored in a formula results in an exception, too,
     * because POI cannot receive error value when it must evaluate formula.
     *
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet
     * @param column    column number in a sheet
     * @return constant of error value (see POI documentation)
     */
    public byte getCellErrorValue(String sheetName, int row, int column) {
        return getCellErrorValue(getSheetIndex1based(sheetName), row, column);
    }

    /**
     * <p>
     * Returns a {@link Date java.util.Date} value of a specified cell. An exception will
     * be thrown if data in the cell has cell type other than {@link #CELL_TYPE_NUMERIC numeric},
     * that is, if numbers stored in Excel cells do not represent dates,
     * and also if they are not formatted accordingly in Excel.
     * </p>
     *
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet
     * @param column    column number in a sheet
     * @return date type cell value
     */
    public Date getCellDateValue(String sheetName, int row, int column) {
        return getCellDateValue(getSheetIndex1based(sheetName), row, column);
    }

    /**
     * Returns data type of value contained in the specified cell.
     * <p>
     * <B>Note:</B> If the cell contains formula, receiving error value (of {@code byte} type)
     * from the corresponding cell will return {@link #CELL_TYPE_FORMULA}, <B>not</B> {@link #CELL_TYPE_ERROR}.
     *
     * @param srcName name of a cell, optionally prefixed with a sheet name,
     *                e.g. {@code A6} or {@code Sheet1!A6}
     * @return integer representing data type of cell value (e.g. {@link #CELL_TYPE_NUMERIC})
     */
    public int getCellType(String srcName) {
        int[] src = getSRC1based(srcName);
        return getCellType(src[0], src[1], src[2]);
    }

    /**
     * Returns a boolean value of a specified cell. An exception will be thrown if data in the cell
     * has cell type other than {@link #CELL_TYPE_BOOLEAN boolean} or {@link #CELL_TYPE_FORMULA formula}
     * which leads in boolean value.
     *
     * @param srcName name of a cell, optionally prefixed with a sheet name,
     *                e.g. {@code A6} or {@code Sheet1!A6}
     * @return boolean value of a cell
     */
    public boolean getCellBooleanValue(String srcName) {
        int[] src = getSRC1based(srcName);
        return getCellBooleanValue(src[0], src[1], src[2]);
    }

    /**
     * Returns a numeric (real/double) value of a specified cell. An exception will be thrown if data in the
     * cell has cell type other than {@link #CELL_TYPE_NUMERIC numeric} or {@link #CELL_TYPE_FORMULA formula}
     * which leads in numeric value.
     *
     * @param srcName name of a cell, optionally prefixed with a sheet name,
     *                e.g. {@code A6} or {@code Sheet1!A6}
     * @return numeric value of a cell
     */
    public double getCellNumericValue(String srcName) {
        int[] src = getSRC1based(srcName);
        return getCellNumericValue(src[0], src[1], src[2]);
    }

    /**
     * Returns a string value of a specified cell. An exception will be thrown if data in the cell
     * has cell type other than {@link #CELL_TYPE_STRING String} or {@link #CELL_TYPE_FORMULA formula}
     * which leads in String value.
     *
     * @param srcName name of a cell, optionally prefixed with a sheet name,
     *                e.g. {@code A6} or {@code Sheet1!A6}
     * @return String value of a cell
     */
    public String getCellStringValue(String srcName) {
        int[] src = getSRC1based(srcName);
        return getCellStringValue(src[0], src[1], src[2]);
    }

    /**
     * Returns a formula of a specified cell. An exception will be thrown if data in the
     * cell has cell type other than {@link #CELL_TYPE_FORMULA formula}.
     *
     * @param srcName name of a cell, optionally prefixed with a sheet name,
     *                e.g. {@code A6} or {@code Sheet1!A6}
     * @return String value of formula in a cell
     */
    public String getCellFormula(String srcName) {
        int[] src = getSRC1based(srcName);
        return getCellFormula(src[0], src[1], src[2]);
    }

    /**
     * Returns an error value (as a numeric {@code byte} constant)
     * of a specified cell. An exception will be thrown if data in the
     * cell has cell type other than {@link #CELL_TYPE_ERROR error}.
     * <p>
     * Note that for error value stored in a formula results in an exception, too,
     * because POI cannot receive error value when it must evaluate formula.
     *
     * @param srcName name of a cell, optionally prefixed with a sheet name,
     *                e.g. {@code A6} or {@code Sheet1!A6}
     * @return constant of error value (see POI documentation)
     */
    public byte getCellErrorValue(String srcName) {
        int[] src = getSRC1based(srcName);
        return getCellErrorValue(src[0], src[1], src[2]);
    }

    /**
     * <p>
     * Returns a {@link Date java.util.Date} value of a specified cell. An exception will
     * be thrown if data in the cell has cell type other than {@link #CELL_TYPE_NUMERIC numeric},
     * that is, if numbers stored in Excel cells do not represent dates,
     * and also if they are not formatted accordingly in Excel.
     * </p>
     *
     * @param srcName name of a cell, optionally prefixed with a sheet name,
     *                e.g. {@code A6} or {@code Sheet1!A6}
     * @return date type cell value
     */
    public Date getCellDateValue(String srcName) {
        int[] src = getSRC1based(srcName);
        return getCellDateValue(src[0], src[1], src[2]);
    }

    /**
     * Returns the number of sheets of the workbook.
     *
     * @return number of sheets of the workbook
     */
    public int getNumberOfSheets() {
        ensureWorkbook();
        return workbook.getNumberOfSheets();
    }

    /**
     * Returns the last row in the specified sheet. If the sheet is not empty,
     * the last row contains at least one cell of any type.
     *
     * @param sheet index of a sheet in the workbook (Excel)
     * @return last row in the specified sheet
     */
    public int getLastRowNum(int sheet) {
        ensureWorkbook();
        // POI row numbers are 0-based; +1 turns them into the 1-based numbers that the other
        // methods accept.
        return getSheet(sheet - 1).getLastRowNum() + 1;
    }

    /**
     * Returns the last row in the specified sheet. If the sheet is not empty,
     * the last row contains at least one cell of any type.
     *
     * @param sheetName name of a sheet in the workbook (Excel)
     * @return last row in the specified sheet
     */
    public int getLastRowNum(String sheetName) {
        return getLastRowNum(getSheetIndex1based(sheetName));
    }

    /**
     * Returns the first row in the specified sheet. If the sheet is not empty,
     * the first row contains at least one cell of any type.
     *
     * @param sheet index of a sheet in the workbook (Excel)
     * @return first row in the specified sheet
     */
    public int getFirstRowNum(int sheet) {
        ensureWorkbook();
        return getSheet(sheet - 1).getFirstRowNum() + 1;
    }

    /**
     * Returns the first row in the specified sheet. If the sheet is not empty,
     * the first row contains at least one cell of any type.
     *
     * @param sheetName name of a sheet in the workbook (Excel)
     * @return first row in the specified sheet
     */
    public int getFirstRowNum(String sheetName) {
        return getFirstRowNum(getSheetIndex1based(sheetName));
    }

    /**
     * Returns the first column in the specified row. If a row is not of null
     * (not skipped) value, the first column contains at least one cell
     * of any type.
     *
     * @param sheet index of a sheet in the workbook (Excel)
     * @param row   row number in a sheet
     * @return first cell in the specified row
     */
    public int getFirstCellNum(int sheet, int row) {
        ensureWorkbook();
        return getRow(getSheet(sheet - 1), row - 1).getFirstCellNum() + 1;
    }

    /**
     * Returns the first column in the specified row. If a row is not of null
     * (not skipped) value, the first column contains at least one cell
     * of any type.
     *
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet
     * @return first cell in the specified row
     */
    public int getFirstCellNum(String sheetName, int row) {
        return getFirstCellNum(getSheetIndex1based(sheetName), row);
    }

    /**
     * Returns the last column in the specified row. If a row is not of null
     * (not skipped) value, the last column contains at least one cell
     * of any type.
     *
     * @param sheet index of a sheet in the workbook (Excel)
     * @param row   row number in a sheet
     * @return last cell in the specified row
     */
    public int getLastCellNum(int sheet, int row) {
        ensureWorkbook();
        // Unlike the other counters, there is no +1 here: POI's last cell number is already one
        // past the last cell, which makes it the 1-based number of the last column. The value is
        // clamped to 0 for a row with no cells, where POI returns -1.
        return Math.max(0, getRow(getSheet(sheet - 1), row - 1).getLastCellNum());
    }

    /**
     * Returns the last column in the specified row. If a row is not of null
     * (not skipped) value, the last column contains at least one cell
     * of any type.
     *
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet
     * @return last cell in the specified row
     */
    public int getLastCellNum(String sheetName, int row) {
        return getLastCellNum(getSheetIndex1based(sheetName), row);
    }

    /**
     * Checks whether the specified cell exists in a data file
     *
     * @param sheet  index of a sheet in the workbook (Excel)
     * @param row    row number in a sheet
     * @param column column number in a sheet
     * @return {@code true} if the cell exists, {@code false} otherwise
     */
    public boolean cellExists(int sheet, int row, int column) {
        ensureWorkbook();
        sheet -= 1;
        row -= 1;
        column -= 1;
        // Unlike getCell, an out-of-range sheet returns false instead of throwing, although the
        // workbook must still be loaded.
        if (sheet < 0 || workbook.getNumberOfSheets() <= sheet)
            return false;
        Row r = workbook.getSheetAt(sheet).getRow(row);
        if (r == null)
            return false;
        Cell c = r.getCell(column);
        if (c == null)
            return false;
        return true;
    }

    /**
     * Checks whether the specified cell exists in a data file
     *
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet
     * @param column    column number in a sheet
     * @return {@code true} if the cell exists, {@code false} otherwise
     */
    public boolean cellExists(String sheetName, int row, int column) {
        return cellExists(getSheetIndex1based(sheetName), row, column);
    }

    /**
     * Checks whether the specified cell exists in a data file
     *
     * @param srcName name of a cell, optionally prefixed with a sheet name,
     *                e.g. {@code A6} or {@code Sheet1!A6}
     * @return {@code true} if the cell exists, {@code false} otherwise
     */
    public boolean cellExists(String srcName) {
        int[] src = getSRC1based(srcName);
        return cellExists(src[0], src[1], src[2]);
    }

    /**
     * Fills a {@link TableFunction table function} with data read from a file.
     *
     * @param function instance of a table function
     * @param sheet    index of a sheet in the workbook (Excel)
     * @param row      row number in a sheet; indicates point for the first pair of values (argument and function)
     * @param column   column number in a sheet; indicates point for each argument of a function
     * @param size     number of pairs (argument and function value) to assign
     * @return size of the resulting table function
     */
    public int readTableFunction(TableFunction function, int sheet, int row, int column, int size) {
        int originalRow = row;
        if (size == 0) { // if size=0, determine the size automatically
            // With size 0, the size is found automatically: rows are counted downward while both
            // the argument cell and the value cell to its right exist and are numeric, directly or
            // as a cached formula result. The count stops at the first gap.
            while (cellExists(sheet, row, column)
                    && cellIsNumeric(getCell(sheet - 1, row - 1, column - 1))
                    && cellExists(sheet, row, column + 1)
                    && cellIsNumeric(getCell(sheet - 1, row - 1, column)))
                ++row;
            size = row - originalRow;
        }
        // An empty run, or an explicit size of 0 with no numeric data, leaves the function
        // untouched and returns 0.
        if (size == 0) 
            return 0;
        // else
        // fill arrays of arguments and values
        double[] arg, val;
        arg = new double[size];
        val = new double[size];
        for (int i = 0; i < size; ++i) {
            // With an explicit size, cells are not checked first, so a missing or non-numeric cell
            // throws partway through, after some values have already been read.
            arg[i] = getCellNumericValue(sheet, originalRow + i, column);
            val[i] = getCellNumericValue(sheet, originalRow + i, column + 1);
        }
        // create the table function
        function.setArgumentsAndValues(arg, val);
        return size;
    }

    /**
     * Fills a {@link TableFunction table function} with data read from a file.
     *
     * @param function  instance of a table function
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet; indicates point for the first pair of values (argument and function)
     * @param column    column number in a sheet; indicates point for each argument of a function
     * @param size      number of pairs (argument and function value) to assign
     * @return size of the resulting table function
     */
    public int readTableFunction(TableFunction function, String sheetName, int row, int column, int size) {
        return readTableFunction(function, getSheetIndex1based(sheetName), row, column, size);
    }

    /**
     * Fills a {@link TableFunction table function} with data read from a file.
     *
     * @param function instance of a table function
     * @param srcName  name of a cell, optionally prefixed with a sheet name,
     *                 e.g. {@code A6} or {@code Sheet1!A6}, which will become the first
     *                 argument of a function
     * @param size     number of pairs (argument and function value) to assign
     * @return size of the resulting table function
     */
    public int readTableFunction(TableFunction function, String srcName, int size) {
        int[] src = getSRC1based(srcName);
        return readTableFunction(function, src[0], src[1], src[2], size);
    }

    /**
     * Returns the cached result type of a formula in the specified cell.
     * If data type of the cell is not {@link #CELL_TYPE_FORMULA formula},
     * this method never returns and exception will be thrown.
     * <p>
     * <B>Note:</B> If the cell contains formula, receiving error value (of {@code byte} type)
     * from the corresponding cell will return {@link #CELL_TYPE_FORMULA}, <B>not</B> {@link #CELL_TYPE_ERROR}.
     *
     * @param sheet  index of a sheet in the workbook (Excel)
     * @param row    row number in a sheet
     * @param column column number in a sheet
     * @return cached result type of a formula in the specified cell (integer
     * representing data type of the formula result, e.g. {@link #CELL_TYPE_NUMERIC})
     */
    public int getCellFormulaType(int sheet, int row, int column) {
        return getCell(sheet - 1, row - 1, column - 1).getCachedFormulaResultType();
    }

    /**
     * Returns the cached result type of a formula in the specified cell.
     * If data type of the cell is not {@link #CELL_TYPE_FORMULA formula},
     * this method never returns and exception will be thrown.
     * <p>
     * <B>Note:</B> If the cell contains formula, receiving error value (of {@code byte} type)
     * from the corresponding cell will return {@link #CELL_TYPE_FORMULA}, <B>not</B> {@link #CELL_TYPE_ERROR}.
     *
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet
     * @param column    column number in a sheet
     * @return cached result type of a formula in the specified cell (integer
     * representing data type of the formula result, e.g. {@link #CELL_TYPE_NUMERIC})
     */
    public int getCellFormulaType(String sheetName, int row, int column) {
        return getCellFormulaType(getSheetIndex1based(sheetName), row, column);
    }

    /**
     * Returns the cached result type of a formula in the specified cell.
     * If data type of the cell is not {@link #CELL_TYPE_FORMULA formula},
     * this method never returns and exception will be thrown.
     * <p>
     * <B>Note:</B> If the cell contains formula, receiving error value (of {@code byte} type)
     * from the corresponding cell will return {@link #CELL_TYPE_FORMULA}, <B>not</B> {@link #CELL_TYPE_ERROR}.
     *
     * @param srcName name of a cell, optionally prefixed with a sheet name,
     *                e.g. {@code A6} or {@code Sheet1!A6}
     * @return cached result type of a formula in the specified cell (integer
     * representing data type of the formula result, e.g. {@link #CELL_TYPE_NUMERIC})
     */
    public int getCellFormulaType(String srcName) {
        int[] src = getSRC1based(srcName);
        return getCellFormulaType(src[0], src[1], src[2]);
    }

    /**
     * Returns the name of a sheet.
     *
     * @param sheet index of a sheet in the workbook (Excel)
     * @return name of the specified sheet
     */
    public String getSheetName(int sheet) {
        ensureWorkbook();
        // Called only to throw the standard error for an out-of-range sheet before the name
        // lookup.
        getSheet(sheet - 1);
        return workbook.getSheetName(sheet - 1);
    }

    /**
     * Returns the index of a sheet by its name.
     *
     * @param sheetName name of a sheet in the workbook (Excel)
     * @return index of the specified sheet
     */
    public int getSheetIndex(String sheetName) {
        return getSheetIndex1based(sheetName);
    }

    /**
     * Fills a {@link HyperArray} with data read from a file.
     *
     * @param array  instance of a HyperArray which will receive values from file
     * @param sheet  index of a sheet in the workbook (Excel)
     * @param row    row number in a sheet as start point for filling the array
     * @param column column number in a sheet as start point for filling the array
     * @param byRow  flag that indicates the method to read elements from a table:
     *               {@code true} = by rows, one-by-one (horizontal order), {@code false} = by columns (vertical order)
     */
    public void readHyperArray(HyperArray array, int sheet, int row, int column, boolean byRow) {
        if (array == null)
            throw new RuntimeException(Messages.ExcelFile_errorNoArray);
        Dimension[] dims = array.getDimensions();
        Dimension dim0 = dims[0];
        // A one-dimensional array is read down a column when byRow is true and along a row when it
        // is false.
        if (dims.length == 1) {
            int size0 = dim0.size();
            for (int i0 = 0; i0 < size0; ++i0) {
                double d = byRow ? getCellNumericValue(sheet, row + i0, column) :
                        getCellNumericValue(sheet, row, column + i0);
                int idx = dim0.getIndexByPosition(i0);
                array.set(d, idx);
            }
        } else if (dims.length == 2) {
            Dimension dim1 = dims[1];
            int size0, size1;
            // In the two-dimensional case, byRow puts dimension 0 on the sheet rows and dimension
            // 1 on the columns; otherwise the array is read transposed.
            if (byRow) {
                size0 = dim0.size();
                size1 = dim1.size();
            } else {
                size0 = dim1.size();
                size1 = dim0.size();
            }
            // Sheet positions are mapped to array indices through getIndexByPosition, so the order
            // on the sheet follows the position order within each dimension.
            for (int i0 = 0; i0 < size0; ++i0) {
                for (int i1 = 0; i1 < size1; ++i1) {
                    double d = getCellNumericValue(sheet, row + i0, column + i1);
                    int idx0, idx1;
                    if (byRow) {
                        idx0 = dim0.getIndexByPosition(i0);
                        idx1 = dim1.getIndexByPosition(i1);
                    } else {
                        idx0 = dim0.getIndexByPosition(i1);
                        idx1 = dim1.getIndexByPosition(i0);
                    }
                    array.set(d, idx0, idx1);
                }
            }
        } else
            throw new RuntimeException(Messages.ExcelFile_errorNoArray);
    }

    /**
     * Fills a {@link HyperArray} with data read from a file.
     *
     * @param array     instance of a HyperArray which will receive values from file
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet as start point for filling the array
     * @param column    column number in a sheet as start point for filling the array
     * @param byRow     flag that indicates the method to read elements from a table:
     *                  {@code true} = by rows, one-by-one (horizontal order), {@code false} = by columns (vertical order)
     */
    public void readHyperArray(HyperArray array, String sheetName, int row, int column, boolean byRow) {
        readHyperArray(array, getSheetIndex1based(sheetName), row, column, byRow);
    }

    /**
     * Fills a {@link HyperArray} with data read from a file.
     *
     * @param array  instance of a HyperArray which will receive values from file
     * @param srcName name of a cell, optionally prefixed with a sheet name,
     *                e.g. {@code A6} or {@code Sheet1!A6}, as start point for filling the array
     * @param byRow  flag that indicates the method to read elements from a table:
     *               {@code true} = by rows, one-by-one (horizontal order), {@code false} = by columns (vertical order)
     */
    public void readHyperArray(HyperArray array, String srcName, boolean byRow) {
        int[] src = getSRC1based(srcName);
        readHyperArray(array, src[0], src[1], src[2], byRow);
    }

    /**
     * If the file has unsaved data, writes file to the associated path.
     *
     * @see #writeFile(boolean)
     */
    public void writeFile() {
        writeFile(false);
    }

    /**
     * If the file has unsaved data (or writing is forced),
     * writes file to the associated path.
     *
     * @param forceWrite flag that indicates method behavior: {@code true} —
     *                   write to file regardless of its state; {@code false}
     *                   — write only if file has pending data updates
     * @see #writeFile()
     */
    public void writeFile(boolean forceWrite) {
        // Without force, writing happens only when FS_HAS_UNSAVED_DATA is set. That flag is set by
        // every setter, by createCell, writeDataSet, evaluateFormulas and setFileName, and cleared
        // by readFile and by a successful write.
        if (!forceWrite) {
            // check file state and decide about writing
            if ((fileState & FS_HAS_UNSAVED_DATA) == 0)
                // no unsaved data: either file was not read, or has not changes; nothing to write
                return;
        }
        // When writing is forced, the workbook must still be loaded; otherwise this throws before
        // any file is touched.
        ensureWorkbook();
        {
            File oldFile = null;
            File f = new File(fileName);
            { // move old file (mb with suffix) to temporary place
                try {
                    if (f.exists()) {
                        int counter = 2;
                        String bakFileName = fileName + BAK_EXTENSION;
                        do {
                            oldFile = new File(bakFileName);
                            bakFileName = fileName + BAK_EXTENSION + '_' + counter;
                            counter++;
                        } while (oldFile.exists());
                        // The result of renameTo is not checked. If the rename fails, oldFile
                        // still refers to an unused backup name, and the later restore and delete
                        // steps act on that name.
                        f.renameTo(oldFile);
                    }
                } catch (Exception e) {
                    // If anything fails while choosing the backup, oldFile is null. The restore
                    // and delete calls below then throw NullPointerException, which their empty
                    // catch blocks swallow.
                    oldFile = null;
                }
            }
            try {
                FileOutputStream stream = new FileOutputStream(f);
                try {
                    writeToStream(stream);
                } finally {
                    stream.close();
                }
                // The unsaved flag is cleared only after the whole workbook has been written and
                // the stream closed. A failure keeps the data marked as unsaved, so a later
                // writeFile(false) will try again.
                fileState &= ~FS_HAS_UNSAVED_DATA; // successfully written contents to a file
                fileState |= FS_LOADED_FROM_FILE;
            } catch (Exception e) {
                // try to return to the original file
                if (f.exists())
                    try {
                        f.delete();
                    } catch (Exception e1) {
                    }
                try {
                    oldFile.renameTo(f);
                } catch (Exception e1) {
                }
                // break execution
                throw new RuntimeException(e.toString());
            }
            // delete old file
            try {
                oldFile.delete();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Marks file as having unsaved data. Changes to data file via API methods
     * of this class mark the file state correspondingly.
     * <p>
     *     If file state is not {@code unsaved}, no write operation will occur
     *     to the target file when calling {@link #writeFile()}.
     * </p>
     */
    public void setChanged() {
        fileState |= FS_HAS_UNSAVED_DATA;
    }

    /**
     * Creates cell in a specified location. If such cell already exists,
     * it will be discarded.
     *
     * @param sheet  index of a sheet in the workbook (Excel)
     * @param row    row number in a sheet
     * @param column column number in a sheet
     */
    public void createCell(int sheet, int row, int column) {
        ensureWorkbook();
        Sheet s = getSheet(sheet - 1);
        Row r = s.getRow(row - 1);
        if (r == null)
            r = s.createRow(row - 1);
        // POI replaces any existing cell at this column, so existing content is discarded.
        r.createCell(column - 1);
        setChanged();
    }

    /**
     * Creates cell in a specified location. If such cell already exists,
     * it will be discarded.
     *
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet
     * @param column    column number in a sheet
     */
    public void createCell(String sheetName, int row, int column) {
        createCell(getSheetIndex1based(sheetName), row, column);
    }

    /**
     * Creates cell in a specified location. If such cell already exists,
     * it will be discarded.
     *
     * @param srcName name of a cell, optionally prefixed with a sheet name,
     *                e.g. {@code A6} or {@code Sheet1!A6}
     */
    public void createCell(String srcName) {
        int[] src = getSRC1based(srcName);
        createCell(src[0], src[1], src[2]);
    }

    /**
     * Assigns a boolean value to a cell. If the cell previously contained another value,
     * it will be overwritten.
     *
     * @param value  boolean value to store in a specified cell
     * @param sheet  index of a sheet in the workbook (Excel)
     * @param row    row number in a sheet
     * @param column column number in a sheet
     */
    public void setCellValue(boolean value, int sheet, int row, int column) {
        getCell(sheet - 1, row - 1, column - 1).setCellValue(value);
        setChanged();
    }

    /**
     * Assigns a numeric (real/double) value to a cell. If the cell previously contained another value,
     * it will be overwritten.
     *
     * @param value  double value to store in a specified cell
     * @param sheet  index of a sheet in the workbook (Excel)
     * @param row    row number in a sheet
     * @param column column number in a sheet
     */
    public void setCellValue(double value, int sheet, int row, int column) {
        getCell(sheet - 1, row - 1, column - 1).setCellValue(value);
        setChanged();
    }

    /**
     * Assigns a String value to a cell. If the cell previously contained another value,
     * it will be overwritten.
     *
     * @param value  String value to store in a specified cell
     * @param sheet  index of a sheet in the workbook (Excel)
     * @param row    row number in a sheet
     * @param column column number in a sheet
     */
    public void setCellValue(String value, int sheet, int row, int column) {
        // The string value is wrapped as rich text created by this workbook's own creation helper.
        getCell(sheet - 1, row - 1, column - 1).setCellValue(workbook.getCreationHelper().createRichTextString(value));
        setChanged();
    }

    /**
     * Assigns a {@link Date java.util.Date} value to a cell. If the cell previously contained another value,
     * it will be overwritten.
     *
     * @param value  Date value to store in a specified cell
     * @param sheet  index of a sheet in the workbook (Excel)
     * @param row    row number in a sheet
     * @param column column number in a sheet
     */
    public void setCellValue(Date value, int sheet, int row, int column) {
        getCell(sheet - 1, row - 1, column - 1).setCellValue(value);
        setChanged();
    }

    /**
     * Assigns a formula to a cell. If the cell previously contained another value,
     * it will be overwritten.
     *
     * @param value  String value to store in a specified cell
     * @param sheet  index of a sheet in the workbook (Excel)
     * @param row    row number in a sheet
     * @param column column number in a sheet
     */
    public void setCellFormula(String value, int sheet, int row, int column) {
        getCell(sheet - 1, row - 1, column - 1).setCellFormula(value);
        setChanged();
    }

    /**
     * Assigns a Boolean value to a cell. If the cell previously contained another value,
     * it will be overwritten.
     *
     * @param value     Boolean value to store in a specified cell
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet
     * @param column    column number in a sheet
     */
    public void setCellValue(boolean value, String sheetName, int row, int column) {
        setCellValue(value, getSheetIndex1based(sheetName), row, column);
    }

    /**
     * Assigns a numeric (real/double) value to a cell. If the cell previously contained another value,
     * it will be overwritten.
     *
     * @param value     double value to store in a specified cell
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet
     * @param column    column number in a sheet
     */
    public void setCellValue(double value, String sheetName, int row, int column) {
        setCellValue(value, getSheetIndex1based(sheetName), row, column);
    }

    /**
     * Assigns a String value to a cell. If the cell previously contained another value,
     * it will be overwritten.
     *
     * @param value     String value to store in a specified cell
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet
     * @param column    column number in a sheet
     */
    public void setCellValue(String value, String sheetName, int row, int column) {
        setCellValue(value, getSheetIndex1based(sheetName), row, column);
    }

    /**
     * Assigns a {@link Date java.util.Date} value to a cell. If the cell previously contained another value,
     * it will be overwritten.
     *
     * @param value     Date value to store in a specified cell
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet
     * @param column    column number in a sheet
     */
    public void setCellValue(Date value, String sheetName, int row, int column) {
        setCellValue(value, getSheetIndex1based(sheetName), row, column);
    }

    /**
     * Assigns a formula to a cell. If the cell previously contained another value,
     * it will be overwritten.
     *
     * @param value     String value to store in a specified cell
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet
     * @param column    column number in a sheet
     */
    public void setCellFormula(String value, String sheetName, int row, int column) {
        setCellFormula(value, getSheetIndex1based(sheetName), row, column);
    }

    /**
     * Assigns a boolean value to a cell. If the cell previously contained another value,
     * it will be overwritten.
     *
     * @param value   boolean value to store in a specified cell
     * @param srcName name of a cell, optionally prefixed with a sheet name,
     *                e.g. {@code A6} or {@code Sheet1!A6}
     */
    public void setCellValue(boolean value, String srcName) {
        int[] src = getSRC1based(srcName);
        setCellValue(value, src[0], src[1], src[2]);
    }

    /**
     * Assigns a numeric (real/double) value to a cell. If the cell previously contained another value,
     * it will be overwritten.
     *
     * @param value   double value to store in a specified cell
     * @param srcName name of a cell, optionally prefixed with a sheet name,
     *                e.g. {@code A6} or {@code Sheet1!A6}
     */
    public void setCellValue(double value, String srcName) {
        int[] src = getSRC1based(srcName);
        setCellValue(value, src[0], src[1], src[2]);
    }

    /**
     * Assigns a String value to a cell. If the cell previously contained another value,
     * it will be overwritten.
     *
     * @param value   String value to store in a specified cell
     * @param srcName name of a cell, optionally prefixed with a sheet name,
     *                e.g. {@code A6} or {@code Sheet1!A6}
     */
    public void setCellValue(String value, String srcName) {
        int[] src = getSRC1based(srcName);
        setCellValue(value, src[0], src[1], src[2]);
    }

    /**
     * Assigns a {@link Date java.util.Date} value to a cell. If the cell previously contained another value,
     * it will be overwritten.
     *
     * @param value   Date value to store in a specified cell
     * @param srcName name of a cell, optionally prefixed with a sheet name,
     *                e.g. {@code A6} or {@code Sheet1!A6}
     */
    public void setCellValue(Date value, String srcName) {
        int[] src = getSRC1based(srcName);
        setCellValue(value, src[0], src[1], src[2]);
    }

    /**
     * Assigns a formula to a cell. If the cell previously contained another value,
     * it will be overwritten.
     *
     * @param value   String value to store in a specified cell
     * @param srcName name of a cell, optionally prefixed with a sheet name,
     *                e.g. {@code A6} or {@code Sheet1!A6}
     */
    public void setCellFormula(String value, String srcName) {
        int[] src = getSRC1based(srcName);
        setCellFormula(value, src[0], src[1], src[2]);
    }

    /**
     * Returns text info about current state of the representing instance.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(String.format(Messages.ExcelFile_toStringFileName_, fileName));
        buf.append(Utils.LINE_SEPARATOR);
        if (workbook != null) {
            // getNumberOfSheets rechecks the workbook, which is already known to be non-null here.
            int numSheets = getNumberOfSheets();
            buf.append(String.format(Messages.ExcelFile_toStringSheets_, numSheets));
            buf.append(Utils.LINE_SEPARATOR);
            for (int i = 0; i < numSheets; i++) {
                buf.append("  ").append(workbook.getSheetName(i)).append(Utils.LINE_SEPARATOR); //$NON-NLS-1$
            }
        } else {
            buf.append(Messages.ExcelFile_toString_fileNotRead);
        }
        return buf.toString();
    }

    /**
     * Stores points from a dataset starting at the specified sheet location.
     * <p>
     * The two dimensional point values of dataset are stored in two adjacent columns - x and y.
     *
     * @param dataSet dataset object which holds point values to store in a file
     * @param sheet   index of a sheet in the workbook (Excel)
     * @param row     row number in a sheet; indicates point for the first x value
     * @param column  column number in a sheet; indicates point for the first x value
     * @return number of dataset items written to file
     */
    public int writeDataSet(DataSet dataSet, int sheet, int row, int column) {
        ensureWorkbook();
        Sheet s = getSheet(sheet - 1);
        row -= 1;
        column -= 1;
        // Missing rows and cells are created as needed, so unlike setCellValue this writes into
        // empty areas of the sheet. Each point takes one row, with x in the given column and y in
        // the next one.
        for (int i = 0; i < dataSet.size(); ++i) {
            Row r = s.getRow(row + i);
            if (r == null)
                r = s.createRow(row + i);
            Cell cx = r.getCell(column);
            if (cx == null)
                cx = r.createCell(column);
            Cell cy = r.getCell(column + 1);
            if (cy == null)
                cy = r.createCell(column + 1);
            cx.setCellValue(dataSet.getX(i));
            cy.setCellValue(dataSet.getY(i));
        }
        // The data is marked unsaved even when the dataset is empty.
        setChanged();
        return dataSet.size();
    }

    /**
     * Stores points from a dataset starting at the specified sheet location.
     * <p>
     * The two dimensional point values of dataset are stored in two adjacent columns - x and y.
     *
     * @param dataSet   dataset object which holds point values to store in a file
     * @param sheetName name of a sheet in the workbook (Excel)
     * @param row       row number in a sheet; indicates point for the first x value
     * @param column    column number in a sheet; indicates point for the first x value
     * @return number of dataset items written to file
     */
    public int writeDataSet(DataSet dataSet, String sheetName, int row, int column) {
        return writeDataSet(dataSet, getSheetIndex1based(sheetName), row, column);
    }

    /**
     * Stores points from a dataset starting at the specified sheet location.
     * <p>
     * The two dimensional point values of dataset are stored in two adjacent columns - x and y.
     *
     * @param dataSet dataset object which holds point values to store in a file
     * @param srcName name of a cell, optionally prefixed with a sheet name,
     *                e.g. {@code A6} or {@code Sheet1!A6}
     * @return number of dataset items written to file
     */
    public int writeDataSet(DataSet dataSet, String srcName) {
        int[] src = getSRC1based(srcName);
        return writeDataSet(dataSet, src[0], src[1], src[2]);
    }

    /**
     * Evaluates cached values of formulas present in a file.
     * <p>
     * Although POI internally supports evaluating a substantial part, not all formula
     * expressions may be evaluated.
     * </p>
     * <p>
     * If evaluation of some formula cell fails with {@link NotImplementedException},
     * the subsequent cells will be checked and in the end an exception will be thrown
     * with <i>cumulative info</i> about all failed evaluations.
     * </p>
     *
     * @see org.apache.poi.ss.usermodel.FormulaEvaluator
     */
    public void evaluateFormulas() {
        ensureWorkbook();
        try {
            StringBuilder notEvaluated = null;
            NotImplementedException error = null;
            // Every formula cell in every sheet is evaluated. Failures caused by unsupported
            // functions are collected so that evaluation can continue, and all of them are
            // reported together afterwards.
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            for (int i = 0; i < workbook.getNumberOfSheets(); ++i) {
                Sheet sheet = workbook.getSheetAt(i);
                for (Iterator<Row> rowIterator = sheet.rowIterator(); rowIterator.hasNext(); ) {
                    Row row = rowIterator.next();
                    for (Iterator<Cell> cellIterator = row.cellIterator(); cellIterator.hasNext(); ) {
                        Cell cell = cellIterator.next();
                        if (cell.getCellType() == CELL_TYPE_FORMULA) {
                            try {
                                evaluator.evaluateFormulaCell(cell);
                            } catch (NotImplementedException e) {
                                // Only the last failure is kept as the cause, while the message
                                // text lists every failure with its chain of causes.
                                error = e;
                                if (notEvaluated == null)
                                    notEvaluated = new StringBuilder();
                                notEvaluated.append(Utils.LINE_SEPARATOR);
                                notEvaluated.append(error.getClass().getCanonicalName());
                                for (Throwable t = error; t != null; t = t.getCause()) {
                                    notEvaluated.append(": "); //$NON-NLS-1$
                                    notEvaluated.append(t.getLocalizedMessage());
                                }
                            }
                        }
                    }
                }
            }
            if (error != null) {
                throw new RuntimeException(Messages.ExcelFile_errorEvaluateNotImplementedInPOI +
                        notEvaluated.toString(), error);
            }
        } finally {
            // Evaluation updates cached formula results, so the file is marked unsaved even when
            // an exception is thrown.
            setChanged();
        }
    }

    // main data file reference
    private String fileName;

    // actual data
    private transient Workbook workbook;
    /**
     * The pattern is compiled in the constructor and is not transient, so it is carried through
     * serialization with the rest of the fields.
     */
    private final Pattern patternSRC;   // SheetName!Column#Row
    private int fileState;

    private static final long serialVersionUID = -6295880442986746704L;

    // some state constants
    private static final int
            FS_LOADED_FROM_FILE = 0b1,
            FS_HAS_UNSAVED_DATA = 1 << 1,
            FS_SAVE_TO_SNAPSHOT = 1 << 2;
    /**
     * A mask with two bits set; callers compare the masked value to the whole constant, so both
     * flags must be present, not just one.
     */
    private static final int SNAPSHOT_SHOULD_CONTAIN_WORKBOOK = FS_HAS_UNSAVED_DATA | FS_SAVE_TO_SNAPSHOT;

    // cell type constants
    /**
     * Numeric cell type (value 0).
     */
    public static final int CELL_TYPE_NUMERIC = Cell.CELL_TYPE_NUMERIC;
    /**
     * String cell type (value 1).
     */
    public static final int CELL_TYPE_STRING  = Cell.CELL_TYPE_STRING;
    /**
     * Formula cell type (value 2).
     */
    public static final int CELL_TYPE_FORMULA = Cell.CELL_TYPE_FORMULA;
    /**
     * Blank cell type (value 3).
     */
    public static final int CELL_TYPE_BLANK   = Cell.CELL_TYPE_BLANK;
    /**
     * Boolean cell type (value 4).
     */
    public static final int CELL_TYPE_BOOLEAN = Cell.CELL_TYPE_BOOLEAN;
    /**
     * Error cell type (value 5).
     */
    public static final int CELL_TYPE_ERROR   = Cell.CELL_TYPE_ERROR;

    @SuppressWarnings("SpellCheckingInspection")
    private static final String BAK_EXTENSION = ".bak";

    /**
     * Takes 0-based indices. The error message adds 1 back so that it reports the numbers the
     * caller passed in.
     */
    private Cell getCell(int sheet, int row, int column) {
        ensureWorkbook();
        // Missing rows and cells raise an exception instead of being created, so every read and
        // setCellValue call requires the cell to exist already; use createCell first.
        Cell cell = getRow(getSheet(sheet), row).getCell(column);
        if (cell == null)
            throw new RuntimeException(
                String.format(Messages.ExcelFile_errorNotExistCellRowSheet,
                        column + 1, row + 1, sheet + 1)
            );

        return cell;
    }

    private int getSheetIndex1based(String sheetName) {
        ensureWorkbook();
        // A null name also means the first sheet, the same as a cell reference without a prefix.
        if (sheetName == null)
            return 1;
        int index = workbook.getSheetIndex(sheetName);
        if (index < 0)
            throw new RuntimeException(
                String.format(Messages.ExcelFile_errorNotExistSheetName,
                        sheetName)
            );

        // POI sheet indices are 0-based; public methods take 1-based numbers and subtract 1 before
        // calling the private helpers.
        return index + 1;
    }

    // produces standard {Sheet, Row, Column} triple in 1-based index convention
    private int[] getSRC1based(String srcName) {
        if (srcName == null)
            throw new RuntimeException(Messages.ExcelFile_errorNoCellName);
            
        Matcher m = patternSRC.matcher(srcName);
        if (m.matches()) {
            int[] result = new int[3];
            String sheetName = m.group(1);
            // With no sheet prefix, the first sheet (index 1) is used. A named sheet is looked up
            // now, so an unknown name fails while the reference is being parsed.
            result[0] = sheetName == null ? 1 : getSheetIndex1based(sheetName);
            String columnStr = m.group(2).toUpperCase(Locale.ENGLISH);
            result[2] = 0;
            int power = 1;
            // The column letters are read as a base-26 number whose digits run from 1 to 26. "AB"
            // gives 1*26 + 2 = 28, and "Z" gives 26. This produces 1-based column numbers to match
            // the rest of the public API.
            for (int i = columnStr.length()-1; i >= 0; --i) {
                // suppose all characters are within a-zA-Z
                int cn = (columnStr.charAt(i) - 'A') + 1; // [1..26] (since 26 is 'Z')
                result[2] += cn * power;
                // With very long letter strings, power and the result silently overflow int.
                power *= 26;
            }
            // The regex allows only digits here, but a long digit string can still exceed the int
            // range, and parseInt then throws NumberFormatException.
            result[1] = Integer.parseInt(m.group(3));
            return result;
        }
        throw new RuntimeException(
            String.format(Messages.ExcelFile_errorNotExistCellName, srcName)
        );
    }

    private boolean cellIsNumeric(Cell c) {
        if (c.getCellType() == CELL_TYPE_NUMERIC)
            return true;
        if (c.getCellType() == CELL_TYPE_FORMULA
                && c.getCachedFormulaResultType() == CELL_TYPE_NUMERIC)
            return true;
        return false;
    }

    private void ensureWorkbook() {
        if (workbook == null)
            throw new RuntimeException(Messages.ExcelFile_errorFileNotRead);
    }

    // return sheet for a given 0-based index
    private Sheet getSheet(int sheet) {
        // Checks the range first, so an out-of-range index reports the 1-based sheet number
        // instead of failing inside POI.
        if (sheet < 0 || workbook.getNumberOfSheets() <= sheet)
            throw new RuntimeException(
                String.format(Messages.ExcelFile_errorNotExistSheet, sheet + 1)
            );
        return workbook.getSheetAt(sheet);
    }

    // return existing row in a given sheet by a given 0-based index
    private Row getRow(Sheet s, int row) {
        Row r = s.getRow(row);
        if (r == null)
            throw new RuntimeException(
                String.format(Messages.ExcelFile_errorNotExistRow, row + 1)
            );

        return r;
    }

    private void readFromStream(InputStream stream) throws IOException {
        try {
            workbook = WorkbookFactory.create(stream);
        } catch (InvalidFormatException e) {
            // Format errors are turned into IOException, so readFile reports them through the same
            // read-error message.
            throw new IOException(e);
        }
    }

    /**
     * The stream is closed here, so callers that also close it close it twice.
     */
    private void writeToStream(OutputStream stream) throws IOException {
        try {
            workbook.write(stream);
        } finally {
            stream.close();
        }
    }


    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
        // The workbook bytes are embedded only when both FS_HAS_UNSAVED_DATA and
        // FS_SAVE_TO_SNAPSHOT are set; otherwise the snapshot holds just the file name and state,
        // and the workbook is reloaded from disk on restore. readObject applies the same mask, so
        // the two conditions must stay identical or the stream will be misread.
        if ((fileState & SNAPSHOT_SHOULD_CONTAIN_WORKBOOK) == SNAPSHOT_SHOULD_CONTAIN_WORKBOOK) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // writeToStream closes the stream it is given; closing a ByteArrayOutputStream has no
            // effect, so toByteArray still returns the full contents.
            writeToStream(bos);
            stream.writeObject(bos.toByteArray());
        }
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // fileState is restored by defaultReadObject above, so this test sees the same bits that
        // decided whether writeObject appended the byte array.
        if ((fileState & SNAPSHOT_SHOULD_CONTAIN_WORKBOOK) == SNAPSHOT_SHOULD_CONTAIN_WORKBOOK) {
            byte[] snapshot = (byte[]) stream.readObject();
            readFromStream(new ByteArrayInputStream(snapshot));
        } else if ((fileState & FS_LOADED_FROM_FILE) == FS_LOADED_FROM_FILE) {
            // try to read from file marked as previously loaded
            try {
                readFile();
            } catch (Throwable e) {
                System.err.println(e.getMessage());
            }
        }
    }
}
