/*
 * Checks MonkeyWriteApplication's character store for the zodiac workbook. The tests cover which
 * codes getCharacters lists for the saved language, how each character links to the next, and what
 * comes back for other workbooks. They also cover how locks follow scores, the zodiac descriptions
 * and the language dialog rule. A last test checks that a character's stroke bytes load into
 * FontView and SketchPad. Every test uses the one application instance Robolectric provides.
 */
package com.norvanex.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;

import com.norvanex.common.Workbook;
import com.norvanex.library.FontView;
import com.norvanex.library.SketchPad;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonkeyWriteApplicationTest {
    /**
     * Authority of the zodiac workbook, passed to every getCharacters and unlockOneCharacter call
     * here.
     */
    private static final String ZODIAC = Workbook.getAuthority("zodiac");
    private MonkeyWriteApplication mApp;

    @Before
    public void setUp() {
        mApp = (MonkeyWriteApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void charactersFollowTheSavedLanguageAndLinkToTheNext() {
        // With no language saved, the list is the simplified one: it holds dragon, not dragon_tw.
        List<String> simplified = mApp.getCharacters(ZODIAC);
        assertEquals(12, simplified.size());
        assertTrue(simplified.contains("zodiac/dragon"));
        assertFalse(simplified.contains("zodiac/dragon_tw"));
        assertTrue(simplified.contains("zodiac/rat"));
        assertEquals("ox", mApp.getCharacter("zodiac/rat").nextCharacterCode);
        assertEquals("snake", mApp.getCharacter("zodiac/dragon").nextCharacterCode);
        // The pig ends the list, so it has no next code.
        assertNull(mApp.getCharacter("zodiac/pig").nextCharacterCode);

        WorkbookActivityTest.saveLanguage("zh-TW");
        List<String> traditional = mApp.getCharacters(ZODIAC);
        assertEquals(12, traditional.size());
        // The traditional dragon takes index 4, the place of the animal in zodiac order. The
        // displayed character list also follows the saved language.
        assertEquals("zodiac/dragon_tw", traditional.get(4));
        assertEquals("snake", mApp.getCharacter("zodiac/dragon_tw").nextCharacterCode);
        assertEquals(Arrays.asList("鼠", "牛", "虎", "兔", "龍", "蛇", "馬", "羊", "猴", "雞", "狗", "豬"),
                mApp.getCharacterList("zodiac"));
    }

    @Test
    public void workbooksNotOwnedGiveNoCharacters() {
        // Workbooks this application does not serve, known or not, give null, and a key with no
        // character part finds nothing. The numbers workbook still has a character list of 4
        // entries.
        assertNull(mApp.getCharacters(Workbook.getAuthority("numbers")));
        assertNull(mApp.getCharacters(Workbook.getAuthority("nosuch")));
        assertNull(mApp.getCharacter("zodiac"));
        assertEquals(4, mApp.getCharacterList("numbers").size());
    }

    @Test
    public void oneCharacterIsUnlockedAfterEachScoredOne() throws Exception {
        // A saved score of 2 for the rat leaves the rat and the ox after it unlocked, but nothing
        // further.
        WorkbookActivityTest.saveScore("zodiac", "rat", 2);
        mApp.getCharacters(ZODIAC);
        assertFalse(mApp.getCharacter("zodiac/rat").locked);
        assertEquals(2.0, mApp.getCharacter("zodiac/rat").score, 0);
        assertFalse(mApp.getCharacter("zodiac/ox").locked);
        assertTrue(mApp.getCharacter("zodiac/tiger").locked);

        // Unlocking depends on the last open character having a score. With the ox unscored the
        // tiger stays locked; once the ox has a score of 1, the tiger opens and the rabbit stays
        // locked.
        mApp.unlockOneCharacter(ZODIAC);
        assertTrue(mApp.getCharacter("zodiac/tiger").locked);
        mApp.getCharacter("zodiac/ox").score = 1;
        mApp.unlockOneCharacter(ZODIAC);
        assertFalse(mApp.getCharacter("zodiac/tiger").locked);
        assertTrue(mApp.getCharacter("zodiac/rabbit").locked);
    }

    @Test
    public void everyRowOfAZodiacGroupGetsItsAnimalsYears() {
        mApp.getCharacters(ZODIAC);
        // Each pair holds a code and its year index. Traditional forms share their animal's index,
        // so dragon and dragon_tw both use 4.
        String[][] groups = { { "rat", "0" }, { "dragon", "4" }, { "dragon_tw", "4" },
                { "snake", "5" }, { "horse_tw", "6" }, { "rooster_tw", "9" }, { "pig_tw", "11" } };
        for (String[] group : groups) {
            assertEquals(group[0], CharacterData.generateZodiacDescription(mApp, Integer.parseInt(group[1])),
                    mApp.getCharacter("zodiac/" + group[0]).description);
        }
        // The language dialog is due only until a language is saved.
        assertTrue(mApp.shouldShowLanguageDialog(ZODIAC));
        WorkbookActivityTest.saveLanguage("zh-CN");
        assertFalse(mApp.shouldShowLanguageDialog(ZODIAC));
    }

    @Test
    public void strokeDataReadsBackThroughFontViewAndSketchPad() throws Exception {
        byte[] rat = Strokes.chr(mApp, "rat");
        FontView fontView = new FontView(mApp);
        fontView.loadCharacter(rat);
        Bitmap bitmap = fontView.createFontBitmap(64, 64);
        assertTrue(shadowOf(bitmap).getDescription().contains("Path"));

        SketchPad pad = new SketchPad(mApp);
        pad.loadCharacter(rat);
        // The pad counts font strokes only once it has a size: -1 before measure and layout, and
        // 13 after a 320 by 320 layout.
        assertEquals(-1, pad.getNumFontStrokes());
        pad.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 320, 320);
        assertEquals(13, pad.getNumFontStrokes());
    }
}
