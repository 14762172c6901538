package com.norvanex.write;

import android.content.Context;

import java.util.Calendar;

public class CharacterData {
    public String character;
    public String characterCode;
    public String characterGroup;
	public String description;
	public String[] languages;
	public String meaning;
	public String pronunciation;
	public String soundFile;
    
    // Transient fields.
    public String nextCharacterCode = null;
    public double score = -1.0;
    public boolean locked = true;
    
    public byte[] strokesData; // Contains StrokesData as a byte array.

    /**
     * Generates the description for a Chinese zodiac, which is determined by a given index. The
     * description contains birth years of people who's zodiac signs are the given zodiac. The birth years
     * cover 100 years, which are from 100 years ago to current year.
     * @param context A Context to access the localized string that will be used for the description.
     * @param zodiacIndex The index of the given zodiac. It starts from 0 instead of 1. For example, if
     *            the given zodiac is rat, then the index should be 0.
     * @return The generated Chinese zodiac description.
     */
    public static String generateZodiacDescription(Context context, int zodiacIndex) {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int earliestYear = currentYear - 100;
        // Steps back to the latest year not after earliestYear where (year - 4) is divisible by
        // 12. Index 0 is that year. The first listed year can be up to 11 years before
        // earliestYear, and the list always ends at or before currentYear.
        int startingYearOfZodiacCycle = earliestYear - (earliestYear - 4) % 12;
        int startingYearOfUnit = startingYearOfZodiacCycle + zodiacIndex;

        // Years are joined by single spaces and filled into the birth_years string.
        StringBuffer years = new StringBuffer();
        for (int year = startingYearOfUnit; year <= currentYear; year += 12) {
            if (year != startingYearOfUnit) {
                years.append(" ");
            }
            years.append(String.valueOf(year));
        }

        return context.getString(R.string.birth_years, years.toString());
    }
}
