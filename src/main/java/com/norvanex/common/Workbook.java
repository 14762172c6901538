/*
 * Defines the data contract of a workbook content provider: table and column names, fixed column
 * projections, URI match codes, and helpers that build URIs. A workbook name goes through
 * getAuthority to form a provider authority. That authority then feeds getMetadataUri,
 * getCharactersUri or getCharacterUri, and getWorkbookName recovers the name from an authority.
 * The class keeps no state.
 */
package com.norvanex.common;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Implementing BaseColumns brings in _ID ("_id"), which leads every projection below.
 */
public final class Workbook implements BaseColumns {

    public static final String METADATA_TABLE = "metadata";

    public static final String COLUMN_NAME_VERSION_NUMBER = "versionNumber";
    public static final String COLUMN_NAME_SERIAL_NUMBER = "serialNumber";
    public static final String COLUMN_NAME_TITLE = "title";
    public static final String COLUMN_NAME_DESCRIPTION = "description";

    /**
     * Cursor column indexes follow this order: _ID at 0 and the version number last at 4, so
     * reordering the array shifts every index a reader relies on.
     */
    public static final String[] PROJECTION_METADATA = {
            Workbook._ID,
            Workbook.COLUMN_NAME_SERIAL_NUMBER,
            Workbook.COLUMN_NAME_TITLE,
            Workbook.COLUMN_NAME_DESCRIPTION,
            Workbook.COLUMN_NAME_VERSION_NUMBER
    };

    /**
     * A narrower projection that fetches only the version number next to _ID, leaving title and
     * description unread.
     */
    public static final String[] PROJECTION_VERSION_NUMBER = {
            Workbook._ID,
            Workbook.COLUMN_NAME_VERSION_NUMBER
    };


    public static final String CHARACTERS_TABLE = "characters";

    // character columns; "description" is shared with the metadata table
    public static final String COLUMN_NAME_CHARACTER_CODE = "characterCode";
    public static final String COLUMN_NAME_CHARACTER = "character";
    public static final String COLUMN_NAME_PRONUNCIATION = "pronunciation";
    public static final String COLUMN_NAME_MEANING = "meaning";
    public static final String COLUMN_NAME_CHARACTER_GROUP = "characterGroup";
    public static final String COLUMN_NAME_LANGUAGES = "languages";
    public static final String COLUMN_NAME_STROKES = "strokes";

    public static final String COLUMN_NAME_PREVIEW = "preview";
    /**
     * SOUND_FILE appears in both sound projections below, while SOUND_DATA appears only in the
     * SOUND_DATA one.
     */
    public static final String COLUMN_NAME_SOUND_FILE = "soundFile";

    public static final String COLUMN_NAME_SOUND_DATA = "soundData";

    /**
     * Holding only _ID, a query with this projection yields a cursor whose getCount gives the row
     * count without pulling the other columns.
     */
    public static final String[] PROJECTION_COUNT = {Workbook._ID};

    /**
     * Has no sound or preview columns; STROKES sits at index 8.
     */
    public static final String[] PROJECTION_ALL_CHARACTER_COLUMNS_V1 = {
            Workbook._ID,
            Workbook.COLUMN_NAME_CHARACTER_CODE,
            Workbook.COLUMN_NAME_CHARACTER,
            Workbook.COLUMN_NAME_PRONUNCIATION,
            Workbook.COLUMN_NAME_MEANING,
            Workbook.COLUMN_NAME_DESCRIPTION,
            Workbook.COLUMN_NAME_CHARACTER_GROUP,
            Workbook.COLUMN_NAME_LANGUAGES,
            Workbook.COLUMN_NAME_STROKES
    };

    /**
     * Inserts SOUND_FILE before STROKES and appends PREVIEW, which moves STROKES from index 8 to
     * 9, so code reading by fixed index must match the projection it queried with.
     */
    public static final String[] PROJECTION_ALL_CHARACTER_COLUMNS_SOUND_FILE = {
            Workbook._ID,
            Workbook.COLUMN_NAME_CHARACTER_CODE,
            Workbook.COLUMN_NAME_CHARACTER,
            Workbook.COLUMN_NAME_PRONUNCIATION,
            Workbook.COLUMN_NAME_MEANING,
            Workbook.COLUMN_NAME_DESCRIPTION,
            Workbook.COLUMN_NAME_CHARACTER_GROUP,
            Workbook.COLUMN_NAME_LANGUAGES,
            Workbook.COLUMN_NAME_SOUND_FILE,
            Workbook.COLUMN_NAME_STROKES,
            Workbook.COLUMN_NAME_PREVIEW
    };

    /**
     * Adds SOUND_DATA after SOUND_FILE, putting STROKES at index 10 and PREVIEW at 11.
     */
    public static final String[] PROJECTION_ALL_CHARACTER_COLUMNS_SOUND_DATA = {
            Workbook._ID,
            Workbook.COLUMN_NAME_CHARACTER_CODE,
            Workbook.COLUMN_NAME_CHARACTER,
            Workbook.COLUMN_NAME_PRONUNCIATION,
            Workbook.COLUMN_NAME_MEANING,
            Workbook.COLUMN_NAME_DESCRIPTION,
            Workbook.COLUMN_NAME_CHARACTER_GROUP,
            Workbook.COLUMN_NAME_LANGUAGES,
            Workbook.COLUMN_NAME_SOUND_FILE,
            Workbook.COLUMN_NAME_SOUND_DATA,
            Workbook.COLUMN_NAME_STROKES,
            Workbook.COLUMN_NAME_PREVIEW
    };

    public static final String[] PROJECTION_CHARACTER_LIST = {
            Workbook._ID,
            Workbook.COLUMN_NAME_CHARACTER_CODE,
            Workbook.COLUMN_NAME_CHARACTER
    };

    public static final String[] PROJECTION_CHARACTER_GRID = {
            Workbook._ID,
            Workbook.COLUMN_NAME_CHARACTER_CODE,
            Workbook.COLUMN_NAME_STROKES
    };

    /**
     * Distinct codes for the metadata table, the characters table and a single character by id.
     */
    public static final int METADATA = 1;
    public static final int CHARACTERS = 2;
    public static final int CHARACTER_ID = 3;

    public static final String getAuthority(String name) {
        // For name "hsk1" this gives "com.norvanex.workbook.hsk1.WorkbookProvider". A name
        // containing a dot would make getWorkbookName return only its last piece.
        return "com.norvanex.workbook." + name + ".WorkbookProvider";
    }

    // the workbook name is the second to last part of the authority
    public static String getWorkbookName(String authority) {
        // split takes a regex, so the dot is escaped. For
        // "com.norvanex.workbook.hsk1.WorkbookProvider" it gives 5 tokens and index 3 is "hsk1".
        // An authority with no dot yields one token, so index -1 throws
        // ArrayIndexOutOfBoundsException.
        String[] tokens = authority.split("\\.");
        return tokens[tokens.length - 2];
    }

    public static final Uri getMetadataUri(String authority) {
        return Uri.parse("content://" + authority + "/" + METADATA_TABLE);
    }

    public static final Uri getCharactersUri(String authority) {
        return Uri.parse("content://" + authority + "/" + CHARACTERS_TABLE);
    }

    public static final Uri getCharacterUri(String authority, long id) {
        Uri base = Workbook.getCharactersUri(authority);
        // Appends the id as a final path segment, for example ".../characters/42", which
        // ContentUris.parseId can read back.
        return ContentUris.withAppendedId(base, id);
    }
}
