/*
 * Holds one workbook's catalog entry parsed from a tab-separated line, sorts by serial number and
 * displays as its title.
 */
package com.norvanex.write;

public class WorkbookData implements Comparable<WorkbookData> {
    public static enum Type {
        BUNDLED,
        APK,
        INAPP
    };

    public final int serialNumber;
    public final String name;
    public final String title;
    public final String summary;
    public final double price;
    public final Type type;

    /**
     * Fields come in the order serial, name, title, summary, price, type, and any count other than
     * six gives null. String.split drops trailing empty fields, so a line with an empty type also
     * yields null, while a malformed number or an unknown type throws.
     */
    public static WorkbookData parseFromCsv(String data) {
        String[] values = data.split("\t");
        return values.length != 6 ? null : new WorkbookData(values);
    }

    private WorkbookData(String[] values) {
        serialNumber = Integer.parseInt(values[0]);
        name = values[1];
        title = values[2];
        summary = values[3];
        price = Double.parseDouble(values[4]);
        type = Type.valueOf(values[5]);
    }

    @Override
    public int compareTo(WorkbookData another) {
        // Ascending by serial number. Integer.compare avoids the overflow that subtracting the two
        // values could cause.
        return Integer.compare(serialNumber, another.serialNumber);
    }

    @Override
    public String toString() {
        return title;
    }
}
