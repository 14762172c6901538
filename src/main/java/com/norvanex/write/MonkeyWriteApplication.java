/*
 * Loads, caches and serves the character data of installed workbooks for the whole app, and
 * creates the shared bookshelf, typeface and bitmap cache in onCreate. A call to getCharacters
 * (directly or through getCharacter) checks the bookshelf, reads the workbook's tab-separated rows
 * asset once per authority, and then keeps only the characters in the saved language. It then
 * links each kept character to the next one and unlocks at most one. mProviders and mCharacters
 * hold the shared state, and the CharacterData objects in mCharacters are changed in place. Best
 * scores are read from the stats content provider while rows load.
 */
package com.norvanex.write;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.norvanex.common.Constants;
import com.norvanex.common.Util;
import com.norvanex.common.Workbook;
import com.norvanex.library.FontView;
import com.norvanex.library.StatsData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MonkeyWriteApplication extends Application {
    /**
     * Ordered character ids per provider authority. A null list is stored for a workbook that is
     * unknown or not installed, and getProvider keeps returning it until clearProviders runs.
     */
    private HashMap<String,List<String>> mProviders = new HashMap<String,List<String>>();
    private Bookshelf mBookshelf;
    /**
     * Keyed "workbookName/characterCode". Entries are shared and changed in place: locked and
     * nextCharacterCode are set after loading.
     */
    private HashMap<String,CharacterData> mCharacters = new HashMap<String,CharacterData>();
    /**
     * Read from a dimension and used as both width and height of rendered font bitmaps.
     */
    private int mFontSize;
    private Typeface mTypeface;
    /**
     * sizeOf is not overridden, so the capacity counts entries, not bytes.
     */
    private LruCache<String, Bitmap> mBitmapCache = new LruCache<String, Bitmap>(Constants.BITMAP_CACHE_SIZE);

    public MonkeyWriteApplication() {
    }

    public LruCache<String, Bitmap> getBitmapCache() {
        return mBitmapCache;
    }

    public Bookshelf getBookshelf() {
        return mBookshelf;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    public Intent getAppStoreIntent(Map<String,String> workbook) {
        Intent intent = new Intent();
        String packageName = workbook.get(Constants.FIELD_PACKAGE_NAME);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
        Crashlytics.start(this);

        // Must exist before any character lookup, since fetchProvider and shouldGetCharacters
        // dereference it.
        mBookshelf = new Bookshelf(this);
        mFontSize = getResources().getDimensionPixelSize(R.dimen.workbook_column_width);
        mTypeface = Typeface.createFromAsset(getAssets(), "fonts/NewEraCasualBold.ttf");
    }

    /**
     * On a cache miss, an id such as "zodiac/A1" is split into workbook "zodiac" and code "A1",
     * and that workbook's characters are loaded, which fills mCharacters. It returns null for ids
     * without exactly two parts, or when the workbook is not installed.
     */
    public CharacterData getCharacter(String characterId) {
        CharacterData character = mCharacters.get(characterId);
        if (character == null) {
            // we need to get the workbook and so populate characters
            String[] items = characterId.split("/");
            if (items.length != 2) return null;
            String workbookName = items[0];
            String authority = Workbook.getAuthority(workbookName);
            // The returned list is ignored. The call runs only to populate mCharacters, and it
            // also links and unlocks characters as a side effect.
            getCharacters(authority);
            character = mCharacters.get(characterId);
        }
        return character;
    }

    /**
     * Replaces the cached entry only; the id lists in mProviders are not touched.
     */
    public void setCharacter(String characterId, CharacterData character) {
        mCharacters.put(characterId, character);
    }

    /**
     * The next lookup rereads the rows asset and replaces every CharacterData, so locked,
     * nextCharacterCode and score start again from the asset and the stats provider.
     */
    public void clearProviders() {
        mProviders.clear();
    }

    private List<String> getProvider(String authority) {
        List<String> characterIds;
        // containsKey rather than a null check, so a cached null result for an uninstalled
        // workbook is reused.
        if (mProviders.containsKey(authority)) {
            characterIds = mProviders.get(authority);
        } else {
            characterIds = fetchProvider(authority);
            mProviders.put(authority, characterIds);
        }
        return characterIds;
    }

    private List<String> fetchProvider(String authority) {
        String workbookName = Workbook.getWorkbookName(authority);
        WorkbookData workbook = mBookshelf.getWorkbook(workbookName);
        // A workbook that is unknown or not installed yields null.
        if (workbook == null || !mBookshelf.isWorkbookInstalled(workbook))
            return null;

        return fetchProviderFromCsv(authority);
    }

    /**
     * Each row needs at least 8 tab-separated columns: code, character, pronunciation, meaning,
     * description, group, pipe-separated languages, sound file. Shorter lines are skipped. An
     * IOException is logged and the ids read so far are returned.
     */
    private List<String> fetchProviderFromCsv(String authority) {
        List<String> characterIds = new ArrayList<String>();
        String workbookName = Workbook.getWorkbookName(authority);
        // Counts runs of consecutive rows that share a group name, not distinct names: a group
        // that reappears later starts a new run.
        int currentGroup = 0;
        String lastGroupName = null;
        try {
            InputStream iStream = getAssets().open("workbooks/" + workbookName + "_rows.csv");
            BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] items = line.split("\t");
                if (items.length >= 8) {
                    CharacterData row = new CharacterData();
                    row.characterCode = items[0];
                    row.character = items[1];
                    row.pronunciation = items[2];
                    row.meaning = items[3];
                    row.characterGroup = items[5];
                    String[] languages = items[6].split("\\|");
                    row.languages = languages;
                    row.soundFile = items[7];
                    // Null when the stroke asset is missing.
                    row.strokesData = getData("characters/" + row.characterCode + ".chr");
                    // fill in score data
                    row.score = getScore("default", workbookName, row.characterCode);
                    if (row.score > 0) {
                        row.locked = false;
                    }
                    // if it's the zodiac workbook we need to generate the description
                    if (workbookName.equals("zodiac")) {
                        // Gives every row in a run the run's zero-based index. For example, group
                        // A, A, B gives indexes 0 (currentGroup then 1), 1-1=0, and 1
                        // (currentGroup then 2).
                        row.description = CharacterData.generateZodiacDescription(this,
                                currentGroup - (row.characterGroup.equals(lastGroupName) ? 1 : 0));
                    } else {
                        row.description = items[4];
                    }

                    if (!row.characterGroup.equals(lastGroupName)) {
                        currentGroup += 1;
                    }
                    lastGroupName = row.characterGroup;

                    String characterId = workbookName + "/" + row.characterCode;
                    characterIds.add(characterId);
                    mCharacters.put(characterId, row);
                }
            }
            reader.close();
        } catch (IOException e) {
            Log.v(Constants.TAG, Log.getStackTraceString(e));
        }
        mProviders.put(authority, characterIds);
        return characterIds;
    }

    /**
     * Reads the whole asset in one read, with the buffer sized by available(). It returns null on
     * an IOException.
     */
    private byte[] getData(String path) {
        byte[] buffer = null;
        try {
            InputStream iStream = getAssets().open(path);
            int size = iStream.available();
            buffer = new byte[size];
            iStream.read(buffer);
            iStream.close();
        } catch (IOException e) {
            Log.v(Constants.TAG, Log.getStackTraceString(e));
            buffer = null;
        }
        return buffer;
    }

    /**
     * Only asked while no language is saved. Characters are counted per characterGroup; the dialog
     * shows when any group has more than one character.
     */
    public boolean shouldShowLanguageDialog(String authority) {
        boolean shouldShow = false;
        SharedPreferences settings = getSharedPreferences(Constants.SETTINGS_FILE, MODE_PRIVATE);
        String preferredLanguage = settings.getString(Constants.FIELD_LANGUAGE_CODE, null);
        if (preferredLanguage == null) {
            HashMap<String, Integer> groupSizes = new HashMap<String, Integer>();
            List<String> characterIds = getProvider(authority);
            // Null when the workbook is unknown or not installed, and then no dialog is shown.
            if (characterIds == null) return false;
            for (String characterId : characterIds) {
                CharacterData character = mCharacters.get(characterId);
                String group = character.characterGroup;
                int count = groupSizes.containsKey(group) ? groupSizes.get(group) : 0;
                groupSizes.put(group, count + 1);
            }
            int maxGroup = 0;
            for (int count : groupSizes.values()) {
                maxGroup = Math.max(count, maxGroup);
            }
            // For group counts {A:1, B:2} the largest is 2, giving true. All single-character
            // groups, or an empty list, give false.
            shouldShow = maxGroup > 1;
        }
        return shouldShow;
    }

    private boolean shouldGetCharacters(String authority) {
        String workbookName = Workbook.getWorkbookName(authority);
        WorkbookData workbook = mBookshelf.getWorkbook(workbookName);
        if (workbook == null) return false;
        // Checked on every call, even when the id list is already cached.
        return mBookshelf.isWorkbookInstalled(workbook);
    }

    /**
     * Reads "workbooks/<name>_characters.<language>.txt", one entry per line, using the saved
     * language or the default. A missing asset gives an empty list.
     */
    public List<String> getCharacterList(String workbookName) {
        SharedPreferences settings = getSharedPreferences(Constants.SETTINGS_FILE, MODE_PRIVATE);
        String preferredLanguage = settings.getString(Constants.FIELD_LANGUAGE_CODE,
                Constants.DEFAULT_LANGUAGE_CODE);
        List<String> characterList = new ArrayList<String>();
        try {
            String postfix = "_characters." + preferredLanguage + ".txt";
            InputStream iStream = getAssets().open("workbooks/" + workbookName + postfix);
            BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
            String character;
            while ((character = reader.readLine()) != null) {
                characterList.add(character);
            }
            reader.close();
        } catch (IOException e) {
            Log.v(Constants.TAG, Log.getStackTraceString(e));
        }
        return characterList;
    }

    public List<String> getCharacters(String authority) {
        if (!shouldGetCharacters(authority)) return null;
        List<String> characterIds = getProvider(authority);
        if (characterIds == null) return null;
        List<String> filteredCharacterIds = new ArrayList<String>();
        // filter by the preferred language (or the default language)
        for (String characterId : characterIds) {
            String preferredLanguage = getSharedPreferences(Constants.SETTINGS_FILE, MODE_PRIVATE)
                .getString(Constants.FIELD_LANGUAGE_CODE, Constants.DEFAULT_LANGUAGE_CODE);
            CharacterData character = mCharacters.get(characterId);
            String[] languages = character.languages;
            // A character is kept if any of its languages equals the preferred code, and the asset
            // order is preserved.
            for (String language : languages) {
                if (language.equals(preferredLanguage)) {
                    filteredCharacterIds.add(characterId);
                    break;
                }
            }
        }
        // set next character
        String nextCharacterCode = null;
        // Walks backward so each kept character gets the code of the kept character after it. For
        // [a, b, c], a.next is b, b.next is c, and c.next is null.
        for (int i = filteredCharacterIds.size() - 1; i >= 0; --i) {
            String characterId = filteredCharacterIds.get(i);
            CharacterData character = mCharacters.get(characterId);
            character.nextCharacterCode = nextCharacterCode;
            nextCharacterCode = character.characterCode;
        }
        // unlock a character
        unlockOneCharacter(filteredCharacterIds);
        return filteredCharacterIds;
    }

    public void unlockOneCharacter(String authority) {
        List<String> characterIds = getCharacters(authority);
        unlockOneCharacter(characterIds);
    }

    /**
     * Unlocks at most one character per call. If some unlocked character still has score <= 0 (not
     * yet tried), nothing changes. Otherwise the first locked one in list order is unlocked. For
     * example, with scores [5, -1 locked, -1 locked], the second is unlocked.
     */
    private void unlockOneCharacter(List<String> characterIds) {
        // if there is an unlocked character that we haven't
        // tried yet, there is nothing to unlock
        for (String characterId : characterIds) {
            CharacterData character = mCharacters.get(characterId);
            if (character.score <= 0 && !character.locked) {
                return;
            }
        }
        // if we're here, then all unlocked characters have been tried
        // so unlock first locked character
        for (String characterId : characterIds) {
            CharacterData character = mCharacters.get(characterId);
            if (character.locked) {
                character.locked = false;
                return;
            }
        }
    }

    /**
     * Returns -1 when there is no stats row, the JSON does not parse, or there is no best score.
     * The cursor is closed before parsing, since only the data string is needed.
     */
    private double getScore(String user, String workbookName, String characterId) {
        double score = -1;
        final ContentResolver resolver = this.getContentResolver();
        Cursor cursor = Util.getStatsEntry(resolver, user, workbookName, characterId);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return score;
        }
        String data = cursor.getString(cursor.getColumnIndex(StatsProvider.Stats.DATA));
        cursor.close();
        try {
            StatsData stats = StatsData.fromJSON(new JSONObject(data));
            // get best score
            if (stats.bestScore != null) {
                score = stats.bestScore.score;
            }
        } catch (JSONException  e) {
            return score;
        }
        return score;
    }

    /**
     * Resolves the character through getCharacter, so its workbook is loaded first if it is not
     * cached.
     */
    public Bitmap loadFontBitmap(Context context, String characterId) {
        CharacterData character = getCharacter(characterId);
        return loadFontBitmapFromStrokesData(context, character);
    }

    private Bitmap loadFontBitmapFromStrokesData(Context context, CharacterData character) {
        // A new FontView is made for each call. This method does not use mBitmapCache.
        FontView fontView = new FontView(context);
        fontView.loadCharacter(character.strokesData);
        return fontView.createFontBitmap(mFontSize, mFontSize);
    }
}
